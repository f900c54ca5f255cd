// Stand-in for Minecraft 1.21.1 (world.tick.TickManager).
package net.minecraft;

public class class_8921 { // world.tick.TickManager
    /**
     * Fixed at 20, unlike Minecraft, where the tick rate can change.
     */
    public float method_54748() { return 20.0F; }
}
