/*
 * Drives the equipment tab of the inventory window end to end. Fake server packets fill accessory
 * slots and dice bonuses, and scripted mouse and key input acts on them. The test then reads back
 * both the C2S packets TestClient records and the click-slot events from vanilla slot clicks.
 * Accessory slots answer with accessory_click packets that carry the slot index and an action
 * chosen from the cursor and slot contents. Inventory slots and the main-hand mirror go through
 * vanilla slot clicks instead. close puts back the cursor stack, inventory slot 9, all
 * AccessoryData and the screen, so every test starts from the same state.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The EQUIPMENT tab: vanilla slots through clickSlot, accessory slots from accessory_data, dice bonuses. */
class EquipmentTabTest {
    // Mouse rests (scroll with 0 moves it, a frame takes the hover): accessory slot 0 "mask" at canvas (209, 200),
    // the main-hand mirror (148, 336), main inventory slot 9 at (237, 274); the first dice row at canvas (241, 193).
    private static final String MASK = "392 196", MIRROR = "331 332", SLOT9 = "419 269", DICE_ROW = "450 180";

    @AfterEach
    void close() {
        class_310 client = class_310.method_1551();
        // Tests leave items on the cursor stack and in inventory slot 9, so both are set back to
        // class_1799.field_8037, the value the tests themselves use for an empty cursor.
        client.field_1724.field_7498.method_34254(class_1799.field_8037);
        client.field_1724.method_31548().field_7547.set(9, class_1799.field_8037);
        // AccessoryData is cleared through a static call, so slots filled by one test would
        // otherwise still be shown in the next.
        AccessoryData.clearAll();
        client.method_1507(null);
    }

