/*
 * Checks the action column of the inventory window: the pickpocket eye button and the carry mode
 * button. Each button is hovered before the frame texts are read or a click is made, and packets
 * sent for map requests are ignored. The server's capability bits come from accessory_data or
 * craft_state_full. Only with the carry bit does the window ask for the carry mode or send changes
 * to it. After each test the screen, the capabilities and the known carry state are cleared.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.network.OblikCaps;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The action column of the EQUIPMENT tab: the pickpocket eye and the own carry mode button. */
class ActionColumnTest {
    // The eye at canvas (461, 351); the carry button, first above the satiety icon, at canvas (461, 309).
    private static final String EYE = "641 344", CARRY = "641 302";
    /**
     * Prefix of every packet line the mod sends on its data channel.
     */
    private static final String D = "C2S votiveoblik:data ";

    @AfterEach
    void close() {
        class_310.method_1551().method_1507(null);
        // No capabilities and no carry button left for the next test.
        TestClient.s2c("accessory_data", 0, 0);
        // Cleared as well, so the carry button does not come back from a mode learned in this
        // test.
        CarryClientState.known = false;
    }

    private static List<String> hoverTexts(String at) {
        // A zero scroll at the point puts the pointer over the button before the frame is read.
        TestClient.command("scroll " + at + " 0");
        return TestClient.frameTexts();
    }

    private static List<String> click(String at) {
        // The button is hovered first, so the click lands on a drawn button. Map request packets
        // the window sends alongside are left out of the result.
        hoverTexts(at);
        TestClient.clear();
        TestClient.command("click " + at);
        return TestClient.sent().stream().filter(s -> !s.contains(" map_req_")).toList();
    }

    @Test
    void eyeButtonTogglesConsentAndTheStateShowsInItsTooltip() {
        TestClient.start();
        TestClient.command("key E", "tick");
        TestClient.s2c("pickpocket_state", true);
        // The tooltip follows the server's pickpocket_state, not the last click.
        assertTrue(hoverTexts(EYE).contains("Другие игроки могут обыскивать вас."));
        assertEquals(List.of(D + "pickpocket_toggle"), click(EYE));
        // The second flag sets thief, which is kept apart from allowed.
        TestClient.s2c("pickpocket_state", false, true);
        assertTrue(hoverTexts(EYE).contains("Другие игроки не могут обыскивать вас."));
        assertTrue(PickpocketClientState.thief);
        TestClient.s2c("pickpocket_state", true, false);
        assertTrue(!PickpocketClientState.thief && PickpocketClientState.allowed);
    }

    @Test
    void carryModeIsQueriedShownAndCycledWhenTheServerHasTheCapability() {
        TestClient.start();
        TestClient.s2c("accessory_data", 0, OblikCaps.CARRY);
        TestClient.clear();
        TestClient.command("key E", "tick");
        // Opening the window with the carry capability asks the server for the current mode.
        assertTrue(TestClient.sent().contains(D + "carry_mode_query"), TestClient.sent().toString());
        TestClient.s2c("carry_mode_state", (byte) 0);
        assertTrue(hoverTexts(CARRY).contains("Взять вас на руки можно только с согласия."));
        // Each click sends the next mode, 0 → 1 → 2 → 0, and the tooltip follows right away.
        assertEquals(List.of(D + "carry_mode_set 01"), click(CARRY));
        assertTrue(hoverTexts(CARRY).contains("Другие берут вас на руки без спроса."));
        assertEquals(List.of(D + "carry_mode_set 02"), click(CARRY));
        assertTrue(hoverTexts(CARRY).contains("Другие не могут взять вас на руки."));
        assertEquals(List.of(D + "carry_mode_set 00"), click(CARRY));
        // The CRAFTING tab shows the same column.
        TestClient.command("click 463 133");
        // On the CRAFTING tab the cycle goes on from mode 0 to 1.
        assertEquals(List.of(D + "carry_mode_set 01"), click(CARRY));
    }

    @Test
    void capabilityBitComesFromEitherTrailingIntAndGatesQueryAndSet() {
        TestClient.start();
        // Without bit 8 the window asks nothing and a click on the button sends nothing.
        TestClient.s2c("accessory_data", 0, OblikCaps.CRAFT_KEYS);
        TestClient.clear();
        TestClient.command("key E", "tick");
        assertTrue(TestClient.sent().stream().noneMatch(s -> s.contains("carry_mode")), TestClient.sent().toString());
        TestClient.s2c("carry_mode_state", (byte) 1);
        // Even with a mode known, clicking the button sends nothing without the capability.
        assertEquals(List.of(), click(CARRY));
        class_310.method_1551().method_1507(null);

        // craft_state_full carries the capabilities too: revision, 9 grid stacks, cursor, result, caps.
        Object[] f = new Object[13];
        // 13 fields = revision 1 + grid 9 + cursor 1 + result 1 + caps 1, so the caps go at index
        // 12.
        java.util.Arrays.fill(f, 0);
        f[12] = OblikCaps.CARRY;
        TestClient.s2c("craft_state_full", f);
        // accessory_data without the trailing int keeps them.
        TestClient.s2c("accessory_data", 0);
        TestClient.clear();
        TestClient.command("key E", "tick");
        // The caps from craft_state_full survived the accessory_data that had no trailing int.
        assertTrue(TestClient.sent().contains(D + "carry_mode_query"), TestClient.sent().toString());
    }
}
