/*
 * Checks the body editor session. body_editor_open opens the editor over whatever screen is shown.
 * Apply sends the draft, and body_editor_result puts the server's text on the screen and ends the
 * session when it succeeds. Undo and redo work through the control keys. Packets with an unknown
 * protocol, too many presets or reversed limits open nothing. An apply that gets no answer or is
 * refused leaves the draft in place, and leaving then asks for confirmation.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.body.BodyEditorState;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** body_editor_open opens the editor, Apply sends the draft, body_editor_result settles it. */
class BodyEditorTest {
    // Panel of an 854x480 screen: x 576..842; preset ▶ at (834, 63), Apply at (700, 460).
    private static final String PRESET_NEXT = "click 834 63", APPLY = "click 700 460";

    /** body_editor_open: protocol, 170 cm, limits, 18 scales 1.0, presetCount × ("elf", "Эльф", 180 cm + 18 × 1.0). */
    private static Object[] open(int protocol, float minCm, float maxCm, int presetCount) {
        // The protocol, a current height of 170, the min and max height, and two more fixed
        // floats.
        List<Object> f = new ArrayList<>(List.of(protocol, 170f, minCm, maxCm, 0.5f, 2.0f));
        // Eighteen scales, all 1.0, so the starting draft has no changes.
        for (int i = 0; i < 18; i++) f.add(1.0f);
        f.add(presetCount);
        // Each preset is an id, a shown name, a height and its own eighteen scales.
        for (int p = 0; p < presetCount; p++) {
            f.add("elf");
            f.add("Эльф");
            f.add(180f);
            for (int i = 0; i < 18; i++) f.add(1.0f);
        }
        // With one preset the packet has 6 + 18 + 1 + (3 + 18) = 46 values.
        return f.toArray();
    }

    private static Object screen() { return class_310.method_1551().field_1755; }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    @Test
    void presetAppliedFromTheWindowReturnsToIt() {
        TestClient.start();
        TestClient.command("key E", "tick");
        assertInstanceOf(OblikScreen.class, screen());
        TestClient.s2c("body_editor_open", open(1, 85f, 255f, 1));
        assertInstanceOf(BodyEditorScreen.class, screen());
        List<String> texts = TestClient.frameTexts();
        // 170 cm comes from the packet, and "Без изменений" appears because nothing differs from
        // it yet.
        assertTrue(texts.contains("170 см") && texts.contains("Без изменений"), texts.toString());

        TestClient.command(PRESET_NEXT);
        texts = TestClient.frameTexts();
        // The preset moves the height from 170 to 180, which counts as one changed value because
        // the scales stay equal.
        assertTrue(texts.contains("Эльф") && texts.contains("180 см") && texts.contains("Изменено: 1 значение"), texts.toString());

        TestClient.clear();
        TestClient.command(APPLY);
        // 19 floats of 4 bytes make 76 bytes: the height first, then the 18 scales.
        ByteBuffer draft = ByteBuffer.allocate(19 * 4).putFloat(180f);
        for (int i = 0; i < 18; i++) draft.putFloat(1.0f);
        assertEquals(List.of("C2S votiveoblik:data body_editor_apply " + HexFormat.of().formatHex(draft.array())), TestClient.sent());

        TestClient.s2c("body_editor_result", true, "Облик обновлён");
        assertTrue(TestClient.frameTexts().contains("Облик обновлён"));
        // After a successful result this key returns to OblikScreen, the screen the editor was
        // opened from, and ends the session.
        TestClient.command("key 256");
        assertInstanceOf(OblikScreen.class, screen());
        assertFalse(BodyEditorState.hasSession);
    }

    @Test
    void ctrlZUndoesAndCtrlShiftZRedoesAnEdit() {
        TestClient.start();
        TestClient.s2c("body_editor_open", open(1, 85f, 255f, 0));
        // The click on the track sets 180 cm. A plain Z is not an undo, so the height stays.
        TestClient.command("frame", "click 724 95", "key Z", "tick");   // the height track at 180 cm; a plain Z
        assertTrue(TestClient.frameTexts().contains("180 см"));
        TestClient.command("key LEFT_CONTROL", "key Z", "tick");
        List<String> texts = TestClient.frameTexts();
        // Ctrl+Z goes back to 170, and the draft once again has no changes.
        assertTrue(texts.contains("170 см") && texts.contains("Без изменений"), texts.toString());
        TestClient.command("key LEFT_CONTROL", "key LEFT_SHIFT", "key Z", "tick");
        assertTrue(TestClient.frameTexts().contains("180 см"));
        TestClient.command("key 256", "frame", "click 470 258");         // leave without applying
    }

    @Test
    void unusableOpenPacketsOpenNothing() {
        TestClient.start();
        // Rejected in turn: protocol 2, 65 presets, and a min of 255 above a max of 85.
        TestClient.s2c("body_editor_open", open(2, 85f, 255f, 0));
        TestClient.s2c("body_editor_open", open(1, 85f, 255f, 65));
        TestClient.s2c("body_editor_open", open(1, 255f, 85f, 0));
        assertNull(screen());
        assertFalse(BodyEditorState.hasSession);
        // If the reversed packet had been stored, maxCm would read 85, so none of its limits
        // landed.
        assertEquals(255f, BodyEditorState.maxCm);
    }

    @Test
    void unansweredOrRefusedApplyKeepsTheDraft() {
        TestClient.start();
        TestClient.s2c("body_editor_open", open(1, 85f, 255f, 1));
        TestClient.command("frame", PRESET_NEXT, "frame", APPLY);
        // Moving the pending start 7000 back makes the next tick treat the apply as unanswered.
        BodyEditorState.pendingSince -= 7000;
        TestClient.command("tick");
        assertTrue(TestClient.frameTexts().contains("Сервер не ответил — попробуй ещё раз"));

        TestClient.command(APPLY);
        // A refused apply shows the server's text and keeps the draft as it was.
        TestClient.s2c("body_editor_result", false, "Слишком высокий");
        assertTrue(TestClient.frameTexts().contains("Слишком высокий"));
        TestClient.command("key 256");
        // A draft that is not applied makes leaving ask for confirmation first.
        assertTrue(TestClient.frameTexts().contains("Выйти без применения?"));
        TestClient.command("click 470 258");
        assertNull(screen());
    }
}
