/*
 * Checks the skin panel opened from the gear button on the inventory screen, driven entirely
 * through TestClient's scripted input and faked packets. A skin_data packet seeds the slot state;
 * opening the panel sends request_skin, and the switch button sends skin_switch with the new slot
 * and relabels the slot. A second test shows that a skin_data packet with no alternative skin
 * disables the switch.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gear → customization "Скин": skin_data, then "↔ Переключить" sends skin_switch; the hint links the profile. */
class SkinSwitchTest {
    /**
     * GEAR and SWITCH are fixed screen points; they only hit their buttons at the layout
     * TestClient renders.
     */
    private static final String GEAR = "click 531 134", SWITCH = "click 488 255";

    /**
     * Keeps only skin_* traffic, so poll packets sent on ticks do not break the equality checks.
     */
    private static List<String> skinSent() {
        return TestClient.sent().stream().filter(e -> e.contains(" skin_")).toList();
    }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    @Test
    void switchFlipsTheSlotAndTellsTheServer() {
        TestClient.start();
        // The fields are the slot (0), whether an alternative skin exists (true) and two empty
        // strings.
        TestClient.s2c("skin_data", 0, true, "", "");
        TestClient.command("key E", "tick");
        TestClient.clear();
        TestClient.command(GEAR);
        // The message passed with the assertion prints everything sent, so a failure shows what
        // went out instead.
        assertTrue(TestClient.sent().contains("C2S votiveoblik:data request_skin"), TestClient.sent().toString());
        assertTrue(TestClient.frameTexts().containsAll(List.of("Основной", "↔ Переключить")));

        TestClient.clear();
        TestClient.command(SWITCH);
        // HexFormat.toHexDigits(1) yields "00000001", so the switch from slot 0 sends slot 1 as a
        // four-byte int.
        assertEquals(List.of("C2S votiveoblik:data skin_switch " + HexFormat.of().toHexDigits(1)), skinSent());
        assertTrue(TestClient.frameTexts().contains("Дополнительный"));

        // The "сайте" link of the hint opens the profile page.
        String[] link = TestClient.events().stream().filter(e -> e.endsWith(" сайте")).findFirst().orElseThrow().split(" ");
        TestClient.clear();
        // The +3 and +4 offsets move the click inside the drawn word rather than onto its top-left
        // corner.
        TestClient.command("click " + (Integer.parseInt(link[1]) + 3) + " " + (Integer.parseInt(link[2]) + 4));
        assertTrue(TestClient.events().contains("open-uri https://portal.example/profile"), TestClient.events().toString());
    }

    @Test
    void noAlternativeSkinDisablesTheButton() {
        TestClient.start();
        TestClient.s2c("skin_data", 1, true, "", "");
        TestClient.s2c("skin_data", 0);                      // an old server leaves hasAlt as it was
        TestClient.command("key E", "tick", GEAR, "frame");
        TestClient.clear();
        TestClient.command(SWITCH);
        assertEquals(List.of("C2S votiveoblik:data skin_switch " + HexFormat.of().toHexDigits(1)), skinSent());

        // With hasAlt now false the button no longer reacts, so nothing goes out and the slot
        // label stays as it was.
        TestClient.s2c("skin_data", 0, false, "", "");
        TestClient.command("frame");
        TestClient.clear();
        TestClient.command(SWITCH);
        assertEquals(List.of(), skinSent());
        assertTrue(TestClient.frameTexts().contains("Основной"), "the slot stays");
    }
}
