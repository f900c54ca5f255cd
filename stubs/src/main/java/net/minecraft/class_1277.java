// Stand-in for Minecraft 1.21.1 (inventory.SimpleInventory).
package net.minecraft;

public class class_1277 implements class_1263 { // inventory.SimpleInventory
    private final class_2371<class_1799> stacks;

    public class_1277(int size) { stacks = class_2371.method_10213(size, class_1799.field_8037); }

    @Override public int method_5439() { return stacks.size(); }
    @Override public class_1799 method_5438(int slot) { return stacks.get(slot); }
    /**
     * Stores the stack as given, with no count capping or markDirty call, unlike the game.
     */
    @Override public void method_5447(int slot, class_1799 stack) { stacks.set(slot, stack); }
}
