/*
 * Drives the running test client through three extension surfaces: player card rows from
 * entrypoint providers, the list of sensed players, and spell panels shown in the spell window.
 * Before the tests run, a fabric.mod.json written beside the test classes registers five providers
 * in a fixed order. The cached provider lookup is cleared before and after this class, so this
 * class sees those providers and later classes do not. The providers act only for the player named
 * Edda and record the row that ran in the shared LOG. Each test leaves with no screen open.
 */
package com.daldelin.oblik.api;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.sense.SenseClientState;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_742;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Extension surfaces for other mods: NearbyPlayers, PlayerCardActions (entrypoint votiveoblik:player_card), SpellPanels. */
class ExtensionApiTest {
    /**
     * Fixed ids for the two sensed players. Each id goes into sense_data as two longs, its most
     * significant half first.
     */
    private static final UUID ANN = UUID.fromString("00000000-0000-0000-0000-0000000037a1");
    private static final UUID BOB = UUID.fromString("00000000-0000-0000-0000-0000000037b0");
    /**
     * Static so that provider instances, which the test never holds, can record the row that ran.
     * Only the card test reads it, and it starts empty.
     */
    private static final List<String> LOG = new ArrayList<>();
    private static Path modJson;

    /**
     * Providers answer only for this player, so the cards of other players in the same world get
     * no extra rows.
     */
    private static boolean forEdda(class_742 target) { return target.method_7334().getName().equals("Edda"); }

    /** The entrypoint providers of a test mod, in the order its fabric.mod.json lists them. */
    public static class Waves implements PlayerCardActions.Provider {
        /**
         * Gives two rows. The first is plain. The second has the detail "занят", a colour and its
         * flag set to true, and the card test shows that clicking it runs nothing.
         */
        public List<PlayerCardActions.Action> actions(class_742 t) {
            if (!forEdda(t)) return List.of();
            return List.of(new PlayerCardActions.Action(class_2960.method_60655("test", "wave"), "Помахать", "", 0, false, () -> LOG.add("wave")),
                    new PlayerCardActions.Action(class_2960.method_60655("test", "hug"), "Обнять", "занят", 0xFFC06060, true, () -> LOG.add("hug")));
        }
    }
    /**
     * Throws an exception for the card player. The card test expects its rows to be skipped and
     * the providers listed after it still to be asked.
     */
    public static class Broken implements PlayerCardActions.Provider {
        public List<PlayerCardActions.Action> actions(class_742 t) { if (forEdda(t)) throw new IllegalStateException("broken"); return List.of(); }
    }
    /**
     * Same case, but with an Error instead of an exception, so the skip has to cover linkage
     * failures as well.
     */
    public static class Unlinked implements PlayerCardActions.Provider {
        public List<PlayerCardActions.Action> actions(class_742 t) { if (forEdda(t)) throw new NoClassDefFoundError("gone"); return List.of(); }
    }
    /**
     * Returns null instead of a list, yet the card still shows the rows of the other providers.
     */
    public static class Silent implements PlayerCardActions.Provider {
        public List<PlayerCardActions.Action> actions(class_742 t) { return null; }
    }
    public static class Winks implements PlayerCardActions.Provider {
        public List<PlayerCardActions.Action> actions(class_742 t) {
            // The detail here is null, while the wave row's detail is empty. The expected card
            // texts show no extra line for either one.
            return forEdda(t) ? List.of(new PlayerCardActions.Action(class_2960.method_60655("test", "wink"), "Подмигнуть", null, 0, false, () -> LOG.add("wink"))) : List.of();
        }
    }

    @BeforeAll
    static void installTestMod() throws Exception {
        // Resolved against the place Waves was loaded from, which is the directory that holds the
        // test classes.
        modJson = Path.of(Waves.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("fabric.mod.json");
        StringBuilder names = new StringBuilder();
        // Joins the quoted class names with commas, with no comma before the first ("A","B",...).
        // The list order here is the row order the card test expects.
        for (Class<?> c : List.of(Waves.class, Broken.class, Unlinked.class, Silent.class, Winks.class))
            names.append(names.length() == 0 ? "" : ",").append('"').append(c.getName()).append('"');
        Files.writeString(modJson, "{\"schemaVersion\":1,\"id\":\"apitest\",\"entrypoints\":{\"votiveoblik:player_card\":[" + names + "]}}");
        forgetProviders();
    }

    /** The lookup runs once per JVM and another test class may have run it already. */
    private static void forgetProviders() throws Exception {
        // The lookup result sits in a static field. Setting it to null makes the next card build
        // read the entrypoints again, with or without this test mod.
        Field f = PlayerCardActions.class.getDeclaredField("providers");
        f.setAccessible(true);
        f.set(null, null);
    }

    @AfterAll
    static void removeTestMod() throws Exception {
        // Deleting the file and clearing the cache together keep these providers out of any later
        // test class.
        Files.deleteIfExists(modJson);
        forgetProviders();
    }


    /**
     * A test may leave the card or the customization window open. Clearing it means the next test
     * starts with no screen.
     */
    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }


