/*
 * Boots the shared test client and checks that a pickpocket_state packet on the data channel
 * updates PickpocketClientState. The first packet carries two true booleans and sets known,
 * allowed and thief. A second packet with a single false clears allowed.
 */
package com.daldelin.oblik;

import com.daldelin.oblik.gui.PickpocketClientState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod starts through its fabric.mod.json entrypoints and its receiver applies a server packet. */
class StartupTest {
    @Test
    void serverPacketReachesTheRegisteredReceiver() {
        TestClient.start();
        TestClient.s2c("pickpocket_state", true, true);
        assertTrue(PickpocketClientState.known);
        assertTrue(PickpocketClientState.allowed);
        assertTrue(PickpocketClientState.thief);
        TestClient.s2c("pickpocket_state", false);
        assertFalse(PickpocketClientState.allowed);
    }
}
