/*
 * Exercises the companions window on the votivecompanions:main channel. Registering the channel
 * makes the client send a hello, the pets button sends an open request, and a snapshot packet
 * opens or refreshes PetsScreen, whose buttons send pet and mount actions. snapshot assembles a
 * packet from a header, the pet records and MOUNTS; c2s renders expected outgoing payloads in the
 * logged form, and clickLayout maps layout points to screen clicks. The second test shows that a
 * snapshot opens nothing if the screen changed since the request or the data is truncated. It also
 * shows that a snapshot opens the window when the client is idle and refreshes an open window in
 * place.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.network.CompanionsNet;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Companions window: votivecompanions:main hello, open request, snapshot → PetsScreen, actions. */
class CompanionsTest {
    private static final String CH = "votivecompanions:main";
    /**
     * Pet records in the order snapshot lays out; the first field is the id sent back in actions
     * ("cat1", "dog1").
     */
    private static final Object[] CAT = {"cat1", "Мурка", "cat", "Кошка", (byte) 0, (byte) 1, (byte) 0, "рядом", "Изба", "", (byte) 0};
    private static final Object[] DOG = {"dog1", "Шарик", "dog", "Пёс", (byte) 0, (byte) 2, (byte) -1, "дома", "Изба", "", (byte) 0};
    /** Two mounts (a horse, a carriage), canHomeHere, their kinds. */
    private static final Object[] MOUNTS = {(short) 2, "horse:1", "Гнедой", (byte) 0, "carriage:dilizhans:1", "Карета", (byte) 0,
            (byte) 1, (short) 2, (byte) 0, (byte) 1};

    private static byte[] snapshot(boolean open, int party, Object[]... pets) {
        // Header: a leading byte 2, the open flag as 1 or 0, the party size, and a short pet count
        // taken from the varargs.
        Object[] head = {(byte) 2, (byte) (open ? 1 : 0), (byte) party, (short) pets.length};
        // Header, each pet and MOUNTS are flattened into one field list so TestClient.bytes
        // encodes them back to back.
        Object[][] parts = new Object[pets.length + 2][];
        parts[0] = head;
        System.arraycopy(pets, 0, parts, 1, pets.length);
        parts[pets.length + 1] = MOUNTS;
        return TestClient.bytes(null, Arrays.stream(parts).flatMap(Arrays::stream).toArray());
    }

    /**
     * No trim here, since every call passes at least one field.
     */
    private static String c2s(Object... fields) { return "C2S " + CH + " " + HexFormat.of().formatHex(TestClient.bytes(null, fields)); }

    private static List<String> sent() { return TestClient.events().stream().filter(s -> s.startsWith("C2S " + CH)).toList(); }


    /** Clicks a point of the PetsScreen layout (392×180 at 1.5 GUI px a layout px, centred). */
    private static void clickLayout(int lx, int ly) {
        TestClient.clear();
        TestClient.command("click " + (133 + lx * 1.5) + " " + (105 + ly * 1.5));
    }


    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    @Test
    void petsButtonOpensTheWindowAndItsButtonsSendActions() {
        TestClient.start();
        TestClient.command("key E", "tick");
        // Each present side button moves the pets button 21 px up; with k = 0 the click below
        // lands at 641 302.
        int k = (CarryClientState.known ? 1 : 0) + (PigeonShoulderState.present() ? 1 : 0);
        TestClient.clear();
        TestClient.command("click " + (171 + 461 + 9) + " " + (330 - 21 * (k + 1) - 16 + 9));
        // The open request is the single byte 2.
        assertEquals(List.of(c2s((byte) 2)), sent());
        TestClient.s2cOn(CH, snapshot(true, 3, CAT, DOG));
        assertInstanceOf(PetsScreen.class, class_310.method_1551().field_1755);
        assertTrue(TestClient.frameTexts().containsAll(List.of("Мурка", "1 из 3", "Изба", "Конюшня")));

        // Sent for "cat1" as action byte 3 with a trailing -1.
        TestClient.clickText("Ждать");
        assertEquals(List.of(c2s((byte) 3, "cat1", (byte) 3, (byte) -1)), sent());
        clickLayout(269, 55);                       // the dog, first cell of the "Изба" home row
        TestClient.clickText("Рядом");
        assertEquals(List.of(c2s((byte) 3, "dog1", (byte) 1, (byte) -1)), sent());
        TestClient.clickText("Шарик");                         // nameplate → rename
        // The field keeps "Шарик", so the typed " II" (one space after the command word) is
        // appended, giving "Шарик II".
        TestClient.command("type  II", "key ENTER");
        assertEquals(List.of(c2s((byte) 5, "dog1", "Шарик II")), sent());
        clickLayout(269, 97);                       // the horse in the stable row
        TestClient.clickText("Подать");
        assertEquals(List.of(c2s((byte) 4, "horse:1", (byte) 1)), sent());
        assertInstanceOf(PetsScreen.class, class_310.method_1551().field_1755);

        clickLayout(269, 134);                      // the carriage: calling it closes the window and its parent
        TestClient.clickText("Подать");
        assertEquals(List.of(c2s((byte) 4, "carriage:dilizhans:1", (byte) 1)), sent());
        assertNull(class_310.method_1551().field_1755);
    }

    @Test
    void snapshotsOpenOnlyWhenAskedOrIdleAndRefreshAnOpenWindow() {
        class_310 mc = TestClient.start();
        TestClient.clear();
        // Fires the channel registration event by hand; the hello, byte 1 and int 1, is expected
        // after runTasks.
        C2SPlayChannelEvents.REGISTER.invoker().onChannelRegister(mc.method_1562(), ClientPlayNetworking::send, mc,
                List.of(CompanionsNet.CHANNEL));
        mc.runTasks();
        assertEquals(List.of(c2s((byte) 1, 1)), sent());

        TestClient.command("key E", "tick");
        // The request is tied to the screen current now; the screen is then replaced, so the later
        // snapshot must not open a window.
        CompanionsNet.requestOpen(mc.field_1755);
        mc.method_1507(null);
        TestClient.command("key E", "tick");
        TestClient.s2cOn(CH, snapshot(true, 3, CAT));
        assertInstanceOf(OblikScreen.class, mc.field_1755, "the screen changed since the request");
        mc.method_1507(null);

        // Cut to its first 20 bytes.
        TestClient.s2cOn(CH, Arrays.copyOf(snapshot(true, 3, CAT), 20));
        assertNull(mc.field_1755, "a truncated snapshot opens nothing");
        // No request is pending, so this snapshot opens the window; party size 1 is shown as "1 из
        // 1".
        TestClient.s2cOn(CH, snapshot(true, 1, CAT, DOG));
        PetsScreen screen = (PetsScreen) mc.field_1755;
        assertTrue(TestClient.frameTexts().contains("1 из 1"));
        clickLayout(269, 55);
        // The dog is selected, but the party is already full, so "Рядом" sends nothing.
        TestClient.clickText("Рядом");
        assertEquals(List.of(), sent(), "the party is full");
        // With the open flag off, the same window is refreshed: the cat is gone and the count
        // reads "0 из 2".
        TestClient.s2cOn(CH, snapshot(false, 2, DOG));
        assertSame(screen, mc.field_1755);
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.contains("0 из 2") && !texts.contains("Мурка"), texts.toString());
        TestClient.clear();
        // Layout point (269, 97), the horse row; two clicks at one point count as a double click.
        TestClient.command("click 536.5 250.5", "click 536.5 250.5");   // double click on the horse calls it
        assertEquals(List.of(c2s((byte) 4, "horse:1", (byte) 1)), sent());
    }
}
