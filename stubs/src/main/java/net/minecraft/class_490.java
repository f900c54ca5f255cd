// Stand-in for Minecraft 1.21.1 (client.gui.screen.ingame.InventoryScreen): the vanilla inventory, drawn as its title.
package net.minecraft;

public class class_490 extends class_437 { // client.gui.screen.ingame.InventoryScreen
    /**
     * Holds no screen handler, unlike Minecraft, whose inventory screen uses the player's.
     */
    public class_490(class_1657 player) { super(class_2561.method_43471("container.crafting")); }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (field_22787.field_1690.field_1822.method_1417(keyCode, scanCode)) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
