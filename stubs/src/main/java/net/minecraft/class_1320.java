// Stand-in for Minecraft 1.21.1 (entity.attribute.EntityAttribute).
package net.minecraft;

public record class_1320(String translationKey, double fallback) { // entity.attribute.EntityAttribute
}
