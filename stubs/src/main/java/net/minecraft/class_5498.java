// Stand-in for Minecraft 1.21.1 (client.option.Perspective).
package net.minecraft;

public enum class_5498 { // client.option.Perspective
    field_26664, field_26665, field_26666
}
