// Stand-in for Minecraft 1.21.1 (client.gui.widget.ScrollableWidget).
package net.minecraft;

public abstract class class_7528 extends class_339 { // client.gui.widget.ScrollableWidget
    public class_7528(int x, int y, int width, int height, class_2561 message) { super(x, y, width, height, message); }
}
