/*
 * Checks bandage and splint placement on another player. Using a bandage item on the target asks
 * the server for that player's injuries, and the aim picks a body zone with a preview position
 * along the bone. The next use either confirms at once when the zone holds a single wound, or
 * opens WoundPickerOverlay for the hovered wound. The mode ends on sneaking, a change of item, an
 * open screen or more than four blocks of distance.
 */
package com.daldelin.oblik.render;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** RMB on a player with a bandage or splint in hand, aim at a body part, confirm with the next RMB. */
class BandagePlacementTest {
    /**
     * A fixed id lets the expected packets name the target exactly.
     */
    private static final UUID VERA = UUID.fromString("00000000-0000-0000-0000-0000000023a1");
    // Rows of the wound picker: panel at (439, 240 - h/2), header 14 px, rows 12 px.
    private static final String OVER_SECOND_ROW = "scroll 450 250 0";

    @BeforeAll
    static void veraStandsTwoBlocksAhead() {
        class_243 at = TestClient.start().field_1724.method_19538();
        // The target stands two blocks along +z from the local player, who spawns looking that way
        // at yaw 0.
        TestClient.command("player Vera " + VERA + " " + at.field_1352 + " " + at.field_1351 + " " + (at.field_1350 + 2));
    }

    @AfterEach
    void putAway() {
        TestClient.command("hand minecraft:air", "tick");
        // Resetting the aim keeps one test's pitch from carrying into the next.
        aim(0, 0);
        class_310.method_1551().method_1507(null);
    }

    /** The server's MMOItems item: a stack with the MMOITEMS_ITEM_ID tag, held in the main hand. */
    private static void hold(String mmoId) {
        // Only the tag marks the item, so a plain paper stack stands in for any MMOItems id.
        TestClient.command("hand minecraft:paper 1 MMOITEMS_ITEM_ID=" + mmoId);
    }

    private static void aim(float yaw, float pitch) {
        class_746 me = class_310.method_1551().field_1724;
        me.method_36456(yaw);
        me.method_36457(pitch);
    }

    private static String c2s(String type, Object... fields) {
        return "C2S votiveoblik:data " + type + " " + HexFormat.of().formatHex(TestClient.bytes(null, fields));
    }

    /** What the placement sent since clear(), without the polls other parts of the mod send on ticks. */
    private static List<String> sent() {
        return TestClient.sent().stream()
                .filter(e -> e.matches("C2S votiveoblik:data (request_target_injuries|bandage_place|apply_splint) .*")).toList();
    }

    private static Object[] wound(int id, String type, String part) {
        // Every wound has severity 2 and state OPEN, so only id, type and zone vary.
        return new Object[]{id, type, part, 2, "OPEN"};
    }

    private static void targetInjuries(UUID who, Object[]... wounds) {
        // The packet is the target id, a wound count, then five fields per wound.
        List<Object> f = new java.util.ArrayList<>(List.of(who.toString(), wounds.length));
        for (Object[] w : wounds) f.addAll(List.of(w));
        TestClient.s2c("target_injuries", f.toArray());
    }

    @Test
    void twoWoundsInTheZoneAreOfferedAndTheHoveredOneGetsTheBandage() {
        hold("BINT");
        aim(0, 13.9F);                                   // the middle of Vera's torso
        TestClient.clear();
        TestClient.command("use-entity Vera");
        assertEquals(List.of(c2s("request_target_injuries", VERA.toString())), sent());
        // The BODY wound is listed for the torso zone, while the arm wound is not.
        targetInjuries(VERA, wound(4, "CUT", "TORSO"), wound(9, "BURN", "BODY"), wound(5, "CUT", "LEFT_ARM"));
        TestClient.command("tick");
        assertEquals(BandageClientState.BandageSlot.TORSO, BandagePlacementMode.getPreviewSlot());
        // The preview bone position is read before confirming, since the placement packet must
        // repeat it exactly.
        float boneT = BandagePlacementMode.getPreviewBoneT();

        TestClient.clear();
        TestClient.command("use-item");
        assertTrue(WoundPickerOverlay.isActive());
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Выберите рану (ПКМ)", "1. Рана (тяжесть 2)", "2. Ожог (тяжесть 2)")), texts.toString());
        assertFalse(texts.contains("3. Рана (тяжесть 2)"), "the arm wound is not in the torso list");

        // A press with no row under the cursor only asks to aim at a row.
        TestClient.clear();
        // x 300 lies left of the panel at x 439, so no row is hovered.
        TestClient.command("scroll 300 250 0", "tick", "use-item");
        assertTrue(sent().isEmpty() && WoundPickerOverlay.isActive());
        assertTrue(TestClient.events().contains("actionbar §cНаведите курсор на рану"), TestClient.events().toString());

        TestClient.clear();
        TestClient.command(OVER_SECOND_ROW, "tick", "use-item");
        // The second row is the BODY burn, so its id 9 is sent together with the preview zone and
        // group.
        assertEquals(List.of(c2s("bandage_place", VERA.toString(), "BODY", "torso", boneT, false, 9)), sent());
        assertFalse(WoundPickerOverlay.isActive() || BandagePlacementMode.isActive());
    }

