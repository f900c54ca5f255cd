/*
 * Checks the card opened by a sneaking use-entity on another player with an empty hand. Before the
 * tests, a fabric.mod.json naming the nested Card provider is written beside the test classes, and
 * PlayerCardActions' cached providers are cleared so the next lookup finds Card and its "Помахать"
 * row. Afterwards the file is deleted and the cache cleared again. openCard moves Bruno, triggers
 * the interaction and answers with inspect_character_data, whose tail sets the pocket and carry
 * rows. The tests click rows at fixed coordinates and check the packets, commands or extension run
 * that follow.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.api.PlayerCardActions;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Shift+RMB with an empty hand on another player opens PlayerActionMenu; its rows rob, carry or run an extension. */
class PlayerActionMenuTest {
    /**
     * A fixed id, so the spawned player, the lookup loop and the expected request payload all
     * agree.
     */
    private static final UUID BRUNO = UUID.fromString("00000000-0000-0000-0000-0000000022b1");
    // Three rows (rob, carry, the test extension): the card sits at x 439.., rows from y 217 on a 21 px pitch.
    private static final String ROB = "click 460 227", CARRY = "click 460 248", EXTENSION = "click 460 269";
    /**
     * Static because Card is a static nested class and its lambda can reach only static state.
     */
    private static final List<String> RAN = new ArrayList<>();
    private static Path modJson;
    private static class_742 bruno;

    /** A mod contributing one card action through the votiveoblik:player_card entrypoint. */
    public static class Card implements PlayerCardActions.Provider {
        @Override
        public List<PlayerCardActions.Action> actions(class_742 target) {
            // A fresh action is built per call, and its runnable captures the target, so RAN
            // records the card's player, here "Bruno".
            return List.of(new PlayerCardActions.Action(class_2960.method_60655("test", "wave"), "Помахать", "", 0,
                    false, () -> RAN.add(target.method_7334().getName())));
        }
    }

    @BeforeAll
    static void joinWithExtensionMod() throws Exception {
        // Resolved against the location Card was loaded from, so the descriptor sits beside the
        // compiled test classes.
        modJson = Path.of(Card.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("fabric.mod.json");
        Files.writeString(modJson, "{\"schemaVersion\":1,\"id\":\"cardtest\",\"entrypoints\":{\"votiveoblik:player_card\":[\""
                + Card.class.getName() + "\"]}}");
        // Must follow the write: the cleared cache makes the next lookup read the new entrypoint.
        forgetProviders();
        // Spawns a player named Bruno with the fixed UUID; the loop below finds that entity by
        // UUID so the tests can move it.
        TestClient.command("player Bruno " + BRUNO + " 1 0 0");
        for (class_742 p : class_310.method_1551().field_1687.method_18456())
            if (BRUNO.equals(p.method_5667())) bruno = p;
    }

    /** The entrypoint lookup runs once per JVM; another test class may already have run it. */
    private static void forgetProviders() throws Exception {
        // Reflection nulls the static "providers" field; if the field is renamed, this throws
        // before any test runs.
        Field f = PlayerCardActions.class.getDeclaredField("providers");
        f.setAccessible(true);
        f.set(null, null);
    }

    @AfterAll
    static void dropExtensionMod() throws Exception {
        // Deleting the file and clearing the cache again keeps the test provider out of later test
        // classes.
        Files.deleteIfExists(modJson);
        forgetProviders();
    }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    /** Puts Bruno x blocks away, Shift+RMBs him and answers with his card (name, pockets/carry tail). */
    private static void openCard(double x, Object... characterTail) {
        // Distance along x decides which reach texts the card shows and whether a tick closes it.
        bruno.method_5814(x, 0, 0);
        TestClient.command("hand minecraft:air", "use-entity Bruno sneak");
        // Nine fixed fields precede the tail: (byte 1, true) leaves rob and carry open, (byte 2,
        // false) refuses both, and no tail still gives a card with the extension row.
        List<Object> f = new ArrayList<>(List.of(BRUNO.toString(), "Бруно", "Гном", "40", "Муж.", "-", "-", false, "adult"));
        f.addAll(List.of(characterTail));
        TestClient.s2c("inspect_character_data", f.toArray());
    }

    private static Object screen() { return class_310.method_1551().field_1755; }

    @Test
    void robFromTheCard() {
        TestClient.s2c("pickpocket_state", true, false);
        TestClient.clear();
        openCard(1, (byte) 1, true);
        assertInstanceOf(PlayerActionMenu.class, screen());
        // The sneaking empty-hand use is still reported, with result field_5814.
        assertTrue(TestClient.events().contains("use-entity Bruno -> field_5814"));
        // The request carries Bruno's UUID string in TestClient.bytes encoding, hex-formatted.
        String uuid = HexFormat.of().formatHex(TestClient.bytes(null, BRUNO.toString()));
        assertEquals(List.of("C2S votiveoblik:data request_inspect_character " + uuid, "C2S votiveoblik:data pickpocket_query"),
                TestClient.sent());
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Бруно (( Bruno ))", "Ограбить", "открыты", "Взять на руки", "можно", "Помахать")),
                texts.toString());

        TestClient.clear();
        // Rob closes the card and sends two sneaking packets, interact_at first and interact
        // second.
        TestClient.command(ROB);
        assertNull(screen());
        List<String> packets = TestClient.events().stream().filter(e -> e.startsWith("packet ")).toList();
        assertEquals(2, packets.size(), packets.toString());
        assertTrue(packets.get(0).contains("sneaking=true, kind=interact_at") && packets.get(1).contains("sneaking=true, kind=interact,"),
                packets.toString());
    }

