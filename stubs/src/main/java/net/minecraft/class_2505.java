// Stand-in for Minecraft 1.21.1 (nbt.NbtSizeTracker).
package net.minecraft;

public class class_2505 { // nbt.NbtSizeTracker
    public static class_2505 method_53898() { return new class_2505(); }
}
