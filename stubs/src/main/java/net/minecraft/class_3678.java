// Stand-in for Minecraft 1.21.1 (client.WindowEventHandler).
package net.minecraft;

public interface class_3678 { // client.WindowEventHandler
    void method_15993();
}
