// Stand-in for Minecraft 1.21.1 (client.gui.Selectable).
package net.minecraft;

public interface class_6379 { // client.gui.Selectable
}
