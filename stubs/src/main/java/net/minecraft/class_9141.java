// Stand-in for Minecraft 1.21.1 (network.codec.PacketDecoder).
package net.minecraft;

@FunctionalInterface
public interface class_9141<I, T> { // network.codec.PacketDecoder
    T decode(I buf);
}
