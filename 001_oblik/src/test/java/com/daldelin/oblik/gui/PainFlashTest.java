package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J27: pain_flash → a red full-screen fill on the HUD that fades out. */
class PainFlashTest {
    /** Draws the HUD once, as the runner's frame does, and returns the alpha of each full-screen red fill. */
    private static List<Integer> hudRedFills() {
        class_310 client = TestClient.start();
        List<Integer> alphas = new ArrayList<>();
        int w = client.method_22683().method_4486(), h = client.method_22683().method_4502();
        class_332 ctx = new class_332(client, client.method_22940().method_23000()) {
            @Override
            public void method_25294(int x1, int y1, int x2, int y2, int color) {
                if (x1 == 0 && y1 == 0 && x2 == w && y2 == h && (color & 0xFFFFFF) == 0xB01010) alphas.add(color >>> 24);
            }
        };
        HudRenderCallback.EVENT.invoker().onHudRender(ctx, client.method_60646());
        return alphas;
    }

    @Test
    void flashIsDrawnThenFades() throws InterruptedException {
        TestClient.start();
        assertEquals(List.of(), hudRedFills());
        TestClient.s2c("pain_flash");
        List<Integer> first = hudRedFills();
        assertEquals(1, first.size());
        assertTrue(first.get(0) > 0x50 && first.get(0) <= 0x70, "starts strong: " + first);
        Thread.sleep(300);
        int mid = hudRedFills().get(0);
        assertTrue(mid < first.get(0) && mid > 0, "fading: " + mid);
        // A new flash starts over at full strength.
        TestClient.s2c("pain_flash");
        assertTrue(hudRedFills().get(0) > mid);
        Thread.sleep(650);
        assertEquals(List.of(), hudRedFills());
    }
}
