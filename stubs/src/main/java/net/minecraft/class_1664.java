// Stand-in for Minecraft 1.21.1 (entity.player.PlayerModelPart).
package net.minecraft;

public enum class_1664 { // entity.player.PlayerModelPart
    field_7559, field_7564, field_7563, field_7570, field_7568, field_7566, field_7565;

    public int mask() { return 1 << ordinal(); }
}
