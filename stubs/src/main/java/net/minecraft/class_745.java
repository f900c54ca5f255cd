// Stand-in for Minecraft 1.21.1 (client.network.OtherClientPlayerEntity).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_742 { // client.network.OtherClientPlayerEntity
    public class_745(class_638 world, GameProfile profile) { super(world, profile); }
}
