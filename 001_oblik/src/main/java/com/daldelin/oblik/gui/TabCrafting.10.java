package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_918;

@SuppressWarnings("null")
public class TabCrafting implements OblikTabPanel {

    private static final class_1792[] FILTER_ITEMS = {
            class_1802.field_8465, class_1802.field_8371, class_1802.field_8523,
            class_1802.field_8403, class_1802.field_8620, class_1802.field_8740,
            class_1802.field_8861, class_1802.field_8626, class_1802.field_8317,
    };
    private static final class_1799[] FILTER_ICONS;
    private static final class_1799 CC_ALL_FILTER_ICON;
    private static final class_1799 VANILLA_FILTER_ICON;

    static {
        FILTER_ICONS = new class_1799[TabCrafting.MMO_FILTERS.length];
        for (int i = 0; i < MMO_FILTERS.length; i++) {
            FILTER_ICONS[i] = new class_1799(FILTER_ITEMS[i]);
        }
        CC_ALL_FILTER_ICON = new class_1799(class_1802.field_8361);
        VANILLA_FILTER_ICON = new class_1799(class_1802.field_8465);
    }

    private record DecorFilter(String id, String label, String tooltip) {}
    private static final DecorFilter[] DECOR_FILTERS = {
            new DecorFilter("home", "ДОМ", "Дом и утварь"),
            new DecorFilter("books", "КНИГИ", "Библиотека и кабинет"),
            new DecorFilter("kitchen", "КУХНЯ", "Кухня и таверна"),
            new DecorFilter("workshop", "ЦЕХ", "Мастерская"),
            new DecorFilter("walls", "СТЕНЫ", "Стены и трофеи"),
            new DecorFilter("outdoor", "УЛИЦА", "Улица и участок"),
            new DecorFilter("garden", "САД", "Растения и сад"),
            new DecorFilter("all", "ВСЕ", "Весь декор"),
    };

    public static boolean recipesRequestedGlobal = false;
    public static boolean ccRecipesRequestedGlobal = false;
    private static boolean craftOpenSent = false;

    private static final String[] BRANCH_NAMES = {
            "Военное мастерство",
            "Добыча и земледелие",
            "Кузнечное ремесло",
            "Алхимия",
            "Инженерия",
            "Медицина",
            "Пороховедение",
    };
    private static final boolean[] BRANCH_ADMIN = {false, false, false, true, true, true, true};
    private static final boolean[] BRANCH_HIDDEN = {false, false, false, true, true, true, true};
    private static final class_2960[] BRANCH_ICONS = {
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_warrior.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_farmer.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_blacksmith.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_alchemy.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_engineer.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_medicine.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_powder.png"),
    };

    private class_1799 hoveredCraftingStack = null;
    private boolean craftDragging = false;
    private int craftDragButton = -1;
    private final java.util.LinkedHashSet<Integer> craftDragSlots = new java.util.LinkedHashSet<>();
    private final int[] vcGX = new int[9], vcGY = new int[9], vcGSz = new int[9];
    private int vcResultX, vcResultY, vcResultSz;
    private int vcInvX, vcInvY, vcInvCellSz, vcInvGap;
    private final int[] vcHbX = new int[9], vcHbY = new int[9], vcHbSz = new int[9];

    private void renderInvSlot(class_332 m, class_918 itemRenderer,
                                class_1799 stack, int cx, int cy, int sz, int mouseX, int mouseY) {
        boolean hov = mouseX >= cx && mouseX < cx + sz && mouseY >= cy && mouseY < cy + sz;
        if (stack != null && !stack.method_7960()) {
            int iconX = cx + (sz - 16) / 2;
            int iconY = cy + (sz - 16) / 2;
            m.method_51427(stack, iconX, iconY);
            if (hov) hoveredCraftingStack = stack;
        }
        if (hov) drawSlotHoverHighlight(m, cx, cy, sz);
    }

