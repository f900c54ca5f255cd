package com.daldelin.oblik.gui;
import com.daldelin.oblik.network.OblikCaps;
import com.daldelin.oblik.network.OblikPackets;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

public class TabCrafting implements OblikTabPanel {

    private int pointsX, pointsY;

    // MMO recipe catalog; entries line up by index with the recipe list being filtered.
    private List<CraftingClientState.RecipeCatalogEntry> mmoCatalogCache = null;

    // Free-reset button hit box (populated in renderPointsBadge when conditions met)
    private int freeResetBtnX = -1, freeResetBtnY = -1, freeResetBtnW = 0, freeResetBtnH = 0;

    // Recipe search text (filters main grid by output display name)
    private String searchQuery = "";

    // Whether we already sent craft_open; reset when the screen closes
    private static boolean craftOpenSent = false;

    // 0 = vanilla recipes, otherwise the MMO catalog
    private int panelTab = 0;

    // Last known mouse position (Integer.MIN_VALUE = unknown)
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;

    /**
     * Pickup-all prediction: gathers matching stacks from the crafting grid and the player
     * inventory into the cursor, smallest stacks first, until the cursor is full.
     */
    private void predictPickupAll() {
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null || cursor.method_7960()) return;
        int max = cursor.method_7914();
        // A full cursor cannot gather more, so return without changes.
        if (cursor.method_7947() >= max) return;

        // Build list of all compatible slots (grid + player inv), sorted by amount ascending
        List<int[]> sources = new ArrayList<>(); // {slotRef, amount}
        for (int i = 0; i < 9; i++) {
            class_1799 s = CraftingClientState.craftGrid[i];
            if (s == null || s.method_7960()) continue;
            if (canStackMc(cursor, s)) sources.add(new int[]{i, s.method_7947()});
        }
        class_310 mc2 = class_310.method_1551();
        if (mc2.field_1724 != null) {
            for (int i = 0; i < 36; i++) {
                class_1799 s = mc2.field_1724.method_31548().method_5438(i);
                if (s.method_7960()) continue;
                // Inventory slots are stored as refs 10+i so they line up with getPredictSlot and
                // setPredictSlot, apart from grid refs 0-8.
                if (canStackMc(cursor, s)) sources.add(new int[]{10 + i, s.method_7947()});
            }
        }
        // Sort by amount ascending
        sources.sort((a, b) -> Integer.compare(a[1], b[1]));

