/*
 * Drives the client through TestClient to check the OblikScreen window. Key E opens it on
 * EQUIPMENT and sends a fixed, ordered list of data requests, and clicks on the tab strip switch
 * tabs. The HEALTH tab re-requests health every 40 ticks, and the gear leads to CHARACTER with a
 * skin request. All tests share one client, so close() empties the cursor and calls
 * method_1507(null) after each. sent() drops the map poller's traffic so the compared payloads do
 * not depend on polling.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The inventory key opens the "Облик" window; its init asks for the data, the tab strip switches tabs. */
class OblikScreenTest {
    // Tab hit boxes (canvas) clicked at (171 + x, y - 16); the gear sits at canvas (344, 133).
    private static final String CHARACTER_TAB = "click 391 133", HEALTH_TAB = "click 427 133",
            MAP_TAB = "click 499 133", GEAR = "click 530 135";

    @AfterEach
    void close() {
        // Clears the stack set through method_34254 so a cursor stack left by one test never
        // carries into the next.
        class_310.method_1551().field_1724.field_7498.method_34254(class_1799.field_8037);
        // With null passed, field_1755 is left empty, which the last assertion of the first test
        // also relies on; each test reopens the window with key E.
        class_310.method_1551().method_1507(null);
    }

    private static OblikScreen screen() { return (OblikScreen) class_310.method_1551().field_1755; }

    /** Payloads sent since clear(), less the map poller's own requests. */
    private static List<String> sent() {
        // Matching on the substring " map_req_" keeps the assertions independent of how often the
        // map tab polls.
        return TestClient.sent().stream().filter(s -> !s.contains(" map_req_")).toList();
    }

    @Test
    void inventoryKeyOpensEquipmentRequestsDataSwitchesTabsAndCloses() {
        TestClient.start();
        TestClient.s2c("accessory_data", 0, 0); // no capabilities: no carry query
        // Clearing after the accessory packet leaves only the traffic caused by the key press for
        // the exact comparison below.
        TestClient.clear();
        TestClient.command("key E", "tick");
        assertTrue(TestClient.events().contains("screen com.daldelin.oblik.gui.OblikScreen"));
        assertEquals(OblikTab.EQUIPMENT, screen().getCurrentTab());
        String d = "C2S votiveoblik:data ";
        // The list is compared exactly and in order, so adding, dropping or reordering a request
        // in the window's init fails here.
        assertEquals(List.of(d + "request_character", d + "request_dice", d + "request_accessories", d + "request_body",
                d + "request_health", d + "request_skills", d + "pickpocket_query", d + "request_satiety",
                "C2S votivepigeonpost:main 05"), sent());

        // Each tab click is checked by a text that only that tab draws, read from the next frame.
        TestClient.command(MAP_TAB);
        assertTrue(TestClient.frameTexts().contains("Области"));
        TestClient.command(CHARACTER_TAB);
        assertTrue(TestClient.frameTexts().stream().anyMatch(t -> t.startsWith("Раса: ")));

        // With a stack on the cursor the window closes through the player's handler close.
        class_310.method_1551().field_1724.field_7498.method_34254(new class_1799(class_1802.APPLE, 1));
        // The window must close even with a stack on the cursor, leaving field_1755 null.
        TestClient.command("key E");
        assertEquals(null, class_310.method_1551().field_1755);
    }

    @Test
    void healthRefreshGearAndTheCursorStowedOnLeavingATab() {
        TestClient.start();
        TestClient.command("key E", "tick", HEALTH_TAB);
        // On HEALTH the health data is asked for again every 40 ticks.
        TestClient.clear();
        // The tab was clicked after one tick: 39 more ticks must not reach the refresh, and the
        // 40th must send exactly one request_health.
        TestClient.command("tick 39");
        assertTrue(sent().stream().noneMatch(s -> s.endsWith(" request_health")), sent().toString());
        TestClient.command("tick");
        assertEquals(1, sent().stream().filter(s -> s.endsWith(" request_health")).count());

        // The gear opens the customisation of CHARACTER, which asks for the skin.
        TestClient.clear();
        TestClient.command(GEAR);
        assertEquals(OblikTab.CHARACTER, screen().getCurrentTab());
        assertTrue(sent().contains("C2S votiveoblik:data request_skin"), sent().toString());

        // Leaving a tab with a stack on the vanilla cursor puts it into the inventory with a PICKUP click.
        var handler = class_310.method_1551().field_1724.field_7498;
        // Two apples on the cursor; switching tab must move them into the inventory with exactly
        // one slot click.
        handler.method_34254(new class_1799(class_1802.APPLE, 2));
        TestClient.clear();
        TestClient.command(MAP_TAB);
        assertEquals(OblikTab.MAP, screen().getCurrentTab());
        List<String> clicks = TestClient.events().stream().filter(e -> e.startsWith("click-slot ")).toList();
        assertEquals(1, clicks.size(), clicks.toString());
        String[] c = clicks.get(0).split(" ");
        int slot = Integer.parseInt(c[2]);
        // The click event is split on spaces: index 2 is the slot, required in 9..44, and index 4
        // the action, required to be field_7790.
        assertTrue(slot >= 9 && slot <= 44 && c[4].equals("field_7790"), clicks.toString());
        assertTrue(handler.method_34255().method_7960());
        // Puts field_8037 into the slot that received the apples, the same value close() puts on
        // the cursor, undoing the move for later tests.
        handler.method_7611(slot).method_7673(class_1799.field_8037);
    }
}
