package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Map admin editing: marker and area editors, deletion through ConfirmDeleteScreen, the server's ack. */
class MapAdminTest {
    private static final String WORLD = "world_admin";
    // MAP tab; sidebar footer "+ Метка" / "+ Область"; the first sidebar row and its ✎ / ✕ (shown on hover);
    // the "Области" toggle; a point of the map stage.
    private static final String MAP_TAB = "click 499 133", ADD_MARKER = "click 100 333", DRAW_AREA = "click 165 333",
            ROW = "scroll 100 195 0", ROW_EDIT = "click 190 201", ROW_DELETE = "click 204 201",
            AREAS = "click 260 340", MAP_RMB = "click 400 250 right", CTX_EDIT = "click 430 272";
    // Marker editor (panel 440x350 at 207,65): title, description, X field, "Объявление" chip, Save, Delete.
    private static final String M_TITLE = "click 300 139", M_DESC = "click 300 245", M_X = "click 300 285",
            M_AD = "click 500 114", M_SAVE = "click 583 397", M_DELETE = "click 349 397";
    // Area editor (panel 460x330 at 197,75): label, first fill swatch, Save, Delete. Confirm: "Удалить".
    private static final String A_LABEL = "click 300 149", A_FILL0 = "click 216 214", A_SAVE = "click 593 387",
            A_DELETE = "click 339 387", CONFIRM = "click 373 256";

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    /** map_config (all-zero matrix = default) with the admin flag, one marker and one large area; the MAP tab open. */
    private static void openMap(boolean admin) {
        TestClient.start();
        Object[] f = new Object[16];
        System.arraycopy(new Object[]{WORLD, "flat", 0.0, 64.0, 0.0, 0xFF336699}, 0, f, 0, 6);
        Arrays.fill(f, 6, 15, 0.0);
        f[15] = admin;
        TestClient.s2c("map_config", f);
        TestClient.s2c("map_markers", 1, "markers", "Метки", 1,
                "m1", "Кузница", "default", "Здесь куют", false, 20.0, 64.0, 40.0, 0, 0L);
        TestClient.s2c("map_areas", 1, "markers", 1, "a1", "Поле", "", 4, -3000.0, -3000.0, 3000.0, -3000.0,
                3000.0, 3000.0, -3000.0, 3000.0, 0x60C060, 0x2E5E30, 3, 0.25, 0.9, 64.0);
        TestClient.command("key E", "tick", MAP_TAB, "frame");
        TestClient.clear();
    }

    private static List<String> adminSent() {
        return TestClient.sent().stream().filter(s -> s.contains(" map_admin_")).toList();
    }

    private static String packet(String type, Object... fields) {
        return "C2S votiveoblik:data " + type + " " + HexFormat.of().formatHex(TestClient.bytes(null, fields));
    }

    private static Object screen() { return class_310.method_1551().field_1755; }

    /** An editor's full-screen fills: the Oblik window's backdrop under the dim, and no game background over the panel. */
    private static void assertOnlyTheWindowUnderTheDim() {
        TestClient.clear();
        TestClient.command("frame");
        assertEquals(List.of("fill 0 0 854 480 c0101010", "fill 0 0 854 480 a0000000"),
                TestClient.events().stream().filter(e -> e.startsWith("fill 0 0 854 480 ")).toList());
    }

    @Test
    void newMarkerIsSavedAndTheAckIsShown() {
        openMap(true);
        TestClient.command(ADD_MARKER);
        assertInstanceOf(MarkerEditorScreen.class, screen());
        assertOnlyTheWindowUnderTheDim();
        TestClient.command(M_TITLE, "type Колодец", M_SAVE);
        assertEquals(List.of(packet("map_admin_save", "markers", "", WORLD, "Колодец", "default", "", 0.0, 64.0, 0.0)), adminSent());
        assertInstanceOf(OblikScreen.class, screen());
        TestClient.s2c("map_admin_ack", true, "", "m2");
        assertTrue(TestClient.frameTexts().contains("✓ Метка создана"));
        TestClient.s2c("map_admin_ack", false, "Нет прав", "");
        assertTrue(TestClient.frameTexts().contains("✕ Нет прав"));
    }

