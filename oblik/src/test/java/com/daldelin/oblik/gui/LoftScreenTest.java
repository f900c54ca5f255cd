/*
 * Exercises the pigeon loft screen over the votivepigeonpost:main channel. loft builds an open (op
 * 5) or update (op 6) packet from a fixed header plus a pigeon list. action builds the bytes
 * expected for a C2S op 6: an action number, a pigeon id and a text. Tests click on visible text
 * and compare what was sent on that channel. An update changes the open screen only when it names
 * the same loft, a truncated packet is ignored, and an open for the same loft keeps the existing
 * screen.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Pigeon loft management: S2C 0x05 open / 0x06 update on votivepigeonpost:main, C2S 0x06 loft actions. */
class LoftScreenTest {
    private static final String CH = "votivepigeonpost:main";
    /**
     * A count byte of 2, then seven fields per pigeon starting with its long id; pigeon 101 is
     * named "Гуля" and pigeon 102 has an empty name.
     */
    private static final Object[] PIGEONS = {(byte) 2,
            101L, "Сизарь", "Гуля", (byte) 2, (byte) 0, 0, "",
            102L, "Почтарь", "", (byte) 3, (byte) 1, 90, "Bob"};

    private static byte[] loft(int op, String world, String name, int flags, Object... pigeons) {
        // Only op, world, name and flags vary. With two pigeons the trailing 4 shows as "2 из 4",
        // and the 3 and 9 show as "3 из 9".
        Object[] head = {(byte) op, 1234L, world, name, "pigeon_home", "Ann", (byte) flags, 9, 3, 4};
        // Joins header and pigeon fields into one array so that TestClient.bytes encodes them as a
        // single packet.
        return TestClient.bytes(null, Arrays.stream(new Object[][]{head, pigeons}).flatMap(Arrays::stream).toArray());
    }

    private static String action(int act, long pigeon, String text) {
        return "C2S " + CH + " " + HexFormat.of().formatHex(TestClient.bytes(null, (byte) 6, (byte) act, pigeon, text));
    }

    private static List<String> sent() { return TestClient.events().stream().filter(s -> s.startsWith("C2S " + CH)).toList(); }



    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    @Test
    void openedLoftSendsPigeonAndLoftActions() {
        TestClient.s2cOn(CH, loft(5, "overworld", "У моста", 7, PIGEONS));
        assertInstanceOf(LoftScreen.class, class_310.method_1551().field_1755);
        assertTrue(TestClient.frameTexts().containsAll(List.of("У моста", "2 из 4", "3 из 9")));
        TestClient.clickText("Голуби");
        TestClient.clickText("Взять на плечо");
        assertEquals(List.of(action(1, 101L, "")), sent());
        TestClient.clickText("Назвать");
        // The typed text is appended to "Гуля", giving 29 characters. The first 24 end with a
        // space after Длиннокрылая, and the sent name has no trailing space.
        TestClient.command("type  Белая Длиннокрылая Сизая", "key ENTER");
        assertEquals(List.of(action(2, 101L, "Гуля Белая Длиннокрылая")), sent(), "a pigeon name stops at 24");
        TestClient.clickText("Посылки");
        assertEquals(List.of(action(5, 0L, "")), sent());
        TestClient.clickText("Отправить");
        assertEquals(List.of(action(6, 0L, "")), sent());
        assertInstanceOf(LoftScreen.class, class_310.method_1551().field_1755);
    }

    @Test
    void addressTabNamesTheLoftWithinLimitsAndTogglesOnlyWhenAllowed() {
        TestClient.s2cOn(CH, loft(5, "overworld", "У моста", 7, (byte) 0));
        TestClient.clickText("Адрес");
        TestClient.clickText("Новое имя голубятни");
        TestClient.command("type " + "x".repeat(40), "key ENTER");
        // The field starts with the current name "У моста" (7 characters), so 47 characters are
        // entered and only the first 32 are sent.
        assertEquals(List.of(action(3, 0L, ("У моста" + "x".repeat(40)).substring(0, 32))), sent());
        TestClient.clickText("Публичный адрес");
        assertEquals(List.of(action(4, 0L, "")), sent());

        // Flags 6 with an empty name: the toggle now reads "Частный адрес", but clicking it sends
        // nothing.
        TestClient.s2cOn(CH, loft(6, "overworld", "", 6, (byte) 0));
        TestClient.clickText("Частный адрес");
        assertEquals(List.of(), sent(), "an unnamed loft has nothing to publish");
        TestClient.s2cOn(CH, loft(6, "overworld", "У моста", 1, (byte) 0));
        TestClient.clickText("Правка адреса недоступна");
        TestClient.command("type abc", "key ENTER");
        assertEquals(List.of(), sent(), "a viewer who cannot edit gets no editor");
    }

    @Test
    void updatesApplyOnlyToTheSameOpenLoft() {
        TestClient.s2cOn(CH, loft(5, "overworld", "У моста", 7, PIGEONS));
        LoftScreen screen = (LoftScreen) class_310.method_1551().field_1755;
        TestClient.clickText("Голуби");
        TestClient.clickText("Назвать");
        // Neither an update for a loft in another world nor one cut to 40 bytes touches the open
        // screen or its name editor.
        TestClient.s2cOn(CH, loft(6, "nether", "Чужая", 7, (byte) 0));
        TestClient.s2cOn(CH, Arrays.copyOf(loft(6, "overworld", "Обрыв", 7, PIGEONS), 40));
        assertTrue(TestClient.frameTexts().containsAll(List.of("У моста", "Гуля")));

        // A valid update for the same loft replaces the pigeon list with only 102, so the editor
        // still open for 101 is discarded.
        TestClient.s2cOn(CH, loft(6, "overworld", "Новое имя", 7, (byte) 1, 102L, "Почтарь", "", (byte) 3, (byte) 1, 90, "Bob"));
        assertSame(screen, class_310.method_1551().field_1755);
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Новое имя", "Почтарь")) && !texts.contains("Гуля"), texts.toString());
        TestClient.clear();
        TestClient.command("type x", "key ENTER");
        assertEquals(List.of(), sent(), "the edit of a pigeon that left is dropped");

        // An open packet for the loft already shown keeps the same screen object instead of
        // building a new one.
        TestClient.s2cOn(CH, loft(5, "overworld", "Снова", 7, (byte) 0));
        assertSame(screen, class_310.method_1551().field_1755, "same loft reopened in place");
        class_310.method_1551().method_1507(null);
        // With no screen open, an update opens nothing.
        TestClient.s2cOn(CH, loft(6, "overworld", "Снова", 7, (byte) 0));
        assertNull(class_310.method_1551().field_1755);
    }
}
