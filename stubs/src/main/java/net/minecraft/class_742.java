// Stand-in for Minecraft 1.21.1 (client.network.AbstractClientPlayerEntity).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 { // client.network.AbstractClientPlayerEntity
    private static final class_2960 STEVE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    public class_742(class_638 world, GameProfile profile) { super(world, profile); }

    /**
     * Always the wide Steve skin, unlike Minecraft.
     */
    public class_8685 method_52814() { return new class_8685(STEVE, class_8685.class_7920.field_41123); }
}
