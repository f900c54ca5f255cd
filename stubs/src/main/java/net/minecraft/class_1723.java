// Stand-in for Minecraft 1.21.1 (screen.PlayerScreenHandler): 0 craft result, 1-4 craft grid, 5-8 armour, 9-35 main, 36-44 hotbar, 45 off hand.
package net.minecraft;

public class class_1723 extends class_1703 { // screen.PlayerScreenHandler
    public class_1723(class_1661 inventory) {
        super(0);
        // Result and grid share one inventory here, while Minecraft keeps them apart.
        class_1263 crafting = new class_1277(5);
        for (int i = 0; i < 5; i++) method_7621(new class_1735(crafting, i, 0, 0));
        for (int i = 0; i < 4; i++) method_7621(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) method_7621(new class_1735(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) method_7621(new class_1735(inventory, i, 8 + i * 18, 142));
        method_7621(new class_1735(inventory, 40, 77, 62));
    }
}