        // Simulate: transfer items one source at a time until cursor is full
        class_1799 newCur = cursor.method_7972();
        for (int[] src : sources) {
            if (newCur.method_7947() >= max) break;
            int ref = src[0];
            // Re-read the slot instead of using the stored amount, because an earlier step may
            // have changed it.
            class_1799 s = getPredictSlot(ref);
            if (s.method_7960()) continue;
            if (!canStackMc(newCur, s)) continue;
            // Only takes up to the space left, e.g. max 64, cursor 50, source 20 → take 14, and
            // the source keeps 6.
            int take = Math.min(s.method_7947(), max - newCur.method_7947());
            if (take <= 0) continue;
            newCur.method_7939(newCur.method_7947() + take);
            // Remove from source
            if (s.method_7947() > take) {
                class_1799 newS = s.method_7972();
                newS.method_7939(s.method_7947() - take);
                setPredictSlot(ref, newS);
            } else {
                setPredictSlot(ref, class_1799.field_8037);
            }
        }
        CraftingClientState.craftCursor = newCur;
    }

    public boolean isCursorEmpty() {
        class_1799 c = CraftingClientState.craftCursor;
        return c == null || c.method_7960();
    }

    private int slotUnderMouse() {
        if (lastMouseX == Integer.MIN_VALUE) return -1;
        return resolveSlotRef(lastMouseX, lastMouseY);
    }

    // Maps player-inventory slot refs (10-45) onto the player screen handler's slot ids:
    // refs 10-18 are the hotbar, 19-45 the main inventory. Anything else has no handler slot.
    private static int handlerSlotId(int slotRef) {
        if (slotRef < 10 || slotRef > 45) return -1;
        // Slot refs 10-45 cover the 36 player inventory slots in order, so ref 10 is hotbar slot 0
        // and ref 45 is main slot 35. The hotbar maps to handler ids 36-44 (ref 12 → 38); the rest
        // keep their index (ref 25 → 15).
        int bukkit = slotRef - 10;          // 0-35
        if (bukkit < 9)  return 36 + bukkit;   // hotbar
        if (bukkit < 36) return bukkit;        // main
        return -1;
    }

    /** Slot keybinds only act when both the crafting cursor and the inventory cursor are empty. */
    private boolean inventoryKeysAllowed() {
        if (!isCursorEmpty()) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1761 == null) return false;
        // Also needs the vanilla handler's own cursor to be empty, so a key press never acts while
        // an item is held there.
        return mc.field_1724.field_7498.method_34255().method_7960();
    }

    /** Q / Ctrl+Q over an occupied slot: drop 1 item / whole stack. Player slots go through a
     *  vanilla THROW click; other slots send a craft click to the server. */
    public boolean handleDropKey(boolean ctrl) {
        if (!inventoryKeysAllowed()) return false;
        int ref = slotUnderMouse();
        // Ref 9 sits between the grid refs 0-8 and the inventory refs 10+, and it never takes a
        // key action; negative means the mouse is over no slot.
        if (ref < 0 || ref == 9) return false;
        if (getPredictSlot(ref).method_7960()) return false;
        class_310 mc = class_310.method_1551();
        int handlerId = handlerSlotId(ref);
        // Player slots use a vanilla THROW click on the player handler. Button 1 throws the whole
        // stack and button 0 throws one item, matching Ctrl+Q and Q.
        if (handlerId >= 0) {
            mc.field_1761.method_2906(mc.field_1724.field_7498.field_7763,
                handlerId, ctrl ? 1 : 0, class_1713.field_7795, mc.field_1724);
            return true;
        }
        // Non-player slots need server capability 1; without it the key is not consumed and falls
        // through to other handlers.
        if (!OblikCaps.has(1)) return false;
        // A throttled press still returns true, so the key counts as handled and is not passed on.
        if (!craftKeyGate()) return true;
        OblikPackets.sendCraftClick(ref, 0, ctrl ? 4 : 3, 0); // DROP_ONE / DROP_ALL
        return true;
    }

    /** 1-9 over a slot: swap with the matching hotbar slot. */
    public boolean handleHotbarKey(int hotbarIdx) {
        if (hotbarIdx < 0 || hotbarIdx > 8) return false;
        return doSwap(hotbarIdx);
    }

    /** F over a slot: swap with the off-hand. */
    public boolean handleSwapHandsKey() {
        return doSwap(40); // vanilla: button 40 swaps with the off-hand
    }

    private boolean doSwap(int extra) { return doSwap(extra, slotUnderMouse()); }
    private boolean doSwap(int extra, int ref) {
        if (!inventoryKeysAllowed()) return false;
        if (ref < 0 || ref == 9) return false;
        class_310 mc = class_310.method_1551();
        int handlerId = handlerSlotId(ref);
        if (handlerId >= 0) {
            // Vanilla SWAP click with button = hotbar index 0-8, or 40 for the off-hand.
            mc.field_1761.method_2906(mc.field_1724.field_7498.field_7763,
                handlerId, extra, class_1713.field_7791, mc.field_1724);
            return true;
        }
        if (!OblikCaps.has(1)) return false;
        if (!craftKeyGate()) return true;
        // Craft click action 5 carries the same hotbar or off-hand index as its last argument.
        OblikPackets.sendCraftClick(ref, 0, 5, extra); // SWAP
        return true;
    }

    private static final long CRAFT_KEY_COOLDOWN_MS = 120L;
    private long lastCraftKeyActionMs = 0;

    /** Throttles key-driven craft clicks (Q, 1-9, F) to one per cooldown window. */
    private boolean craftKeyGate() {
        long now = System.currentTimeMillis();
        // The clock is in wall time, so the first press always passes because the field starts at
        // 0. Two presses 100 ms apart let only the first through (100 < 120).
        if (now - lastCraftKeyActionMs < CRAFT_KEY_COOLDOWN_MS) return false;
        lastCraftKeyActionMs = now;
        return true;
    }

    /** If the crafting cursor holds an item, closes the crafting session. */
    public void returnCursorIfBusy() {
        class_1799 cursor = CraftingClientState.craftCursor;
        // An empty or null cursor leaves the session open; only a held item triggers the full
        // close.
        if (cursor == null || cursor.method_7960()) return;
        onScreenClose();
    }

    public void onScreenClose() {
        // Clearing this flag lets craft_open be sent again the next time the screen opens.
        craftOpenSent = false;
        cancelDrag();
        CraftingClientState.clearCraft();
        OblikPackets.sendCraftClose();
    }

    private List<Integer> computeDisplayIndices(List<class_1799> full) {
        List<Integer> out = new ArrayList<>(full.size());
        // A blank or whitespace-only query shows every recipe in its original order. Matching
        // ignores case, using Locale.ROOT.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty()) {
            for (int i = 0; i < full.size(); i++) out.add(i);
            return out;
        }
        for (int i = 0; i < full.size(); i++) {
            String name;
            if (panelTab == 0) {
                name = full.get(i).method_7964().getString();
            } else {
                // MMO entries are read by the same index as the full list. If the cache is missing
                // or shorter, the name falls back to the stack's display name.
                if (mmoCatalogCache != null && i < mmoCatalogCache.size()) {
                    name = stripSectionCodes(mmoCatalogCache.get(i).outputDisplayName());
                } else {
                    name = full.get(i).method_7964().getString();
                }
            }
            if (name != null && name.toLowerCase(java.util.Locale.ROOT).contains(q)) {
                out.add(i);
            }
        }
        return out;
    }

    private static String stripSectionCodes(String s) {
        if (s == null) return "";
        // Removes each section sign and the one character after it, so colour codes do not affect
        // the search.
        return s.replaceAll("§.", "");
    }
    private int countInInventory(class_1657 player, class_1856 ingr) {
        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            if (!ingr.method_8093(stack)) continue;
            // Skip MMO items when counting vanilla ingredients
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            // Stacks with an MMOITEMS_ITEM_ID tag never count toward a vanilla ingredient, even if
            // the ingredient would accept the item.
            if (cd == null || !cd.method_57461().method_10545("MMOITEMS_ITEM_ID")) count += stack.method_7947();
        }
        return count;
    }

    private int countCcIngredientInInv(class_1657 player, class_1799 ingredient) {
        if (ingredient == null || ingredient.method_7960()) return 0;
        // Extract MMO identity from ingredient
        class_9279 ingCustomData = ingredient.method_57824(class_9334.field_49628);
        class_2487 ingNbt = ingCustomData != null ? ingCustomData.method_57461() : null;
        // An ingredient counts as MMO only when it has both the type and the id tag; an id alone
        // falls to the vanilla branch.
        boolean isMmoIng = ingNbt != null && ingNbt.method_10545("MMOITEMS_ITEM_TYPE") && ingNbt.method_10545("MMOITEMS_ITEM_ID");
        String ingMmoType = isMmoIng ? ingNbt.method_10558("MMOITEMS_ITEM_TYPE") : "";
        String ingMmoId = isMmoIng ? ingNbt.method_10558("MMOITEMS_ITEM_ID") : "";
        // custom_model_data of the ingredient, used to tell variants of the same vanilla item apart
        int ingCmd = 0;
        class_9280 ingCmdComp = ingredient.method_57824(class_9334.field_49637);
        if (ingCmdComp != null) ingCmd = ingCmdComp.comp_2382();
        // Custom display name of the ingredient, also compared when present
        class_2561 ingNameComp = ingredient.method_57824(class_9334.field_49631);
        String ingDispName = ingNameComp != null ? ingNameComp.getString() : "";
        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            if (isMmoIng) {
                // MMO ingredient: match MMOITEMS_ITEM_TYPE + MMOITEMS_ITEM_ID
                class_9279 invCustomData = stack.method_57824(class_9334.field_49628);
                if (invCustomData == null) continue;
                class_2487 invNbt = invCustomData.method_57461();
                // Type and id are compared case-insensitively. For MMO ingredients the base item
                // type is not checked.
                if (invNbt.method_10545("MMOITEMS_ITEM_TYPE") && invNbt.method_10545("MMOITEMS_ITEM_ID")
                    && ingMmoType.equalsIgnoreCase(invNbt.method_10558("MMOITEMS_ITEM_TYPE"))
                    && ingMmoId.equalsIgnoreCase(invNbt.method_10558("MMOITEMS_ITEM_ID"))) {
                    count += stack.method_7947();
                }
            } else {
                if (stack.method_7909() != ingredient.method_7909()) continue;
                // Vanilla ingredient: skip MMO items with MMOITEMS_ITEM_ID
                class_9279 invCustomData2 = stack.method_57824(class_9334.field_49628);
                if (invCustomData2 != null) {
                    class_2487 invNbt = invCustomData2.method_57461();
                    if (invNbt.method_10545("MMOITEMS_ITEM_ID")) continue;
                }
                // If the ingredient defines custom_model_data, the inventory item must match it.
                int invCmd = 0;
                class_9280 invCmdComp = stack.method_57824(class_9334.field_49637);
                if (invCmdComp != null) invCmd = invCmdComp.comp_2382();
                // A custom_model_data of 0 on the ingredient means any model is accepted. A
                // nonzero value must match exactly, and a missing value on the stack reads as 0.
                if (ingCmd != 0 && ingCmd != invCmd) continue;
                // If the ingredient has a custom name, the inventory item must carry the same one.
                if (!ingDispName.isEmpty()) {
                    class_2561 invNameComp = stack.method_57824(class_9334.field_49631);
                    String invDispName = invNameComp != null ? invNameComp.getString() : "";
                    // The name comparison is exact, and a stack with no custom name reads as
                    // empty.
                    if (!ingDispName.equals(invDispName)) continue;
                }
                count += stack.method_7947();
            }
        }
        return count;
    }

    /**
     * Returns an extra-hint line for the "need" display when the player has a similar (but wrong)
     * item in their inventory:
     *   1. An MMO item is needed, the player has the plain vanilla item of the same kind.
     *   2. An MMO item is needed, the player has a different MMO item of the same kind.
     *   3. A plain vanilla item is needed, the player only has an MMO item of the same kind.
     *   For farm MMO ingredients (type=FOOD_NEW) the first hint also says where to get them.
     * Returns null if no hint should be shown.
     */
    private String similarItemHint(class_1657 player, class_1799 ingredient) {
        if (player == null || ingredient == null || ingredient.method_7960()) return null;
        class_9279 ingCd = ingredient.method_57824(class_9334.field_49628);
        class_2487 ingNbt = ingCd != null ? ingCd.method_57461() : null;
        boolean isMmoIng = ingNbt != null && ingNbt.method_10545("MMOITEMS_ITEM_TYPE") && ingNbt.method_10545("MMOITEMS_ITEM_ID");
        String ingMmoId = isMmoIng ? ingNbt.method_10558("MMOITEMS_ITEM_ID") : "";
        boolean hasPlainSameItem = false;  // same vanilla item, no MMO data
        boolean hasMmoSameItem = false;     // same vanilla item, has MMOITEMS_ITEM_ID
        boolean hasOtherMmoId = false;      // same vanilla item, different MMOITEMS_ITEM_ID
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            if (stack.method_7909() != ingredient.method_7909()) continue;
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            class_2487 nbt = cd != null ? cd.method_57461() : null;
            // Here an item is MMO when it has the id tag alone, which is looser than the
            // ingredient test, which needs both tags.
            boolean invIsMmo = nbt != null && nbt.method_10545("MMOITEMS_ITEM_ID");
            if (invIsMmo) {
                hasMmoSameItem = true;
                if (isMmoIng) {
                    String invMmoId = nbt.method_10558("MMOITEMS_ITEM_ID");
                    if (!ingMmoId.equalsIgnoreCase(invMmoId)) hasOtherMmoId = true;
                }
            } else {
                hasPlainSameItem = true;
            }
        }
        String ingName = ingredient.method_7964().getString();
        boolean isFarmProduct = isMmoIng && "FOOD_NEW".equalsIgnoreCase(ingNbt.method_10558("MMOITEMS_ITEM_TYPE"));
        // The checks run in order and only the first match is returned. An MMO ingredient with
        // both plain and other-MMO items present gets the plain-item hint.
        if (isMmoIng && hasPlainSameItem) {
            return isFarmProduct
                ? "§8     обычный не подойдёт — нужен «" + ingName + "» (растёт на грядках, есть у торговцев)"
                : "§8     обычный не подойдёт — нужен именно «" + ingName + "»";
        }
        if (isMmoIng && hasOtherMmoId) {
            return "§8     ваш похожий предмет другого вида — нужен именно «" + ingName + "»";
        }
        if (!isMmoIng && hasMmoSameItem) {
            return "§8     ваш предмет — особый, а рецепту нужен обычный «" + ingName + "»";
        }
        return null; // vanilla item matches vanilla ingredient, or no relevant hint
    }

    /**
     * Counts inventory items matching a catalog ingredient: MMO items by type and id,
     * vanilla items by material name (MMO items excluded).
     */
    private int countMmoIngredient(class_1657 player, CraftingClientState.Ingredient ingr) {
        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            if (ingr.isMmo()) {
                class_9279 cd = stack.method_57824(class_9334.field_49628);
                class_2487 nbt = cd != null ? cd.method_57461() : null;
                if (nbt == null) continue;
                // When a tag is missing, the read value is compared case-insensitively to the
                // ingredient type and id.
                if (ingr.type().equalsIgnoreCase(nbt.method_10558("MMOITEMS_ITEM_TYPE")) &&
                    ingr.id().equalsIgnoreCase(nbt.method_10558("MMOITEMS_ITEM_ID"))) {
                    count += stack.method_7947();
                }
            } else {
                // Matches by the upper-cased path of the registry id, ignoring the namespace,
                // against the ingredient type.
                String matName = class_7923.field_41178.method_10221(stack.method_7909()).method_12832().toUpperCase();
                if (ingr.type().equalsIgnoreCase(matName)) {
                    // Vanilla ingredient: skip MMO items
                    class_9279 cd = stack.method_57824(class_9334.field_49628);
                    class_2487 nbt = cd != null ? cd.method_57461() : null;
                    if (nbt == null || !nbt.method_10545("MMOITEMS_ITEM_ID")) {
                        count += stack.method_7947();
                    }
                }
            }
        }
        return count;
    }

    // =========================================================================
    // RENDER
    // =========================================================================

    /** Points badge with a dark halo; also draws the free-reset button next to it while that
     *  reset is still available, and records its hit box. */
    private void renderPointsBadge(class_332 m, class_327 tr, int mouseX, int mouseY) {
        // The halo is drawn at the 8 neighbouring offsets first, so the gold text drawn last sits
        // on top.
        String pts = "☀ " + getPoints();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    m.method_51433(tr, pts, pointsX + dx, pointsY + dy, 0x80000000, false);
                }
            }
        }
        m.method_51433(tr, pts, pointsX, pointsY, 0xFFF0D060, false);
        if (SkillClientState.hasData && !SkillClientState.freeResetUsed) {
            String lbl = "↺";
            float scale = 2.4F;
            int textW = tr.method_1727(pts);
            // The glyph is drawn scaled by 2.4, so its hit box uses the scaled width and height
            // rounded up. For example, a 9 px line height gives ceil(21.6) = 22.
            int glyphW = (int) Math.ceil(tr.method_1727(lbl) * scale);
            int glyphH = (int) Math.ceil(9.0F * scale);
            int btnX = pointsX + textW + 8;
            // Centres the scaled glyph vertically on the 9 px text line, then lifts it 1 px. With
            // glyphH 22 this gives pointsY - 7.
            int btnY = pointsY - (glyphH - 9) / 2 - 1;
            // The hit box is saved every frame; otherwise it is reset to -1 and 0 size so clicks
            // cannot hit a button that is not shown.
            freeResetBtnX = btnX;
            freeResetBtnY = btnY;
            freeResetBtnW = glyphW;
            freeResetBtnH = glyphH;
            boolean hover = mouseX >= btnX && mouseX < btnX + glyphW && mouseY >= btnY && mouseY < btnY + glyphH;
            int color = hover ? 0xFFFFE090 : 0xFFE0B870;
            // Push and pop keep the translate and scale limited to this glyph.
            m.method_51448().method_22903();
            m.method_51448().method_46416(btnX, btnY, 0.0F);
            m.method_51448().method_22905(scale, scale, 1.0F);
            m.method_51433(tr, lbl, 0, 0, color, true);
            m.method_51448().method_22909();
            if (hover) {
                // Underline on hover
                int ulY = btnY + glyphH;
                m.method_25294(btnX, ulY, btnX + glyphW, ulY + 1, color);
            }
        } else {
            freeResetBtnX = -1;
            freeResetBtnY = -1;
            freeResetBtnW = 0;
            freeResetBtnH = 0;
        }
    }

    /** Text with a faint light shadow offset by 1px down-right; drawn without vanilla's shadow. */
    private static void drawParchment(class_327 textRenderer, class_332 graphics,
                                      String text, int x, int y, int color) {
        graphics.method_51433(textRenderer, text, x + 1, y + 1, 0x20FFFFFF, false);
        graphics.method_51433(textRenderer, text, x, y, color, false);
    }

    private static void drawOnDark(class_327 textRenderer, class_332 graphics,
                                   String text, int x, int y, int color) {
        graphics.method_51433(textRenderer, text, x + 1, y + 1, 0x80000000, false);
        graphics.method_51433(textRenderer, text, x, y, color, false);
    }

    /** Draws the text in `outlineColor` on N/S/E/W/NE/NW/SE/SW (8 directions, radius 1) and the
     *  main text in `fillColor` on top. */
    private static void drawOutlinedText(class_327 textRenderer, class_332 graphics,
                                         String text, int x, int y, int fillColor, int outlineColor) {
        graphics.method_51433(textRenderer, text, x, y - 1, outlineColor, false);
        graphics.method_51433(textRenderer, text, x, y + 1, outlineColor, false);
        graphics.method_51433(textRenderer, text, x - 1, y, outlineColor, false);
        graphics.method_51433(textRenderer, text, x + 1, y, outlineColor, false);
        graphics.method_51433(textRenderer, text, x - 1, y - 1, outlineColor, false);
        graphics.method_51433(textRenderer, text, x + 1, y - 1, outlineColor, false);
        graphics.method_51433(textRenderer, text, x - 1, y + 1, outlineColor, false);
        graphics.method_51433(textRenderer, text, x + 1, y + 1, outlineColor, false);
        graphics.method_51433(textRenderer, text, x, y, fillColor, false);
    }

    /** Text with a soft dark halo: 1px ring on cardinals and diagonals plus a fainter 2px ring. */
    private static void drawSoftShadowText(class_327 textRenderer, class_332 graphics,
                                           String text, int x, int y, int color) {
        // Soft halo: dark at alpha 0x60 around the four cardinals.
        int dark1 = 0x60000000;
        graphics.method_51433(textRenderer, text, x, y - 1, dark1, false);
        graphics.method_51433(textRenderer, text, x, y + 1, dark1, false);
        graphics.method_51433(textRenderer, text, x - 1, y, dark1, false);
        graphics.method_51433(textRenderer, text, x + 1, y, dark1, false);
        int darkDiag = 0x40000000;
        graphics.method_51433(textRenderer, text, x - 1, y - 1, darkDiag, false);
        graphics.method_51433(textRenderer, text, x + 1, y - 1, darkDiag, false);
        graphics.method_51433(textRenderer, text, x - 1, y + 1, darkDiag, false);
        graphics.method_51433(textRenderer, text, x + 1, y + 1, darkDiag, false);
        // Fainter 2px ring
        int dark2 = 0x24000000;
        graphics.method_51433(textRenderer, text, x, y - 2, dark2, false);
        graphics.method_51433(textRenderer, text, x, y + 2, dark2, false);
        graphics.method_51433(textRenderer, text, x - 2, y, dark2, false);
        graphics.method_51433(textRenderer, text, x + 2, y, dark2, false);
        // Foreground fill
        graphics.method_51433(textRenderer, text, x, y, color, false);
    }

    /** 1-px hollow rectangle outline (4 sides). */
    private void drawBorder(class_332 g, int x1, int y1, int x2, int y2, int c) {
        // Each side is 1 px thick inside the rectangle, and x2 and y2 are exclusive. The corners
        // are painted twice.
        g.method_25294(x1, y1, x2, y1 + 1, c); g.method_25294(x1, y2 - 1, x2, y2, c);
        g.method_25294(x1, y1, x1 + 1, y2, c); g.method_25294(x2 - 1, y1, x2, y2, c);
    }

    /** Filled rect minus the four corner pixels, so the corners read as softened. */
    private void fillRounded(class_332 g, int x1, int y1, int x2, int y2, int c) {
        // The top and bottom rows are inset by 1 px and the middle band covers the remaining rows,
        // so the four corner pixels stay unpainted. Coordinates are exclusive at x2 and y2.
        g.method_25294(x1 + 1, y1,     x2 - 1, y1 + 1, c);
        g.method_25294(x1 + 1, y2 - 1, x2 - 1, y2,     c);
        g.method_25294(x1,     y1 + 1, x2,     y2 - 1, c);
    }
    /** Rounded border with the same corner chamfer as fillRounded. */
    private void borderRounded(class_332 g,
                               int x1, int y1, int x2, int y2, int c) {
        g.method_25294(x1 + 1, y1,     x2 - 1, y1 + 1, c);
        g.method_25294(x1 + 1, y2 - 1, x2 - 1, y2,     c);
        g.method_25294(x1,     y1 + 1, x1 + 1, y2 - 1, c);
        g.method_25294(x2 - 1, y1 + 1, x2,     y2 - 1, c);
    }
}
