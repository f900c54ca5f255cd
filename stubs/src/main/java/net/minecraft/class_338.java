// Stand-in for Minecraft 1.21.1 (client.gui.hud.ChatHud): chat lines go to the runner.
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_338 { // client.gui.hud.ChatHud
    public void method_1812(class_2561 message) { Main.emit("chat " + message.getString()); }
    public void method_1808(boolean clearHistory) { }
}
