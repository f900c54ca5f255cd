// Stand-in for Minecraft 1.21.1 (world.WorldView).
package net.minecraft;

public interface class_4538 extends class_1922, class_1924 { // world.WorldView
    class_5455 method_30349();
}
