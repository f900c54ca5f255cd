// Stand-in for Minecraft 1.21.1 (registry.Registries).
package net.minecraft;

public class class_7923 { // registry.Registries
    public static final class_7922<class_1792> field_41178 = new class_7922<>(class_2960.method_60655("minecraft", "air"));

    static {
        Object air = class_1802.field_8162; // the vanilla items register themselves (null while Items starts first)
    }
}
