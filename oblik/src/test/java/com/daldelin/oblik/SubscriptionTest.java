/*
 * Drives the shared TestClient to check which players the mod subscribes to and when versioned
 * body and bandage packets are applied. The helpers build fields in the same DataOutput form as
 * the mod's packets: c2s renders an expected sent line, while bandages and body send server
 * packets. The second test shows that a disconnect clears the stored versions, so after a new join
 * version 1 is accepted again.
 */
package com.daldelin.oblik;

import com.daldelin.oblik.body.BodyData;
import com.daldelin.oblik.render.BandageClientState;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Subscriptions to other players, the version rule for their body/bandage packets, reset at disconnect. */
class SubscriptionTest {
    private static String c2s(String type, Object... fields) {
        // Same form as the runner prints: the channel and type, then the hex of the fields alone;
        // trim removes the trailing space when no fields are given.
        return ("C2S votiveoblik:data " + type + " " + HexFormat.of().formatHex(TestClient.bytes(null, fields))).trim();
    }

    private static void bandages(UUID who, int count, Long version) {
        // The random id is drawn once per call, so all entries in one packet share it.
        Object[] entry = {UUID.randomUUID().toString(), "LEFT_ARM", "arm_v1", 0.5F, false, -1};
        // Two leading fields, six per entry and one for the version: count 2 with a version gives
        // 2 + 12 + 1 = 15.
        Object[] f = new Object[2 + count * entry.length + (version == null ? 0 : 1)];
        f[0] = who.toString();
        f[1] = count;
        for (int i = 0; i < count; i++) System.arraycopy(entry, 0, f, 2 + i * entry.length, entry.length);
        // A null version leaves the field out entirely, which is what a packet without a version
        // looks like.
        if (version != null) f[f.length - 1] = version;
        TestClient.s2c("bandage_sync", f);
    }

    private static void body(UUID who, float heightCm, long version) {
        // Only heightCm and the trailing version vary between calls; the other fields stay fixed.
        TestClient.s2c("body_sync", who.toString(), false, 1.0F, false, 1.0F, 1.0F, 0F, 0F, 0F, false, 0F, false, false,
                "human_adult", heightCm, version);
    }

    @Test
    void otherPlayerIsSubscribedAndUnsubscribedButNotTheLocalOne() {
        class_310 client = TestClient.start();
        UUID bob = UUID.fromString("00000000-0000-0000-0000-0000000000b0");
        TestClient.clear();
        TestClient.command("player Bob " + bob + " 2 64 2");
        assertTrue(TestClient.sent().contains(c2s("subscribe", bob.toString())), TestClient.sent().toString());

        TestClient.clear();
        // Fires the entity-load event for the local player directly, to show that it sends
        // nothing.
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(client.field_1724, client.field_1687);
        assertEquals(0, TestClient.sent().size(), "the local player is not subscribed to");

        TestClient.command("leave Bob");
        assertEquals(java.util.List.of(c2s("unsubscribe", bob.toString())), TestClient.sent());
    }

    @Test
    void stalePacketsAreDroppedUntilDisconnectResetsTheSession() {
        class_310 client = TestClient.start();
        UUID carl = UUID.fromString("00000000-0000-0000-0000-0000000000c0");
        bandages(carl, 2, 5L);
        assertEquals(2, BandageClientState.getPlaced(carl).size());
        bandages(carl, 0, 5L);                       // a repeat of the same version
        bandages(carl, 1, 4L);                       // an older one
        assertEquals(2, BandageClientState.getPlaced(carl).size());
        bandages(carl, 1, 6L);
        assertEquals(1, BandageClientState.getPlaced(carl).size());
        bandages(carl, 0, null);                     // an old server sends no version: always applied
        assertEquals(0, BandageClientState.getPlaced(carl).size());

        body(carl, 170F, 3L);
        body(carl, 150F, 2L);
        // Height stays 170 because version 2 is older than the version 3 already applied.
        assertEquals(170F, BodyData.getByUuid(carl).getHeightCm());

        // Spell data also belongs to the session: while it is missing the client asks for it every 60 ticks.
        TestClient.s2c("spells_data", 1, "fire", "Огонь");
        TestClient.clear();
        TestClient.command("tick 60");
        // With spells data present, a 60-tick pass sends no request.
        assertFalse(TestClient.sent().contains("C2S votiveoblik:data request_spells"));

        TestClient.clear();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        // Disconnect, then a new join; runTasks lets queued client tasks run before the checks.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.method_1562(), ClientPlayNetworking::send, client);
        client.runTasks();
        assertTrue(TestClient.sent().contains(c2s("subscribe", TestClient.SELF.toString())), TestClient.sent().toString());
        TestClient.command("tick 60");
        // The disconnect dropped the spells data, so the request is sent again.
        assertTrue(TestClient.sent().contains("C2S votiveoblik:data request_spells"), TestClient.sent().toString());
        body(carl, 150F, 1L);
        // Version 1 is accepted although version 3 was seen before, because the disconnect cleared
        // the stored versions.
        assertEquals(150F, BodyData.getByUuid(carl).getHeightCm());
        bandages(carl, 1, 1L);
        assertEquals(1, BandageClientState.getPlaced(carl).size());
    }
}
