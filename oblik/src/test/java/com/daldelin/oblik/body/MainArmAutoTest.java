/*
 * Checks that self_arms moves the main arm away from a missing arm and back. While the arm is
 * replaced, the user's own setting is kept in a config file, which is removed once that setting is
 * restored. The change also shows in options.txt and in an action bar message. Cases where the
 * main arm can stay as it is change nothing and send no message.
 */
package com.daldelin.oblik.body;

import com.daldelin.oblik.TestClient;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1306;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** self_arms switches the main arm to the remaining one, keeps the user's setting in a file and restores it. */
class MainArmAutoTest {
    private static final class_1306 LEFT = class_1306.field_6182, RIGHT = class_1306.field_6183;

    /**
     * Holds the user's own main arm for as long as it is replaced, and only then.
     */
    private static Path saved() { return FabricLoader.getInstance().getConfigDir().resolve("votiveoblik_mainarm.txt"); }

    private static class_1306 mainArm() { return class_310.method_1551().field_1690.method_42552().method_41753(); }

    private static boolean actionbar(String text) {
        // Matches action bar events by their ending, whatever prefix comes before the message.
        return TestClient.events().stream().anyMatch(e -> e.startsWith("actionbar ") && e.endsWith(text));
    }

    @AfterEach
    void restore() throws Exception {
        // Resets the setting to RIGHT and removes the file, so every test starts from a right main
        // arm and no saved value.
        class_310.method_1551().field_1690.method_42552().method_41748(RIGHT);
        Files.deleteIfExists(saved());
    }

    @Test
    void lostRightArmMakesLeftMainUntilItIsBack() throws Exception {
        TestClient.start();
        TestClient.clear();
        // The second flag true means the right arm is missing, so the main arm moves to the left.
        TestClient.s2c("self_arms", false, true);
        assertEquals(LEFT, mainArm());
        // The file holds the arm the user had, RIGHT, so it can be put back later.
        assertEquals(RIGHT, class_1306.valueOf(Files.readString(saved()).trim()));
        // The new setting is written to options.txt too, not only set in memory.
        assertTrue(Files.readAllLines(FabricLoader.getInstance().getGameDir().resolve("options.txt")).contains("mainHand:" + LEFT));
        assertTrue(actionbar("Основная рука теперь левая."));

        TestClient.s2c("self_arms", false, false);
        assertEquals(RIGHT, mainArm());
        // Once the setting is restored, the file is gone.
        assertFalse(Files.exists(saved()));
        assertTrue(actionbar("Основная рука снова правая."));
    }

    @Test
    void keepsTheFirstSavedSettingAndLeavesFittingArms() throws Exception {
        TestClient.start();
        // The missing arm is not the main one, or both are missing: nothing changes.
        TestClient.s2c("self_arms", true, false);
        TestClient.s2c("self_arms", true, true);
        assertEquals(RIGHT, mainArm());
        assertFalse(Files.exists(saved()));

        // Right lost, then right back but left lost: the saved setting stays the user's own.
        TestClient.s2c("self_arms", false, true);
        // The right arm is back but the left is lost. The main arm returns to RIGHT, and the file
        // keeps the first saved RIGHT rather than being overwritten.
        TestClient.s2c("self_arms", true, false);
        assertEquals(RIGHT, mainArm());
        assertEquals(RIGHT, class_1306.valueOf(Files.readString(saved()).trim()));
        TestClient.clear();
        TestClient.s2c("self_arms", false, false);
        assertEquals(RIGHT, mainArm());
        assertFalse(Files.exists(saved()));
        // The arm ends where it already was, so no message appears.
        assertFalse(TestClient.events().stream().anyMatch(e -> e.startsWith("actionbar ")));
    }
}
