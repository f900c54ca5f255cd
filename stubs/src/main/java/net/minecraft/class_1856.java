// Stand-in for Minecraft 1.21.1 (recipe.Ingredient): matches any of its stacks' items.
package net.minecraft;

public final class class_1856 { // recipe.Ingredient
    private final class_1799[] stacks;

    public class_1856(class_1799... stacks) { this.stacks = stacks; }

    public class_1799[] method_8105() { return stacks; }
    public boolean method_8103() { return stacks.length == 0; }

    /**
     * An empty ingredient matches nothing here, while Minecraft's matches an empty stack.
     */
    public boolean method_8093(class_1799 stack) {
        for (class_1799 s : stacks) if (!stack.method_7960() && s.method_7909() == stack.method_7909()) return true;
        return false;
    }
}
