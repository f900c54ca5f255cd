/*
 * Checks that bandage_sync packets build the per-player state the bandage layer reads, and that
 * the bundled models cover every group it can name. A packet carries the player, the bandages,
 * then an optional tail: version, soiled bandage ids and amputated zones. Older versions are
 * ignored, a packet cut off inside a bandage is dropped whole, and a newer one without the lists
 * clears them.
 */
package com.daldelin.oblik.render;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.render.BandageClientState.BodyPart;
import com.daldelin.oblik.render.BandageClientState.PlacedBandage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * bandage_sync fills BandageClientState (bandages, soiled ones, missing limbs) that BandageLayer draws from,
 * with the geometry of the shipped bandage/splint models. The layer itself is added by a mixin the stand-in does
 * not apply, so the state and the models it reads are checked, not pixels.
 */
class BandageSyncTest {
    private static final UUID OLGA = UUID.fromString("00000000-0000-0000-0000-0000000024a1");
    private static final UUID OLEG = UUID.fromString("00000000-0000-0000-0000-0000000024a2");
    private static final UUID ARM = UUID.fromString("00000000-0000-0000-0000-0000000024b1");
    private static final UUID LEG = UUID.fromString("00000000-0000-0000-0000-0000000024b2");

    /** A player's bandages, then the optional tail: version, soiled ids, amputated zones. */
    private static void sync(UUID who, Object[][] bandages, Object... tail) {
        List<Object> f = new ArrayList<>(List.of(who.toString(), bandages.length));
        for (Object[] b : bandages) f.addAll(List.of(b));
        f.addAll(List.of(tail));
        TestClient.s2c("bandage_sync", f.toArray());
    }

    private static Object[] bandage(UUID id, String part, String group, float t, boolean mirrored, int injury) {
        // Fields per bandage: id, zone, model group, position along the bone, mirrored flag and
        // injury id, where -1 appears when no injury is linked.
        return new Object[]{id.toString(), part, group, t, mirrored, injury};
    }

    @Test
    void syncedBandagesSoilAndMissingLimbsAreWhatTheLayerDraws() {
        TestClient.start();
        sync(OLGA, new Object[][]{bandage(ARM, "LEFT_ARM", "arm_v2", 0.25F, false, 3), bandage(UUID.randomUUID(), "TAIL", "tail", 0.5F, false, -1),
                        bandage(LEG, "RIGHT_LEG", "splint_right_leg", 0.5F, true, 4)},
                10L, 1, ARM.toString(), 3, "LEFT_LEG", "HEAD", "WING");
        // The TAIL bandage does not appear in the placed list, so only the arm and leg entries are
        // kept, in packet order.
        assertEquals(List.of(new PlacedBandage(ARM, BodyPart.LEFT_ARM, "arm_v2", 0.25F, false, 3),
                new PlacedBandage(LEG, BodyPart.RIGHT_LEG, "splint_right_leg", 0.5F, true, 4)), BandageClientState.getPlaced(OLGA));
        assertTrue(BandageClientState.isSoiled(OLGA, ARM) && !BandageClientState.isSoiled(OLGA, LEG));
        // Every BodyPart is checked, so any extra amputated part fails with its name.
        for (BodyPart p : BodyPart.values()) assertEquals(p == BodyPart.LEFT_LEG, BandageClientState.isAmputated(OLGA, p), p.name());

        // Every group a bandage or splint can name is in the shipped models, wide and slim arms alike.
        BandageModel bandages = BandageModel.get();
        assertNotNull(bandages);
        for (BodyPart p : BodyPart.values())
            for (String v : BandageClientState.getVariants(p)) assertFalse(bandages.getGroup(v).cubes.isEmpty(), v);
        SplintModel splints = SplintModel.get();
        assertNotNull(splints);
        for (String limb : List.of("left_arm", "right_arm", "left_leg", "right_leg")) {
            // Each limb is checked in both of its forms, false and true, so neither is missing
            // geometry.
            assertFalse(splints.getGroup(limb, false).cubes.isEmpty(), limb);
            assertFalse(splints.getGroup(limb, true).cubes.isEmpty(), limb);
        }
    }

    @Test
    void staleCutAndEmptyPackets() {
        TestClient.start();
        sync(OLEG, new Object[][]{bandage(ARM, "LEFT_ARM", "arm_v1", 0.5F, false, -1)}, 20L, 1, ARM.toString(), 1, "RIGHT_ARM");
        // An older version touches neither the bandages nor the soiled and missing parts.
        sync(OLEG, new Object[][]{}, 19L, 0, 0);
        assertEquals(1, BandageClientState.getPlaced(OLEG).size());
        assertTrue(BandageClientState.isSoiled(OLEG, ARM) && BandageClientState.isAmputated(OLEG, BodyPart.RIGHT_ARM));

        // A packet cut inside a bandage is dropped whole.
        TestClient.s2c("bandage_sync", OLEG.toString(), 2, LEG.toString(), "LEFT_LEG", "leg_v1", 0.5F, false, -1, ARM.toString());
        assertEquals(ARM, BandageClientState.getPlaced(OLEG).get(0).id());

        // A newer packet with no soiled and no missing parts clears them.
        sync(OLEG, new Object[][]{}, 21L);
        assertTrue(BandageClientState.getPlaced(OLEG).isEmpty());
        assertFalse(BandageClientState.isSoiled(OLEG, ARM) || BandageClientState.isAmputated(OLEG, BodyPart.RIGHT_ARM));
    }
}
