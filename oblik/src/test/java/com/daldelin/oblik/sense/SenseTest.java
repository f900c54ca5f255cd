/*
 * Drives the client's sense feature end to end through TestClient: a rejoin fires the Fabric
 * disconnect and join events, server payloads are injected with s2c, and keys, ticks, cursor moves
 * and clicks are scripted with command. Each test then checks four things: the log of sent
 * payloads, the texts drawn in a frame, the action-bar events and the static fields of
 * SenseClientState. That state is shared by all tests, so any test that needs the panel shown
 * calls setMuted(false) first, and an after-each hook closes any open screen. The muted preference
 * is also shared through votiveoblik_sense.json in the config folder, which the last test both
 * writes and reads.
 */
package com.daldelin.oblik.sense;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.gui.InspectScreen;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Sense: sense_hello at JOIN and its retries, sense_grant, the K key → sense_request, sense_data, the panel in OblikScreen, muted prefs. */
class SenseTest {
    private static final UUID ANN = UUID.fromString("00000000-0000-0000-0000-0000000028a1");
    private static final String HELLO = "C2S votiveoblik:data sense_hello";
    /** Panel of one row (854x480): row at y 420-446 from x 630, "×" at 821,405. */
    private static final String ROW = "700 430", CLOSE = "826 410";

    /**
     * Keeps only logged payloads whose text holds " sense_", so other outgoing traffic cannot
     * change the counts the tests assert.
     */
    private static List<String> senseSent() { return TestClient.sent().stream().filter(e -> e.contains(" sense_")).toList(); }

