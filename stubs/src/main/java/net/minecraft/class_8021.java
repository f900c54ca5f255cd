// Stand-in for Minecraft 1.21.1 (client.gui.widget.Widget).
package net.minecraft;

public interface class_8021 { // client.gui.widget.Widget
    void method_46421(int x);
    void method_46419(int y);
    int method_46426();
    int method_46427();
}
