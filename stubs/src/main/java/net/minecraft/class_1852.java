// Stand-in for Minecraft 1.21.1 (recipe.SpecialCraftingRecipe): a recipe with no fixed ingredients.
package net.minecraft;

public abstract class class_1852 implements class_3955 { // recipe.SpecialCraftingRecipe
    @Override public class_2371<class_1856> method_8117() { return class_2371.method_10211(); }
}
