package com.daldelin.oblik.gui;

import com.daldelin.oblik.network.OblikPackets;
import java.util.LinkedHashSet;
import net.minecraft.class_1799;
import net.minecraft.class_332;

/**
 * Oblik — crafting table tab panel.
 *
 * 3×3 crafting grid + player inventory + hotbar rendered and interactive
 * directly inside the Oblik tab panel area.
 *
 * Crafting state lives in CraftingClientState.
 *
 * ─── composite slot refs ──────────────────────────────────────────────────────
 *     0–8   = 3×3 crafting grid (row/col)
 *     9     = result / output slot
 *     10–18 = player hotbar slots 0–8
 *     19–45 = player inventory slots 9–35 (main inventory)
 *   Refs from 10 up are the player slot index plus 10.
 */
public class TabCrafting implements OblikTabPanel {

    // ── Per-slot layout, read by the mouse hit tests ──────────────────────────
    private final int[] vcGX   = new int[9];
    private final int[] vcGY   = new int[9];
    private final int[] vcGSz  = new int[9];
    private int vcResultX, vcResultY, vcResultSz;
    private int vcInvX, vcInvY, vcInvCellSz, vcInvGap;
    private final int[] vcHbX  = new int[9];
    private final int[] vcHbY  = new int[9];
    private final int[] vcHbSz = new int[9];

    // ── Scrolling ─────────────────────────────────────────────────────────────
    private float scroll = 0.0F;
    private float maxScroll = 0.0F;
    private boolean windowOpen = true;
    private boolean draggingScroll = false;
    private int dragStartY = 0;
    private float dragStartScroll = 0.0F;
    private boolean draggingSkillThumb = false;
    private boolean draggingRecipeThumb = false;
    private int thumbGrabOffset = 0;
    private int skillTrackY = -1;
    private int skillTrackH = 0;
    private int skillThumbH = 0;
    private int recipeTrackY = -1;
    private int recipeTrackH = 0;
    private int recipeThumbH = 0;

    // ── Recipe search ─────────────────────────────────────────────────────────
    private String searchQuery = "";
    private boolean searchFocused = false;
    private int searchCursorPos = 0;
    private float recipeScroll = 0.0F;
    private float maxRecipeScroll = 0.0F;

    // ── Hover / craft-slot drag state ─────────────────────────────────────────
    private class_1799 hoveredCraftingStack = null;
    private boolean craftDragging = false;
    private int craftDragButton = -1;
    private final LinkedHashSet<Integer> craftDragSlots = new LinkedHashSet<>();
    private int craftDragStartSlot = -1;
    private boolean craftReleaseSwallow = false;
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;

    private long lastClickTime = 0L;
    private int lastClickSlot = -1;
    private int lastClickButton = -1;

    // ── Accessors for OblikScreen ─────────────────────────────────────────────

    /** Query typed char into search bar. Returns true if consumed. */
    public boolean onCharTyped(char chr, int modifiers) {
        if (!searchFocused) return false;
        // Control characters and DEL are left for key handling and are not inserted.
        if (chr < 32 || chr == 127) return false;
        // Inserts at the cursor rather than appending. The recipe list scrolls back to the top
        // because the matches change.
        searchQuery = searchQuery.substring(0, searchCursorPos) + chr + searchQuery.substring(searchCursorPos);
        searchCursorPos++;
        recipeScroll = 0f;
        return true;
    }

    /** Indicates whether the search bar has keyboard focus. */
    public boolean isSearchFocused() { return searchFocused; }

    /** Returns the ItemStack currently under the cursor in the crafting panel. */
    public class_1799 getHoveredCraftingStack() { return hoveredCraftingStack; }

    /** The stack currently on the crafting-tab cursor (from CraftingClientState). */
    public class_1799 getCursorStack() {
        class_1799 c = CraftingClientState.craftCursor;
        // Never returns null. An unset cursor reads as the empty stack.
        return c == null ? class_1799.field_8037 : c;
    }

