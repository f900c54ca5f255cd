// Stand-in for Minecraft 1.21.1 (entity.effect.StatusEffectCategory).
package net.minecraft;

public enum class_4081 { // entity.effect.StatusEffectCategory
    field_18271, field_18272, field_18273
}
