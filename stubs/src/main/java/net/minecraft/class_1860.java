// Stand-in for Minecraft 1.21.1 (recipe.Recipe).
package net.minecraft;

public interface class_1860<I> { // recipe.Recipe
    class_1799 method_8110(class_7225.class_7874 registries);
    class_2371<class_1856> method_8117();
    class_3956<?> getType();
}
