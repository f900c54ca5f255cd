/*
 * Checks the satiety icon's tooltip on the equipment tab. gender() sends menu_text so the label's
 * form follows the gender. tooltip() sends satiety_data (known flag, remaining ms, maximum ms) and
 * returns the next frame's texts. The mouse is parked on the icon by a zero scroll at its centre,
 * so every later frame draws the tooltip.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** satiety_data drives the cutlery icon of the equipment tab and its tooltip. */
class SatietyTest {
    /** The icon sits at canvas (461, 330), 19x19; the mouse rests on its middle. */
    private static final String OVER_ICON = "scroll 641 323 0";

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    /** The gender the tooltip's label agrees with, set through the character sheet packet. */
    private static void gender(String g) {
        // Only the fourth field varies; "Жен.", "Муж." and other values give the forms "Сыта",
        // "Сыт" and "Сыты".
        TestClient.s2c("menu_text", "Имя", "Человек", "30", g, "", "");
    }

    private static List<String> tooltip(boolean known, long remainingMs, long maxMs) {
        TestClient.s2c("satiety_data", known, remainingMs, maxMs);
        return TestClient.frameTexts();
    }

    @Test
    void satietyPacketShowsTierAndTimeLeftOnTheIcon() {
        TestClient.start();
        gender("Жен.");
        TestClient.command("key E", "tick", OVER_ICON);
        // 40 of 80 minutes is 50 %, the lower edge of the second tier, and the time reads "40
        // мин".
        List<String> texts = tooltip(true, 40 * 60_000L, 80 * 60_000L);
        assertTrue(texts.containsAll(List.of("Сытость", "Сыта", "Осталось: 40 мин")), texts.toString());
    }

    @Test
    void tiersTimeTextAndUnknownState() {
        TestClient.start();
        gender("Муж.");
        TestClient.command("key E", "tick", OVER_ICON);
        // Tier bounds by percent: 75+ / 50-74 / 20-49 / under 20 / nothing left.
        assertTrue(tooltip(true, 75, 100).contains("Плотно поел"));
        assertTrue(tooltip(true, 74, 100).contains("Сыт"));
        assertTrue(tooltip(true, 49, 100).contains("Перекусил"));
        assertTrue(tooltip(true, 19, 100).contains("Почти голоден"));
        assertTrue(tooltip(true, 1, 0).contains("Почти голоден"), "unknown maximum reads as 0 %");
        List<String> hungry = tooltip(true, 0, 100);
        assertTrue(hungry.contains("Голоден"));
        assertTrue(hungry.stream().noneMatch(t -> t.startsWith("Осталось")), hungry.toString());
        // More left than the maximum is capped, and time reads in hours and minutes, rounded down.
        List<String> full = tooltip(true, 135 * 60_000L + 59_999L, 60 * 60_000L);
        assertTrue(full.contains("Плотно поел"));
        assertTrue(full.contains("Осталось: 2 ч 15 мин"), full.toString());
        // A whole number of hours drops the minutes part, so 120 min reads "2 ч".
        assertTrue(tooltip(true, 120 * 60_000L, 240 * 60_000L).contains("Осталось: 2 ч"));
        // Below 60 000 ms the time text switches to "меньше минуты".
        assertTrue(tooltip(true, 59_999L, 240 * 60_000L).contains("Осталось: меньше минуты"));

        gender("Другой(?)");
        assertTrue(tooltip(true, 60, 100).contains("Сыты"));
        // With known false, both the icon and its tooltip are hidden, so the label is absent.
        assertFalse(tooltip(false, 60, 100).contains("Сытость"), "unknown satiety hides the icon and its tooltip");
    }
}
