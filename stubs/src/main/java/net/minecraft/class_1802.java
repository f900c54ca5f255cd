// Stand-in for Minecraft 1.21.1 (item.Items): the vanilla items the mod names, plus a few common ones.
package net.minecraft;

public class class_1802 { // item.Items
    public static final class_1792 field_8162 = register("air", "Air", 64);
    public static final class_1792 field_8077 = register("barrier", "Barrier", 64);
    public static final class_1792 field_8465 = register("crafting_table", "Crafting Table", 64);
    public static final class_1792 field_8626 = register("tnt", "TNT", 64);
    public static final class_1792 field_8740 = register("brewing_stand", "Brewing Stand", 64);
    public static final class_1792 field_8175 = register("saddle", "Saddle", 1);
    public static final class_1792 field_8317 = register("wheat_seeds", "Wheat Seeds", 64);
    public static final class_1792 field_8361 = register("book", "Book", 64);
    public static final class_1792 field_8371 = register("iron_sword", "Iron Sword", 1);
    public static final class_1792 field_8403 = register("iron_pickaxe", "Iron Pickaxe", 1);
    public static final class_1792 field_8407 = register("paper", "Paper", 64);
    public static final class_1792 field_8523 = register("iron_chestplate", "Iron Chestplate", 1);
    public static final class_1792 field_8620 = register("iron_ingot", "Iron Ingot", 64);
    public static final class_1792 field_8861 = register("wheat", "Wheat", 64);
    public static final class_1792 STICK = register("stick", "Stick", 64);
    public static final class_1792 OAK_PLANKS = register("oak_planks", "Oak Planks", 64);
    public static final class_1792 STRING = register("string", "String", 64);
    public static final class_1792 LEATHER = register("leather", "Leather", 64);
    public static final class_1792 POTION = register("potion", "Potion", 1);
    public static final class_1792 BREAD = register("bread", "Bread", 64);
    public static final class_1792 APPLE = register("apple", "Apple", 64);
    public static final class_1792 FEATHER = register("feather", "Feather", 64);

    private static class_1792 register(String id, String name, int maxCount) {
        class_1792 item = new class_1792(maxCount);
        // The display name is fixed English text, while Minecraft's item names are translation
        // keys resolved by language.
        item.name = name;
        return class_7923.field_41178.add(class_2960.method_60655("minecraft", id), item);
    }
}
