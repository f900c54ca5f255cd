// Stand-in for Minecraft 1.21.1 (world.entity.EntityLike).
package net.minecraft;

import java.util.UUID;

public interface class_5568 { // world.entity.EntityLike
    UUID method_5667();
}
