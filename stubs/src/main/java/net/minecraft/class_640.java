// Stand-in for Minecraft 1.21.1 (client.network.PlayerListEntry).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 { // client.network.PlayerListEntry
    private final GameProfile profile;

    public class_640(GameProfile profile) { this.profile = profile; }

    public GameProfile method_2966() { return profile; }
    public class_2561 method_2971() { return null; }
    /**
     * Always the wide Steve skin, whatever the profile, unlike Minecraft.
     */
    public class_8685 method_52810() {
        return new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"), class_8685.class_7920.field_41123);
    }
}