    private static void drawInvSlotOverlay(class_332 m, net.minecraft.class_310 mc,
                                           class_1799 stack, int cx, int cy, int sz) {
        if (stack == null || stack.method_7960()) return;
        int iconX = cx + (sz - 16) / 2;
        int iconY = cy + (sz - 16) / 2;
        m.method_51431(mc.field_1772, stack, iconX, iconY);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private static void drawFatScrollbar(class_332 m, int x, int y, int w, int h,
                                          int thumbY, int thumbH, boolean dragging) {
        m.method_25294(x, y, x + w, y + h, 0x60000000);
        int thumbClr = dragging ? 0xFFE8D4A4 : 0xFFC8A868;
        m.method_25294(x, thumbY, x + w, thumbY + thumbH, thumbClr);
    }

    private static void drawSlotHoverHighlight(class_332 m, int x, int y, int sz) {
        m.method_51739(net.minecraft.class_1921.method_51785(), x, y, x + sz, y + sz, 0x80FFFFFF);
    }

    /**
     * Slot ref 9 is the result slot, which never takes dragged items. A non-empty target accepts
     * only stacks that canStackMc allows and that are below the target's max count.
     */
    private static boolean canDragInto(int slotRef, class_1799 cursor) {
        if (slotRef < 0 || slotRef == 9 || cursor == null || cursor.method_7960()) return false;
        class_1799 target = getPredictSlot(slotRef);
        if (target.method_7960()) return true;
        return canStackMc(target, cursor) && target.method_7947() < target.method_7914();
    }

    private List<Integer> validDragSlots(class_1799 cursor) {
        List<Integer> valid = new ArrayList<>(craftDragSlots.size());
        for (int ref : craftDragSlots) {
            if (canDragInto(ref, cursor)) valid.add(ref);
        }
        return valid;
    }

    public int getDragRemainder() {
        // A drag over a single slot behaves like an ordinary click, so no remainder is reported.
        // -1 means "no drag split in progress", not zero items.
        if (!craftDragging || craftDragSlots.size() <= 1) return -1;
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null || cursor.method_7960()) return -1;
        List<Integer> valid = validDragSlots(cursor);
        // If no slot in the drag can take the stack, the whole cursor count stays on the cursor.
        if (valid.isEmpty()) return cursor.method_7947();
        // A left-button drag splits the cursor evenly, rounding down, with a minimum of one per
        // slot. For example, 10 items over 3 valid slots gives 3 each, and 1 stays on the cursor.
        // Any other button places one item per slot.
        int perSlot = (craftDragButton == 0)
                ? Math.max(1, cursor.method_7947() / valid.size()) : 1;
        int remaining = cursor.method_7947();
        for (int ref : valid) {
            // Slots are filled in the order the drag visited them (the LinkedHashSet keeps
            // insertion order). Once the cursor runs out, the later slots get nothing.
            if (remaining <= 0) break;
            class_1799 target = getPredictSlot(ref);
            int give = Math.min(perSlot, remaining);
            if (target.method_7960()) {
                // An empty slot can take at most the cursor stack's max count.
                remaining -= Math.min(give, cursor.method_7914());
            } else {
                int put = Math.min(give, target.method_7914() - target.method_7947());
                if (put > 0) remaining -= put;
            }
        }
        // The result is clamped to zero so the caller never sees a negative remainder.
        return Math.max(0, remaining);
    }

