// Stand-in for Minecraft 1.21.1 (client.gui.Drawable).
package net.minecraft;

public interface class_4068 { // client.gui.Drawable
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
