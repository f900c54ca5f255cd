/*
 * Checks the body appearance flow in both directions. body_data and body_sync fill BodyData for
 * the local player and for others, and clicks in the customization "Тело" tab send set_body and
 * set_height. Every click is a fixed screen point on the open tab. Each sent packet is compared
 * with a line built the way TestClient encodes a key and a value, and packets other than body and
 * height are filtered out. A body_sync packet that is cut short is shown to change nothing.
 */
package com.daldelin.oblik.body;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** body_data / body_sync fill BodyData; the "Тело" customization sub-tab changes it and sends set_body / set_height. */
class BodyAppearanceTest {
    // Gear (canvas 344,133) opens customization; "Тело" sub-tab (canvas 284,175). Body rows start at canvas (216, 210).
    private static final String GEAR = "click 532 135", BODY_TAB = "click 495 168";
    private static final String NEXT_PRESET = "click 538 212", HEIGHT_LEFT = "click 380 241", HEIGHT_RIGHT = "click 560 241";
    private static final String BREAST_TOGGLE = "click 549 261", BUST_MIDDLE = "click 466 299";
    // "Расширенные настройки" below the size row; the tab's scrollbar (canvas 436,204), dragged from its end to its top.
    private static final String ADVANCED = "click 430 318", SCROLL_TO_TOP = "drag 609 305 609 180";

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    /** The 14 body fields in wire order, without the optional version (the stale check is SubscriptionTest's). */
    private static Object[] body(boolean breasts, float bust, String preset, float cm) {
        // Breasts and bust come first, preset and height last. The twelve fixed values between
        // them are the ones the sync test reads back from BodyData.
        return new Object[]{breasts, bust, true, 0.3F, 0.7F, -0.5F, 0.25F, -0.75F, true, 0.05F, true, true, preset, cm};
    }

    private static String c2s(String type, String key, String value) {
        // The expected log line: the packet type, then the hex of the key and value as
        // TestClient.bytes encodes them.
        return "C2S votiveoblik:data " + type + " " + HexFormat.of().formatHex(TestClient.bytes(null, key, value));
    }

    private static List<String> sent() {
        // Keeps only body and height sends, since opening the window also sends other packets.
        return TestClient.sent().stream().filter(e -> e.matches("C2S votiveoblik:data set_(body|height) .*")).toList();
    }

    @Test
    void bodyTabShowsTheServerBodyAndSendsTheChanges() {
        TestClient.start();
        TestClient.s2c("menu_text", "Имя", "Человек", "30", "Муж.", "", "");
        // A human_child preset at 112 cm with breasts off.
        TestClient.s2c("body_data", body(false, 0.5F, "human_child", 112F));
        TestClient.command("key E", "tick", GEAR, BODY_TAB);
        List<String> texts = TestClient.frameTexts();
        // The preset shows as race / age and the height in cm. With the gender "Муж." no "Грудь"
        // row is drawn.
        assertTrue(texts.containsAll(List.of("Человек / Ребёнок", "112 см")) && !texts.contains("Грудь"), texts.toString());

        // Height slider: preset ± 30 cm, never under 85; the press and the release each send it.
        TestClient.clear();
        TestClient.command(HEIGHT_LEFT);
        // 112 − 30 = 82 is below the floor, so the slider's left end gives 85.0. The press and the
        // release each send it.
        assertEquals(List.of(c2s("set_height", "custom", "85.0"), c2s("set_height", "custom", "85.0")), sent());
        TestClient.clear();
        TestClient.command(NEXT_PRESET, HEIGHT_RIGHT);
        // Changing the preset sends the new preset id first. The slider's right end then reads
        // 200.0, sent on press and again on release.
        assertEquals(List.of(c2s("set_height", "preset", "morphit_adult"), c2s("set_height", "custom", "200.0"),
                c2s("set_height", "custom", "200.0")), sent());
        assertEquals(200F, BodyData.getByUuid(TestClient.SELF).getHeightCm());

        // Breast options exist only for the female / other gender.
        TestClient.clear();
        TestClient.command(BREAST_TOGGLE);
        // With the gender "Муж.", a click where the breast toggle would be sends nothing.
        assertTrue(sent().isEmpty());
        TestClient.s2c("menu_text", "Имя", "Человек", "30", "Жен.", "", "");
        TestClient.command(BREAST_TOGGLE, BUST_MIDDLE);
        // The toggle sends breast_enabled. The middle of the bust slider then sends 0.5 twice,
        // once on press and once on release.
        assertEquals(List.of(c2s("set_body", "breast_enabled", "true"), c2s("set_body", "bust_size", "0.5"),
                c2s("set_body", "bust_size", "0.5")), sent());
        assertTrue(BodyData.getByUuid(TestClient.SELF).isBreastEnabled());
    }

