// Stand-in for Minecraft 1.21.1 (client.gui.screen.Overlay).
package net.minecraft;

public abstract class class_4071 { // client.gui.screen.Overlay
}