    // ── Mouse drag / release ──────────────────────────────────────────────────

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY,
                                int guiX, int guiY, OblikScreen screen) {
        if (craftDragging) {
            // Layout is recomputed from the current gui origin so the hit test matches where the
            // slots are drawn this frame.
            layout(guiX, guiY);
            int srcX = (int) mouseX;
            int srcY = (int) mouseY;
            // A left drag only takes in another slot while the cursor still
            // holds at least one item per slot; a right drag has no such cap.
            int slotRef = resolveSlotRef(srcX, srcY);
            class_1799 held = CraftingClientState.craftCursor;
            // Slot 9 is the result slot and never joins a drag. A left drag adds a slot only while
            // the held count exceeds the slots already taken, so each slot can get at least one
            // item. A right drag has no such cap. The set keeps insertion order and ignores
            // duplicates, so crossing a slot twice counts it once.
            if (slotRef >= 0 && slotRef != 9 && held != null && !held.method_7960()
                    && (craftDragButton == 1 || held.method_7947() > craftDragSlots.size())
                    && canDragInto(slotRef, held)) {
                craftDragSlots.add(slotRef);
            }
            return true;
        }
        if (draggingSkillThumb) {
            int usable = skillTrackH - skillThumbH;
            if (usable > 0 && maxScroll > 0f) {
                // Maps the thumb top to a 0–1 fraction of the free track, keeping the grab point
                // under the cursor. For example, with track 100, thumb 20 and grab offset 5,
                // mouseY = trackY + 45 gives f = 40 / 80 = 0.5.
                float f = ((float) mouseY - skillTrackY - thumbGrabOffset) / usable;
                if (f < 0f) f = 0f;
                if (f > 1f) f = 1f;
                scroll = f * maxScroll;
            }
            return true;
        }
        if (draggingRecipeThumb) {
            int usable = recipeTrackH - recipeThumbH;
            if (usable > 0 && maxRecipeScroll > 0f) {
                float f = ((float) mouseY - recipeTrackY - thumbGrabOffset) / usable;
                if (f < 0f) f = 0f;
                if (f > 1f) f = 1f;
                recipeScroll = f * maxRecipeScroll;
            }
            return true;
        }
        if (draggingScroll && windowOpen) {
            int my = (int) mouseY;
            // Dragging upward gives a positive dy and so increases the scroll. The result is
            // clamped to 0..maxRecipeScroll.
            float dy = dragStartY - my;
            recipeScroll = Math.max(0f, Math.min(dragStartScroll + dy, maxRecipeScroll));
            return true;
        }
        return false;
    }

    @Override
    public void mouseReleased() {
        finishCraftRelease(lastMouseX, lastMouseY, craftDragButton, /* legacy */ true);
        resetScrollDrags();
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button,
                              int guiX, int guiY, OblikScreen screen) {
        layout(guiX, guiY);
        finishCraftRelease((int) mouseX, (int) mouseY, button, /* legacy */ false);
        resetScrollDrags();
    }

    private void finishCraftRelease(int mx, int my, int button, boolean legacy) {
        // wrong-button release — cancel without sending, flag
        // the matching second release so it can't fire a stray drag click.
        if (craftDragging && craftDragButton != button) {
            craftDragging = false;
            craftDragButton = -1;
            craftDragStartSlot = -1;
            craftDragSlots.clear();
            craftReleaseSwallow = true;       // the matching release is coming; ignore it
            return;
        }
        // This release matches a drag already cancelled by a wrong-button release, so it only
        // clears state.
        if (craftReleaseSwallow) {
            craftReleaseSwallow = false;      // this IS the matching (swallowed) release
            craftDragging = false;
            craftDragButton = -1;
            craftDragStartSlot = -1;
            craftDragSlots.clear();
            return;
        }
        if (!craftDragging) return;
        craftDragging = false;
        int dragButton = craftDragButton;
        craftDragButton = -1;
        // Two or more slots go to the server as one drag packet, in the order the cursor entered
        // them.
        if (craftDragSlots.size() > 1) {
            // Multi-slot drag — send all slots
            int[] arr = craftDragSlots.stream().mapToInt(Integer::intValue).toArray();
            OblikPackets.sendCraftDrag(dragButton, arr);
            craftDragStartSlot = -1;
            craftDragSlots.clear();
            return;
        }
        int target;
        if (!craftDragSlots.isEmpty()) {
            // A drag over a single slot acts as a plain click on that slot.
            target = craftDragSlots.iterator().next();
        } else {
            target = resolveSlotRef(mx, my);
            // The no-argument release has only the last stored mouse position. cancelDrag sets
            // that to Integer.MIN_VALUE, which hits no slot, so this path falls back to the slot
            // where the drag started.
            if (target < 0 && legacy) target = craftDragStartSlot;
        }
        craftDragStartSlot = -1;
        craftDragSlots.clear();
        // Releasing over the result slot or outside every slot does nothing. Refs from 10 up drop
        // the offset to get the player slot index.
        if (target < 0 || target == 9) return;
        if (target < 9)  handleGridSlotClick(target, dragButton, false);
        else             handleInvSlotClick(target - 10, dragButton, false);
    }

    private void resetScrollDrags() {
        draggingScroll = false;
        draggingSkillThumb = false;
        draggingRecipeThumb = false;
    }

    /**
     * Discards an in-progress craft-slot drag so the drag slot set doesn't
     * carry into a later release and no server packet is sent.
     */
    public void cancelDrag() {
        craftDragging      = false;
        craftDragButton    = -1;
        craftDragStartSlot = -1;
        craftDragSlots.clear();
        craftReleaseSwallow = false;
        // Integer.MIN_VALUE lies outside every slot box, so a later no-argument release cannot
        // resolve a slot from a stale position.
        lastMouseX = Integer.MIN_VALUE;       // cancelled: don't fire a stale drag on next release
        lastMouseY = Integer.MIN_VALUE;
        lastClickTime = 0;
        lastClickSlot = -1;
        lastClickButton = -1;
    }

    public void onTabHidden() {
        cancelDrag();
    }

    private int resolveSlotRef(int mx, int my) {
        // try result slot
        if (mx >= vcResultX && mx < vcResultX + vcResultSz && my >= vcResultY && my < vcResultY + vcResultSz) return 9;
        // try crafting grid slots
        for (int i = 0; i < 9; i++) {
            int gx = vcGX[i], gy = vcGY[i], gs = vcGSz[i];
            if (mx >= gx && mx < gx + gs && my >= gy && my < gy + gs) return i;
        }
        // main inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int ix = vcInvX + col * (vcInvCellSz + vcInvGap);
                int iy = vcInvY + row * (vcInvCellSz + vcInvGap);
                if (mx >= ix && mx < ix + vcInvCellSz && my >= iy && my < iy + vcInvCellSz) {
                    // Oblik inv slot i = row*9+col maps to vanilla slotIndex (9 + row*9 + col)
                    return 10 + (9 + row * 9 + col);
                }
            }
        }
        // hotbar
        for (int col = 0; col < 9; col++) {
            int hx = vcHbX[col], hy = vcHbY[col], hs = vcHbSz[col];
            if (mx >= hx && mx < hx + hs && my >= hy && my < hy + hs) {
                // hotbar column col maps to vanilla slotIndex col
                return 10 + col;
            }
        }
        return -1;
    }

    /**
     * Background fade for crafting tab button, with separate colors for the
     * active, hovered and idle states.
     */
    private static void drawCraftingTabBg(class_332 context, int x, int y, int w, int yBottom, boolean active, boolean hover) {
        int bg = active ? -12699084 : (hover ? -11911632 : -14146271);
        verticalFadeFill(context, x, y, x + w, yBottom, bg);
    }

    /**
     * Paints a rectangle whose alpha transitions linearly from 0 at the top to
     * full at the middle and back to 0 at the bottom. Horizontally the color is
     * full in the center and fades to 0 over a margin of up to 8 pixels at
     * each edge.
     *
     * color is ARGB with the alpha byte acting as a peak-alpha multiplier.
     */
    private static void verticalFadeFill(class_332 context, int x1, int y1, int x2, int y2, int color) {
        int width = x2 - x1;
        int height = y2 - y1;
        if (width <= 0 || height <= 0) return;
        // The unsigned shift keeps the alpha in the range 0–255 even when the color is a negative
        // int.
        int baseAlpha = (color >>> 24) & 0xff;
        int rgb = color & 0xffffff;
        // The edge fade is a third of the width, clamped to 1..8. For example, width 12 gives 4,
        // width 30 gives 8, and width 2 gives 1.
        int padX = Math.max(1, Math.min(8, width / 3));
        int midVy = height / 2;
        for (int i = 0; i < height; i++) {
            double vt;
            if (i < midVy) {
                // With height 10, midVy is 5. Rows 0–4 ramp over 0, 0.2 … 0.8. Rows 5–9 use
                // denominator 4 and fall over 1, 0.75 … 0.
                vt = midVy == 0 ? 1.0 : (double) i / midVy;
            } else {
                int denom = (height - midVy - 1);
                vt = denom == 0 ? 1.0 : (double) (height - i - 1) / denom;
            }
            vt = Math.max(0, Math.min(1, vt));
            int vAlpha = (int) Math.round(baseAlpha * vt);
            // Fully transparent rows are skipped with no draw calls.
            if (vAlpha <= 0) continue;
            int y = y1 + i;
            // Left side fade-in
            for (int j = 0; j < padX; j++) {
                // The left ramp ends at full alpha on its innermost column (j = padX - 1), and the
                // right ramp starts at full alpha on its innermost column (j = 0). This meets the
                // center without a gap.
                double ht = (j + 1.0) / padX;
                int pixelAlpha = (int) Math.round(vAlpha * ht);
                context.method_25294(x1 + j, y, x1 + j + 1, y + 1, (pixelAlpha << 24) | rgb);
            }
            // Center (full)
            context.method_25294(x1 + padX, y, x2 - padX, y + 1, (vAlpha << 24) | rgb);
            // Right side fade-out
            for (int j = 0; j < padX; j++) {
                double ht = (double) (padX - j) / padX;
                int pixelAlpha = (int) Math.round(vAlpha * ht);
                context.method_25294(x2 - padX + j, y, x2 - padX + j + 1, y + 1, (pixelAlpha << 24) | rgb);
            }
        }
    }
}