    /**
     * This must split the cursor the same way as getDragRemainder, or the ghost counts will not
     * match the reported remainder.
     */
    private void drawDragOverlay(class_332 m) {
        if (!craftDragging || craftDragSlots.isEmpty()) return;
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null || cursor.method_7960()) return;
        List<Integer> valid = validDragSlots(cursor);
        // As in getDragRemainder, a single-slot drag shows no split preview.
        if (valid.isEmpty() || craftDragSlots.size() <= 1) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        int perSlot = (craftDragButton == 0)
                ? Math.max(1, cursor.method_7947() / valid.size()) : 1;
        int remaining = cursor.method_7947();
        for (int slotRef : valid) {
            if (remaining <= 0) break;
            int[] pos = slotRefXYSz(slotRef);
            if (pos == null) continue;
            int cx = pos[0], cy = pos[1], sz = pos[2];
            class_1799 target = getPredictSlot(slotRef);
            int give = Math.min(perSlot, remaining);
            int ghostCount;
            boolean targetEmpty = target.method_7960();
            if (targetEmpty) {
                int put = Math.min(give, cursor.method_7914());
                ghostCount = put;
                remaining -= put;
            } else {
                int put = Math.min(give, target.method_7914() - target.method_7947());
                // A partly filled slot previews its existing count plus what this drag adds. Only
                // empty targets get a ghost icon drawn below.
                ghostCount = target.method_7947() + put;
                remaining -= put;
            }
            if (ghostCount <= 0) continue;
            // The ghost count is capped at the cursor's max count so the preview never shows an
            // over-full stack.
            ghostCount = Math.min(ghostCount, cursor.method_7914());
            drawSlotHoverHighlight(m, cx, cy, sz);
            if (targetEmpty) {
                int iconX = cx + (sz - 16) / 2;
                int iconY = cy + (sz - 16) / 2;
                class_1799 ghost = cursor.method_46651(ghostCount);
                m.method_51427(ghost, iconX, iconY);
                m.method_51431(mc.field_1772, ghost, iconX, iconY);
            }
        }
        // This resets the shader colour after the count overlays, so later drawing is not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Returns {x, y, size} for a slot ref, using the positions cached by the layout. Refs 10-18
     * map to the hotbar arrays. Refs 19 and up map to the 9-wide inventory grid. For example, ref
     * 30 gives invSlot 20, local 11, so row 1 and column 2. It returns null for negative refs and
     * for the result slot.
     */
    private int[] slotRefXYSz(int slotRef) {
        if (slotRef < 0 || slotRef == 9) return null;
        if (slotRef < 9) return new int[]{vcGX[slotRef], vcGY[slotRef], vcGSz[slotRef]};
        int invSlot = slotRef - 10;
        if (invSlot < 9) return new int[]{vcHbX[invSlot], vcHbY[invSlot], vcHbSz[invSlot]};
        int local = invSlot - 9;
        int row = local / 9, col = local % 9;
        return new int[]{
                vcInvX + col * (vcInvCellSz + vcInvGap),
                vcInvY + row * (vcInvCellSz + vcInvGap),
                vcInvCellSz
        };
    }

    private void renderVanillaCrafting(class_332 m, int mouseX, int mouseY) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        // The return value is unused.
        mc.method_1480();

        class_1799[] grid = CraftingClientState.craftGrid;
        class_1799 result = CraftingClientState.craftResult;

        for (int idx = 0; idx < 9; idx++) {
            int cx = vcGX[idx], cy = vcGY[idx], sz = vcGSz[idx];
            boolean hov = mouseX >= cx && mouseX < cx + sz && mouseY >= cy && mouseY < cy + sz;
            class_1799 stack = grid[idx];
            if (stack != null && !stack.method_7960()) {
                int iconX = cx + (sz - 16) / 2;
                int iconY = cy + (sz - 16) / 2;
                m.method_51427(stack, iconX, iconY);
                if (hov) hoveredCraftingStack = stack;
            }
            if (hov) drawSlotHoverHighlight(m, cx, cy, sz);
        }
        boolean rhov = mouseX >= vcResultX && mouseX < vcResultX + vcResultSz
                && mouseY >= vcResultY && mouseY < vcResultY + vcResultSz;
        if (!result.method_7960()) {
            int iconX = vcResultX + (vcResultSz - 16) / 2;
            int iconY = vcResultY + (vcResultSz - 16) / 2;
            m.method_51427(result, iconX, iconY);
            if (rhov) hoveredCraftingStack = result;
        }
        if (rhov) drawSlotHoverHighlight(m, vcResultX, vcResultY, vcResultSz);

