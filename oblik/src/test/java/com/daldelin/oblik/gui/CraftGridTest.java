/*
 * Tests the crafting grid whose contents the server owns and sends in craft_state_full packets.
 * Opening the CRAFTING tab sends craft_open, snapshots fill CraftingClientState's grid, cursor and
 * result, clicks and drags go out as craft_click and craft_drag, and the screen closing sends
 * craft_close. stack and snapshot build the packet fields by hand, each stack as a length-prefixed
 * gzip NBT compound, so decoder limits can be hit with crafted lengths. The last test shows that
 * capabilities are taken even with no session open. It also shows that an overrunning stack length
 * drops the snapshot and that number keys need OblikCaps.CRAFT_KEYS.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.network.OblikCaps;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server-authoritative 3x3 crafting grid on the CRAFTING tab. */
class CraftGridTest {
    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    /** A stack field of craft_state_full: int length + gzip NBT {id, count}; null = empty (length 0). */
    private static Object[] stack(String id, int count) throws IOException {
        // An empty stack is a zero length with no bytes after it.
        if (id == null) return new Object[]{0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Standard NBT tags: compound 10 with an empty root name, string 8 "id", int 3 "count",
        // then end tag 0; writeUTF gives the 2-byte-length names NBT uses.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10); out.writeUTF("");
            out.writeByte(8); out.writeUTF("id"); out.writeUTF(id);
            out.writeByte(3); out.writeUTF("count"); out.writeInt(count);
            out.writeByte(0);
        }
        // The length field is the compressed byte count.
        return new Object[]{bytes.size(), bytes.toByteArray()};
    }

    /** craft_state_full: revision, grid slot 0, eight empty slots, cursor, result, caps. */
    private static void snapshot(int revision, Object[] slot0, Object[] cursor, Object[] result, int caps) throws IOException {
        // Slots 1–8 are each a single 0 length, i.e. empty.
        List<Object> f = new ArrayList<>(List.of(revision));
        f.addAll(List.of(slot0));
        for (int i = 1; i < 9; i++) f.add(0);
        f.addAll(List.of(cursor));
        f.addAll(List.of(result));
        f.add(caps);
        TestClient.s2c("craft_state_full", f.toArray());
    }

    /**
     * Four ints: slot reference, button, action and client stack; the tests use 0 for grid slot 0,
     * 9 for the result and 46 for a throw outside the tab.
     */
    private static String click(int slotRef, int button, int action, int clientStack) {
        return "C2S votiveoblik:data craft_click " + HexFormat.of().formatHex(TestClient.bytes(null, slotRef, button, action, clientStack));
    }

    private static List<String> sent() {
        // Map polling requests are background traffic and are left out.
        return TestClient.events().stream().filter(s -> s.startsWith("C2S ") && !s.contains(" map_req_")).toList();
    }

    private static void openCraftingTab() {
        TestClient.s2c("skills_data", 0, 0);
        TestClient.command("key E", "tick", "click 462 134", "frame");
    }

    @Test
    void serverGridIsShownAndClicksOnItAreSent() throws IOException {
        TestClient.start();
        TestClient.clear();
        openCraftingTab();
        assertTrue(sent().contains("C2S votiveoblik:data craft_open"));

        snapshot(1, stack("minecraft:oak_planks", 5), stack(null, 0), stack("minecraft:stick", 4), 0);
        TestClient.clear();
        TestClient.command("frame");
        // Slot 0's item is drawn at 283 172, so the click at 291 180 below lands inside it.
        assertTrue(TestClient.events().contains("item 283 172 minecraft:oak_planks x5"), TestClient.events().toString());
        assertTrue(TestClient.events().contains("item 311 280 minecraft:stick x4"), TestClient.events().toString());

        // LMB on grid slot 0 picks the stack up at once (prediction) and tells the server; RMB on the result.
        TestClient.clear();
        // The second click hits the result drawn at 311 280 with the right button.
        TestClient.command("click 291 180", "tick", "click 319 288 right");
        assertEquals(List.of(click(0, 0, 0, 0), click(9, 1, 0, 0)), sent());
        // The prediction: before any reply, slot 0 is empty and the cursor holds the 5 planks.
        assertTrue(CraftingClientState.craftGrid[0].method_7960());
        assertEquals(5, CraftingClientState.craftCursor.method_7947());

        // Closing the screen ends the session and drops the local grid.
        TestClient.clear();
        class_310.method_1551().method_1507(null);
        assertEquals(List.of("C2S votiveoblik:data craft_close"), sent());
        assertTrue(CraftingClientState.craftCursor.method_7960());
    }

    @Test
    void draggingACarriedStackOverTheGridSendsOneDrag() throws IOException {
        TestClient.start();
        openCraftingTab();
        // The cursor holds 8 iron ingots to spread.
        snapshot(1, stack(null, 0), stack("minecraft:iron_ingot", 8), stack(null, 0), 0);
        TestClient.clear();
        TestClient.command("frame", "drag 291 237 348 237 right");   // the bottom row of the 3x3 grid
        // The payload ends with slots 6, 7 and 8, the bottom row of a grid numbered row by row
        // from 0.
        assertEquals(List.of("C2S votiveoblik:data craft_drag " + HexFormat.of().formatHex(TestClient.bytes(null, 1, 3, 6, 7, 8))), sent());
    }

    @Test
    void snapshotsNeedAnOpenSessionAndKeysOrThrowsNeedTheCapability() throws IOException {
        TestClient.start();
        class_310.method_1551().method_1507(null);
        // No session: the grid is left alone, the capabilities are taken all the same.
        snapshot(2, stack("minecraft:oak_planks", 3), stack(null, 0), stack(null, 0), OblikCaps.CRAFT_KEYS);
        assertTrue(CraftingClientState.craftGrid[0].method_7960());
        assertTrue(OblikCaps.has(OblikCaps.CRAFT_KEYS));

        openCraftingTab();
        // A stack length past the end of the packet drops the whole snapshot.
        TestClient.s2c("craft_state_full", 3, 500, new byte[]{1, 2, 3});
        assertTrue(CraftingClientState.craftGrid[0].method_7960());
        assertTrue(OblikCaps.has(OblikCaps.CRAFT_KEYS));

        // Key 1 over grid slot 0 swaps it with hotbar slot 0 only when the server allows craft keys.
        snapshot(4, stack("minecraft:oak_planks", 3), stack(null, 0), stack(null, 0), 0);
        assertEquals(3, CraftingClientState.craftGrid[0].method_7947());
        TestClient.clear();
        // The scroll puts the cursor on slot 0 without clicking; key code 49 is '1'.
        TestClient.command("scroll 291 180 0", "frame", "key 49", "tick");
        assertFalse(sent().stream().anyMatch(s -> s.contains("craft_click")));
        snapshot(5, stack("minecraft:oak_planks", 3), stack(null, 0), stack(null, 0), OblikCaps.CRAFT_KEYS);
        TestClient.command("key 49", "tick");
        // Once CRAFT_KEYS is back, the key is sent as a craft_click on slot 0 with action 5.
        assertEquals(List.of(click(0, 0, 5, 0)), sent());

        // A click outside the tab while the craft cursor holds something throws it out.
        snapshot(6, stack(null, 0), stack("minecraft:stick", 2), stack(null, 0), OblikCaps.CRAFT_KEYS);
        TestClient.clear();
        // 181 84 lies outside the tab; the throw is sent as slot 46 with action 4.
        TestClient.command("click 181 84");
        assertEquals(List.of(click(46, 0, 4, 0)), sent());
    }
}
