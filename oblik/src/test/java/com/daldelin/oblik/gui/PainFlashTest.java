/*
 * Checks the HUD flash that follows a pain_flash packet. hudRedFills draws one frame and returns
 * the alpha of every full-screen fill in the flash's red. The test samples it right after the
 * packet, after a 300 ms sleep, and after a second packet. Because it uses real sleeps, the fade
 * is measured in wall-clock time, not ticks.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** pain_flash → a red full-screen fill on the HUD that fades out. */
class PainFlashTest {
    /** Draws a frame, as the runner does, and returns the alpha of each full-screen red fill it reports. */
    private static List<Integer> hudRedFills() {
        TestClient.clear();
        TestClient.command("frame");
        // The event reads "fill 0 0 854 480 AARRGGBB", so characters 17 and 18 are the alpha byte;
        // for example "60b01010" gives 0x60 = 96.
        return TestClient.events().stream().filter(e -> e.matches("fill 0 0 854 480 [0-9a-f]{2}b01010"))
                .map(e -> Integer.parseInt(e.substring(17, 19), 16)).toList();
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
        // That is 950 ms after the first flash and 650 ms after the second, by which time no red
        // fill may be drawn.
        Thread.sleep(650);
        assertEquals(List.of(), hudRedFills());
    }
}
