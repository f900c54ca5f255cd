// Stand-in for Minecraft 1.21.1 (network.codec.ValueFirstEncoder).
package net.minecraft;

@FunctionalInterface
public interface class_9143<O, T> { // network.codec.ValueFirstEncoder
    void encode(T value, O buf);
}
