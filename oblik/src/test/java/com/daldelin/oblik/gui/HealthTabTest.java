/*
 * Feeds health_data and bandage_sync packets as a server would, then checks three things: what the
 * own window's HEALTH tab draws, the bandage_remove packet a right click sends, and the bandage
 * slots that BandageClientState derives. healthData builds one whole packet: two flags, a disease
 * with its symptoms, the injuries as injury lays them out, and finally the pain-mask deadline and
 * a closing byte. close sends an empty bandage_sync for SELF and passes null to method_1507, so
 * bandages and screens from one test don't carry into the next.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.render.BandageClientState;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** health_data shown on the HEALTH tab of the own window; a bandage is removed from its row. */
class HealthTabTest {
    // HEALTH tab (canvas 239,131); first row of the injury panel (canvas 218,283).
    private static final String HEALTH_TAB = "click 427 134", FIRST_ROW_RIGHT = "click 420 275 right";
    private static final UUID BANDAGE = UUID.fromString("00000000-0000-0000-0000-00000000b001");

    /** An injury as health_data writes it: id, type, part, severity, state, changedAt, healingH, receivedAt, remainingH. */
    private static Object[] injury(int id, String type, String part, int severity, String state) {
        // changedAt and receivedAt are always 0 and both hour fields are 24; only id, type, part,
        // severity and state differ between calls.
        return new Object[]{id, type, part, severity, state, 0L, 24, 0L, 24};
    }

    private static void healthData(long painMaskUntil, Object[]... injuries) {
        // The disease "flu" is followed by a count of 2 and two symptoms, each a name and a text,
        // and then the injury count taken from the varargs.
        List<Object> f = new java.util.ArrayList<>(List.of(true, true, "flu", "Грипп", 1, 2, 3, 0L, 0,
                2, "Кашель", "Сухой кашель", "Кровотечение", "Течёт кровь", injuries.length));
        for (Object[] i : injuries) f.addAll(List.of(i));
        // The trailing byte 1 is what makes "Перегар" appear in the symptom line; byte 2 adds
        // "Пошатывание".
        f.addAll(List.of(0, painMaskUntil, (byte) 1));
        TestClient.s2c("health_data", f.toArray());
    }

    private static void openHealthTab() {
        TestClient.command("key E", "tick", HEALTH_TAB);
    }

    @AfterEach
    void close() {
        class_310.method_1551().method_1507(null);
        TestClient.s2c("bandage_sync", TestClient.SELF.toString(), 0);
    }

    @Test
    void injuriesAreListedAndABandageIsTakenOffItsRow() {
        TestClient.start();
        openHealthTab();
        healthData(0L, injury(7, "CUT", "LEFT_ARM", 2, "OPEN"));
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.contains("Лев. рука · Рана, сильно болит") && texts.contains("Кашель, Кровотечение, Перегар"), texts.toString());

        // One bandage on LEFT_ARM for SELF, whose last field 7 matches injury id 7, so that
        // injury's row switches to the bandaged text.
        TestClient.s2c("bandage_sync", TestClient.SELF.toString(), 1, BANDAGE.toString(), "LEFT_ARM", "arm_a", 0.5f, false, 7);
        assertTrue(TestClient.frameTexts().contains("Лев. рука: забинтовано, сильно болит"));
        TestClient.clear();
        TestClient.command(FIRST_ROW_RIGHT);
        // The expected removal carries the player UUID first and the bandage UUID second.
        String ids = HexFormat.of().formatHex(TestClient.bytes(null, TestClient.SELF.toString(), BANDAGE.toString()));
        assertEquals(List.of("C2S votiveoblik:data bandage_remove " + ids), TestClient.sent());
        // The row reverts before any new bandage_sync arrives, so the bandage is dropped on the
        // client as soon as the click is made.
        assertTrue(TestClient.frameTexts().contains("Лев. рука · Рана, сильно болит"));
    }

    @Test
    void maskingEmptyAndCutPackets() {
        TestClient.start();
        openHealthTab();
        // Pain masking hides all but critical symptoms and the pain level.
        healthData(System.currentTimeMillis() + 60_000, injury(7, "CUT", "LEFT_ARM", 2, "OPEN"));
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.contains("Лев. рука · Рана, Обезболено") && texts.contains("Кровотечение, Перегар"), texts.toString());

        // A packet cut inside the injury list keeps the rows it would have replaced.
        TestClient.s2c("health_data", true, false, 1, 9, "BURN");
        assertTrue(TestClient.frameTexts().contains("Лев. рука · Рана, Обезболено"));

        // No health data: injuries and disease go, the intoxication stage still arrives.
        TestClient.s2c("health_data", false, (byte) 2);
        texts = TestClient.frameTexts();
        assertTrue(texts.contains("НЕВРЕДИМ") && texts.contains("Перегар, Пошатывание"), texts.toString());
    }

    @Test
    void ownBandageSlotsFollowBandagedInjuries() {
        TestClient.start();
        healthData(0L, injury(1, "CUT", "LEFT_ARM", 1, "BANDAGED"), injury(2, "FRACTURE", "RIGHT_LEG", 2, "BANDAGED"),
                injury(3, "BURN", "EYES", 1, "HEALING"), injury(4, "CUT", "TORSO", 1, "OPEN"));
        assertEquals(EnumSet.of(BandageClientState.BandageSlot.LEFT_ARM_LOWER, BandageClientState.BandageSlot.HEAD),
                BandageClientState.get(TestClient.SELF));
        // A packet whose only injury is HEALED replaces the earlier list and leaves no bandage
        // slot.
        healthData(0L, injury(1, "CUT", "LEFT_ARM", 1, "HEALED"));
        assertTrue(BandageClientState.get(TestClient.SELF).isEmpty());
    }
}
