// Stand-in for Minecraft 1.21.1 (util.Hand).
package net.minecraft;

public enum class_1268 { // util.Hand
    field_5808, field_5810
}
