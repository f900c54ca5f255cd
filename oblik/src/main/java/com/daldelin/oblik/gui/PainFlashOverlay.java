/*
 * Draws a full-screen red fade from the HUD callback: trigger stores the start time, and each
 * frame render derives the alpha from the elapsed time and clears the start once the duration has
 * passed. startMs is volatile, and render copies it into a local once, so a frame works from a
 * single value even if trigger runs meanwhile.
 */
package com.daldelin.oblik.gui;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Вспышка боли: короткая красная заливка всего экрана, гаснущая за {@link #DURATION_MS}.
 */
public final class PainFlashOverlay {

    private static final long DURATION_MS = 600L;
    /** Альфа в самом начале вспышки. */
    private static final int MAX_ALPHA = 0x70;
    private static final int RED = 0xB01010;

    /** Момент начала вспышки, 0 — вспышки нет. */
    private static volatile long startMs = 0L;

    private PainFlashOverlay() {}

    public static void register() {
        // Each call adds another listener, so this is meant to run once.
        HudRenderCallback.EVENT.register((context, tickCounter) -> render(context));
    }

    /** {@code pain_flash}: новая вспышка начинается заново, даже если прежняя ещё гаснет. */
    public static void trigger() {
        startMs = System.currentTimeMillis();
    }

    private static void render(class_332 context) {
        long start = startMs;
        if (start == 0L) return;
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed >= DURATION_MS) {
            // Cleared so later frames stop at the first check without reading the clock again.
            startMs = 0L;
            return;
        }
        // Linear fade from MAX_ALPHA to 0 over the duration.
        int alpha = (int) (MAX_ALPHA * (1.0F - elapsed / (float) DURATION_MS));
        // Near the end the cast truncates to 0, and that frame draws nothing.
        if (alpha <= 0) return;
        class_310 mc = class_310.method_1551();
        int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502();
        // The alpha goes into the top byte above the RGB of RED.
        context.method_25294(0, 0, w, h, (alpha << 24) | RED);
    }
}
