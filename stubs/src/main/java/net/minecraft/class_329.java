// Stand-in for Minecraft 1.21.1 (client.gui.hud.InGameHud).
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_329 { // client.gui.hud.InGameHud
    private final class_338 chatHud = new class_338();

    public class_338 method_1743() { return chatHud; }
    /**
     * Reports to the runner and ignores tinted; nothing is drawn.
     */
    public void method_1758(class_2561 message, boolean tinted) { Main.emit("actionbar " + message.getString()); }
}
