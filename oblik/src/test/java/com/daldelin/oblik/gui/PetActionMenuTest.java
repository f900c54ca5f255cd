/*
 * Checks the pet action card. card() sends a votivecompanions:main packet with type byte 3, three
 * strings (the first is the id used in replies), a mode, a flags short, two place names and a
 * position, which opens PetActionMenu. Row texts come from a drawn frame, and clicks go through
 * TestClient.clickText. sent() collects this channel's outgoing packets for byte-exact comparison
 * with c2s(). Rows drawn dim send nothing. The card closes after a sent action, never replaces
 * another open screen, and closes when the pet moves too far away.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Pet action card: S2C 0x03 on votivecompanions:main → PetActionMenu rows → C2S 0x03 action. */
class PetActionMenuTest {
    /** A card for the pet standing dx blocks east and one block south of the player. */
    private static void card(int mode, int flags, String home, String here, double dx) {
        // Coordinates are relative to the player, so only dx varies distance: dx 3.0 is about
        // sqrt(9 + 1) ≈ 3.2 blocks, dx 4.5 about 4.6 blocks.
        class_243 p = TestClient.start().field_1724.method_19538();
        TestClient.s2cOn("votivecompanions:main", TestClient.bytes(null, (byte) 3, "cat1", "Мурка", "Кошка",
                (byte) 0, (byte) mode, (short) flags, home, here, p.field_1352 + dx, p.field_1351, p.field_1350 + 1.0));
    }

    private static void assertRows(List<String> rows) {
        List<String> texts = TestClient.frameTexts();
        // indexOfSubList requires the rows to appear consecutively and in this order among the
        // frame's texts.
        assertTrue(Collections.indexOfSubList(texts, rows) >= 0, texts.toString());
    }

    private static String c2s(Object... fields) {
        // The expected bytes use the same TestClient.bytes encoder as the card packet, so only
        // field order and values are compared.
        return "C2S votivecompanions:main " + HexFormat.of().formatHex(TestClient.bytes(null, fields));
    }

    private static List<String> sent() {
        return TestClient.events().stream().filter(s -> s.startsWith("C2S votivecompanions:main")).toList();
    }



    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    @Test
    void cardRowSendsItsActionAndCloses() {
        TestClient.start();
        card(2, 0x01 | 0x02 | 0x04 | 0x40 | 0x80, "Изба", "Поле", 1.0);
        assertInstanceOf(PetActionMenu.class, class_310.method_1551().field_1755);
        assertRows(List.of("Мурка  Кошка", "×", "За мной", "Ждать здесь", "Домой", "дома", "Поселить здесь", "Поле",
                "Взять на руки", "На плечо", "Погладить"));
        // A dim row must send nothing and keep the card open, because the next click still has to
        // land on it.
        TestClient.clickText("Домой");
        assertEquals(List.of(), sent(), "a dim row does nothing");
        TestClient.clickText("Поселить здесь");
        assertNull(class_310.method_1551().field_1755);
        // An active row sends type 3, the id, action byte 4 and -1, then closes the card.
        assertEquals(List.of(c2s((byte) 3, "cat1", (byte) 4, (byte) -1)), sent());
    }

    @Test
    void rowsFollowTheFlagsAndTheCardKeepsItsPlace() {
        TestClient.start();
        // With 0x20 and 0x100 set and without 0x40 and 0x80, the card shows the three reason
        // texts, and its "На плечо" and "За мной" rows send nothing.
        card(0, 0x01 | 0x02 | 0x04 | 0x20 | 0x100, "", "", 1.0);
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("свита полна", "не свой приват", "руки заняты")), texts.toString());
        TestClient.clickText("На плечо");
        TestClient.clickText("За мной");
        assertEquals(List.of(), sent());
        // A new card replaces the open one; with only 0x08 the rows shrink to "Опустить" and
        // "Погладить", and "Опустить" sends action 9.
        card(1, 0x08, "", "", 1.0);
        assertRows(List.of("Мурка  Кошка", "×", "Опустить", "Погладить"));   // not the owner's pet, in my arms
        TestClient.clickText("Опустить");
        assertEquals(List.of(c2s((byte) 3, "cat1", (byte) 9, (byte) -1)), sent());

        TestClient.command("key E", "tick");
        card(1, 0x01, "", "", 1.0);
        assertInstanceOf(OblikScreen.class, class_310.method_1551().field_1755, "a card never interrupts another screen");
        class_310.method_1551().method_1507(null);
        // About 3.2 blocks away the card survives a tick; at about 4.6 blocks, one tick closes it.
        card(1, 0x01, "", "", 3.0);
        TestClient.command("tick");
        assertNotNull(class_310.method_1551().field_1755);
        card(1, 0x01, "", "", 4.5);
        TestClient.command("tick");
        assertNull(class_310.method_1551().field_1755, "farther than four blocks closes the card");
    }
}
