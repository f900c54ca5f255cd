// Stand-in for Minecraft 1.21.1 (client.gui.hud.ChatHud).
package net.minecraft;

public class class_338 { // client.gui.hud.ChatHud
    /**
     * Clears nothing, unlike Minecraft.
     */
    public void method_1808(boolean clearHistory) { }
}
