// Stand-in for Minecraft 1.21.1 (registry.Registry).
package net.minecraft;

public interface class_2378<T> extends class_2359<T> { // registry.Registry
    class_2960 method_10221(T value);
    T method_10223(class_2960 id);
}