    /** Disconnect and join again, as the runner does it. */
    private static void rejoin() {
        class_310 mc = TestClient.start();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.method_1562(), mc);
        // Clearing between the two events drops anything sent on disconnect, so after rejoin the
        // log holds only what JOIN produced, which in the first test is exactly one hello.
        TestClient.clear();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.method_1562(), ClientPlayNetworking::send, mc);
        // Runs the work queued on the client, so whatever JOIN scheduled is done before a test
        // reads the log.
        mc.runTasks();
    }

    /** Ann 5 m away, and the local player, who is left out of the panel. */
    private static void senseData(int count) {
        // The layout is the entry count, then for each entry the UUID halves, name, display name,
        // x, y, z, two floats and a byte. Ann at (3, 0, 4) gives the "5m" the panel shows: sqrt(9
        // + 16) = 5, with the local player at the origin, as Cora's "15m" at x 15 also shows. A
        // count above two, as in senseData(3), makes the packet short of entries.
        TestClient.s2c("sense_data", count, ANN.getMostSignificantBits(), ANN.getLeastSignificantBits(), "Ann", "§6[Гильдия] Анна",
                3.0, 0.0, 4.0, 90f, 0f, (byte) 0,
                TestClient.SELF.getMostSignificantBits(), TestClient.SELF.getLeastSignificantBits(), "Tester", "Я",
                0.0, 0.0, 0.0, 0f, 0f, (byte) 0);
    }

    /** Moves the cursor, draws a frame (hover comes from it), then clicks there. */
    private static void clickPanel(String at, String button) {
        // The trim drops the trailing space when button is empty, which gives a plain click
        // command; the third test uses it to open the inspect screen.
        TestClient.command("scroll " + at + " 0", "frame", ("click " + at + " " + button).trim());
    }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    @Test
    void helloAtJoinIsRetriedUntilTheGrant() {
        rejoin();
        assertEquals(List.of(HELLO), senseSent());
        TestClient.command("tick 59");
        assertEquals(1, senseSent().size());
        TestClient.command("tick");
        assertEquals(2, senseSent().size(), "a retry every 60 ticks");
        // Counts traced: one hello at join, a second after 60 ticks, and six after 420 ticks in
        // all, so the retries stop at five although 420 / 60 would allow seven sends.
        TestClient.command("tick 360");
        assertEquals(6, senseSent().size(), "at most 5 retries");

        TestClient.clear();
        // Two K presses one tick apart yield a single hello, as a retry through K is limited to
        // once in 40 ticks.
        TestClient.command("key K", "tick", "key K", "tick");
        assertEquals(List.of(HELLO), senseSent(), "K retries too, once in 40 ticks");

        TestClient.s2c("sense_grant", false, 24, 0, 20);
        assertTrue(SenseClientState.grantReceived);
        // Set by hand so the K press below can be seen to clear it.
        SenseClientState.muted = true;
        TestClient.clear();
        TestClient.command("tick 60", "key K", "tick");
        assertEquals(List.of(), senseSent(), "no retry after the grant; K without the ability asks nothing");
        assertFalse(SenseClientState.muted, "K without the ability shows the panel again");
    }

    @Test
    void keyTogglesSenseAndDataCountsOnlyWhileOn() {
        rejoin();
        // With the grant in but sense not yet switched on by K, the data packet below is dropped.
        TestClient.s2c("sense_grant", true, 24, 96, 20);
        senseData(2);
        assertEquals(0, SenseClientState.getSensePlayers().size(), "ignored while sense is off");

        TestClient.clear();
        TestClient.command("key K", "tick");
        // The trailing 01 here and 00 after the second K carry sense on and off.
        assertEquals(List.of("C2S votiveoblik:data sense_request 01"), senseSent());
        assertTrue(TestClient.events().contains("actionbar ✦ Чутьё обострено"));
        senseData(2);
        SenseClientState.SensePlayerData ann = SenseClientState.getSensePlayers().get(ANN);
        assertEquals(new SenseClientState.SensePlayerData(ANN, "Ann", "§6[Гильдия] Анна", 3, 0, 4, 90f, 0f, (byte) 0), ann);
        // The map keeps the local player's entry too, so its size is 2 even though the panel
        // leaves that entry out.
        assertEquals(2, SenseClientState.getSensePlayers().size());
        assertTrue(TestClient.frameTexts().contains("Анна"), "the HUD panel, no screen open");
        // Over Ann, in view ahead-left: her name with "(( Ann ))" 11 px below, both centred on one point.
        List<String> drawn = TestClient.events();
        assertTrue(drawn.stream().map(e -> e.split(" ", 4)).anyMatch(t -> t[0].equals("text") && t[3].equals("Анна")
                && drawn.contains("text " + (Integer.parseInt(t[1]) - 15) + " " + (Integer.parseInt(t[2]) + 11) + " (( Ann ))")), drawn.toString());
        // Count 3 with two entries makes a short packet, and the snapshot from the previous packet
        // stays.
        senseData(3);
        assertEquals(2, SenseClientState.getSensePlayers().size(), "a short packet keeps the last snapshot");

        TestClient.clear();
        TestClient.command("key K", "tick");
        assertEquals(List.of("C2S votiveoblik:data sense_request 00"), senseSent());
        assertTrue(TestClient.events().contains("actionbar Чутьё угасло"));
        // Switching off empties the stored players, and the HUD panel goes with them.
        assertTrue(SenseClientState.getSensePlayers().isEmpty());
        assertFalse(TestClient.frameTexts().contains("Анна"));
    }

    @Test
    void panelInOblikScreenIsolatesInspectsAndHides() throws Exception {
        rejoin();
        // muted can carry over from other tests and from the prefs file, so it is cleared before
        // the panel is checked.
        SenseClientState.setMuted(false);
        TestClient.s2c("sense_grant", true, 24, 96, 20);
        TestClient.command("key K", "tick");
        senseData(2);
        // E opens the screen with the panel; the scroll puts the cursor on the row, so the next
        // frame is drawn with it there.
        TestClient.command("key E", "tick", "scroll " + ROW + " 0");
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Анна", "(( Ann ))", "5m")), texts.toString());
        assertFalse(texts.contains("Я"), "the local player is not listed");

        TestClient.clear();
        // Right click toggles isolation: the first click sets Ann, the second clears her, and each
        // shows its own action-bar line.
        clickPanel(ROW, "right");
        assertEquals(ANN, SenseClientState.isolatedUuid);
        clickPanel(ROW, "right");
        assertNull(SenseClientState.isolatedUuid);
        assertTrue(TestClient.events().containsAll(List.of("actionbar ✦ Взгляд прикован: Анна", "actionbar Взгляд рассеян")));

        // A plain click on the same row opens the inspect screen instead.
        clickPanel(ROW, "");
        assertInstanceOf(InspectScreen.class, class_310.method_1551().field_1755);

        class_310.method_1551().method_1507(null);
        TestClient.command("key E", "tick");
        // The × hides the panel by muting it, and the choice is written to the prefs file at once.
        clickPanel(CLOSE, "");
        assertTrue(SenseClientState.muted);
        assertFalse(TestClient.frameTexts().contains("Анна"), "hidden");
        Path prefs = FabricLoader.getInstance().getConfigDir().resolve("votiveoblik_sense.json");
        assertTrue(Files.readString(prefs).contains("\"muted\": true"));
    }

    @Test
    void withoutSenseThePanelListsPlayersInRangeAndDoesNotIsolate() {
        rejoin();
        SenseClientState.setMuted(false);
        // radiusNormal is 16 here: Cora at x 15 is 15 m away and listed, while Dan at 17 is beyond
        // it.
        TestClient.s2c("sense_grant", false, 16, 0, 20);
        TestClient.command("player Cora 00000000-0000-0000-0000-0000000028c0 15 0 0",
                "player Dan 00000000-0000-0000-0000-0000000028d0 17 0 0", "key E", "tick", "scroll " + ROW + " 0");
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Cora", "(( Cora ))", "15m")), texts.toString());
        assertFalse(texts.contains("Dan"), "beyond radiusNormal");
        clickPanel(ROW, "right");
        assertNull(SenseClientState.isolatedUuid, "isolation needs sense on");
    }

    @Test
    void mutedIsReadBackAndOutlivesTheDisconnect() throws Exception {
        Path prefs = FabricLoader.getInstance().getConfigDir().resolve("votiveoblik_sense.json");
        // The config folder may not exist yet in a fresh run folder.
        Files.createDirectories(prefs.getParent());
        Files.writeString(prefs, "{\"muted\": true}");
        // Starts from false, so true after loadPrefs can only come from the file.
        SenseClientState.muted = false;
        SenseClientState.loadPrefs();
        assertTrue(SenseClientState.muted);
        // Not valid JSON; loadPrefs has to leave the current value as it is.
        Files.writeString(prefs, "{muted");
        SenseClientState.loadPrefs();
        assertTrue(SenseClientState.muted, "a broken file changes nothing");

        rejoin();
        TestClient.s2c("sense_grant", true, 24, 96, 20);
        // The same grant twice in one session, so the hidden-panel hint has to appear only once.
        TestClient.s2c("sense_grant", true, 24, 96, 20);
        assertEquals(1, TestClient.events().stream().filter(e -> e.startsWith("actionbar Панель чутья скрыта")).count(),
                "the hidden-panel hint once a session");
        // Set by hand so the disconnect below can be seen to clear it.
        SenseClientState.isolatedUuid = ANN;
        class_310 mc = class_310.method_1551();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.method_1562(), mc);
        // Disconnect resets these session fields but keeps muted, the stored preference.
        assertFalse(SenseClientState.grantReceived || SenseClientState.withSense || SenseClientState.mutedHintShownThisSession);
        assertNull(SenseClientState.isolatedUuid);
        assertTrue(SenseClientState.muted, "the preference stays");
        SenseClientState.setMuted(false);
        // setMuted writes the file, not only the field.
        assertTrue(Files.readString(prefs).contains("\"muted\": false"));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.method_1562(), ClientPlayNetworking::send, mc);
    }
}
