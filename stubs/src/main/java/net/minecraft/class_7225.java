// Stand-in for Minecraft 1.21.1 (registry.RegistryWrapper).
package net.minecraft;

public interface class_7225 { // registry.RegistryWrapper
    interface class_7874 { // RegistryWrapper.WrapperLookup
    }
}
