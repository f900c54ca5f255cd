/*
 * Keeps a static record of ten accessory slots, with an item and an occupied flag for each; slots
 * 8 and 9 have named constants. Writers ignore slot numbers outside 0 to 9, and readers treat such
 * slots as unoccupied with a null item.
 */
package com.daldelin.oblik.gui;

import net.minecraft.class_1799;

public class AccessoryData {

    public static final int SLOT_COUNT = 10;
    public static final int SLOT_MAINHAND_MIRROR = 8;
    public static final int SLOT_SHOULDER_PET = 9;

    private static final class_1799[] slotItems = new class_1799[SLOT_COUNT];

    private static final boolean[] slotOccupied = new boolean[SLOT_COUNT];

    public static final String[] SLOT_DISPLAY_NAMES = {
        "Маска", "Пояс", "Серьги", "Наплечники", "Амулет",
        "Перчатки", "Кольцо 1", "Кольцо 2", "Доп. оружие",
        "Плечо"
    };

    /**
     * Only the flag is set here. Marking a slot occupied keeps any stored item, while marking it
     * free drops the item.
     */
    public static void setSlotData(int slot, boolean occupied, String itemName) {
        if (slot < 0 || slot >= SLOT_COUNT) return;
        slotOccupied[slot] = occupied;
        if (!occupied) slotItems[slot] = null;
    }

    public static void setSlotItem(int slot, class_1799 stack) {
        if (slot < 0 || slot >= SLOT_COUNT) return;
        slotItems[slot] = stack != null ? stack.method_7972() : null;
        // A null stack, or one for which method_7960 returns true, leaves the slot unoccupied.
        slotOccupied[slot] = stack != null && !stack.method_7960();
    }

    public static void clearSlot(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) return;
        slotItems[slot] = null;
        slotOccupied[slot] = false;
    }

    public static void clearAll() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slotOccupied[i] = false;
            slotItems[i] = null;
        }
    }

    public static boolean isOccupied(int slot) {
        return slot >= 0 && slot < SLOT_COUNT && slotOccupied[slot];
    }

    public static class_1799 getItem(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) return null;
        return slotItems[slot];
    }
}
