// Stand-in for Minecraft 1.21.1 (client.util.SkinTextures).
package net.minecraft;

public record class_8685(class_2960 comp_1626, class_7920 comp_1629) { // client.util.SkinTextures
    public enum class_7920 { // SkinTextures.Model
        field_41122, field_41123
    }
}
