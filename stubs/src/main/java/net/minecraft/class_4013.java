// Stand-in for Minecraft 1.21.1 (resource.SynchronousResourceReloader).
package net.minecraft;

public interface class_4013 { // resource.SynchronousResourceReloader
    void method_14491(class_3300 manager);
}
