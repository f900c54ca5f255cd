/*
 * Opens SelfRollPlacementScreen directly over the Oblik window for one accessory key and drives
 * its sliders and buttons by screen coordinates. Slider clicks and wheel scrolls change the local
 * override in AccessoryTransformStore at once. Save returns to the parent screen and sends an
 * equipmentlib pose packet, while Cancel, Escape and Reset clear the local override and send
 * nothing. Each test closes the screen afterwards.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import com.zeydie.equipmentlib.api.EquipmentLibAPI.DisplayItem.Transform;
import com.zeydie.equipmentlib.client.debug.AccessoryTransformStore;
import net.minecraft.class_310;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Accessory transform placement. Nothing in the tree constructs SelfRollPlacementScreen, so the test opens it
 * as the job describes: over the Oblik window, for one transform key. Panel at (514, 89); slider i's track at
 * y 169 + 29i, x 528..812; buttons Сбросить / Отмена / Сохранить at y 362, x 526 / 615 / 700.
 */
class SelfRollPlacementTest {
    private static class_437 open(String key) {
        class_310 mc = TestClient.start();
        // E is pressed only when the Oblik window is not already open, so a later call made after
        // returning to the parent reuses it instead of pressing E again.
        if (!(mc.field_1755 instanceof OblikScreen)) TestClient.command("key E", "tick");
        class_437 parent = mc.field_1755;
        mc.method_1507(new SelfRollPlacementScreen(parent, key));
        return parent;
    }

    private static class_437 screen() { return class_310.method_1551().field_1755; }


    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    @Test
    void sliderSetsTheLocalValueAndSaveSendsIt() {
        class_437 parent = open("fit_hat");
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Настройка аксессуара", "Влево / вправо", "0.000", "Размер", "1.000")), texts.toString());
        // The game's background is drawn once, under the screen's own dimming, and not again over the panels.
        List<String> fills = TestClient.events().stream().filter(e -> e.startsWith("fill ")).toList();
        String background = "fill 0 0 854 480 c0101010";
        assertEquals(1, Collections.frequency(fills, background), fills.toString());
        // The screen's own dim must be the very next fill after the background.
        assertEquals(fills.indexOf(background) + 1, fills.indexOf("fill 0 0 854 480 25000000"), fills.toString());
        // The track 528..812 is 284 px wide, so (741 - 528) / 284 = 0.75, and -1 + 0.75 * 2 = 0.5.
        TestClient.command("click 741 169");                   // 3/4 along "Влево / вправо" (-1..1)
        assertEquals(new Transform(0.5F, 0, 0, 0, 0, 0, 1), AccessoryTransformStore.local("fit_hat"));
        assertTrue(TestClient.frameTexts().contains("0.500"));
        TestClient.clear();
        // x 757 falls on Сохранить, whose button starts at x 700.
        TestClient.command("click 757 372");
        assertSame(parent, screen());
        assertEquals(List.of("C2S equipmentlib:pose fit_hat " + new Transform(0.5F, 0, 0, 0, 0, 0, 1)),
                TestClient.events().stream().filter(e -> e.startsWith("C2S equipmentlib")).toList());
    }

    @Test
    void cancelEscAndResetDropTheLocalOverride() {
        // This stored transform with scale 2 is what Reset later brings back.
        AccessoryTransformStore.store("roll", new Transform(0, 0, 0, 0, 0, 0, 2));
        class_437 parent = open("roll");
        assertTrue(TestClient.frameTexts().containsAll(List.of("Положение самокрутки", "2.000")));
        // Slider i sits at y 169 + 29i, so y 343 is slider 6 and y 256 is slider 3; scale starts
        // from the stored 2 and tilt from 0.
        TestClient.command("scroll 600 343 500");                // "Размер" wheel: clamped to 3
        TestClient.command("scroll 600 256 -400");               // "Наклон" wheel: clamped to -180
        assertEquals(new Transform(0, 0, 0, -180, 0, 0, 3), AccessoryTransformStore.local("roll"));
        TestClient.clear();
        // x 655 falls on Отмена.
        TestClient.command("click 655 372");
        assertSame(parent, screen());
        assertNull(AccessoryTransformStore.local("roll"));
        assertFalse(TestClient.events().stream().anyMatch(e -> e.startsWith("C2S equipmentlib")));

        open("roll");
        TestClient.command("click 528 169", "key ESCAPE");
        assertSame(parent, screen());
        assertNull(AccessoryTransformStore.local("roll"));

        open("roll");
        // This is the right end of slider 0, then Сбросить; the screen stays open and shows the
        // stored scale 2 again, not the default 1.
        TestClient.command("click 812 169", "click 568 372");
        assertNull(AccessoryTransformStore.local("roll"));
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.contains("Возвращено сохранённое положение.") && texts.contains("2.000") && !texts.contains("1.000"), texts.toString());
        assertInstanceOf(SelfRollPlacementScreen.class, screen());
    }
}
