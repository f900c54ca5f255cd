/*
 * Drives the character preset cards on the CHARACTER tab. A menu_text packet with the preset
 * suffix sets how many cards exist and which one is active. Clicking a card sends
 * character_preset, and shift-clicking sends delete_character_preset. The screen then waits for a
 * menu_text whose last field echoes the request id. sheet builds such a packet, request checks the
 * one request sent and returns its id so the test can answer it, and close resets to a preset-less
 * session after each test. The second test shows that replies with a foreign id or out-of-range
 * values, and deleting the only card, change nothing.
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

/** Character cards on the CHARACTER tab: switch, add, delete, each confirmed by a menu_text reply. */
class CharacterPresetsTest {
    /** Card i (0-based) of the column at canvas (464, 174 + 21 i), as a screen point. */
    private static String card(int i) { return "click 644 " + (167 + 21 * i); }

    /** A menu_text with the preset suffix: hasPresets, count, active, acknowledged request id. */
    private static void sheet(String name, int count, int active, int ack) {
        // Count and active go as bytes and the acknowledged id as an int, which request reads back
        // as the last 8 hex digits.
        TestClient.s2c("menu_text", name, "Человек", "30", "Жен.", "", "", false, "adult",
                (byte) 1, true, (byte) count, (byte) active, ack);
    }

    /** The one preset request sent since clear(); returns its request id after checking the rest. */
    private static int request(String type, int target, int count, int active) {
        // Only lines containing "preset" are kept, so other traffic since clear() does not count;
        // exactly one must remain.
        List<String> sent = TestClient.sent().stream().filter(e -> e.contains("preset")).toList();
        assertEquals(1, sent.size(), sent.toString());
        // The payload hex is the last space-separated word of the logged line.
        String hex = sent.get(0).substring(sent.get(0).lastIndexOf(' ') + 1);
        String head = "C2S votiveoblik:data " + type + " " + HexFormat.of().formatHex(new byte[]{(byte) target, (byte) count, (byte) active});
        // The last 8 hex digits (the 4-byte request id) are cut off so the rest can be compared
        // exactly, whatever id was chosen.
        assertEquals(head, sent.get(0).substring(0, sent.get(0).length() - 8));
        // Skips the 6 hex digits of target, count and active already checked; e.g. a payload
        // "020301" + "0000002a" gives id 42.
        return HexFormat.fromHexDigits(hex.substring(6));
    }

    @AfterEach
    void close() {
        class_310.method_1551().method_1507(null);
        // Back to a session without presets for the other tests.
        TestClient.s2c("menu_text", "Аня", "Человек", "30", "Жен.", "", "", false, "adult", (byte) 1, false, (byte) 0, (byte) 0, 0);
    }

    @Test
    void switchAddAndDeleteCards() {
        TestClient.start();
        sheet("Первая", 3, 1, 0);
        // Three cards plus the add card are drawn as "1", "2", "3" and "+".
        TestClient.command("key E", "tick", "click 391 134");
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("1", "2", "3", "+")), texts.toString());

        TestClient.clear();
        TestClient.command(card(1));
        // Targets are 1-based: card index 1 is target 2, sent with the current count 3 and active
        // 1.
        int id = request("character_preset", 2, 3, 1);
        sheet("Вторая", 3, 2, id);
        assertTrue(TestClient.frameTexts().contains("Вторая"));

        TestClient.clear();
        // With three cards, index 3 is the "+" card, sent as target 0; the reply makes a fourth
        // card active.
        TestClient.command(card(3));                         // "+"
        id = request("character_preset", 0, 3, 2);
        sheet("Новая", 4, 4, id);

        TestClient.clear();
        // Shift-clicking card index 0 asks to delete target 1; the reply drops the count to 3 with
        // card 3 active.
        TestClient.command("key LEFT_SHIFT", card(0), "tick");
        id = request("delete_character_preset", 1, 4, 4);
        sheet("Новая", 3, 3, id);
        assertTrue(TestClient.frameTexts().containsAll(List.of("Новая", "3")));
    }

    @Test
    void busyUntilTheMatchingReplyAndBadRepliesAreRefused() {
        TestClient.start();
        sheet("Первая", 2, 1, 0);
        TestClient.command("key E", "tick", "click 391 134");
        // Clicking the active card sends nothing.
        TestClient.clear();
        // Card index 0 is the active card 1, so clicking it needs no request.
        TestClient.command(card(0));
        assertEquals(List.of(), TestClient.sent().stream().filter(e -> e.contains("preset")).toList());

        // From here the screen is busy until a menu_text acknowledges this id.
        TestClient.command(card(1));
        int id = request("character_preset", 2, 2, 1);
        // While busy: other cards, field editing and typing do nothing.
        TestClient.clear();
        // With two cards, index 2 is "+"; the name field click, typing and Enter would otherwise
        // send set_ payloads, which the filter also catches.
        TestClient.command(card(2), "click 301 264", "type x", "key ENTER");
        assertEquals(List.of(), TestClient.sent().stream().filter(e -> e.contains("preset") || e.contains("set_")).toList());

        // Neither this reply (id + 1) nor the one with id 0 ends the wait, so the name stays
        // "Первая".
        sheet("Чужая", 2, 2, id + 1);                        // answers another request
        sheet("Чужая", 2, 2, 0);                             // unsolicited while a request waits
        assertTrue(TestClient.frameTexts().contains("Первая"));
        sheet("Вторая", 2, 2, id);
        assertTrue(TestClient.frameTexts().contains("Вторая"));

        // Unsolicited updates carry id 0 and values in range (count 0..9, active 1..count).
        sheet("Чужая", 2, 1, 7);
        // Count 10 is past the 0..9 range.
        sheet("Чужая", 10, 1, 0);
        // Active 3 exceeds the count 2; the next line's active 0 is below 1.
        sheet("Чужая", 2, 3, 0);
        sheet("Чужая", 2, 0, 0);
        assertTrue(TestClient.frameTexts().contains("Вторая"));
        // Accepted because it is in range with id 0; it leaves a single card for the deletion
        // check.
        sheet("Одна", 1, 1, 0);
        TestClient.clear();
        TestClient.command("key LEFT_SHIFT", card(0), "tick");
        assertEquals(List.of(), TestClient.sent().stream().filter(e -> e.contains("preset")).toList(), "the last card is not deleted");
    }
}
