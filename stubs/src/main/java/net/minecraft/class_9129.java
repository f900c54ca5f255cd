// Stand-in for Minecraft 1.21.1 (network.RegistryByteBuf).
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 { // network.RegistryByteBuf
    /**
     * No registry manager is taken here, unlike the game's constructor, which needs one.
     */
    public class_9129(ByteBuf parent) { super(parent); }
}
