/*
 * Drives a test client through the amputation flow. A server amputation_zones message with three
 * limb entries opens AmputationScreen, and clicks at fixed screen points on its rows and Cancel
 * button are checked against the packets the client sends and whether the screen stays open. An
 * AfterEach hook closes any screen so each test starts from none.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** amputation_zones opens AmputationScreen; a click on a limb that is still there sends amputation_select. */
class AmputationTest {
    /**
     * The UUID is fixed so the expected amputation_select payload can be rebuilt byte for byte
     * below.
     */
    private static final UUID TARGET = UUID.fromString("00000000-0000-0000-0000-0000000025a1");
    // Three rows of 218x25 from (318, 189) on a 27 px pitch; "Отмена" below them at (387, 289) 80x20.
    private static final String ROW_0 = "click 400 200", ROW_1 = "click 400 227", ROW_2 = "click 400 254", CANCEL = "click 427 299";

    private static void zones() {
        // There is one entry per row, in order; the texts asserted below show the first as intact,
        // the second as wounded with severity 3 and the third as amputated.
        TestClient.s2c("amputation_zones", TARGET.toString(), "AMPUTATED", 3,
                "LEFT_ARM", 0, 0, "RIGHT_LEG", 1, 3, "LEFT_LEG", 2, 0);
    }

    private static Object screen() { return class_310.method_1551().field_1755; }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    @Test
    void chosenLimbIsSent() {
        TestClient.start();
        zones();
        assertInstanceOf(AmputationScreen.class, screen());
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Выберите конечность", "Левая рука", "Цела", "Правая нога", "Ранена (тяжесть 3)",
                "Левая нога", "Ампутировано")), texts.toString());
        // The game's background is drawn once, under the panel, and not again over it.
        List<String> fills = TestClient.events().stream().filter(e -> e.startsWith("fill ")).toList();
        String background = "fill 0 0 854 480 c0101010", panel = "fill 306 158 548 321 bf0a0a0a";
        assertEquals(1, Collections.frequency(fills, background), fills.toString());
        // If the panel fill were missing, indexOf would return -1 and this check would fail as
        // well.
        assertTrue(fills.indexOf(background) < fills.indexOf(panel), fills.toString());
        // Clearing here leaves only what the click on row 1 produces in sent().
        TestClient.clear();
        TestClient.command(ROW_1);
        String body = HexFormat.of().formatHex(TestClient.bytes(null, TARGET.toString(), "RIGHT_LEG"));
        assertEquals(List.of("C2S votiveoblik:data amputation_select " + body), TestClient.sent());
        assertNull(screen());
    }

    @Test
    void amputatedRowRightClickCancelAndCutPacket() {
        TestClient.start();
        zones();
        TestClient.clear();
        // Row 2 holds the amputated limb, and a right click on row 0 is not a selection, so
        // neither one sends a packet or closes the screen.
        TestClient.command(ROW_2, ROW_0 + " right");
        assertInstanceOf(AmputationScreen.class, screen());
        TestClient.command(CANCEL);
        assertNull(screen());
        assertEquals(List.of(), TestClient.sent());

        // A SEVERED message leaves the screen closed.
        TestClient.s2c("amputation_zones", TARGET.toString(), "SEVERED", 3, "LEFT_ARM", 0, 0);
        assertNull(screen());
    }
}
