// Stand-in for Minecraft 1.21.1 (network.packet.Packet).
package net.minecraft;

public interface class_2596 { // network.packet.Packet
}
