// Stand-in for Minecraft 1.21.1 (world.BlockView).
package net.minecraft;

public interface class_1922 { // world.BlockView
    /** raycast: the stand-in world has no blocks, so every ray misses. */
    default class_3965 method_17742(class_3959 context) { return new class_3965(context.end()); }
}
