// Stand-in for Minecraft 1.21.1 (recipe.RecipeManager): recipes by type.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1863 { // recipe.RecipeManager
    private final List<class_8786<?>> recipes = new ArrayList<>();

    public void add(class_8786<?> recipe) { recipes.add(recipe); }

    @SuppressWarnings("unchecked")
    public <T extends class_1860<?>> List<class_8786<T>> method_30027(class_3956<T> type) {
        List<class_8786<T>> out = new ArrayList<>();
        for (class_8786<?> r : recipes) if (r.comp_1933().getType() == type) out.add((class_8786<T>) r);
        return out;
    }
}