    @Test
    void oneWoundConfirmsAtOnceAndASplintGoesOnALimbOnly() {
        hold("STERILNY_BINT");
        aim(-10.6F, 13.6F);                              // Vera's left arm
        TestClient.command("use-entity Vera");
        targetInjuries(VERA, wound(6, "CUT", "LEFT_ARM"), wound(7, "CUT", "RIGHT_LEG"));
        // An injury list for a different player is ignored, or the zone would hold more wounds and
        // open the picker.
        targetInjuries(UUID.randomUUID(), wound(1, "CUT", "LEFT_ARM"), wound(2, "CUT", "LEFT_ARM"));  // someone else's
        TestClient.command("tick");
        float boneT = BandagePlacementMode.getPreviewBoneT();
        TestClient.clear();
        TestClient.command("use-entity Vera");
        // With one wound in the arm zone the next use sends it at once with group arm_v1 and no
        // picker.
        assertEquals(List.of(c2s("bandage_place", VERA.toString(), "LEFT_ARM", "arm_v1", boneT, false, 6)), sent());
        assertFalse(WoundPickerOverlay.isActive() || BandagePlacementMode.isActive());

        // A splint aimed at the torso: the torso is not a splint zone, so nothing is chosen.
        hold("SHINA");
        aim(0, 13.9F);
        TestClient.command("use-entity Vera", "tick");
        TestClient.clear();
        TestClient.command("use-block");
        assertTrue(sent().isEmpty());
        assertTrue(TestClient.events().contains("actionbar §cНаведите на зону тела"), TestClient.events().toString());
        aim(-10.6F, 13.6F);
        TestClient.clear();
        TestClient.command("tick", "use-block");
        // Splints use no wound id; only the target and the limb zone are sent.
        assertEquals(List.of(c2s("apply_splint", VERA.toString(), "LEFT_ARM")), sent());
        assertFalse(BandagePlacementMode.isActive());
    }

    @Test
    void placementEndsOnSneakItemChangeDistanceAndAnOpenScreen() {
        class_746 me = class_310.method_1551().field_1724;
        hold("BINT");
        aim(0, 13.9F);
        TestClient.command("use-entity Vera");
        TestClient.clear();
        me.method_5660(true);
        TestClient.command("tick");
        me.method_5660(false);
        assertFalse(BandagePlacementMode.isActive());
        assertTrue(TestClient.events().contains("actionbar §7Перевязка отменена"), TestClient.events().toString());

        TestClient.command("use-entity Vera", "hand minecraft:apple", "tick");
        assertFalse(BandagePlacementMode.isActive(), "another item in hand");

        hold("BINT");
        TestClient.command("use-entity Vera", "key E", "tick");
        assertFalse(BandagePlacementMode.isActive(), "a screen opened");
        class_310.method_1551().method_1507(null);

        class_243 at = me.method_19538();
        TestClient.command("use-entity Vera");
        // Stepping back 2.01 puts the target 4.01 blocks away, just past the four-block limit.
        me.method_5814(at.field_1352, at.field_1351, at.field_1350 - 2.01);
        TestClient.command("tick");
        me.method_5814(at.field_1352, at.field_1351, at.field_1350);
        assertFalse(BandagePlacementMode.isActive(), "more than four blocks away");
    }
}