    @Test
    void theScrollbarDragScrollsTheTabAndTheSlidersSendAfterIt() {
        TestClient.start();
        TestClient.s2c("menu_text", "Имя", "Человек", "30", "Жен.", "", "");
        TestClient.s2c("body_data", body(true, 0.5F, "human_adult", 170F));
        // Opening the advanced options makes the tab taller than its panel, scrolled to the end.
        TestClient.command("key E", "tick", GEAR, BODY_TAB, ADVANCED, "frame", SCROLL_TO_TOP);
        TestClient.clear();
        // After the drag back to the top, the bust slider is at the same point as in the first
        // test, so the click has to land on it and send.
        TestClient.command(BUST_MIDDLE);
        assertEquals(List.of(c2s("set_body", "bust_size", "0.5"), c2s("set_body", "bust_size", "0.5")), sent());
    }

    @Test
    void everyFieldLandsOnItsPlayerAndACutPacketChangesNothing() {
        TestClient.start();
        UUID other = UUID.fromString("00000000-0000-0000-0000-0000000011b0");
        List<Object> sync = new java.util.ArrayList<>(List.of(other.toString()));
        sync.addAll(List.of(body(true, 0.8F, "grotdor_teen", 140F)));
        // The player's UUID string comes first, followed by the 14 body fields.
        TestClient.s2c("body_sync", sync.toArray());
        BodyData bd = BodyData.getByUuid(other);
        Breasts br = bd.getBreasts();
        // Every boolean of the packet arrives set, across BodyData and its Breasts.
        assertTrue(bd.isBreastEnabled() && bd.hasBreastPhysics() && bd.isHidden() && bd.showBreastsInArmor() && br.isUniboob());
        assertEquals(List.of(0.8F, 0.3F, 0.7F, -0.5F, 0.25F, -0.75F, 0.05F, 140F),
                List.of(bd.getBustSize(), bd.getBounceMultiplierRaw(), bd.getFloppiness(), br.getXOffset(), br.getYOffset(),
                        br.getZOffset(), br.getCleavage(), bd.getHeightCm()));
        assertEquals("grotdor_teen", bd.getHeightPreset());

        // Cut before the height: nothing of it is applied.
        sync.set(1, false);
        // Keeps the UUID and the first 12 fields, dropping the preset and height. Breasts were set
        // to false in this copy, so if they still read true the whole packet was ignored.
        TestClient.s2c("body_sync", sync.subList(0, 13).toArray());
        assertTrue(BodyData.getByUuid(other).isBreastEnabled());
        // Own body_data goes to the local player and stays apart from the others.
        TestClient.s2c("body_data", body(false, 0.1F, "human_adult", 171F));
        assertEquals(171F, BodyData.getByUuid(TestClient.SELF).getHeightCm());
        assertFalse(BodyData.getByUuid(TestClient.SELF).isBreastEnabled());
        // The other player's earlier height stays at 140 after the local body_data.
        assertEquals(140F, bd.getHeightCm());
    }
}
