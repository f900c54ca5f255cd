// Stand-in for Minecraft 1.21.1 (recipe.RecipeType).
package net.minecraft;

public interface class_3956<T extends class_1860<?>> { // recipe.RecipeType
    class_3956<class_3955> field_17545 = new class_3956<>() { @Override public String toString() { return "crafting"; } };
}