    @Test
    void carryAndExtensionRows() {
        TestClient.s2c("pickpocket_state", true, false);
        openCard(1, (byte) 0, true);
        TestClient.command("frame");
        TestClient.clear();
        // Shift+RMB again on the same player keeps the open card.
        TestClient.command("use-entity Bruno sneak");
        assertTrue(TestClient.events().stream().noneMatch(e -> e.startsWith("screen ")));
        // Carry runs the "carry Bruno" command instead of a packet, then closes the card.
        TestClient.command(CARRY);
        assertTrue(TestClient.events().contains("command carry Bruno"));
        assertNull(screen());

        // Without a tail, the third row is still the extension, and clicking it runs Card's action
        // once.
        openCard(1);
        TestClient.command("frame", EXTENSION);
        assertEquals(List.of("Bruno"), RAN);
        assertNull(screen());
    }

    @Test
    void closedPocketsRefusedCarryReachAndLeaving() {
        TestClient.s2c("pickpocket_state", true, false);
        // Tail (byte 2, false) turns both rows into refusals, so clicking them neither closes the
        // card nor sends packets or commands.
        openCard(2, (byte) 2, false);
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("закрыты", "не даётся")), texts.toString());
        TestClient.clear();
        TestClient.command(ROB, CARRY);
        assertInstanceOf(PlayerActionMenu.class, screen());
        assertTrue(TestClient.events().stream().noneMatch(e -> e.startsWith("packet ") || e.startsWith("command ")));

        // Out of plain reach at 2.8 blocks, still in a thief's reach.
        close();
        // At 2.8 blocks the rob row reads "ближе" until pickpocket_state's second flag is set,
        // which changes it to "кража".
        openCard(2.8, (byte) 1, true);
        assertTrue(TestClient.frameTexts().contains("ближе"));
        TestClient.s2c("pickpocket_state", true, true);
        assertTrue(TestClient.frameTexts().contains("кража"));

        // Five blocks away, a single tick closes the card.
        bruno.method_5814(5, 0, 0);
        TestClient.command("tick");
        assertNull(screen());
        // Restores the state the other tests assume, since the client is shared across test
        // classes.
        TestClient.s2c("pickpocket_state", true, false);
    }
}
