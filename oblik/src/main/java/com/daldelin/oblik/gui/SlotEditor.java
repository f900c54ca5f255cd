/*
 * Holds fixed layout numbers for the equipment window: positions and sizes for the main grid, the
 * hotbar, four armor slots and the off-hand as final fields, plus ten accessory slots as an
 * immutable list of AccSlot. Nothing here is computed or changed at run time.
 */
package com.daldelin.oblik.gui;

import java.util.List;

/**
 * Позиции и размеры слотов инвентаря, брони и аксессуаров в окне.
 */
public class SlotEditor {
    // === Inventory grid ===
    public final float invX         = 237f;
    public final float invY         = 274.0f;
    /**
     * A step of 24 with 22-wide slots leaves a 2-unit gap between grid cells.
     */
    public final float invSpacing   = 24f;
    public final float invSlotSize  = 22f;

    // === Hotbar ===
    public final float hotbarX      = 237f;
    public final float hotbarY      = 347f;
    /**
     * Here the step of 23.64 is smaller than the 24.5 slot size, so neighbouring hotbar slots
     * overlap slightly.
     */
    public final float hotbarSpacing = 23.64f;
    public final float hotbarSlotSize = 24.5f;

    // === Armor ===
    public final float helmetX      = 209.5f;
    /**
     * The armor slots share a column near x 209.5 with the mask and belt accessories, alternating
     * down it: helmet 174, mask 200.5, chest 228, belt 255, legs 283, boots 310.
     */
    public final float helmetY      = 174f;
    public final float helmetSize   = 24f;

    public final float chestX       = 209.5f;
    public final float chestY       = 228f;
    public final float chestSize    = 24f;

    public final float legsX        = 209.5f;
    public final float legsY        = 283f;
    public final float legsSize     = 24f;

    public final float bootsX       = 209.5f;
    public final float bootsY       = 310f;
    public final float bootsSize    = 24f;

    /**
     * The off-hand sits on the same row as the mainhand_mirror accessory at y 336.
     */
    public final float offhandX     = 121.5f;
    public final float offhandY     = 336f;
    public final float offhandSlotSize = 24.5f;

    // === Accessories: 10 slots ===
    public static final List<AccSlot> ACCESSORIES = List.of(
            new AccSlot(209.5f, 200.5f, 24f, "M", "mask"),
            new AccSlot(209.0f, 255f, 25f,  "P", "belt"),
            new AccSlot(63f, 173f, 25f,  "S", "earrings"),
            new AccSlot(63f, 201.5f, 24f,  "N", "shoulders"),
            new AccSlot(63f, 227f, 24f,  "A", "amulet"),
            new AccSlot(63f, 255f, 25.5f,  "G", "gloves"),
            new AccSlot(63f, 281.5f, 25f,  "R", "ring1"),
            new AccSlot(63f, 309.5f, 25.5f,  "R", "ring2"),
            new AccSlot(148f, 336f, 25f,  "H", "mainhand_mirror"),
            new AccSlot(63f, 337f, 25.5f,  "Ш", "shoulder_pet")
    );

    /** Индекс слота питомца на плече в {@link #ACCESSORIES}. */
    public static final int SHOULDER_PET_INDEX = 9;

    /**
     * One accessory slot: x, y and size in the same units as the fields above, plus a short label
     * and a name; both rings use label "R", so only the name tells them apart.
     */
    public static class AccSlot {
        public final float x, y, size;
        public final String label;
        public final String name;
        public AccSlot(float x, float y, float size, String label, String name) {
            this.x = x; this.y = y; this.size = size;
            this.label = label; this.name = name;
        }
    }
}
