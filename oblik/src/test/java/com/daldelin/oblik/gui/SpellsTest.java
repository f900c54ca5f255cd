/*
 * Checks the spell list in the customization panel and the key binds that cast spells. spells_data
 * fills the list; a left click on a row sends spell_cast, and a right click waits for a key or
 * mouse button that is then saved to a JSON file. A key is held by one spell at a time and fires
 * only while no screen is open.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** spells_data → the spell list of the customization panel; click casts, a bound key casts, binds kept in a file. */
class SpellsTest {
    /**
     * The bind file is read back after each change to prove the bind was written to disk.
     */
    private static final Path BINDS = Path.of("test-run", "config", "votiveoblik_spell_binds.json");
    /** Rows of the list at canvas (452, 186 + 22 i), 42x20, as screen points. */
    private static String row(int i) { return "click 644 " + (180 + 22 * i); }

    private static String cast(String id) {
        // The expected packet is the spell id encoded the same way TestClient encodes outgoing
        // fields, in hex.
        return "C2S votiveoblik:data spell_cast " + HexFormat.of().formatHex(TestClient.bytes(null, id));
    }

    private static void openPanel() {
        // The leading 2 is the spell count, followed by id and label pairs.
        TestClient.s2c("spells_data", 2, "fire", "Огонь", "ice", "Лёд");
        TestClient.command("key E", "tick", "click 531 134", "frame");
    }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    @Test
    void spellListIsShownAndAClickCasts() {
        TestClient.start();
        openPanel();
        assertTrue(TestClient.frameTexts().containsAll(List.of("Умения", "Огонь", "Лёд")));
        TestClient.clear();
        TestClient.command(row(1));
        assertEquals(List.of(cast("ice")), TestClient.sent().stream().filter(e -> e.contains("spell")).toList());

        // A broken counter drops the packet: the list stays.
        TestClient.s2c("spells_data", 300, "x", "X");
        TestClient.s2c("spells_data", -1);
        assertTrue(TestClient.frameTexts().containsAll(List.of("Огонь", "Лёд")));
    }

    @Test
    void boundKeyIsSavedAndCastsWithNoScreenOpen() throws IOException {
        TestClient.start();
        openPanel();
        TestClient.command(row(0) + " right");
        // The ellipsis shows the row is waiting for a key.
        assertTrue(TestClient.frameTexts().contains("…"));
        TestClient.command("key ESCAPE");                    // Esc cancels the wait, the screen stays
        assertTrue(TestClient.frameTexts().contains("—"));

        TestClient.command(row(0) + " right", "frame", "key G");
        assertTrue(TestClient.frameTexts().contains("G"));
        // The stored value for key G is 71, its GLFW key code.
        assertTrue(Files.readString(BINDS).matches("(?s).*\"fire\":\\s*71.*"), Files.readString(BINDS));
        // One key belongs to one spell: binding G to "ice" unbinds "fire".
        TestClient.command(row(1) + " right", "frame", "key G");
        assertFalse(Files.readString(BINDS).contains("fire"), Files.readString(BINDS));

        TestClient.clear();
        TestClient.command("key G", "tick");                 // a screen is open: binds are silent
        class_310.method_1551().method_1507(null);
        // Ticks on both sides of the key let the bind handler see the press once the screen is
        // gone.
        TestClient.command("tick", "key G", "tick", "tick");
        // Only "ice" casts, since binding G to it removed the "fire" bind.
        assertEquals(List.of(cast("ice")), TestClient.sent().stream().filter(e -> e.contains("spell")).toList());

        // A mouse button binds too; Backspace removes the bind.
        TestClient.command("key E", "tick", "click 531 134", "frame", row(1) + " right", "frame", row(1) + " right");
        assertTrue(TestClient.frameTexts().contains("ПКМ"));
        // The right mouse button is stored as 1001 and shown as its own label.
        assertTrue(Files.readString(BINDS).matches("(?s).*\"ice\":\\s*1001.*"), Files.readString(BINDS));
        TestClient.command(row(1) + " right", "frame", "key BACKSPACE");
        assertFalse(Files.readString(BINDS).contains("ice"), Files.readString(BINDS));
    }
}
