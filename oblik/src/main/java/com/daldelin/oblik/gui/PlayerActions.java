package com.daldelin.oblik.gui;

import net.minecraft.class_1268;
import net.minecraft.class_243;
import net.minecraft.class_2824;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_742;

/**
 * Actions triggered from the player-card menu. Rob sends a sneaking interaction
 * with the target; carry runs the {@code /carry} command.
 */
public final class PlayerActions {
    private PlayerActions() {}

    /** Sends a sneaking main-hand interaction with the target. */
    public static void rob(class_742 target) {
        // Without a connection there is nothing to send to, so the call does nothing.
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) {
            return;
        }

        // Interaction point at 60% of the target's height.
        class_243 hit = new class_243(0.0D, target.method_17682() * 0.6D, 0.0D);
        // A sneaking interact-at packet followed by a plain interact packet, both for the main
        // hand.
        connection.method_52787(class_2824.method_34208(target, true, class_1268.field_5808, hit));
        connection.method_52787(class_2824.method_34207(target, true, class_1268.field_5808));
    }

    /** Runs /carry with the target's name. */
    public static void carry(class_742 target) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) {
            return;
        }
        // The command is sent without a leading slash.
        connection.method_45730("carry " + target.method_7334().getName());
    }
}
