// Stand-in for Minecraft 1.21.1 (recipe.CraftingRecipe).
package net.minecraft;

public interface class_3955 extends class_1860<Object> { // recipe.CraftingRecipe
    @Override default class_3956<?> getType() { return class_3956.field_17545; }
}
