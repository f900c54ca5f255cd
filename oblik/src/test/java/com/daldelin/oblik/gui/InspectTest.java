/*
 * Covers the inspect window that opens when another player is used with an empty hand. The test
 * joins a player through TestClient and checks the request packets sent on opening. It then feeds
 * inspect_character_data and inspect_health_data as the server would and reads back the drawn
 * texts and the sent packets. The HEALTH tab asks for a refresh by itself as ticks pass, accepts
 * health data only for the inspected UUID, and shows the exact injury type to a medic rank. ingrid
 * joins the player only once per class run and always resets the hand to air.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** RMB with an empty hand on another player opens InspectScreen, fed by inspect_character_data / inspect_health_data. */
class InspectTest {
    private static final UUID INGRID = UUID.fromString("00000000-0000-0000-0000-0000000021a1");
    private static final UUID BANDAGE = UUID.fromString("00000000-0000-0000-0000-0000000021b1");
    // HEALTH tab of the inspect window (canvas 248,131); first row of its injury panel (canvas 218,283).
    private static final String HEALTH_TAB = "click 431 132", FIRST_ROW_RIGHT = "click 420 275 right";
    // The eye at the top right of the symptom panel (canvas 417,196).
    private static final String OVER_SYMPTOM_EYE = "scroll 594 184 0";
    /**
     * Static and set after the first join; nothing in close removes the player, so later tests
     * skip joining again.
     */
    private static boolean joined;

    private static void ingrid() {
        TestClient.start();
        if (!joined) TestClient.command("player Ingrid " + INGRID + " 1 0 0");
        joined = true;
        TestClient.command("hand minecraft:air");
    }

    /** inspect_health_data with one injury (RIGHT_LEG CUT, severity 3) and the given medic rank. */
    private static void healthData(UUID target, int medikRank) {
        // After the target and two flags comes an injury count of 1, then injury 5 in the same
        // layout as on the own HEALTH tab, then the remaining values with medikRank near the end
        // and a closing byte 0.
        TestClient.s2c("inspect_health_data", target.toString(), true, false,
                1, 5, "CUT", "RIGHT_LEG", 3, "OPEN", 0L, 24, 0L, 24, 0, 0, 36, 0, 0, medikRank, false, (byte) 0);
    }

    /**
     * Hex of the fields as TestClient.bytes encodes them, the form in which sends are recorded.
     */
    private static String hex(Object... fields) { return HexFormat.of().formatHex(TestClient.bytes(null, fields)); }

    @AfterEach
    void close() {
        class_310.method_1551().method_1507(null);
        TestClient.s2c("bandage_sync", INGRID.toString(), 0);
    }

    @Test
    void inspectShowsCardAndHealthAndTakesOffABandage() {
        ingrid();
        TestClient.clear();
        // Opening sends two requests in order, character first and health second, and each carries
        // only the target UUID.
        TestClient.command("use-entity Ingrid");
        assertInstanceOf(InspectScreen.class, class_310.method_1551().field_1755);
        assertEquals(List.of("C2S votiveoblik:data request_inspect_character " + hex(INGRID.toString()),
                "C2S votiveoblik:data request_inspect_health " + hex(INGRID.toString())), TestClient.sent());

        TestClient.s2c("inspect_character_data", INGRID.toString(), "Ингрид", "Человек", "27", "Жен.", "Высокая", "Ведьма");
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Ингрид", "Раса: Человек", "Возраст: 27", "Пол: Жен.", "Высокая", "Ведьма")), texts.toString());

        TestClient.command(HEALTH_TAB);
        healthData(INGRID, 0);
        assertTrue(TestClient.frameTexts().contains("Пр. нога · Рана"));
        TestClient.clear();
        // Forty ticks with the HEALTH tab open produce exactly one request_inspect_health_refresh
        // for the same target.
        TestClient.command("tick 40");
        assertEquals(List.of("C2S votiveoblik:data request_inspect_health_refresh " + hex(INGRID.toString())), TestClient.sent());

        // The bandage's last field 5 is the id of the injury it covers, so the RIGHT_LEG row
        // switches to its bandaged text.
        TestClient.s2c("bandage_sync", INGRID.toString(), 1, BANDAGE.toString(), "RIGHT_LEG", "leg_a", 0.5f, false, 5);
        assertTrue(TestClient.frameTexts().contains("Пр. нога: забинтовано"));
        TestClient.clear();
        TestClient.command(FIRST_ROW_RIGHT);
        assertEquals(List.of("C2S votiveoblik:data bandage_remove " + hex(INGRID.toString(), BANDAGE.toString())), TestClient.sent());
        assertTrue(TestClient.frameTexts().contains("Пр. нога · Рана"));
        // Key code 256 is Escape; afterwards field_1755 is null, so no other screen replaces the
        // inspect window.
        TestClient.command("key 256");
        assertNull(class_310.method_1551().field_1755);
    }

    @Test
    void heldItemStaleTargetAndMedicRank() {
        ingrid();
        TestClient.command("hand minecraft:apple");
        TestClient.clear();
        TestClient.command("use-entity Ingrid");
        assertNull(class_310.method_1551().field_1755);
        // With an apple in hand, the use is recorded as an entity interaction with result
        // field_5811 and no screen opens.
        assertTrue(TestClient.events().contains("use-entity Ingrid -> field_5811"));

        TestClient.command("hand minecraft:air", "use-entity Ingrid", HEALTH_TAB);
        // Health data for someone else is dropped.
        healthData(UUID.randomUUID(), 0);
        assertFalse(TestClient.frameTexts().contains("Пр. нога · Рана"));
        // A medic sees the exact injury type.
        healthData(INGRID, 1);
        // With rank 1 the generic "Рана" becomes the injury's own "Порез"; with rank 0 only "Рана"
        // is shown.
        assertTrue(TestClient.frameTexts().contains("Пр. нога · Порез"));
    }

    @Test
    void aHerbalistSeesHiddenSymptomsOverTheEyeOfATargetWithNoInjuries() {
        ingrid();
        TestClient.command("use-entity Ingrid", HEALTH_TAB);
        // A disease with the visible symptom Кашель and the hidden one Жар в крови, no injuries, herbalist rank 1.
        TestClient.s2c("inspect_health_data", INGRID.toString(), true, true, "flu", "Грипп", 1, 1, 3, 0L, 24,
                1, "Кашель", "сухой", 1, "Жар в крови", 0, 0, 0, 36, 0, 1, 0, false, (byte) 0);
        // Hovering alone is enough; the eye's tooltip lists hidden symptoms, each after a bullet.
        TestClient.command(OVER_SYMPTOM_EYE);
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.contains("• Жар в крови"), texts.toString());
        assertFalse(texts.contains("Кашель — сухой"), "the symptom tooltip does not cover the eye's");
    }
}