    @Test
    void drawnAreaIsSavedWithItsPointsAndStyle() throws IOException {
        openMap(true);
        TestClient.command(DRAW_AREA, "click 300 200", "click 400 200", "click 350 300", "key enter");
        assertInstanceOf(AreaEditorScreen.class, screen());
        assertOnlyTheWindowUnderTheDim();
        TestClient.command(A_LABEL, "type Луг", A_FILL0, A_SAVE);
        List<String> sent = adminSent();
        assertEquals(1, sent.size(), sent.toString());
        assertInstanceOf(OblikScreen.class, screen());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(sent.get(0).split(" ")[3])));
        assertEquals(List.of("markers", "", WORLD, "Луг", ""), List.of(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        assertEquals(3, in.readInt());
        double[] p = new double[6];
        for (int i = 0; i < 6; i++) p[i] = in.readDouble();
        // The first two clicks share a screen row, the second lies right of the first, the third elsewhere.
        assertTrue(p[1] == p[3] && p[2] > p[0] && p[5] != p[1], Arrays.toString(p));
        assertEquals(List.of(0xE85050, 0x2E5E30, 3), List.of(in.readInt(), in.readInt(), in.readInt()));
        assertEquals(List.of(0.25, 0.9, 64.0), List.of(in.readDouble(), in.readDouble(), in.readDouble()));
        assertEquals(0, in.available());
    }

    @Test
    void deletionAsksFirstEscapeSendsNothingAndConfirmReturnsToTheWindow() {
        openMap(true);
        TestClient.command(ROW, "frame", ROW_DELETE);
        assertInstanceOf(ConfirmDeleteScreen.class, screen());
        assertTrue(TestClient.frameTexts().contains("Удалить «Кузница»?"));
        TestClient.command("key escape");
        assertInstanceOf(OblikScreen.class, screen());
        assertEquals(List.of(), adminSent());

        // Marker: ✎ opens the editor, its Delete asks, confirming deletes and returns to the window.
        TestClient.command(ROW, "frame", ROW_EDIT);
        assertInstanceOf(MarkerEditorScreen.class, screen());
        TestClient.command(M_DELETE, CONFIRM);
        assertEquals(List.of(packet("map_admin_delete", "markers", "m1")), adminSent());
        assertInstanceOf(OblikScreen.class, screen());

        // Area: RMB on it, "Изменить", Delete, confirm.
        TestClient.clear();
        TestClient.command(AREAS, MAP_RMB, "frame", CTX_EDIT);
        assertInstanceOf(AreaEditorScreen.class, screen());
        TestClient.command(A_DELETE);
        assertTrue(TestClient.frameTexts().contains("Удалить «Поле»?"));
        TestClient.command(CONFIRM);
        assertEquals(List.of(packet("map_admin_delete_area", "markers", "a1")), adminSent());
        assertInstanceOf(OblikScreen.class, screen());
    }

    @Test
    void formChecksDraftKeysAndNonAdmins() {
        openMap(true);
        // A marker needs a title; an advert a title or a description; X and Z must be whole numbers.
        TestClient.command(ADD_MARKER, M_SAVE);
        assertTrue(TestClient.frameTexts().contains("Название обязательно для метки"));
        TestClient.command(M_AD, M_SAVE);
        assertTrue(TestClient.frameTexts().contains("Заполните название или описание"));
        TestClient.command(M_DESC, "type Продам коня", M_X, "key backspace", "type 1x", M_SAVE);
        assertTrue(TestClient.frameTexts().contains("X должен быть числом"));
        assertEquals(List.of(), adminSent());
        TestClient.command(M_X, "key backspace", M_SAVE);
        assertEquals(List.of(packet("map_admin_save", "player_ad", "", WORLD, "", "default", "Продам коня", 1.0, 64.0, 0.0)), adminSent());

        // A draft of two points does not finish; Escape drops the draft and keeps the window open.
        TestClient.command(DRAW_AREA, "click 300 200", "click 400 200", "key enter");
        assertInstanceOf(OblikScreen.class, screen());
        assertTrue(TestClient.frameTexts().contains("✕ Отмена"));
        TestClient.command("key escape");
        assertInstanceOf(OblikScreen.class, screen());
        assertTrue(TestClient.frameTexts().contains("+ Область"));
        class_310.method_1551().method_1507(null);

        // Without the admin flag there are no editing buttons and RMB opens no menu.
        openMap(false);
        TestClient.command(AREAS, MAP_RMB);
        List<String> texts = TestClient.frameTexts();
        assertFalse(texts.contains("+ Метка") || texts.contains("Изменить"), texts.toString());
        TestClient.command(ADD_MARKER);
        assertInstanceOf(OblikScreen.class, screen());
    }
}