    /** A stack field: int length + gzip NBT {id, count}. */
    private static Object[] stack(String id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // Writes the standard NBT type ids: a root compound (10) with an empty name, a string
            // tag (8) "id", an int tag (3) "count" set to 1, and the end tag (0).
            out.writeByte(10); out.writeUTF("");
            out.writeByte(8); out.writeUTF("id"); out.writeUTF(id);
            out.writeByte(3); out.writeUTF("count"); out.writeInt(1);
            out.writeByte(0);
        }
        // The try block has already closed the gzip stream, so the trailer is written and
        // bytes.size() is the full compressed length that the packet reads as an int before the
        // bytes.
        return new Object[]{bytes.size(), bytes.toByteArray()};
    }

    /** Hovers a point (a frame records the hover), then clicks it. */
    private static void hoverClick(String at, String... extra) {
        // A scroll of 0 moves the mouse to the point without scrolling, and the frame records the
        // hover that the click relies on. clear comes after this, so the recorded events hold only
        // the extra commands and the click.
        TestClient.command("scroll " + at + " 0", "frame");
        TestClient.clear();
        TestClient.command(extra);
        TestClient.command("click " + at);
    }

    private static String accessoryClick(int slot, String action) {
        // The expected accessory_click line is the slot index and action string as
        // TestClient.bytes encodes them, in hex, matching how sends are recorded.
        return "C2S votiveoblik:data accessory_click " + HexFormat.of().formatHex(TestClient.bytes(null, slot, action));
    }

    private static List<String> slotClicks() {
        return TestClient.events().stream().filter(e -> e.startsWith("click-slot ")).toList();
    }

    @Test
    void accessoryDataFillsASlotAndAClickTakesItsItem() throws IOException {
        TestClient.start();
        TestClient.command("key E", "tick");
        Object[] s = stack("minecraft:stick");
        // Fields: one entry, a true flag for "has item", the slot name "mask", then the stack
        // length and bytes; slot 0's item is drawn at 384,188.
        TestClient.s2c("accessory_data", 1, true, "mask", s[0], s[1]);
        TestClient.clear();
        TestClient.command("frame");
        assertTrue(TestClient.events().contains("item 384 188 minecraft:stick x1"), TestClient.events().toString());

        hoverClick(MASK);
        assertEquals(List.of(accessoryClick(0, "take")), TestClient.sent());
    }

    @Test
    void accessoryClickActionsMirrorSlotAndUnreadableItems() throws IOException {
        TestClient.start();
        TestClient.command("key E", "tick");
        var handler = class_310.method_1551().field_1724.field_7498;
        // Empty slot, empty cursor: nothing; cursor on an empty slot: place; on a filled one: swap.
        hoverClick(MASK);
        assertEquals(List.of(), TestClient.sent());
        handler.method_34254(new class_1799(class_1802.APPLE, 1));
        hoverClick(MASK);
        assertEquals(List.of(accessoryClick(0, "place")), TestClient.sent());
        Object[] s = stack("minecraft:stick");
        TestClient.s2c("accessory_data", 1, true, "mask", s[0], s[1]);
        hoverClick(MASK);
        assertEquals(List.of(accessoryClick(0, "swap")), TestClient.sent());
        handler.method_34254(class_1799.field_8037);

        // Slot 8 mirrors the main hand: a click goes to the selected hotbar slot as a vanilla click.
        hoverClick(MIRROR);
        int selected = class_310.method_1551().field_1724.method_31548().field_7545;
        // A mirror click becomes a vanilla pickup on handler slot 36 plus the selected hotbar
        // index (slot 36 when hotbar index 0 is selected), and no accessory packet is sent.
        assertEquals(List.of("click-slot 0 " + (36 + selected) + " 0 field_7790"), slotClicks());
        assertEquals(List.of(), TestClient.sent());
        // Moves whatever the cursor holds into the main-hand slot and empties the cursor before
        // the next part.
        handler.method_7611(36 + selected).method_7673(handler.method_34255());
        handler.method_34254(class_1799.field_8037);

        // An item the client cannot read becomes a named barrier; a slot without an item is cleared.
        Object[] bad = stack("minecraft:no_such_item");
        // Two entries: entry 0 carries only false and no name or stack, so the stick set earlier
        // is removed; entry 1 gives "belt" an item id the client has no item for.
        TestClient.s2c("accessory_data", 2, false, true, "belt", bad[0], bad[1]);
        TestClient.command("scroll " + MASK + " 0");
        TestClient.clear();
        TestClient.command("frame");
        List<String> events = TestClient.events();
        assertTrue(events.contains("item 384 243 minecraft:barrier x1"), events.toString());
        assertFalse(events.stream().anyMatch(e -> e.startsWith("item 384 188 ")), events.toString());
        // Hovering the second accessory slot at 392,250 shows the barrier's name, which includes
        // the slot's label.
        TestClient.command("scroll 392 250 0");
        assertTrue(TestClient.frameTexts().contains("Предмет не читается (Пояс)"));
    }

    @Test
    void vanillaSlotsGoThroughClickSlot() {
        TestClient.start();
        class_310 client = class_310.method_1551();
        class_1661 inv = client.field_1724.method_31548();
        inv.field_7547.set(9, new class_1799(class_1802.BREAD, 5));
        TestClient.command("key E", "tick");
        // A pickup, then a second click within 300 ms on the same slot collects all.
        hoverClick(SLOT9);
        // No tick runs between the two clicks on slot 9, which keeps them inside the 300 ms
        // window.
        TestClient.command("click " + SLOT9);
        assertEquals(List.of("click-slot 0 9 0 field_7790", "click-slot 0 9 0 field_7793"), slotClicks());
        // Outside the content area the cursor stack is thrown.
        TestClient.clear();
        // The point 180,200 lies outside the content area, so the click goes to slot -999 carrying
        // the cursor stack.
        TestClient.command("click 180 200");
        assertEquals(List.of("click-slot 0 -999 0 field_7790"), slotClicks());
        client.field_1724.field_7498.method_34254(class_1799.field_8037);
        // Shift-click moves quickly; hotbar key 1 swaps; the drop key throws one, with Ctrl the stack.
        TestClient.command("tick");
        hoverClick(SLOT9, "key left_shift");
        // Key code 49 is the 1 key, sent as a hotbar swap. The two drops differ only in the button
        // value: 0 without Ctrl and 1 with left control held.
        TestClient.command("tick", "key 49", "key q", "key left_control", "key q");
        assertEquals(List.of("click-slot 0 9 0 field_7794", "click-slot 0 9 0 field_7791",
                "click-slot 0 9 0 field_7795", "click-slot 0 9 1 field_7795"), slotClicks());
    }

    @Test
    void diceBonusesAreListedWithTheirSources() {
        TestClient.start();
        TestClient.command("key E", "tick");
        // dice_data fields are a count of 2, then for each type a name, a value, a source count
        // and that many source names: Сила is +2 with one source, and Ловкость is -1 with none.
        TestClient.s2c("dice_data", 2, "Сила", 2, 1, "Кольцо силы", "Ловкость", -1, 0);
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Бонусы к броскам", "Сила", "+2", "Ловкость", "-1")), texts.toString());
        // Hovering the first dice row shows a tooltip with the signed total and the list of
        // sources.
        TestClient.command("scroll " + DICE_ROW + " 0");
        texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Сила +2", "Кольцо силы")), texts.toString());
        // A type sent again replaces its value and keeps its row.
        TestClient.s2c("dice_data", 1, "Сила", 0, 0);
        texts = TestClient.frameTexts();
        assertTrue(texts.contains("Сила 0") && !texts.contains("Кольцо силы"), texts.toString());
    }
}