        // Count overlays are drawn in a second pass, after every icon, so that no icon from a
        // later slot covers them.
        for (int idx = 0; idx < 9; idx++)
            drawInvSlotOverlay(m, mc, grid[idx], vcGX[idx], vcGY[idx], vcGSz[idx]);
        drawInvSlotOverlay(m, mc, result, vcResultX, vcResultY, vcResultSz);
        // Colour is reset here as well, because the overlay calls can leave the shader colour
        // changed.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * This claims one unit of a matching item from the player's inventory. invCounters is indexed
     * by inventory slot and counts units already claimed, so repeated calls never claim more than
     * a slot holds. The caller must size invCounters to the inventory size. Items are matched by
     * type only. It returns false when no unclaimed unit is left.
     */
    private boolean reserveIngredient(net.minecraft.class_1657 player,
                                      class_1799 ingredientStack, int[] invCounters) {
        net.minecraft.class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 invStack = inv.method_5438(i);
            if (!invStack.method_7960() && invCounters[i] < invStack.method_7947()
                    && invStack.method_7909() == ingredientStack.method_7909()) {
                invCounters[i]++;
                return true;
            }
        }
        return false;
    }

    private void resetDoubleClick() {
        lastClickTime = 0;
        lastClickSlot = -1;
        lastClickButton = -1;
    }

    private boolean handleInvSlotClick(int invSlot, int button, boolean shift) {
        // Inventory slot i is sent as slot ref 10 + i.
        return doSlotClick(10 + invSlot, button, shift);
    }

    private boolean handleGridSlotClick(int gridIdx, int button, boolean shift) {
        return doSlotClick(gridIdx, button, shift);
    }

    /**
     * A result click is only sent to the server, with no local prediction. It also clears the
     * double-click state, so a following click is not paired with it.
     */
    private boolean handleResultClick(int button, boolean shift) {
        // Action type 1 means a shift-click and 0 a plain click, for every slot kind.
        int actionType = shift ? 1 : 0;
        com.daldelin.oblik.network.OblikPackets.sendCraftClick(9, button, actionType);
        lastClickTime = 0;
        lastClickSlot = -1;
        lastClickButton = -1;
        return true;
    }

    private boolean doSlotClick(int slotRef, int button, boolean shift) {
        int actionType = shift ? 1 : 0;
        // Only plain clicks on grid or inventory slots are predicted locally. Shift-clicks and the
        // result slot wait for the server's state.
        if (!shift && slotRef != 9) predictClick(slotRef, button);
        com.daldelin.oblik.network.OblikPackets.sendCraftClick(slotRef, button, actionType);
        return true;
    }

    private long lastClickTime = 0;
    private int lastClickSlot = -1;
    private int lastClickButton = -1;
    private static final int DARK_SHADOW = 0x80000000;

    private static boolean canStackMc(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return false;
        return class_1799.method_31577(a, b);
    }

    // Slot refs: 0-8 crafting grid, 9 result, 10-45 player inventory slots 0-35.
    private static class_1799 getPredictSlot(int slotRef) {
        // Out-of-range refs, including the result slot 9, read as the empty stack. The same
        // happens when there is no player.
        class_1799 EMPTY = class_1799.field_8037;
        if (slotRef >= 0 && slotRef < 9) {
            class_1799 s = CraftingClientState.craftGrid[slotRef];
            return s == null ? EMPTY : s;
        }
        if (slotRef >= 10 && slotRef <= 45) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 == null) return EMPTY;
            // Inventory refs 10-45 map to inventory indices 0-35.
            return mc.field_1724.method_31548().method_5438(slotRef - 10);
        }
        return EMPTY;
    }

    private static void setPredictSlot(int slotRef, class_1799 stack) {
        class_1799 EMPTY = class_1799.field_8037;
        class_1799 s = stack == null ? EMPTY : stack;
        if (slotRef >= 0 && slotRef < 9) {
            // Empty stacks are stored as the shared EMPTY constant, so the grid never holds null.
            CraftingClientState.craftGrid[slotRef] = s.method_7960() ? EMPTY : s;
        } else if (slotRef >= 10 && slotRef <= 45) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_31548().method_5447(slotRef - 10, s);
            }
        }
    }

    /**
     * Predicts a left click. It returns {new cursor, new slot}. Stackable items move from the
     * cursor into the slot up to the slot's max count. Otherwise the cursor and slot swap. Copies
     * are returned, so the inputs are never changed.
     */
    private static class_1799[] predictLeft(class_1799 cursor, class_1799 slot) {
        class_1799 EMPTY = class_1799.field_8037;
        boolean cE = cursor.method_7960(), sE = slot.method_7960();
        if (cE && sE) return new class_1799[]{EMPTY, EMPTY};
        if (cE) return new class_1799[]{slot.method_7972(), EMPTY};
        if (sE) return new class_1799[]{EMPTY, cursor.method_7972()};

        if (canStackMc(cursor, slot)) {
            int space = slot.method_7914() - slot.method_7947();
            if (space > 0) {
                // For example, a slot of 60 with a max of 64 and a cursor of 10 moves 4 items. The
                // slot becomes 64 and the cursor keeps 6.
                int take = Math.min(space, cursor.method_7947());
                class_1799 newSlot = slot.method_7972();
                newSlot.method_7939(slot.method_7947() + take);
                class_1799 newCur = cursor.method_7972();
                newCur.method_7939(cursor.method_7947() - take);
                return new class_1799[]{newCur.method_7960() ? EMPTY : newCur, newSlot};
            }
            // A full slot of the same item leaves both sides unchanged.
            return new class_1799[]{cursor.method_7972(), slot.method_7972()};
        }
        return new class_1799[]{slot.method_7972(), cursor.method_7972()};
    }

    /**
     * Predicts a right click. It returns {new cursor, new slot}, using copies as predictLeft does.
     */
    private static class_1799[] predictRight(class_1799 cursor, class_1799 slot) {
        class_1799 EMPTY = class_1799.field_8037;
        boolean cE = cursor.method_7960(), sE = slot.method_7960();
        if (cE && sE) return new class_1799[]{EMPTY, EMPTY};
        if (cE) {
            // With an empty cursor, it picks up half of the slot, rounding up. For example, a slot
            // of 5 puts 3 on the cursor and leaves 2 in the slot.
            int half = (slot.method_7947() + 1) / 2;
            class_1799 newCur = slot.method_7972();
            newCur.method_7939(half);
            class_1799 newSlot = slot.method_7972();
            newSlot.method_7939(slot.method_7947() - half);
            return new class_1799[]{newCur, newSlot.method_7960() ? EMPTY : newSlot};
        }
        // With an empty slot, it places exactly one item from the cursor.
        if (sE) {
            class_1799 newSlot = cursor.method_7972();
            newSlot.method_7939(1);
            class_1799 newCur = cursor.method_7972();
            newCur.method_7939(cursor.method_7947() - 1);
            return new class_1799[]{newCur.method_7960() ? EMPTY : newCur, newSlot};
        }
        if (canStackMc(cursor, slot) && slot.method_7947() < slot.method_7914()) {
            class_1799 newSlot = slot.method_7972();
            newSlot.method_7939(slot.method_7947() + 1);
            class_1799 newCur = cursor.method_7972();
            newCur.method_7939(cursor.method_7947() - 1);
            return new class_1799[]{newCur.method_7960() ? EMPTY : newCur, newSlot};
        }
        // Different or non-stackable items swap, as with a left click.
        return new class_1799[]{slot.method_7972(), cursor.method_7972()};
    }

    private void predictClick(int slotRef, int button) {
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null) cursor = class_1799.field_8037;
        class_1799 slot = getPredictSlot(slotRef);
        // Any button other than 0 is predicted as a right click.
        class_1799[] r = (button == 0) ? predictLeft(cursor, slot) : predictRight(cursor, slot);
        // The cursor is updated before the slot. Both come from the same snapshot, so the order
        // does not change the result.
        CraftingClientState.craftCursor = r[0];
        setPredictSlot(slotRef, r[1]);
    }

}
