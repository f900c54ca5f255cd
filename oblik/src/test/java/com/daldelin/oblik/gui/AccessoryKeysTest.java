/*
 * Checks the three accessory ability key bindings. It reads the mod's bindings through reflection,
 * confirms their names and that they start unbound, then binds two of them through the client and
 * presses keys. Each press, handled on the client tick, sends one accessory_ability packet
 * carrying -1 and the binding's zero-based index. The bindings are reset after each test.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.DaldelinOblikClient;
import com.daldelin.oblik.TestClient;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The three accessory ability key bindings send accessory_ability(-1, index) from the client tick. */
class AccessoryKeysTest {
    /**
     * Key codes as this test names them.
     */
    private static final int J = 74, L = 76;

    /** The mod's three bindings, as the Controls screen lists them. */
    private static class_304[] bindings() throws ReflectiveOperationException {
        // The bindings live in a private static array of DaldelinOblikClient, in ability order.
        Field f = DaldelinOblikClient.class.getDeclaredField("abilityKeys");
        f.setAccessible(true);
        return (class_304[]) f.get(null);
    }

    @AfterEach
    void unbind() throws ReflectiveOperationException {
        // Resetting each binding after the test keeps a J or L bound here from firing in later
        // tests.
        for (class_304 b : bindings()) b.method_1422(class_3675.field_16237);
        class_304.method_1426();
    }

    private static String ability(int index) {
        // The expected packet line: -1, then the ability index, hex encoded the way
        // TestClient.bytes encodes them.
        return "C2S votiveoblik:data accessory_ability " + HexFormat.of().formatHex(TestClient.bytes(null, -1, index));
    }

    /** The ability packets among what the tick sent (the tick also polls other data). */
    private static List<String> sent() {
        return TestClient.sent().stream().filter(s -> s.contains(" accessory_ability ")).toList();
    }

    @Test
    void boundAbilityKeysSendTheirZeroBasedIndexOncePerPress() throws ReflectiveOperationException {
        TestClient.start();
        class_310.method_1551().method_1507(null);
        class_304[] keys = bindings();
        for (int i = 0; i < 3; i++) {
            assertEquals("key.votiveoblik.accessory_ability_" + (i + 1), keys[i].method_1431());
            assertTrue(keys[i].method_1415(), "unbound by default");
        }
        // Unbound, no key fires them; then the player binds ability 1 to J and ability 3 to L.
        TestClient.clear();
        // Key 59 fires nothing while all three are unbound. The two binds then go through the
        // client's bind command.
        TestClient.command("key 59", "tick", "bind key.votiveoblik.accessory_ability_1 " + J, "bind key.votiveoblik.accessory_ability_3 " + L);
        assertEquals(List.of(), sent());

        TestClient.command("key " + J, "tick");
        // Binding _1 sends index 0, so the index is the binding number minus one.
        assertEquals(List.of(ability(0)), sent());
        TestClient.clear();
        TestClient.command("key " + L, "key " + L, "tick", "tick");
        // Two presses of L over two ticks send index 2 twice, one packet per press.
        assertEquals(List.of(ability(2), ability(2)), sent());
    }
}
