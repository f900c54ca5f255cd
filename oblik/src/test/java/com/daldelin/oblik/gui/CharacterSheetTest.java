/*
 * Checks that menu_text without the preset suffix fills the CHARACTER tab, and that editing a
 * field sends one set_character payload. The shown fields are name, race, age, gender and the two
 * description texts. The field constants are screen click points of each field's hover box. Each
 * check clicks one, types or presses keys, then compares sent() with payloads built by c2s from
 * the expected fields. Switching the gender to "Муж." also sends set_body, so body_data with the
 * breast option on is sent first. The second test ends by resetting to a session without presets.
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

/** menu_text fills the CHARACTER tab; editing a field there sends set_character. */
class CharacterSheetTest {
    // Canvas hover boxes of the fields, as screen points (guiX 171, guiY -16).
    private static final String NAME = "click 301 264", AGE = "click 301 317", GENDER = "click 301 342",
            RACE = "click 301 291", DESCRIPTION = "click 400 220";

    /**
     * Builds the line the test client logs for a votiveoblik:data payload; trim drops the trailing
     * space left when the hex part is empty.
     */
    private static String c2s(String type, Object... fields) {
        return ("C2S votiveoblik:data " + type + " " + HexFormat.of().formatHex(TestClient.bytes(null, fields))).trim();
    }

    /** The full form without the preset suffix: presets unsupported. */
    private static void sheet(String name, String race, String age, String gender) {
        // Eight fields and no suffix: presets count as unsupported, so set_character carries no
        // trailing card byte.
        TestClient.s2c("menu_text", name, race, age, gender, "Тихая травница.", "Говорят, видит духов.", true, "adult");
    }

    /** The character/body payloads sent since clear(). */
    private static List<String> sent() {
        // Only set_ payloads count, so map polling and other requests since clear() are ignored.
        return TestClient.sent().stream().filter(e -> e.startsWith("C2S votiveoblik:data set_")).toList();
    }

    private static void openCharacterTab() {
        TestClient.command("key E", "tick", "click 391 134");
    }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    @Test
    void sheetIsShownAndAnEditedNameIsSent() {
        TestClient.start();
        sheet("Аня", "Морфит", "25", "Жен.");
        openCharacterTab();
        List<String> texts = TestClient.frameTexts();
        for (String t : List.of("Аня", "Раса: Морфит", "Возраст: 25", "Пол: Жен.", "Тихая травница.", "Говорят, видит духов."))
            assertTrue(texts.contains(t), t + " in " + texts);

        // The caret starts at the end: Backspace removes "я" from "Аня" and typing "ра" gives
        // "Анра".
        TestClient.command(NAME, "key BACKSPACE", "type ра", "key ENTER");
        assertEquals(List.of(c2s("set_character", "name", "Анра")), sent());
        assertTrue(TestClient.frameTexts().contains("Анра"));
    }

    @Test
    void fieldRulesGenderCycleRacePopupAndPresetByte() {
        TestClient.start();
        sheet("Аня", "Морфит", "25", "Жен.");
        // Self body data with the breast option on, which the switch to "Муж." turns off.
        TestClient.s2c("body_data", true, 1.0F, false, 1.0F, 1.0F, 0F, 0F, 0F, false, 0F, false, false, "human_adult", 170F);
        openCharacterTab();

        // Age takes digits and '?' only, up to 4 characters.
        TestClient.clear();
        // Two Backspaces clear "25"; from "1a2?345" the 'a' is dropped and input stops at four
        // characters, leaving "12?3".
        TestClient.command(AGE, "key BACKSPACE", "key BACKSPACE", "type 1a2?345", "key ENTER");
        assertEquals(List.of(c2s("set_character", "age", "12?3")), sent());

        // Shift+Enter breaks a line in the description; Enter commits it trimmed.
        TestClient.clear();
        // Shift+Enter adds a line break after the old text, "Ночью  " is typed, and Enter commits
        // it without the two trailing spaces.
        TestClient.command(DESCRIPTION, "key LEFT_SHIFT", "key ENTER", "tick", "type Ночью  ", "key ENTER");
        assertEquals(List.of(c2s("set_character", "description", "Тихая травница.\nНочью")), sent());

        // Gender cycles Жен. → Другой(?) → Муж.; the last one also switches the breast option off.
        TestClient.clear();
        // Two clicks step the cycle twice; only the second, reaching "Муж.", adds set_body.
        TestClient.command(GENDER, GENDER);
        assertEquals(List.of(c2s("set_character", "gender", "Другой(?)"), c2s("set_character", "gender", "Муж."),
                c2s("set_body", "breast_enabled", "false")), sent());

        // Race: a searchable popup; Enter takes the first match.
        TestClient.clear();
        // Typing "грот" filters the race list and Enter takes "Гротдор", its first match.
        TestClient.command(RACE, "type грот", "key ENTER");
        assertEquals(List.of(c2s("set_character", "race", "Гротдор")), sent());

        // With presets supported, the active card rides along as a byte.
        TestClient.s2c("menu_text", "Аня", "Морфит", "25", "Жен.", "", "", false, "adult", (byte) 1, true, (byte) 2, (byte) 2, 0);
        TestClient.clear();
        TestClient.command(NAME, "key ENTER");
        // The card byte comes from the active value 2 of the preceding menu_text.
        assertEquals(List.of(c2s("set_character", "name", "Аня", (byte) 2)), sent());
        // Back to a session without presets for the other tests.
        TestClient.s2c("menu_text", "Аня", "Морфит", "25", "Жен.", "", "", false, "adult", (byte) 1, false, (byte) 0, (byte) 0, 0);
    }
}
