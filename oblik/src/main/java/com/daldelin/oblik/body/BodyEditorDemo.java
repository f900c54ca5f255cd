/*
 * Records a frame-by-frame demo of the body editor from a per-tick hook. phase picks the stage, t
 * counts calls within a stage, frame numbers the screenshots and wait skips calls. The phases run
 * in the order 0, 1, 5, 2, 3, then 99. Phase 0 waits for skill data, sends a reset body and waits
 * 260 calls. Phase 1 clears the screen overlays. Phase 5 opens Oblik and casts the editor. Phase 2
 * plays script() for t from 0 to 420, and phase 3 records the closing frames and applies the
 * edits.
 */
package com.daldelin.oblik.body;

import com.daldelin.oblik.gui.BodyEditorScreen;
import com.daldelin.oblik.gui.OblikScreen;
import com.daldelin.oblik.gui.OblikTab;
import com.daldelin.oblik.gui.SpellClientState;
import com.daldelin.oblik.network.OblikPackets;

import java.util.Arrays;

import net.minecraft.class_310;
import net.minecraft.class_318;

/**
 * Демо редактора тела для записи видео: -Dvotiveoblik.autotest=demo.
 * Открывает Облик, затем окно редактора через умение, по сценарию плавно
 * меняет значения и камеру окна и пишет каждый тик кадр demo_NNNN.png.
 * В конце применяет правки.
 */
public final class BodyEditorDemo {
    private BodyEditorDemo() {}

    private static final boolean ON = "demo".equals(System.getProperty("votiveoblik.autotest"));
    private static int phase;
    private static int t;
    private static int frame;
    private static int wait;

    public static void tick(class_310 mc) {
        if (!ON || mc.field_1724 == null || mc.field_1687 == null) return;
        if (wait > 0) { wait--; return; }
        switch (phase) {
            case 0 -> { // сбрасываем тело к исходным значениям
                if (!SpellClientState.hasData) { SpellClientState.request(); wait = 20; return; }
                // Nineteen values: index 0 is 170 and every other value is 1. These match the
                // starting points of the lerps in script(), so the animation starts from the reset
                // body.
                float[] base = new float[19];
                Arrays.fill(base, 1f);
                base[0] = 170f;
                OblikPackets.sendBodyEditorApply(base);
                phase = 1;
                wait = 260;
            }
            case 1 -> { // очищаем чат и всплывающие уведомления
                // Nothing has changed t before this point, so the clearing always runs, and phase
                // 5 then starts with t still 0.
                if (t == 0) {
                    mc.field_1705.method_1743().method_1808(false);
                    mc.method_1566().method_2000();
                }
                phase = 5;
            }
            case 2 -> { // пишем кадры по сценарию
                script(t);
                shot(mc);
                // t runs from 0 through 420, giving 421 scripted frames, and is reset for phase 3.
                if (++t > 420) { phase = 3; t = 0; }
            }
            case 3 -> { // последние кадры и применение правок
                shot(mc);
                // Apply fires on the 10th frame of phase 3; the phase ends when t reaches 61,
                // after 61 frames.
                if (++t == 10) BodyEditorScreen.applyCurrent();
                if (t > 60) {
                    System.out.println("[OblikDemo] кадров: " + frame);
                    phase = 99;
                    if (Boolean.getBoolean("votiveoblik.autotest.quit")) mc.method_1592();
                }
            }
            case 5 -> { // Облик → «Внешность» → окно редактора через умение
                // t is tested before the increment: the screen opens at t 0, customization reopens
                // at t 2, and frames are written from t 10. The cast happens when t becomes 50,
                // and the window check starts on the next call; there is no timeout, so phase 5
                // keeps recording until the editor appears.
                if (t == 0) mc.method_1507(new OblikScreen(OblikTab.CHARACTER));
                if (t == 2 && mc.field_1755 instanceof OblikScreen os) os.reopenCustomization();
                if (t >= 10) shot(mc);
                if (++t == 50) SpellClientState.cast("body_editor");
                if (t > 50 && mc.field_1755 instanceof BodyEditorScreen) {
                    BodyEditorState.openSection = 1;
                    BodyEditorState.viewYaw = -20f;
                    System.out.println("[OblikDemo] окно открыто на кадре " + frame);
                    phase = 2;
                    t = 0;
                }
            }
            default -> {}
        }
    }

    /**
     * Сценарий показа по тикам: значения, затем сравнение и поворот, затем приближение.
     */
    private static void script(int t) {
        // seg stays 0 until t 20, so height holds at 170 first. At t 50, seg is 0.5, ease gives
        // 0.5 and height is 187.5.
        if (t <= 80) {                      // рост 170 → 205
            BodyEditorState.set(0, lerp(170f, 205f, ease(seg(t, 20, 80))));
        } else if (t <= 140) {
            BodyEditorState.openSection = 3;
            // t from 81 to 89 gives seg 0, so k stays at 1 and the section switch shows before the
            // change.
            float k = lerp(1f, 1.18f, ease(seg(t, 90, 140)));
            BodyEditorState.set(14, k);
            BodyEditorState.set(17, k);
        } else if (t <= 190) {
            BodyEditorState.openSection = 1;
            BodyEditorState.set(4, lerp(1f, 1.15f, ease(seg(t, 150, 190))));
        } else if (t <= 240) {
            BodyEditorState.openSection = 0;
            float k = lerp(1f, 1.07f, ease(seg(t, 200, 240)));
            for (int i = 0; i < 3; i++) BodyEditorState.set(1 + i, k);
        } else if (t <= 340) {              // сравнение и поворот вида
            // Compare turns on at t 250. Yaw follows sin over 260 to 340, going from -20 up to 40
            // at t 300 and back to -20.
            BodyEditorState.compare = (t >= 250);
            float s = seg(t, 260, 340);
            BodyEditorState.viewYaw = -20f + 60f * (float) Math.sin(s * Math.PI);
        } else {                            // приближение с панорамой и обратно
            BodyEditorState.compare = false;
            float s = seg(t, 350, 420);
            // z peaks at t 385, giving zoom 2.6 and pan 330, and returns to 0 by t 420.
            float z = (float) Math.sin(s * Math.PI);
            BodyEditorState.zoom = 1f + 1.6f * z;
            BodyEditorState.panPx = 330f * z;
            BodyEditorState.viewYaw = -20f;
        }
    }

    private static float seg(int t, int from, int to) {
        // Linear position of t in the range from from to to, clamped to the range 0 to 1.
        return Math.max(0f, Math.min(1f, (t - from) / (float) (to - from)));
    }

    private static float ease(float x) {
        // Quadratic ease-in-out. Both branches give 0.5 at x 0.5, and x 0.75 gives 1 - 0.25/2 =
        // 0.875.
        return x < 0.5f ? 2f * x * x : 1f - (float) Math.pow(-2f * x + 2f, 2) / 2f;
    }

    private static float lerp(float a, float b, float k) {
        return a + (b - a) * k;
    }

    /**
     * frame is post-incremented, so the first file is demo_0000.png; %04d pads to four digits, and
     * numbers above 9999 just get longer.
     */
    private static void shot(class_310 mc) {
        class_318.method_22690(
                mc.field_1697, String.format("demo_%04d.png", frame++), mc.method_1522(), m -> {});
    }
}
