// Stand-in for Minecraft 1.21.1 (world.EntityView).
package net.minecraft;

import java.util.List;

public interface class_1924 { // world.EntityView
    List<? extends class_1657> method_18456();
}