    @Test
    void providersAddPlayerCardRowsInOrderAndBrokenOnesAreSkipped() {
        // Adds the player, empties the hand and uses her while sneaking, which brings up her card.
        // The provider rows come right after "Помахать".
        TestClient.command("player Edda 00000000-0000-0000-0000-0000000037ed 1 0 0", "hand minecraft:air", "use-entity Edda sneak");
        List<String> texts = TestClient.frameTexts();
        int wave = texts.indexOf("Помахать");
        // Four texts starting at the first row: the two Waves rows with their detail, then Winks.
        // Broken, Unlinked and Silent add nothing between them.
        assertEquals(List.of("Помахать", "Обнять", "занят", "Подмигнуть"), texts.subList(wave, wave + 4), texts.toString());
        TestClient.clickText("Обнять");
        // The row whose flag is true runs nothing, and the card stays open.
        assertEquals(List.of(), LOG, "an off row does not run");
        assertNotNull(class_310.method_1551().field_1755);
        TestClient.clickText("Подмигнуть");
        assertEquals(List.of("wink"), LOG);
        // The wink ran exactly once, and that click also closed the screen.
        assertNull(class_310.method_1551().field_1755);

        class_638 world = class_310.method_1551().field_1687;      // Edda leaves, as the game unloads her
        class_742 edda = world.method_18456().stream().filter(ExtensionApiTest::forEdda).findFirst().orElseThrow();
        // Without the removal and the unload event, her entry would stay in the world for the
        // tests that follow.
        world.removeEntity(edda);
        ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(edda, world);
    }

    @Test
    void nearbyPlayersListsTheSensedPlayersByDistance() {
        class_243 me = TestClient.start().field_1724.method_19538();
        TestClient.s2c("sense_grant", true, 32, 96, 20);
        // K toggles sense, so it is pressed only when the grant left sense off. An earlier test
        // may already have turned it on.
        if (!SenseClientState.senseEnabled) TestClient.command("key K", "tick");
        // Three entries: Bob at (+30, +40) from the local player, the local player itself, and Ann
        // at (+3, +4).
        TestClient.s2c("sense_data", 3,
                BOB.getMostSignificantBits(), BOB.getLeastSignificantBits(), "Bob", "§6[Стража] Боб  Смит",
                me.field_1352 + 30, me.field_1351, me.field_1350 + 40, 0f, 0f, (byte) 0,
                TestClient.SELF.getMostSignificantBits(), TestClient.SELF.getLeastSignificantBits(), "Tester", "Я",
                me.field_1352, me.field_1351, me.field_1350, 0f, 0f, (byte) 0,
                ANN.getMostSignificantBits(), ANN.getLeastSignificantBits(), "Ann", "Анна",
                me.field_1352 + 3, me.field_1351, me.field_1350 + 4, 0f, 0f, (byte) 0);
        SenseClientState.isolatedUuid = BOB;
        // The distances are sqrt(3²+4²)=5 and sqrt(30²+40²)=50, nearest first, and the local
        // player is left out. Bob's shown name loses the § colour code and the bracketed tag, and
        // its double space becomes one.
        assertEquals(List.of(new NearbyPlayers.Player(ANN, "Ann", "Анна", 5.0), new NearbyPlayers.Player(BOB, "Bob", "Боб Смит", 50.0)),
                NearbyPlayers.list());
        // A second K turns sense off, and that also clears the isolated player set above.
        TestClient.command("key K", "tick");
        assertFalse(SenseClientState.senseEnabled);
        assertNull(SenseClientState.isolatedUuid);
    }

    @Test
    void spellPanelOpensInTheShownSpellWindowAndGetsInputAndClose() {
        List<String> calls = new ArrayList<>();
        class Panel implements SpellPanel {
            final String name;
            Panel(String name) { this.name = name; }
            public String title() { return name; }
            public void render(class_332 g, int x, int y, int w, int h) { calls.add("render " + x + " " + y + " " + w + " " + h); }
            public boolean mouseClicked(int x, int y, int button) { calls.add("click " + x + " " + y + " " + button); return true; }
            public boolean charTyped(char c) { calls.add("char " + c); return true; }
            public void closed() { calls.add("closed " + name); }
        }
        TestClient.start();
        TestClient.command("key E", "tick");
        // Opening the inventory is not enough. A panel can open only while the spell window is
        // shown.
        assertFalse(SpellPanels.canOpen());
        TestClient.command("click 531 134", "frame");             // the gear: customization with the spell window
        assertTrue(SpellPanels.canOpen());
        Panel runes = new Panel("Руны");
        SpellPanels.open(runes);
        assertSame(runes, SpellPanels.current());
        assertTrue(TestClient.frameTexts().contains("Руны"));
        TestClient.command("frame", "type q", "click 400 300");    // a frame first: input needs the window shown
        // Two renders, one for frameTexts and one for the "frame" command, both into the 236x146
        // area at (379, 200). The typed key and the click then reach the panel, the click with
        // button 0.
        assertEquals(List.of("render 379 200 236 146", "render 379 200 236 146", "char q", "click 400 300 0"), calls);

        calls.clear();
        Panel sigils = new Panel("Знаки");
        SpellPanels.open(sigils);
        // Opening a second panel closes the first one before replacing it.
        assertEquals(List.of("closed Руны"), calls);
        calls.clear();
        // Esc closes only the panel: it renders once, gets its closed call, and the screen stays
        // open.
        TestClient.command("frame", "key ESCAPE");
        assertEquals(List.of("render 379 200 236 146", "closed Знаки"), calls);
        assertNull(SpellPanels.current());
        assertNotNull(class_310.method_1551().field_1755, "Esc closed the panel, not the window");

        SpellPanels.open(runes);
        // close() closes the open panel. Clearing the screen does the same, and after that no
        // panel can open.
        SpellPanels.close();
        assertEquals("closed Руны", calls.get(calls.size() - 1));
        SpellPanels.open(sigils);
        class_310.method_1551().method_1507(null);
        assertEquals("closed Знаки", calls.get(calls.size() - 1));
        assertFalse(SpellPanels.canOpen());
    }
}
