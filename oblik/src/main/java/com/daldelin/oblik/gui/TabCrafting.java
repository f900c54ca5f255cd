package com.daldelin.oblik.gui;

import com.daldelin.oblik.network.OblikCaps;
import com.daldelin.oblik.network.OblikPackets;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.class_1041;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1852;
import net.minecraft.class_1856;
import net.minecraft.class_1863;
import net.minecraft.class_1921;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_5455;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8786;
import net.minecraft.class_918;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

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
 *
 * Вкладка крафта: тултипы рецептов и очереди крафта, разбор §-кодов
 * и рендер инвентаря игрока.
 */
@SuppressWarnings("null")
public class TabCrafting implements OblikTabPanel {

    /**
     * Id of the selected decor sub-group, matched against CraftingClientState.ccDecorGroups in
     * getVanillaRecipes. The value "all" turns sub-group filtering off. It is read only while
     * isDecorCategoryActive() holds, and it is reset to "all" on a tab switch or when a filter
     * other than the decor category is picked.
     */
    private String decorSubFilter = "all";

    /**
     * Which recipe tab is shown in the window. 0 lists getVanillaRecipes() and its filters are the
     * two fixed buttons plus ccCategories. 1 lists getMmoItemStacks(), filtered by MMO_FILTERS and
     * the three sub-filters, and also shows the craft queue bar.
     */
    private int panelTab = 0;

    /**
     * Index of the selected filter button, and its meaning depends on panelTab. On tab 0, 0 means
     * the recipe-manager list, 1 means every catalog entry, and 2 or more means
     * ccCategories.get(activeFilter - 2). On tab 1 it is a row of MMO_FILTERS, where row 0 carries
     * a null station and so filters nothing.
     */
    private int activeFilter = 0;

    // Layout parameters per element, indexed like ELEM_NAMES; meaning of each value given by PARAM_LABELS.
    static int[][] regions = {{246, 190, 192, 64}, {6, 2, 6, 2}, {180, 84, 0, 0}, {386, 178, 25, 1},
            {-89, 168, 140, 204}, {4, 4, 4, 4}, {10, 17, 0, 0}, {1, 24, 22, 2}, {1, 13, 0, 0}, {-1, 3, 0, 0},
            {94, 335, 109, 33}, {107, 183, 26, 0}, {135, 183, 27, 0}, {164, 183, 27, 0}, {107, 211, 27, 0},
            {135, 211, 27, 0}, {164, 211, 27, 0}, {107, 240, 27, 0}, {135, 240, 27, 0}, {164, 240, 27, 0},
            {131, 287, 34, 0}, {238, 275, 20, 4}, {239, 349, 21, 0}, {262, 349, 21, 0}, {286, 349, 21, 0},
            {310, 349, 21, 0}, {334, 349, 21, 0}, {358, 349, 21, 0}, {381, 349, 21, 0}, {403, 349, 21, 0},
            {427, 349, 21, 0}};
    /**
     * One name per row of regions, in the same order (31 rows). copyJson uses them as JSON keys,
     * and the debug overlay shows them as the element title.
     */
    static final String[] ELEM_NAMES = {"SK_PANEL", "SK_PAD", "SK_CONFIRM", "SK_POINTS", "SK_WINDOW", "WN_PAD",
            "WN_TABS", "WN_FILTERS", "WN_SEARCH", "WN_LIST", "SK_TOGGLE", "VC_G_1", "VC_G_2", "VC_G_3", "VC_G_4",
            "VC_G_5", "VC_G_6", "VC_G_7", "VC_G_8", "VC_G_9", "VC_RESULT", "VC_INV", "VC_HB_1", "VC_HB_2", "VC_HB_3",
            "VC_HB_4", "VC_HB_5", "VC_HB_6", "VC_HB_7", "VC_HB_8", "VC_HB_9"};
    /**
     * Five labels per regions row; "_" marks a slot that is not used. Only the first
     * PARAM_COUNT[i] labels are printed or put on the debug label buttons.
     */
    static final String[][] PARAM_LABELS = {{"X", "Y", "W", "H", "_"}, {"pL", "pT", "pR", "pB", "_"},
            {"W", "H", "_", "_", "_"}, {"X", "Y", "W", "H", "_"}, {"X", "Y", "W", "H", "_"},
            {"pL", "pT", "pR", "pB", "_"}, {"rY", "H", "_", "_", "_"}, {"rY", "H", "fSz", "gap", "_"},
            {"rY", "H", "_", "_", "_"}, {"rY", "mB", "_", "_", "_"}, {"X", "Y", "W", "H", "_"},
            {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"},
            {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"},
            {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"},
            {"X", "Y", "sz", "_", "_"}, {"X", "Y", "csz", "gap", "_"}, {"X", "Y", "sz", "_", "_"},
            {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"},
            {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"},
            {"X", "Y", "sz", "_", "_"}, {"X", "Y", "sz", "_", "_"}};
    /**
     * Number of meaningful values in each regions row. For example, regions[2] is {180, 84, 0, 0}
     * with a count of 2, so copyJson writes only W and H and leaves out the two trailing zeros.
     */
    static final int[] PARAM_COUNT = {4, 4, 2, 4, 4, 4, 2, 4, 2, 2, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3,
            3, 3, 3, 3};
    /**
     * Row of regions outlined in white by renderDebug. Values outside 0..regions.length-1 are
     * reset to 0 there before any array is indexed.
     */
    static int debugElem = 0;
    static boolean showDebugOverlay = true;
    /**
     * Background of the recipe window. renderCraftingWindow passes windowW/windowH as both the
     * draw size and the texture size, so the whole image is scaled onto whatever rectangle
     * regions[4] defines.
     */
    private static final class_2960 CRAFTING_WINDOW_TEX = class_2960.method_60655("votiveoblik",
            "textures/gui/crafting_window.png");
    private static final int WINDOW_TEX_W = 140;
    private static final int WINDOW_TEX_H = 205;
    /**
     * Bounds in gui-texture coordinates (the texMX/texMY that mouseClicked receives, relative to
     * guiX/guiY). A left or right click outside this box, while the crafting cursor carries a
     * stack, throws that stack out.
     */
    private static final int CONTENT_X1 = 20;
    private static final int CONTENT_Y1 = 50;
    private static final int CONTENT_X2 = 495;
    private static final int CONTENT_Y2 = 380;

    /**
     * Skill list rectangle: position offset from the gui origin by regions[0], size taken as is.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Skill list content area: the panel shrunk by the regions[1] padding on each side. Rows are
     * laid out from innerY, and scroll limits use innerH.
     */
    private int innerX, innerY, innerW, innerH;

    /**
     * Confirmation modal rectangle: size from regions[2], centred on the skill panel by layout().
     */
    private int confirmX, confirmY, confirmW, confirmH;

    /**
     * Origin of the points badge text. W and H are only drawn by the debug overlay.
     */
    private int pointsX, pointsY, pointsW, pointsH;

    /**
     * Recipe window rectangle from regions[4]. A window click or scroll is accepted when the
     * cursor is inside it with inclusive edges.
     */
    private int windowX, windowY, windowW, windowH;
    /**
     * Window content area after the regions[5] padding. Tabs, filters, search, sub-bars, the
     * recipe grid and the queue bar are stacked inside it from top to bottom.
     */
    private int wnInnerX, wnInnerY, wnInnerW, wnInnerH;
    /**
     * Absolute y and height of the two tab buttons. The y is offset from wnInnerY by the rY value
     * of regions[6].
     */
    private int wnTabsY, wnTabsH;
    /**
     * Filter strip metrics: wnFiltersH is how far the strip advances the layout, and wnFilterSz is
     * the square button size. The gap goes between buttons, so one scroll step is wnFilterSz +
     * wnFilterGap pixels.
     */
    private int wnFiltersH, wnFilterSz, wnFilterGap;
    private int wnSearchH;
    private int wnListMB;

    /**
     * Hit box of the button that toggles windowOpen.
     */
    private int toggleX, toggleY, toggleW, toggleH;

    /**
     * Absolute position and size of each crafting grid cell, indexed by composite slot ref 0–8.
     * Each cell is placed independently from regions[11..19], so the grid need not be regular.
     */
    private final int[] vcGX = new int[9];
    private final int[] vcGY = new int[9];
    private final int[] vcGSz = new int[9];
    /**
     * Result slot position and square size from regions[20]; it is composite slot ref 9.
     */
    private int vcResultX, vcResultY, vcResultSz;
    /**
     * Origin, cell size and gap of the 3×9 main inventory grid. Cell (row, col) sits at vcInvX +
     * col*(cell+gap), vcInvY + row*(cell+gap).
     */
    private int vcInvX, vcInvY, vcInvCellSz, vcInvGap;
    /**
     * Per-column hotbar cell positions and sizes from regions[22..30]; column c is composite slot
     * ref 10 + c.
     */
    private final int[] vcHbX = new int[9];
    private final int[] vcHbY = new int[9];
    private final int[] vcHbSz = new int[9];

    /**
     * Palette values are ARGB packed into signed ints, so a negative literal is a colour whose
     * alpha byte has its top bit set.
     */
    private static final int TEXT_COLOR       = -14018038;
    private static final int TEXT_SHADOW      = 553648127;
    private static final int LABEL_COLOR      = -1;
    private static final int POINTS_TEXT      = -995232;
    private static final int LEARNED_COLOR    = -11896280;
    private static final int AVAILABLE_COLOR  = -6653408;
    private static final int LOCKED_COLOR     = -7701912;
    private static final int BLOCKED_COLOR    = -5601144;
    private static final int ADMIN_COLOR      = -9416544;
    private static final int ADMIN_LOCK_CLR   = -7307104;
    private static final int FORK_LABEL_CLR   = -14018038;
    private static final int PROGRESS_CLR     = -6252416;
    private static final int ARROW_CLR        = -9807296;
    private static final int HOVER_STRIP      = 402653184;
    private static final int ROW_BG_L         = -12700374;
    private static final int ROW_BG_R         = -13358046;
    private static final int ROW_BORDER       = -11911632;
    private static final int ROW_BG_HOVER_L   = -11647688;
    private static final int ROW_BG_HOVER_R   = -12305360;
    private static final int ROW_BORDER_HOV   = -9807296;
    private static final int ICON_BG          = -14804460;
    private static final int ICON_BORDER      = -10859984;
    private static final int CONFIRM_DIM      = -1073741824;
    private static final int CONFIRM_BOX_BG   = -266332912;
    private static final int CONFIRM_BORDER   = -9807296;
    private static final int CONFIRM_TITLE    = -2839952;
    private static final int CONFIRM_DESC     = -6649232;
    private static final int CONFIRM_COST     = -995232;
    private static final int BTN_YES_BG       = -14009830;
    private static final int BTN_YES_BD       = -10843600;
    private static final int BTN_YES_TEXT     = -8734144;
    private static final int BTN_NO_BG        = -12969446;
    private static final int BTN_NO_BD        = -7720912;
    private static final int BTN_NO_TEXT      = -4169632;
    private static final int SCROLLBAR_TRACK  = 1073741824;
    private static final int SCROLLBAR_THUMB  = -1597458280;
    private static final int BACK_COLOR       = -7706048;
    private static final int BACK_HOVER       = -14018038;

    /**
     * Skill-list row metrics. In the branch list each row takes BRANCH_ROW_H + BRANCH_GAP = 31 px,
     * so seven visible branches need 217 px before scrolling is computed.
     */
    private static final int BRANCH_ROW_H  = 28;
    private static final int BRANCH_GAP    = 3;
    private static final int SKILL_ROW_H   = 20;
    private static final int SKILL_GAP     = 2;
    private static final int FORK_ROW_H    = 14;
    private static final int BACK_ROW_H    = 16;

    private static final int TAB_BG          = 0x00000000;
    private static final int TAB_BORDER      = 0x00000000;
    private static final int TAB_INACTIVE    = -8228255;
    private static final int TAB_HOVER       = -3292490;
    private static final int TAB_FILL        = -2173752;
    private static final int TAB_VAN_ACTIVE  = -15062512;
    private static final int TAB_MMO_ACTIVE  = -13358576;

    private static final int RECIPE_BG       = -14540776;
    private static final int RECIPE_HOVER    = -13751776;
    private static final int RECIPE_BORDER_HOV = -11911632;
    private static final int RECIPE_VAN_TEXT  = -6242176;
    private static final int RECIPE_MMO_TEXT  = -4151072;
    private static final int RECIPE_LOCKED_TEXT = -11911632;
    private static final int RECIPE_STATION_TEXT = -10859976;

    private static final int SEARCH_BG       = -15330800;
    private static final int SEARCH_BORDER   = -14015464;
    private static final int SEARCH_TEXT     = -5201792;

    private static final int FILTER_BG           = -14015464;
    private static final int FILTER_BORDER        = -12963288;
    private static final int FILTER_ACTIVE_BG     = -12965360;
    private static final int FILTER_ACTIVE_BD     = -4681686;

    /**
     * Recipe window metrics; the window code itself lays out with wnTabsH, wnFiltersH, wnSearchH
     * and literal sizes.
     */
    private static final int RECIPE_ROW_H    = 18;
    private static final int RECIPE_GAP      = 1;
    private static final int TAB_H           = 14;
    private static final int SEARCH_H        = 12;
    private static final int FILTER_ROW_H    = 18;
    private static final int MMO_SUBFILTER_H  = 11;

    // Resolves the absolute screen positions of all elements from the regions table.
    private void layout(int guiX, int guiY) {
        // The X/Y values of regions[0] are offsets from the gui origin, while W/H are used
        // unchanged.
        int[] p = regions[0];
        panelX = guiX + p[0];
        panelY = guiY + p[1];
        panelW = p[2];
        panelH = p[3];
        // Padding is subtracted from both sides. With regions[0] = {246,190,192,64} and pad
        // {6,2,6,2}, innerW = 192-6-6 = 180 and innerH = 64-2-2 = 60.
        int[] pad = regions[1];
        innerX = panelX + pad[0];
        innerY = panelY + pad[1];
        innerW = panelW - pad[0] - pad[2];
        innerH = panelH - pad[1] - pad[3];
        // The modal is centred on the panel even when it is larger. With W 180, H 84 and a 192×64
        // panel, confirmX = panelX + 6 and confirmY = panelY + (64-84)/2 = panelY - 10, so the
        // modal reaches above and below the panel.
        int[] cf = regions[2];
        confirmW = cf[0];
        confirmH = cf[1];
        confirmX = panelX + (panelW - confirmW) / 2;
        confirmY = panelY + (panelH - confirmH) / 2;
        // Only the X/Y of the points badge are positional; the text is drawn from pointsX/pointsY.
        int[] pt = regions[3];
        pointsX = guiX + pt[0];
        pointsY = guiY + pt[1];
        pointsW = pt[2];
        pointsH = pt[3];
        // The window may lie left of the gui origin. regions[4] = {-89,168,140,204} puts windowX
        // at guiX - 89, and the {4,4,4,4} padding leaves a 132×196 content area.
        int[] w = regions[4];
        windowX = guiX + w[0];
        windowY = guiY + w[1];
        windowW = w[2];
        windowH = w[3];
        // Inner window rectangle. Its width wnInnerW drives the tab split, the filter count that
        // fits, the grid column count and the decor viewport.
        int[] wp = regions[5];
        wnInnerX = windowX + wp[0];
        wnInnerY = windowY + wp[1];
        wnInnerW = windowW - wp[0] - wp[2];
        wnInnerH = windowH - wp[1] - wp[3];
        // rY of regions[6] is relative to wnInnerY, so with {10,17} the tabs start 10 px into the
        // padded window and are 17 px tall.
        int[] wt = regions[6];
        wnTabsY = wnInnerY + wt[0];
        wnTabsH = wt[1];
        // Only the height, button size and gap come from this row. renderCraftingWindow places the
        // filter strip two pixels under the tabs instead of using the rY value.
        int[] wf = regions[7];
        wnFiltersH = wf[1];
        wnFilterSz = wf[2];
        wnFilterGap = wf[3];
        // Only the search bar height is taken; its y is whatever the layout above it leaves.
        int[] ws = regions[8];
        wnSearchH = ws[1];
        // mB is the bottom margin that is subtracted from the inner bottom when the recipe list
        // height is computed.
        int[] wl = regions[9];
        wnListMB = wl[1];
        // Toggle hit box offset from the gui origin; mouseClicked tests it with inclusive edges.
        int[] tg = regions[10];
        toggleX = guiX + tg[0];
        toggleY = guiY + tg[1];
        toggleW = tg[2];
        toggleH = tg[3];
        // regions rows 11..19 map in order onto grid cells 0..8, which are composite slot refs
        // 0..8.
        for (int i = 0; i < 9; i++) {
            int[] vg = regions[11 + i];
            vcGX[i] = guiX + vg[0];
            vcGY[i] = guiY + vg[1];
            vcGSz[i] = vg[2];
        }
        // regions[20] holds the result slot: X, Y and one square size.
        int[] vr = regions[20];
        vcResultX = guiX + vr[0];
        vcResultY = guiY + vr[1];
        vcResultSz = vr[2];
        // regions[21] gives the inventory grid origin plus a shared cell size and gap for all 27
        // cells.
        int[] vi = regions[21];
        vcInvX = guiX + vi[0];
        vcInvY = guiY + vi[1];
        vcInvCellSz = vi[2];
        vcInvGap = vi[3];
        // regions rows 22..30 map in order onto hotbar columns 0..8.
        for (int i = 0; i < 9; i++) {
            int[] vh = regions[22 + i];
            vcHbX[i] = guiX + vh[0];
            vcHbY[i] = guiY + vh[1];
            vcHbSz[i] = vh[2];
        }
    }

    /**
     * Labels for the three workshop sub-filter values of mmoSubFilter (0, 1, 2), drawn left to
     * right in that order.
     */
    private static final String[] MMO_SUBFILTER_LABELS = {"Все", "Кастом", "Общее"};

    /**
     * Item list of tab 0 under the current cache key. It is index-aligned with
     * vanillaRecipeObjects when built from the recipe manager, or with ccCatalogCache when built
     * from the catalog; the other list is then null. Null forces a rebuild.
     */
    private List<class_1799> vanillaRecipeResults = null;
    /**
     * Recipe entries parallel to vanillaRecipeResults in recipe-manager mode, and null in catalog
     * mode.
     */
    private List<class_8786<class_3955>> vanillaRecipeObjects = null;
    /**
     * Catalog entries parallel to vanillaRecipeResults in catalog mode. Hover, click and
     * availability code check this list before vanillaRecipeObjects.
     */
    private List<CraftingClientState.CcRecipeEntry> ccCatalogCache = null;

    /**
     * activeFilter value the tab-0 list was built for; -1 means no valid build.
     */
    private int verstakCacheFilter = -1;

    /**
     * decorGroup value the tab-0 list was built for ("" when the decor category is not active).
     * invalidateVanillaCache sets it to null so the next lookup cannot match.
     */
    private String verstakCacheDecorGroup = null;

    /**
     * Last time a detail request was sent for each recipe id. Hovering a workshop recipe with no
     * cached detail re-requests it at most once per 500 ms.
     */
    private final Map<String, Long> lastDetailRequestMs = new HashMap<>();

    /**
     * Queue slot icons keyed by recipeId. An entry stays until invalidateQueueIconCache() clears
     * the whole map, so later catalog changes to an entry are not seen before that.
     */
    private final Map<String, class_1799> queueIconCache = new HashMap<>();

    /**
     * Returns the icon for a queue entry's recipe, building it with buildCatalogIcon on first use
     * and then reusing it from queueIconCache.
     */
    private class_1799 getCachedQueueIcon(CraftingClientState.RecipeCatalogEntry catalog) {
        class_1799 cached = queueIconCache.get(catalog.recipeId());
        if (cached != null) return cached;
        class_1799 stack = buildCatalogIcon(catalog);
        queueIconCache.put(catalog.recipeId(), stack);
        return stack;
    }

    /**
     * Builds a display stack from a catalog entry. The item is looked up in the "minecraft"
     * namespace by the lowercased vanillaMaterial, then the optional name, model data, potion
     * colour and furniture markers are attached.
     */
    private class_1799 buildCatalogIcon(CraftingClientState.RecipeCatalogEntry e) {
        // vanillaMaterial is only lowercased, so "DIAMOND_SWORD" becomes the id
        // minecraft:diamond_sword.
        class_1792 item = class_7923.field_41178.method_10223(
                class_2960.method_60655("minecraft", e.vanillaMaterial().toLowerCase()));
        class_1799 stack = new class_1799(item);
        String displayName = e.outputDisplayName();
        // The catalog name may carry § codes, so it goes through parseSectionCodes rather than
        // being set as plain text.
        if (displayName != null && !displayName.isEmpty()) {
            stack.method_57379(class_9334.field_49631, parseSectionCodes(displayName));
        }
        // A customModelData of 0 means no model override, and no component is set.
        if (e.customModelData() != 0) {
            stack.method_57379(class_9334.field_49637, new class_9280(e.customModelData()));
        }
        // A negative potionColor means no colour; otherwise a potion component is set with only
        // the custom colour and no effects.
        if (e.potionColor() >= 0) {
            stack.method_57379(class_9334.field_49651,
                    new class_1844(Optional.empty(), Optional.of(e.potionColor()), List.of()));
        }
        // For FURNITURE outputs the two MMOITEMS_* keys are written into the stack's custom data,
        // reusing any compound already present. countCcIngredientInInv, similarItemHint and the
        // tooltip key builder look for these keys.
        if ("FURNITURE".equalsIgnoreCase(e.outputType())) {
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            class_2487 nbt = cd != null ? cd.method_57463().method_10553() : new class_2487();
            nbt.method_10582("MMOITEMS_ITEM_ID", e.outputId());
            nbt.method_10582("MMOITEMS_ITEM_TYPE", "FURNITURE");
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        }
        return stack;
    }

    /**
     * Drops every cached queue icon so the next renderQueueBar rebuilds them from the current
     * catalog entries.
     */
    public void invalidateQueueIconCache() {
        queueIconCache.clear();
    }

    /**
     * Returns the tab-0 list for the current activeFilter and decor group. There are three
     * sources: a cached list when the key matches, the server catalog for filters 1 and above, or
     * the world's crafting recipes for filter 0.
     */
    private List<class_1799> getVanillaRecipes() {
        // Outside the decor category the group key is "", so changes to decorSubFilter do not
        // invalidate other categories.
        String decorGroup = isDecorCategoryActive() ? decorSubFilter : "";
        // Cache hit requires a built list plus equal filter and decor group. Objects.equals lets a
        // null group (set by invalidateVanillaCache) never match.
        if (vanillaRecipeResults != null
                && verstakCacheFilter == activeFilter
                && Objects.equals(verstakCacheDecorGroup, decorGroup)) {
            return vanillaRecipeResults;
        }
        // Local references to the static lists, so this build reads one list throughout even if
        // the field is reassigned meanwhile.
        List<CraftingClientState.CcRecipeEntry> ccRecipesSnap = CraftingClientState.ccRecipes;
        List<CraftingClientState.CcCategory> ccCatsSnap = CraftingClientState.ccCategories;
        // The catalog counts as loaded only once a response has arrived and it holds at least one
        // entry.
        boolean ccLoaded = CraftingClientState.ccRecipesReceived && !ccRecipesSnap.isEmpty();

        // With a catalog filter picked but no catalog yet, an empty list is cached under the
        // current key. It stays empty until an inventory change, a filter click or
        // invalidateVanillaCache clears vanillaRecipeResults.
        if (!ccLoaded && activeFilter >= 1) {
            vanillaRecipeResults = new ArrayList<>();
            vanillaRecipeObjects = null;
            ccCatalogCache = new ArrayList<>();
            verstakCacheFilter = activeFilter;
            verstakCacheDecorGroup = decorGroup;
            return vanillaRecipeResults;
        }

        // Catalog mode: entries are filtered by category and decor group, then sorted.
        if (ccLoaded && activeFilter >= 1) {
            // Filter 1 yields null, meaning every category. Filter n ≥ 2 picks ccCategories[n-2],
            // so activeFilter 3 selects the second category, and an index past the end also falls
            // back to null.
            String filterId = activeFilter >= 2 && (activeFilter - 2) < ccCatsSnap.size()
                    ? ccCatsSnap.get(activeFilter - 2).id() : null;
            List<CraftingClientState.CcRecipeEntry> filtered = new ArrayList<>();
            for (CraftingClientState.CcRecipeEntry e : ccRecipesSnap) {
                // With a category picked, entries of other categories are dropped.
                if (filterId != null && !filterId.equals(e.categoryId())) continue;
                // Inside the decor category a specific group keeps only entries whose recipeId
                // maps to that group in ccDecorGroups. Entries with no mapping give null and are
                // dropped.
                if ("decor".equalsIgnoreCase(filterId)
                        && !"all".equals(decorGroup)
                        && !decorGroup.equals(CraftingClientState.ccDecorGroups.get(e.recipeId()))) continue;
                // Entries without an output stack are dropped so every row has an icon.
                if (e.output() == null || e.output().method_7960()) continue;
                filtered.add(e);
            }
            // Available recipes first (Boolean.compare with the arguments swapped ranks true
            // first), then ascending recipeId within each group.
            filtered.sort((first, second) -> {
                int byAvail = Boolean.compare(second.available(), first.available());
                if (byAvail != 0) return byAvail;
                return first.recipeId().compareTo(second.recipeId());
            });
            // The two lists are filled in the same loop so index i in both refers to the same
            // entry.
            vanillaRecipeResults = new ArrayList<>(filtered.size());
            ccCatalogCache = new ArrayList<>(filtered.size());
            for (CraftingClientState.CcRecipeEntry e : filtered) {
                vanillaRecipeResults.add(e.output().method_7972());
                ccCatalogCache.add(e);
            }
            // A null vanillaRecipeObjects marks catalog mode for the hover, click and grey-out
            // code.
            vanillaRecipeObjects = null;
            verstakCacheFilter = activeFilter;
            verstakCacheDecorGroup = decorGroup;
            return vanillaRecipeResults;
        }

        // Recipe-manager mode needs a loaded world. Without one an empty list is returned and
        // nothing is cached, so the next frame tries again.
        class_310 mc = class_310.method_1551();
        // The empty list here is not stored, so the cache fields keep their previous contents.
        if (mc.field_1687 == null) return Collections.emptyList();
        class_1863 mgr = mc.field_1687.method_8433();
        // Insertion-ordered maps keep the manager's iteration order and hold one recipe per output
        // item.
        LinkedHashMap<class_1792, class_1799> seen = new LinkedHashMap<>();
        LinkedHashMap<class_1792, class_8786<class_3955>> seenRecipe = new LinkedHashMap<>();
        class_5455 registryManager = mc.field_1687.method_30349();
        // Walks every crafting-type recipe. Recipes from the "mmoitems" namespace and
        // "customcrafting" recipes whose path starts with cc_placeholder. or cc_display. are
        // skipped, since those are listed elsewhere or are not real recipes.
        for (class_8786<class_3955> recipeEntry : mgr.method_30027(class_3956.field_17545)) {
            String ns = recipeEntry.comp_1932().method_12836();
            String key = recipeEntry.comp_1932().method_12832();
            if ("mmoitems".equals(ns)) continue;
            if ("customcrafting".equals(ns)
                    && (key.startsWith("cc_placeholder.") || key.startsWith("cc_display."))) continue;
            // The output is resolved against the world's registry manager; recipes with an empty
            // output are skipped.
            class_1799 output = recipeEntry.comp_1933().method_8110(registryManager);
            if (output.method_7960()) continue;
            // putIfAbsent keeps the first recipe met for each output item, so later alternative
            // recipes for the same item are not listed.
            seen.putIfAbsent(output.method_7909(), output.method_7972());
            seenRecipe.putIfAbsent(output.method_7909(), recipeEntry);
        }
        // List.sort is stable, so this only moves craftable outputs ahead and otherwise keeps
        // manager order. canCraftVanilla runs on every comparison, scanning the inventory each
        // time.
        List<class_1792> keys = new ArrayList<>(seen.keySet());
        if (mc.field_1724 != null) {
            class_746 player = mc.field_1724;
            // Without a player the list stays in manager order.
            keys.sort((first, second) -> {
                boolean canA = canCraftVanilla(player, seenRecipe.get(first).comp_1933());
                boolean canB = canCraftVanilla(player, seenRecipe.get(second).comp_1933());
                if (canA != canB) return canA ? -1 : 1;
                return 0;
            });
        }
        // Both lists are built from the same key order, keeping results and recipe objects
        // index-aligned.
        vanillaRecipeResults = new ArrayList<>();
        vanillaRecipeObjects = new ArrayList<>();
        // A null ccCatalogCache marks recipe-manager mode.
        ccCatalogCache = null;
        for (class_1792 key : keys) {
            vanillaRecipeResults.add(seen.get(key));
            vanillaRecipeObjects.add(seenRecipe.get(key));
        }
        verstakCacheFilter = activeFilter;
        verstakCacheDecorGroup = decorGroup;
        return vanillaRecipeResults;
    }

    /**
     * Forces the next getVanillaRecipes call to rebuild. Clearing verstakCacheDecorGroup
     * guarantees a key mismatch even if results were rebuilt in between.
     */
    public void invalidateVanillaCache() {
        vanillaRecipeResults = null;
        vanillaRecipeObjects = null;
        ccCatalogCache = null;
        verstakCacheDecorGroup = null;
    }

    /**
     * True only on tab 0 with a category filter selected whose id is "decor", compared
     * case-insensitively. An index past the category list yields false.
     */
    private boolean isDecorCategoryActive() {
        if (panelTab != 0 || activeFilter < 2) return false;
        List<CraftingClientState.CcCategory> cats = CraftingClientState.ccCategories;
        int fi = activeFilter - 2;
        return fi >= 0 && fi < cats.size() && "decor".equalsIgnoreCase(cats.get(fi).id());
    }

    /**
     * Hash of the inventory at the last check. It starts at Integer.MIN_VALUE so the first
     * computed hash usually differs and triggers one refresh.
     */
    private int lastInventoryHash = Integer.MIN_VALUE;
    /**
     * Timestamps of the last catalog request for each tab, used by checkInventoryChanged to send
     * at most one request per second.
     */
    private long lastMmoRefreshMs = 0;
    private long lastCcRefreshMs = 0;
    /**
     * Minimum gap between workshop catalog refreshes caused by inventory changes.
     */
    private static final long MMO_REFRESH_DEBOUNCE_MS = 1000L;

    // Hashes the inventory contents; on change the cached recipe lists are dropped and,
    // while the window is open, the active tab's catalog is re-requested at most once per second.
    private void checkInventoryChanged() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        class_1661 inv = mc.field_1724.method_31548();
        // Folds the raw registry id, count, model-data value and custom-data hash of each
        // non-empty slot into h with a factor of 31. Slot indices are not mixed in, so moving a
        // lone stack into an empty slot keeps the same hash.
        int h = 0;
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (!s.method_7960()) {
                h = 31 * h + class_7923.field_41178.method_10206(s.method_7909());
                h = 31 * h + s.method_7947();
                // Custom model data and custom data are part of the hash so that stacks
                // of the same item and count but different identity still count as a change.
                class_9280 cmd = s.method_57824(class_9334.field_49637);
                h = 31 * h + (cmd != null ? cmd.comp_2382() : 0);
                class_9279 cd = s.method_57824(class_9334.field_49628);
                h = 31 * h + (cd != null ? cd.hashCode() : 0);
            }
        }
        // On a change, the cached lists of both tabs are dropped at once, even while the window is
        // closed. The network refresh below is skipped while the window is closed.
        if (h != lastInventoryHash) {
            lastInventoryHash = h;
            // The tab-0 decor key and filter key are left as they are; null results alone force
            // the rebuild.
            vanillaRecipeResults = null;
            vanillaRecipeObjects = null;
            mmoItemStackCache = null;
            mmoCatalogCache = null;
            long now = System.currentTimeMillis();
            // Only request server data when the window is open
            if (!windowOpen) return;
            // Only the visible tab's catalog is re-requested, each on its own timer. Inventory
            // changes spread over 0.4 s therefore send one request, not several.
            if (panelTab == 1 && now - lastMmoRefreshMs >= MMO_REFRESH_DEBOUNCE_MS) {
                lastMmoRefreshMs = now;
                OblikPackets.requestRecipes();
            }
            // Same one-second throttle for the workbench catalog, written as a literal instead of
            // the constant.
            if (panelTab == 0 && now - lastCcRefreshMs >= 1000L) {
                lastCcRefreshMs = now;
                OblikPackets.requestCcRecipes();
            }
        }
    }

    // ==================== MMO ITEM CACHE ====================
    private List<class_1799> mmoItemStackCache = null;
    /**
     * Catalog entries parallel to mmoItemStackCache; click, hover, search and grey-out look
     * entries up by the same index.
     */
    private List<CraftingClientState.RecipeCatalogEntry> mmoCatalogCache = null;
    /**
     * activeFilter value the workshop cache was built for; -1 forces a rebuild.
     */
    private int mmoItemStackCacheFilter = -1;
    /**
     * The catalog list object the cache was built from. It is compared by identity, so replacing
     * CraftingClientState.recipes with a new list triggers a rebuild, but changing the old list in
     * place does not.
     */
    private List<CraftingClientState.RecipeCatalogEntry> mmoItemStackCacheSource = null;

    /**
     * Returns workshop icons for the current station filter and sub-filter, sorted
     * available-first. Before any catalog has arrived it returns an empty list and leaves the
     * cache untouched.
     */
    private List<class_1799> getMmoItemStacks() {
        if (!CraftingClientState.hasRecipes) return Collections.emptyList();
        // The cache is keyed on activeFilter, mmoSubFilter and the catalog list it was built
        // from. Changing any of them, or
        // nulling mmoItemStackCache from an inventory change, triggers a rebuild. mmoCatalogCache
        // is rebuilt alongside it, so the two lists stay index-aligned.
        if (mmoItemStackCache != null && mmoItemStackCacheFilter == activeFilter
                && mmoSubFilterCache == mmoSubFilter
                && mmoItemStackCacheSource == CraftingClientState.recipes) {
            return mmoItemStackCache;
        }
        // The catalog is read once so the identity stored in mmoItemStackCacheSource is the list
        // that was actually filtered.
        List<CraftingClientState.RecipeCatalogEntry> catalog = CraftingClientState.recipes;
        List<class_1799> result = new ArrayList<>();
        List<CraftingClientState.RecipeCatalogEntry> catResult = new ArrayList<>();
        // activeFilter 0 reads row 0's null station and filters nothing. An out-of-range index
        // also gives null, so a stale index after a list change shows everything.
        String filter = (activeFilter > 0 && activeFilter < MMO_FILTERS.length) ? MMO_FILTERS[activeFilter][0] : null;
        // Collect the filtered subset first, then sort available entries first and by
        // recipeId within each group.
        List<CraftingClientState.RecipeCatalogEntry> filtered = new ArrayList<>();
        // Entries whose station is null only pass when no station filter is set. Sub-filter 1
        // keeps custom entries and 2 keeps non-custom ones.
        for (CraftingClientState.RecipeCatalogEntry e : catalog) {
            if (filter != null && !filter.equals(e.station())) continue;
            if (mmoSubFilter == 1 && !e.isCustom()) continue;
            if (mmoSubFilter == 2 && e.isCustom()) continue;
            filtered.add(e);
        }
        // Same ordering as the workbench catalog: available first, then recipeId ascending.
        filtered.sort((a, b) -> {
            int byAvail = Boolean.compare(b.available(), a.available());
            if (byAvail != 0) return byAvail;
            return a.recipeId().compareTo(b.recipeId());
        });
        // Icons are rebuilt on every cache rebuild rather than taken from queueIconCache.
        for (CraftingClientState.RecipeCatalogEntry e : filtered) {
            catResult.add(e);
            result.add(buildCatalogIcon(e));
        }
        // All four key fields are written together; each of them is tested by the cache check
        // above.
        mmoItemStackCache = result;
        mmoCatalogCache = catResult;
        mmoItemStackCacheFilter = activeFilter;
        mmoSubFilterCache = mmoSubFilter;
        mmoItemStackCacheSource = catalog;
        return result;
    }

    // Each row: station id (null = all stations), label, group.
    private static final String[][] MMO_FILTERS = {
        { null,             "Все станции", "Общее"                },
        { "weapon",         "Оружие",      "Ремесленник"          },
        { "blacksmith",     "Доспехи",     "Ремесленник"          },
        { "tools",          "Инструменты", "Ремесленник"          },
        { "material",       "Материалы",   "Ремесленник"          },
        { "alchemy",        "Алхимия",     "Особенное"            },
        { "farmer",         "Фермерство",  "Рыбалка и Сад"         },
        { "siedge_weapons", "Осадные орудия", "Разное"             },
        { "travnichestvo",  "Травничество", "Особенное"            }
    };
    /**
     * Icon item for each MMO_FILTERS row, in the same order. The static block sizes FILTER_ICONS
     * by MMO_FILTERS.length and indexes this array with the same index, so both arrays must keep
     * the same length.
     */
    private static final class_1792[] FILTER_ITEMS = {
        class_1802.field_8465,
        class_1802.field_8371,
        class_1802.field_8523,
        class_1802.field_8403,
        class_1802.field_8620,
        class_1802.field_8740,
        class_1802.field_8861,
        class_1802.field_8626,
        class_1802.field_8317
    };

    /**
     * Icons of tab-0 filter buttons 1 (every category) and 0 (recipe manager). Both are assigned
     * in the static block, since static finals without initialisers must be set there.
     */
    private static final class_1799 CC_ALL_FILTER_ICON;
    private static final class_1799 VANILLA_FILTER_ICON;

    // ==================== DECORATIVE CRAFT FILTER MAP ====================
    private static final int DECOR_SUBFILTER_H = 12;
    /**
     * DECOR_SUBFILTER_H and DECOR_SUB_NAV_W hold the 12 px bar height and 10 px arrow width, which
     * the decor code writes as literals.
     */
    private static final int DECOR_SUB_NAV_W = 10;

    /**
     * One decor sub-group button. id is compared with decorSubFilter and with ccDecorGroups
     * values, label is drawn in the bar, and tooltip is shown while the button is hovered.
     */
    private record DecorFilter(String id, String label, String tooltip) {}

    /**
     * Maps a category icon key to a texture under textures/gui/recipe_cats in the votiveoblik
     * namespace. A null or empty key gives main.png, and for example "decor" gives
     * recipe_cats/decor.png.
     */
    private static net.minecraft.class_2960 ccCategoryTexture(String iconKey) {
        if (iconKey == null || iconKey.isEmpty()) {
            return net.minecraft.class_2960.method_60655("votiveoblik", "textures/gui/recipe_cats/main.png");
        }
        // Some icon keys map to differently named textures.
        String file;
        // Two keys have files with other names: "other" → misc.png and "special" → spec.png. Every
        // other key is used as the file name unchanged.
        switch (iconKey) {
            case "other":   file = "misc"; break;
            case "special": file = "spec"; break;
            default:        file = iconKey; break;
        }
        return net.minecraft.class_2960.method_60655("votiveoblik", "textures/gui/recipe_cats/" + file + ".png");
    }

    /**
     * -1 shows the branch list. Otherwise it is the index of the branch whose nodes are listed; an
     * index past the branch list draws and hit-tests nothing.
     */
    private int openedBranch = -1;
    /**
     * Pixel offset of the skill list, clamped to 0..maxScroll in every renderScrollableContent
     * call. maxScroll is totalHeight - innerH, floored at 0.
     */
    private float scroll = 0;
    private float maxScroll = 0;
    /**
     * Hover code of the skill list: -1 none, -2 back button, -10/-11 the two medicine sub-tabs,
     * 1000+i node i of the visible node list, and otherwise a branch index.
     */
    private int hoveredRow = -1;
    /**
     * Branch index whose locked row is hovered, used only to pick the "given to a role" tooltip;
     * -1 when none.
     */
    private int hoveredInaccessibleBranch = -1;
    private String hoveredSkillId = null;
    // Reset confirmation modal state
    private String confirmSkillId = null;
    /**
     * Node name shown in the learn modal; confirmSkillId carries the id sent with the learn
     * packet.
     */
    private String confirmSkillName = null;
    /**
     * True while the free-reset modal is open. Rendering and mouseClicked treat it like an open
     * learn modal.
     */
    private boolean confirmFreeReset = false;
    /**
     * Free-reset button hit box written by renderPointsBadge; an X of -1 disables hover and click
     * tests.
     */
    private int freeResetBtnX = -1, freeResetBtnY = -1, freeResetBtnW = 0, freeResetBtnH = 0;
    /**
     * Frame counter incremented once per render. The state-1 glow uses sin(pulseTimer * 0.08) and
     * completed queue slots use sin(pulseTimer * 0.15).
     */
    private int pulseTimer = 0;

    /**
     * When false the recipe window is neither drawn nor hit-tested, and inventory changes do not
     * trigger catalog requests.
     */
    private boolean windowOpen = true;

    // ── Scrollbar drag state ────────────────────────────────────────────────
    private boolean draggingScroll     = false;
    /**
     * Mouse y and recipeScroll when a plain window drag began. The new scroll is dragStartScroll +
     * (dragStartY - currentY).
     */
    private int     dragStartY         = 0;
    private float   dragStartScroll    = 0;
    /**
     * Thumb drags of the skill and recipe scrollbars. thumbGrabOffset is shared, which works
     * because a click starts at most one of them.
     */
    private boolean draggingSkillThumb = false;
    private boolean draggingRecipeThumb = false;
    /**
     * Distance from the thumb top to the grab point, kept so the thumb does not jump under the
     * cursor while dragging.
     */
    private int thumbGrabOffset = 0;
    // Skill-list scrollbar bounds
    private int skillBarX = -1;
    /**
     * Skill scrollbar track and thumb from the last frame; skillBarX is -1 when there is nothing
     * to scroll.
     */
    private int skillTrackY = -1;
    private int skillTrackH = 0;
    private int skillThumbY = 0;
    private int skillThumbH = 0;
    private int skillBarW = 3;
    // Recipe-list scrollbar bounds
    private int recipeBarX = -1;
    /**
     * Recipe scrollbar track and thumb from the last frame; recipeBarX is -1 when the list fits.
     */
    private int recipeTrackY = -1;
    private int recipeTrackH = 0;
    private int recipeThumbY = 0;
    private int recipeThumbH = 0;
    private int recipeBarW = 3;
    private static final int SCROLLBAR_HIT_PAD = 3;

    // ==================== FILTER ROW SCROLL STATE ====================
    private int    filterIconsY       = -1;
    /**
     * Filter strip geometry cached by renderCraftingWindow. Clicks and wheel events use these
     * values, so they match what was last drawn.
     */
    private int    filterStartXCache  = -1;
    private int    filterTotalVisWCache = 0;
    private int    filterArrowLXCache = -1;
    private int    filterArrowRXCache = -1;
    private int    filterArrowWCache  = 10;
    private int    filterVisibleCountCache = 1;
    private int    filterScrollOffset = 0;
    /**
     * Target scroll of the filter strip in whole-button steps; the wheel and arrows change it.
     */
    private float  filterScrollTarget  = 0f;
    /**
     * Eased value actually drawn, moving 20 % of the way to the target each frame.
     */
    private float  filterScrollDisplay = 0f;
    private int    hoveredFilter = -1;

    // ==================== DECORATIVE BLOCKS SUB-FILTER ====================
    private float  decorSubScrollTarget  = 0f;
    /**
     * Pixel scroll of the decor sub-group bar: the target is set by wheel and arrows, and the
     * display value eases 22 % toward it each frame.
     */
    private float  decorSubScrollDisplay = 0f;
    private int    decorSubBarY = -1;
    private int    decorSubBarH = 0;
    /**
     * Screen x and width of each decor button in DECOR_FILTERS order, written every frame even for
     * buttons scrolled out of view.
     */
    private final int[] decorSubSegX = new int[DECOR_FILTERS.length];
    private final int[] decorSubSegW = new int[DECOR_FILTERS.length];
    /**
     * Id of the decor button under the cursor, used to choose its tooltip in render.
     */
    private String hoveredDecorFilter = null;
    private int    decorSubArrowLeftX  = -1;
    private int    decorSubArrowRightX = -1;
    private int    hoveredDecorNav = 0;

    // ==================== SEARCH STATE ====================
    // Active query string. Empty = no filter.
    private String searchQuery = "";
    /**
     * Keyboard focus of the search box. While it holds, onKeyPressed and onCharTyped consume
     * input.
     */
    private boolean searchFocused = false;
    /**
     * Caret position as a character index into searchQuery, from 0 to length inclusive.
     */
    private int    searchCursorPos  = 0;
    /**
     * Search box hit box from the last frame; an X of -1 means it has not been drawn yet.
     */
    private int    searchBarX = -1, searchBarY = -1, searchBarW = 0, searchBarH = 0;

    /**
     * Sub-filter for MMO recipes: 0 = all, 1 = custom only, 2 = non-custom only.
     * Applied on top of the station filter.
     */
    private int mmoSubFilter = 0;
    /**
     * Sub-filter value the workshop cache was built for; -1 forces a rebuild.
     */
    private int mmoSubFilterCache = -1;
    /**
     * Workshop sub-filter bar position and per-label hit segments, set while tab 1 is drawn; a Y
     * of -1 means the bar is absent.
     */
    private int mmoSubBarY = -1;
    private int mmoSubBarH = 0;
    private final int[] mmoSubSegX = new int[3];
    private final int[] mmoSubSegW = new int[3];

    // Recipe grid screen rect
    private int    gridX = -1, gridY = -1, gridW = 0, gridH = 0;
    /**
     * Cell size and column count of the last drawn recipe grid, used by the click handler to turn
     * a point into a cell index.
     */
    private int    gridCellSz = 18, gridCols = 1;
    /**
     * For each grid cell the index into the unfiltered list, from the last frame's search
     * filtering. Clicks map cells through it so that search results resolve to the right recipe.
     */
    private List<Integer> lastDisplayIndices = Collections.emptyList();

    // ==================== STATIC FIELDS ====================
    public static boolean recipesRequestedGlobal = false;
    /**
     * Static flags so the catalog requests on first render are sent once per class, not per
     * instance. Nothing in this class clears them.
     */
    public static boolean ccRecipesRequestedGlobal = false;

    // ==================== CRAFT OPEN STATE ====================
    private static boolean craftOpenSent = false;
    /**
     * craftOpenSent is static; it is set on the first render after a close and cleared by
     * onScreenClose, so a craft-open packet goes out once per session.
     */
    public static boolean isCraftSessionOpen() { return craftOpenSent; }

    // ==================== PANEL STATE ====================
    private float recipeScroll = 0;
    /**
     * Pixel scroll of the recipe grid, clamped to 0..maxRecipeScroll on each window render.
     */
    private float maxRecipeScroll = 0;
    /**
     * Position of the hovered cell in the filtered grid, or -1.
     */
    private int hoveredRecipe = -1;

    // ==================== HOVERED RECIPE (for tooltip) ====================
    private class_1799 hoveredItemStack = null;
    /**
     * Recipe objects behind the hovered cell. At most one of the vanilla, workshop or catalog
     * fields is set, and the tooltip builder picks its layout by which one is non-null.
     */
    private class_3955 hoveredVanillaRecipe = null;
    private CraftingClientState.RecipeCatalogEntry hoveredMmoEntry = null;
    private CraftingClientState.CcRecipeEntry hoveredCcEntry = null;
    /**
     * Stack under the cursor in the grid, result or inventory. It is reset at the start of each
     * render and exposed through getHoveredCraftingStack.
     */
    private class_1799 hoveredCraftingStack = null;

    // ==================== DRAG-CRAFT STATE ====================
    private boolean      craftDragging = false;
    /**
     * Button that started the craft drag. A release of any other button cancels the drag.
     */
    private int          craftDragButton = -1;
    /**
     * Slots visited during a drag, in visit order; the set ignores revisits, so dragging back over
     * a slot does not count it twice.
     */
    private final LinkedHashSet<Integer> craftDragSlots = new LinkedHashSet<>();
    /**
     * Slot the drag started on, used as the release target by the no-argument mouseReleased when
     * the release point hits no slot.
     */
    private int          craftDragStartSlot = -1;
    /**
     * Set after a wrong-button release has cancelled a drag, so the matching release is consumed
     * instead of clicking a slot.
     */
    private boolean      craftReleaseSwallow = false;

    // ==================== CRAFT INPUT STATE ====================
    private int  lastMouseX = Integer.MIN_VALUE;
    /**
     * Cursor position seen by the last render. Integer.MIN_VALUE means unknown, and slotUnderMouse
     * then reports no slot.
     */
    private int  lastMouseY = Integer.MIN_VALUE;
    /**
     * Time of the last key-driven craft click, used by craftKeyGate for its 120 ms throttle.
     */
    private long lastCraftKeyActionMs = 0;
    /**
     * Moment the search box gained focus; the caret blink phase is counted from it.
     */
    private long searchFocusTime = 0;

    // ==================== BRANCH MODEL ====================
    private static final int ICON_TEX_SIZE = 32;
    /**
     * Index of the branch that has the two medicine sub-tabs. visibleNodes,
     * renderScrollableContent, computeTotalHeight and mouseClicked all test this same value.
     */
    private static final int BRANCH_MEDICINE = 5;

    private List<List<SkillNode>> currentBranches;

    // Some skill ids use differently named icon files.
    private static class_2960 getSkillIcon(String skillId, boolean learned) {
        // Fork labels have a null id and get no icon.
        if (skillId == null) return null;
        String fileBase;
        switch (skillId) {
            case "explosive": fileBase = "spec_tnt"; break;
            case "valkyrie":  fileBase = "spec_elytra"; break;
            case "hunter":    fileBase = "spec_hunter"; break;
            case "engineer":  fileBase = "spec_engineer"; break;
            default:          fileBase = skillId; break;
        }
        // The file name gets "_yes" when learned and "_no" otherwise. For example ("hunter", true)
        // resolves to textures/gui/skills/spec_hunter_yes.png.
        String suffix = learned ? "_yes" : "_no";
        return class_2960.method_60655("votiveoblik", "textures/gui/skills/" + fileBase + suffix + ".png");
    }

    // ==================== SKILL DATA ====================
    static final class SkillNode {
        /**
         * Display-related data is final, while state is the only mutable field and is overwritten
         * from SkillClientState.
         */
        final String id; // skill ID (null for fork labels)
        final String displayName;
        final int depth;
        final boolean isForkLabel;
        // excludedByLearned is the id of a sibling option that excludes this one.
        final String subGroup;
        /**
         * For the medicine branch, subGroup ("travnik" or "medik") decides which sub-tab lists the
         * node.
         */
        final String excludedByLearned;
        int state;

        /**
         * Convenience form with no sub-group and no exclusion.
         */
        SkillNode(String id, String n, int d, int s, boolean f) {
            this(id, n, d, s, f, null, null);
        }
        SkillNode(String id, String n, int d, int s, boolean f,
                  String subGroup, String excludedByLearned) {
            this.id = id; this.displayName = n; this.depth = d;
            this.state = s; this.isForkLabel = f;
            this.subGroup = subGroup; this.excludedByLearned = excludedByLearned;
        }
    }

    /**
     * Builds the fixed branch tree afresh on each call, so state changes made by buildFromState
     * never leak between calls. The seven branches are in the order of BRANCH_NAMES, BRANCH_ADMIN,
     * BRANCH_HIDDEN and BRANCH_ICONS. The state values here are defaults kept for nodes that
     * SkillClientState does not list.
     */
    private static List<List<SkillNode>> mockBranches() {
        List<List<SkillNode>> b = new ArrayList<>();
        List<SkillNode> b0 = new ArrayList<>();
        b0.add(new SkillNode(null, "Ратник", 0, 0, true));
        b0.add(new SkillNode("sword1", "Ратник I", 0, 0, false));
        b0.add(new SkillNode("sword2", "Ратник II", 1, 0, false));
        b0.add(new SkillNode("sword3", "Ратник III", 2, 1, false));
        b0.add(new SkillNode(null, "Рейнджер", 0, 0, true));
        b0.add(new SkillNode("ranger1", "Рейнджер I", 0, 0, false));
        b0.add(new SkillNode("ranger2", "Рейнджер II", 1, 1, false));
        b0.add(new SkillNode("hunter",  "Охотник", 2, 2, false));
        b.add(b0);
        List<SkillNode> b1 = new ArrayList<>();
        b1.add(new SkillNode(null, "Добыча", 0, 0, true));
        b1.add(new SkillNode("miner1", "Добытчик I", 0, 0, false));
        b1.add(new SkillNode("miner2", "Добытчик II", 1, 0, false));
        b1.add(new SkillNode("miner3", "Добытчик III", 2, 1, false));
        b1.add(new SkillNode(null, "Профессии", 0, 0, true));
        b1.add(new SkillNode("cook",   "Повар", 0, 0, false));
        b1.add(new SkillNode("gourmet","Гурман", 1, 0, false));
        b1.add(new SkillNode("brewer", "Варочник", 0, 1, false));
        b1.add(new SkillNode("farmer", "Земледелец", 0, 2, false));
        b1.add(new SkillNode("gardener", "Садовник", 0, 2, false));
        b1.add(new SkillNode("skinner", "Кожевник-ткач", 0, 2, false));
        b.add(b1);
        List<SkillNode> b2 = new ArrayList<>();
        b2.add(new SkillNode("craftsman", "Ремесленник", 0, 0, false));
        b2.add(new SkillNode(null, "Гражд. ветка", 0, 0, true));
        b2.add(new SkillNode("blacksmith1", "Кузнец I", 1, 0, false));
        b2.add(new SkillNode("blacksmith2", "Кузнец II", 2, 0, false));
        b2.add(new SkillNode(null, "Воен. ветка", 0, 0, true));
        b2.add(new SkillNode("armourer1", "Оружейник I", 1, 1, false));
        b2.add(new SkillNode("armourer2", "Оружейник II", 2, 2, false));
        b.add(b2);
        // alchym4 and alchym5 exclude each other.
        List<SkillNode> b3 = new ArrayList<>();
        // Alchemy nodes 0–3 form a chain; the two depth-4 options each name the other in
        // excludedByLearned.
        b3.add(new SkillNode("alchym0",  "Последователь", 0, 4, false));
        b3.add(new SkillNode("alchym1",  "Новичок", 1, 4, false));
        b3.add(new SkillNode("alchym2",  "Опытный", 2, 4, false));
        b3.add(new SkillNode("alchym3",  "Специалист", 3, 4, false));
        b3.add(new SkillNode(null, "Выбор пути", 0, 0, true));
        b3.add(new SkillNode("alchym4", "Демопат", 4, 5, false,
                null, "alchym5"));
        b3.add(new SkillNode("alchym5", "Отравщик", 4, 5, false,
                null, "alchym4"));
        b.add(b3);
        List<SkillNode> b4 = new ArrayList<>();
        // The engineer specialisations share a fork label and have no exclusions, so all three can
        // be learned.
        b4.add(new SkillNode("engineer", "Инженер", 0, 4, false));
        b4.add(new SkillNode(null, "Специализации", 0, 0, true));
        b4.add(new SkillNode("engineer_ship",  "Корабел",        1, 5, false));
        b4.add(new SkillNode("engineer_siege", "Осадник",        1, 5, false));
        b4.add(new SkillNode("engineer_fort",  "Фортификатор",   1, 5, false));
        b.add(b4);
        List<SkillNode> b5 = new ArrayList<>();
        // Medicine nodes carry a sub-group; visibleNodes lists only the group of the active
        // sub-tab.
        b5.add(new SkillNode("travnik_uchenik", "Ученик травника", 0, 4, false,
                "travnik", null));
        b5.add(new SkillNode("travnik_sobiratel", "Травник-собиратель", 1, 5, false,
                "travnik", null));
        b5.add(new SkillNode("travnik_varochnik", "Травник-варочник", 2, 5, false,
                "travnik", null));
        b5.add(new SkillNode("medik_praktikant", "Практикант", 0, 4, false,
                "medik", null));
        b5.add(new SkillNode("medik_polevoi", "Полевой лекарь", 1, 5, false,
                "medik", null));
        b5.add(new SkillNode("medik_hirurg", "Хирург", 2, 5, false,
                "medik", null));
        b5.add(new SkillNode("medik_doktor", "Доктор", 3, 5, false,
                "medik", null));
        b.add(b5);
        List<SkillNode> b6 = new ArrayList<>();
        // A branch holding a single node with no fork label.
        b6.add(new SkillNode("powder", "Пороховед", 0, 4, false));
        b.add(b6);
        return b;
    }

    /**
     * Skill branches exist only once SkillClientState has data. An empty list makes render return
     * before drawing anything, the crafting window and inventory included.
     */
    private List<List<SkillNode>> getBranches() {
        if (SkillClientState.hasData) return buildFromState();
        return Collections.emptyList();
    }

    /**
     * Shown points; 0 until skill data has arrived.
     */
    private int getPoints() {
        return SkillClientState.hasData ? SkillClientState.points : 0;
    }

    private int hoveredQueueSlot = -1; // for queue buttons on panel tab

    /**
     * Строит ветки из mockBranches(), проставляя state узлов по SkillClientState.
     */
    private List<List<SkillNode>> buildFromState() {
        // For each skill node the first SkillClientState entry with the same id decides the state.
        // Learned maps to 4 if admin-only, else 0; not learned maps to 1 if available, else 5 if
        // admin-only, else 2.
        List<List<SkillNode>> branches = mockBranches();
        for (List<SkillNode> branch : branches) {
            for (SkillNode node : branch) {
                if (node.isForkLabel || node.id == null) continue;
                for (SkillClientState.SkillEntry se : SkillClientState.skills) {
                    if (node.id.equals(se.id())) {
                        if (se.learned()) {
                            node.state = se.adminOnly() ? 4 : 0;
                        } else {
                            node.state = se.available() ? 1 : (se.adminOnly() ? 5 : 2);
                        }
                        break;
                    }
                }
            }
        }
        return branches;
    }

    // ─── Medicine sub-tab (0=Травник, 1=Медик) ────────────────────────────────
    private int medicineSubTab = 0;
    private static final int POINTS_SHADOW = 0x80000000;

    /** Есть ли в ветке хоть один выученный узел. */
    private static boolean hasLearnedNode(List<SkillNode> branch) {
        // Learned means state 0 or 4; fork labels are ignored.
        for (SkillNode n : branch) {
            if (n.isForkLabel || n.id == null) continue;
            if (n.state == 0 || n.state == 4) return true;
        }
        return false;
    }

    /**
     * Возвращает индексы видимых веток в порядке: сначала разблокированные,
     * затем заблокированные/скрытые.
     * Заблокированные ветки рендерятся с затемнением в конце списка.
     */
    private java.util.List<Integer> visibleBranchIndices(java.util.List<List<SkillNode>> branches) {
        // Every branch index is returned; locked ones are moved to the end, keeping their relative
        // order. If only branch 5 has a learned node, the result is [0, 1, 2, 5, 3, 4, 6].
        java.util.List<Integer> available = new java.util.ArrayList<>();
        java.util.List<Integer> locked = new java.util.ArrayList<>();
        for (int i = 0; i < branches.size(); i++) {
            if (isBranchInaccessible(i, branches)) locked.add(i); else available.add(i);
        }
        available.addAll(locked);
        return available;
    }

    /** Ветка недоступна: hidden-флаг и нет выученных узлов. */
    private static boolean isBranchInaccessible(int idx, java.util.List<List<SkillNode>> branches) {
        // Indices past BRANCH_HIDDEN count as not hidden, so they are never locked.
        boolean hidden = idx < BRANCH_HIDDEN.length && BRANCH_HIDDEN[idx];
        return hidden && !hasLearnedNode(branches.get(idx));
    }

    /** Узел исключён, если другой узел branch'а с id excludedByLearned уже learned. */
    private static boolean isNodeExcluded(SkillNode n, List<SkillNode> branch) {
        // For example, once alchym4 is learned, alchym5 (excludedByLearned "alchym4") drops out of
        // the list. alchym4 itself stays visible unless alchym5 is learned.
        if (n.excludedByLearned == null) return false;
        for (SkillNode other : branch) {
            if (n.excludedByLearned.equals(other.id)
                    && (other.state == 0 || other.state == 4)) return true;
        }
        return false;
    }

    // Видимые скиллы с учётом sub-tab (для Медицины) и взаимоисключения узлов
    private java.util.List<SkillNode> visibleNodes(int branchIdx, List<SkillNode> branch) {
        // Fork labels are always kept, so a label can appear with no nodes under it once its
        // options are filtered out.
        java.util.List<SkillNode> out = new java.util.ArrayList<>();
        // BRANCH_MEDICINE (5) is the medicine branch; the sub-tab rendering and computeTotalHeight
        // test the same constant.
        boolean isMedicine = branchIdx == BRANCH_MEDICINE;
        // Sub-tab 0 shows the "travnik" group and sub-tab 1 the "medik" group.
        String activeGroup = isMedicine ? (medicineSubTab == 0 ? "travnik" : "medik") : null;
        for (SkillNode n : branch) {
            // Фильтр по группе медицины (ветка 5): travnik/medik — только активная группа.
            if (isMedicine && !n.isForkLabel && n.id != null && (n.subGroup == null || !n.subGroup.equals(activeGroup))) continue;
            // Excluded alternatives are hidden in every branch, not only in Alchemy.
            if (!n.isForkLabel && n.id != null && isNodeExcluded(n, branch)) continue;
            out.add(n);
        }
        return out;
    }

    // ─── Render ──────────────────────────────────────────────────────────────

    @Override
    public void render(class_332 context, int guiX, int guiY, int mouseX, int mouseY, OblikScreen screen) {
        // pulseTimer advances once per rendered frame, so animation speed follows the frame rate.
        var tr = class_310.method_1551().field_1772;
        pulseTimer++;
        // Geometry is recomputed every frame. The mouse position is stored for key handlers
        // (slotUnderMouse) and for the no-argument mouseReleased.
        layout(guiX, guiY);
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        this.hoveredCraftingStack = null;

        // Request recipes from server on first render
        if (!recipesRequestedGlobal) {
            // First render of any instance asks for both catalogs; later inventory changes refresh
            // them through checkInventoryChanged.
            recipesRequestedGlobal = true;
            OblikPackets.requestRecipes();
        }
        if (!ccRecipesRequestedGlobal) {
            ccRecipesRequestedGlobal = true;
            OblikPackets.requestCcRecipes();
        }
        if (!craftOpenSent) {
            // Opening the craft session happens once until onScreenClose clears the flag.
            craftOpenSent = true;
            OblikPackets.sendCraftOpen();
        }

        List<List<SkillNode>> branches = getBranches();
        // Nothing at all is drawn until skill data has arrived.
        if (branches.isEmpty()) return;

        // Everything below is pushed to z = 400 and the skill list is clipped to the panel
        // rectangle.
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0f, 0.0f, 400.0f);
        context.method_44379(panelX, panelY, panelX + panelW, panelY + panelH);

        // The scissor is disabled before the modal so the free-reset dimming can cover the whole
        // window and the modal can extend past the panel.
        if (confirmSkillId != null || confirmFreeReset) {
            renderScrollableContent(context, tr, mouseX, mouseY, branches);
            context.method_44380();
            renderConfirmOverlay(context, tr, screen, mouseX, mouseY);
        } else {
            renderScrollableContent(context, tr, mouseX, mouseY, branches);
            context.method_44380();
        }

        // Скролл-бар (когда контент длиннее области)
        if (maxScroll > 0) {
            // Thumb height is proportional to the visible share, at least 10 px. With panelH 64
            // and totalH 217, thumbH = max(10, (int)(64 * 0.295)) = 18. thumbY moves over the
            // remaining 46 px as scroll goes from 0 to maxScroll.
            int barX = panelX + panelW - skillBarW - 1;
            int totalH = computeTotalHeight(branches);
            float cr = (float) panelH / totalH;
            int thumbH = Math.max(10, (int)(panelH * cr));
            int thumbY = panelY + (int)((panelH - thumbH) * (scroll / maxScroll));
            this.skillBarX = barX;
            this.skillTrackY = panelY;
            this.skillTrackH = panelH;
            this.skillThumbY = thumbY;
            this.skillThumbH = thumbH;
            drawFatScrollbar(context, barX, panelY, skillBarW, panelH, thumbY, thumbH, draggingSkillThumb);
        } else {
            this.skillBarX = -1;
        }

        // Points badge
        renderPointsBadge(context, tr, mouseX, mouseY);

        // Окно крафта
        if (windowOpen) {
            // renderCraftingWindow also resets and sets the recipe hover fields and calls
            // checkInventoryChanged, so both only happen while the window is open.
            renderCraftingWindow(context, tr, mouseX, mouseY);
        }

        // Player inventory
        renderPlayerInventory(context, mouseX, mouseY);

        // Vanilla crafting grid
        renderVanillaCrafting(context, mouseX, mouseY);

        // Drag-and-drop overlay — ghost item под курсором
        drawDragOverlay(context);

        // Pops the z = 400 translation; the custom tooltips below push their own higher z.
        context.method_51448().method_22909();

        // Custom tooltips after the matrix pop
        if (windowOpen) {
            // Tooltip priority: a hovered decor button, then a main filter button, then a hovered
            // recipe item, then a hovered queue slot on tab 1. Filter tooltips only show when no
            // recipe cell is hovered.
            var tr2 = class_310.method_1551().field_1772;
            // The decor tooltip text is the hovered DecorFilter's tooltip field.
            if (hoveredDecorFilter != null && this.hoveredItemStack == null) {
                // Hovered decor filter button
                for (var df : DECOR_FILTERS) {
                    if (df.id().equals(hoveredDecorFilter)) {
                        renderCustomTooltip(context, tr2, List.of(df.tooltip()), mouseX, mouseY);
                        break;
                    }
                }
            }
            // Tooltip for main filter buttons (Все, категории)
            else if (hoveredFilter >= 0 && this.hoveredItemStack == null) {
                // Tab 1 shows the MMO_FILTERS label. Tab 0 shows fixed texts for buttons 0 and 1
                // and the category display name for 2 and above; an index past the categories
                // shows nothing.
                String tip = null;
                if (panelTab == 1 && hoveredFilter < MMO_FILTERS.length) {
                    tip = MMO_FILTERS[hoveredFilter][1];
                } else if (panelTab == 0) {
                    var cats = CraftingClientState.ccCategories;
                    if (hoveredFilter == 0) tip = "Ванильные крафты";
                    else if (hoveredFilter == 1) tip = "Все категории";
                    else if (hoveredFilter - 2 < cats.size()) tip = cats.get(hoveredFilter - 2).displayName();
                }
                if (tip != null) renderCustomTooltip(context, tr2, List.of(tip), mouseX, mouseY);
            }
            // Tooltip for hovered crafting/queue item
            else if (this.hoveredItemStack != null) {
                List<String> lines = buildCraftingTooltipStrings();
                if (lines != null && !lines.isEmpty()) {
                    renderCustomTooltip(context, tr2, lines, mouseX, mouseY);
                }
            } else if (hoveredQueueSlot >= 0 && panelTab == 1) {
                // Queue tooltip for MMO tab
                List<String> lines = buildQueueTooltipStrings(hoveredQueueSlot);
                if (lines != null && !lines.isEmpty()) {
                    renderCustomTooltip(context, tr2, lines, mouseX, mouseY);
                }
            }
        }

        // Тултип с описанием скилла под курсором
        if (hoveredSkillId != null && confirmSkillId == null) {
            // The skill tooltip shows the node name first (when found) and then the description
            // lines. It is hidden while the learn modal is open.
            List<String> desc = SkillDescriptions.get(hoveredSkillId);
            if (!desc.isEmpty()) {
                List<String> tip = new java.util.ArrayList<>(desc.size() + 1);
                String name = findNodeDisplayName(hoveredSkillId);
                if (name != null) tip.add(name);
                tip.addAll(desc);
                renderCustomTooltip(context, tr, tip, mouseX, mouseY);
            }
        }
        // Tooltip для заблокированного branch-таба (hidden без learned-узлов)
        if (hoveredInaccessibleBranch >= 0 && confirmSkillId == null) {
            // Locked branch rows explain how the branch is obtained instead of opening.
            renderCustomTooltip(context, tr, List.of(
                    BRANCH_NAMES[hoveredInaccessibleBranch],
                    "§7Выдаётся определённой роли",
                    "§8Нужен одобренный топик персонажа",
                    "§8и заявка в разделе поощрений"
            ), mouseX, mouseY);
        }
        // The reset button tooltip is only shown while the button is visible and no modal is open.
        if (freeResetBtnX >= 0 && SkillClientState.hasData && !SkillClientState.freeResetUsed
                && confirmSkillId == null && !confirmFreeReset) {
            if (mouseX >= freeResetBtnX && mouseX < freeResetBtnX + freeResetBtnW
                    && mouseY >= freeResetBtnY && mouseY < freeResetBtnY + freeResetBtnH) {
                renderCustomTooltip(context, tr, List.of("Сбросить очки"), mouseX, mouseY);
            }
        }
    }

    /**
     * Draws either the branch list or the node list of the opened branch, offset by scroll. It
     * also resets and sets hoveredRow, hoveredSkillId and hoveredInaccessibleBranch for the
     * tooltips and clicks that follow.
     */
    private void renderScrollableContent(class_332 context, class_327 tr,
                                         int mouseX, int mouseY, List<List<SkillNode>> branches) {
        // The scroll limit is refreshed from the same height function that mouseClicked's layout
        // mirrors.
        int totalH = computeTotalHeight(branches);
        maxScroll = Math.max(0, totalH - innerH);
        if (scroll > maxScroll) scroll = maxScroll;
        if (scroll < 0) scroll = 0;

        // Hover fields are cleared each frame so a row that scrolled away stops counting as
        // hovered.
        hoveredRow = -1;
        hoveredInaccessibleBranch = -1;
        hoveredSkillId = null;
        // Rows are laid out from innerY shifted up by the scroll offset.
        int curY = innerY - (int) scroll;

        // Animated glow for state 1
        float glowAlpha = (float)(Math.sin(pulseTimer * 0.08) * 0.3 + 0.7);

        // Курсор над кнопкой сброса очков — строки веток не подсвечиваются
        boolean overFreeReset = freeResetBtnX >= 0
                && mouseX >= freeResetBtnX && mouseX < freeResetBtnX + freeResetBtnW
                && mouseY >= freeResetBtnY && mouseY < freeResetBtnY + freeResetBtnH;

        // Branch list mode: fixed-height rows in visibleBranchIndices order.
        if (openedBranch < 0) {
            // Список веток: подбираем видимые и отрисовываем с индексированным row
            java.util.List<Integer> visible = visibleBranchIndices(branches);
            // vi is the display position and i the branch index; BRANCH_NAMES, BRANCH_ICONS and
            // BRANCH_ADMIN are indexed by i.
            for (int vi = 0; vi < visible.size(); vi++) {
                int i = visible.get(vi);
                int rowTop = curY;
                boolean locked = isBranchInaccessible(i, branches);
                boolean vis = rowTop + BRANCH_ROW_H > panelY && rowTop < panelY + panelH;
                boolean overContentArea = mouseY >= panelY && mouseY < panelY + panelH;
                // Hover requires the cursor inside the panel vertically as well, so rows clipped
                // by the scissor cannot be hovered. It is suppressed while the cursor is over the
                // free-reset button.
                boolean hovered = vis && overContentArea && !overFreeReset
                        && mouseX >= innerX && mouseX <= innerX + innerW
                        && mouseY >= rowTop && mouseY < rowTop + BRANCH_ROW_H;
                if (hovered) {
                    if (locked) hoveredInaccessibleBranch = i;
                    else hoveredRow = i;
                }
                if (vis) {
                    int rx = innerX, ry = rowTop, rw = innerW, rh = BRANCH_ROW_H;
                    int bgColor, sdColor;
                    if (locked) {
                        bgColor = 0xFF1F1B17;
                        sdColor = 0xFF2E2A22;
                    } else if (hovered) {
                        bgColor = 0xFF4E4538;
                        sdColor = 0xFF6A5A40;
                    } else {
                        bgColor = 0xFF3E352A;
                        sdColor = 0xFF4A3E30;
                    }
                    fillRounded(context, rx, ry, rx + rw, ry + rh, bgColor);
                    borderRounded(context, rx, ry, rx + rw, ry + rh, sdColor);

                    // Иконка (32x32 ресурс, рисуем как 16x16) — всегда, заблокированные приглушены
                    int iconX = rx + 4;
                    // The 32×32 icon texture is drawn at 16×16 and centred vertically. Locked
                    // branches are tinted darker, and the tint is reset right after so later draws
                    // are not affected.
                    int iconY = ry + (rh - 16) / 2;
                    if (i < BRANCH_ICONS.length) {
                        if (locked) RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 0.7f);
                        else RenderSystem.setShaderColor(1, 1, 1, 1);
                        RenderSystem.enableBlend();
                        RenderSystem.defaultBlendFunc();
                        context.method_25293(BRANCH_ICONS[i], iconX, iconY, 16, 16, 0.0F, 0.0F, 32, 32, 32, 32);
                        if (locked) RenderSystem.setShaderColor(1, 1, 1, 1);
                    }

                    // Текст справа от иконки
                    int lx = rx + 4 + 16 + 6;
                    // The text starts after the 4 px margin, the 16 px icon and a 6 px gap.
                    int textColor = locked ? 0xFF807468 : 0xFFFFFFFF;
                    drawOnDark(tr, context, BRANCH_NAMES[i], lx, ry + 4, textColor);

                    if (locked) {
                        drawOnDark(tr, context, "Выдаётся роли", lx, ry + 15, 0xFF6A5E50);
                    } else {
                        List<SkillNode> branch = branches.get(i);
                        // Progress counts every skill node of the raw branch, including nodes
                        // hidden by sub-tabs or exclusion; Alchemy therefore always reports a
                        // total of 6.
                        int total = 0, learned = 0;
                        for (SkillNode n : branch) {
                            if (n.isForkLabel || n.id == null) continue;
                            total++;
                            if (n.state == 0 || n.state == 4) learned++;
                        }
                        String progress = learned + "/" + total + " изучено";
                        drawOnDark(tr, context, progress, lx, ry + 15, 0xFFA09880);
                        // Branches flagged in BRANCH_ADMIN get a star after the progress text.
                        if (BRANCH_ADMIN[i]) {
                            int px = lx + tr.method_1727(progress) + 4;
                            drawOnDark(tr, context, "★", px, ry + 15, 0xFFE8C040);
                        }
                        // Arrow ▶
                        int arrowX = rx + rw - 12;
                        // The arrow sits 12 px from the right edge, centred on the row.
                        int arrowY = ry + (rh - 8) / 2;
                        drawOnDark(tr, context, "▶", arrowX, arrowY, 0xFF6A5A40);
                    }
                }
                curY += BRANCH_ROW_H + BRANCH_GAP;
            }
        } else if (openedBranch < branches.size()) {
            // Detail: back button
            List<SkillNode> rawNodes = branches.get(openedBranch);
            // Detail mode works on the filtered node list, so indices used in hoveredRow refer to
            // visible positions.
            List<SkillNode> nodes = visibleNodes(openedBranch, rawNodes);

            // Back button row: 16 px tall plus a 4 px gap, which mouseClicked reproduces as
            // BACK_ROW_H + 4.
            boolean backHov = mouseX >= innerX && mouseX <= innerX + innerW
                    && mouseY >= curY && mouseY < curY + 16;
            if (backHov) hoveredRow = -2;
            int bbg = backHov ? 0xFF4E4538 : 0xFF3E352A;
            int bsd = backHov ? 0xFF6A5A40 : 0xFF4A3E30;
            fillRounded(context, innerX, curY, innerX + innerW, curY + BACK_ROW_H, bbg);
            borderRounded(context, innerX, curY, innerX + innerW, curY + BACK_ROW_H, bsd);
            String backLbl = "◄ Назад";
            drawOnDark(tr, context, backLbl, innerX + 6, curY + 4, 0xFFFFFFFF);
            curY += 20;

            // Sub-tabs для Медицины (индекс 5). Два под-таба: Травник / Лекарь.
            if (openedBranch == BRANCH_MEDICINE) {
                // Two equal tabs with a 4 px gap; innerW 180 gives tabW = 88, with tabs at innerX
                // and innerX + 92.
                int tabW = (innerW - 4) / 2;
                String[] lbls = {"Травник", "Лекарь"};
                for (int t = 0; t < 2; t++) {
                    int stx = innerX + t * (tabW + 4);
                    int sty = curY;
                    int stBot = curY + 16;
                    boolean active = (medicineSubTab == t);
                    boolean sHov = mouseX >= stx && mouseX < stx + tabW
                            && mouseY >= sty && mouseY < stBot;
                    if (sHov) hoveredRow = -10 - t;
                    int sbg = active ? 0xFF4E4538 : (sHov ? 0xFF4E4538 : 0xFF3E352A);
                    int ssd = active ? 0xFF6A5A40 : 0xFF4A3E30;
                    fillRounded(context, stx, sty, stx + tabW, stBot, sbg);
                    borderRounded(context, stx, sty, stx + tabW, stBot, ssd);
                    int ltc = active ? 0xFFF0D060 : 0xFFFFFFFF;
                    int lw = tr.method_1727(lbls[t]);
                    drawOnDark(tr, context, lbls[t], stx + (tabW - lw) / 2, sty + 4, ltc);
                }
                curY += 20;
            }

            // Render nodes
            for (int i = 0; i < nodes.size(); i++) {
                // Fork labels take 14 px with no gap; skills take 20 px plus a 2 px gap.
                SkillNode node = nodes.get(i);
                int h = node.isForkLabel ? FORK_ROW_H : SKILL_ROW_H;
                int gap = node.isForkLabel ? 0 : SKILL_GAP;
                boolean vis = curY + h > panelY && curY < panelY + panelH;
                if (vis) {
                    if (node.isForkLabel) {
                        drawParchment(tr, context, node.displayName, innerX + 2, curY + 3, 0xFF2A1A0A);
                    } else {
                        int rx = innerX, rw = innerW;
                        // The skill row background reaches 1 px above and below its slot. With the
                        // 2 px gap, neighbouring rows touch but do not overlap.
                        int ry = curY - 1;
                        int rh = h + 2;
                        boolean nHov = mouseX >= rx && mouseX <= rx + rw
                                && mouseY >= ry && mouseY < ry + rh;
                        if (nHov) {
                            // hoveredRow uses 1000 + index so node hovers cannot collide with
                            // branch indices or the negative codes.
                            hoveredRow = 1000 + i;
                            hoveredSkillId = node.id;
                        }
                        int nbg = nHov ? 0xFF4E4538 : 0xFF3E352A;
                        int nsd = nHov ? 0xFF6A5A40 : 0xFF4A3E30;
                        fillRounded(context, rx, ry, rx + rw, ry + rh, nbg);
                        borderRounded(context, rx, ry, rx + rw, ry + rh, nsd);
                        // state=1: пульсирующая подсветка
                        if (node.state == 1) {
                            // Learnable nodes get a gold wash whose alpha swings with glowAlpha
                            // between about 16 and 40.
                            int g = (int)(glowAlpha * 40);
                            context.method_25294(rx + 1, ry + 1, rx + rw - 1, ry + rh - 1, (g << 24) | 0xC8A030);
                        }

                        // Icon 16x16
                        int iconX = rx + 2;
                        // The icon is centred vertically in the 20 px row, at (20-16)/2 = 2 px
                        // from the top.
                        int iconY = curY + (h - 16) / 2;
                        boolean stateLearned = (node.state == 0 || node.state == 4);
                        class_2960 icon = getSkillIcon(node.id, stateLearned);
                        if (icon != null) {
                            RenderSystem.setShaderColor(1, 1, 1, 1);
                            RenderSystem.enableBlend();
                            RenderSystem.defaultBlendFunc();
                            context.method_25293(icon, iconX, iconY, 16, 16, 0.0F, 0.0F, 32, 32, 32, 32);
                        }

                        // Вертикально центрируем текст по высоте ряда (font=8) без полей сверху/снизу
                        int nameX = rx + 24, nameY = curY + (h - 8) / 2;
                        // Text is centred for an 8 px font: (20 - 8) / 2 = 6 px down.
                        int clr = stateColor(node.state);
                        drawOnDark(tr, context, node.displayName, nameX, nameY, clr);

                        // Strikethrough state=3
                        if (node.state == 3) {
                            // State 3 gets a 1 px line across the name at mid-height.
                            int nw = tr.method_1727(node.displayName);
                            context.method_25294(nameX, curY + h / 2, nameX + nw, curY + h / 2 + 1, clr);
                        }

                        // Badge by state
                        String badge = stateBadge(node.state);
                        // Badges are right-aligned 4 px from the row edge and coloured like the
                        // state.
                        if (badge != null) {
                            int bw = tr.method_1727(badge);
                            drawOnDark(tr, context, badge, rx + rw - bw - 4, curY + (h - 8) / 2, stateColor(node.state));
                        }
                    }
                }
                curY += h + gap;
            }
        }
    }

    /**
     * Content height matching renderScrollableContent's layout. The list mode is 31 px per visible
     * branch; the detail mode adds 20 for the back row, 20 for medicine sub-tabs and each visible
     * node's row. Alchemy with neither option learned gives 20 + 6×22 + 14 = 166.
     */
    private int computeTotalHeight(List<List<SkillNode>> branches) {
        if (openedBranch < 0) return visibleBranchIndices(branches).size() * (BRANCH_ROW_H + BRANCH_GAP);
        if (openedBranch >= branches.size()) return 0;
        int h = 20;
        if (openedBranch == BRANCH_MEDICINE) h += 20; // sub-tabs row for Medicine
        List<SkillNode> nodes = visibleNodes(openedBranch, branches.get(openedBranch));
        for (SkillNode n : nodes) h += (n.isForkLabel ? FORK_ROW_H : SKILL_ROW_H) + (n.isForkLabel ? 0 : SKILL_GAP);
        return h;
    }

    /**
     * Previous left/right click on a slot, used to spot a double click within DOUBLE_CLICK_MS on
     * the same slot and button.
     */
    private long lastClickTime = 0;
    private int lastClickSlot = -1;
    private int lastClickButton = -1;

    /**
     * Draws the learn or free-reset modal over an already drawn skill list. The button geometry
     * here must match the Yes hit test at the end of mouseClicked.
     */
    private void renderConfirmOverlay(class_332 gfx, class_327 textRenderer, OblikScreen screen, int mouseX, int mouseY) {
        // Modal corners from layout(); the modal may extend past the panel.
        int sx = confirmX, sy = confirmY;
        int ex = confirmX + confirmW, ey = confirmY + confirmH;
        // The free-reset modal dims the whole window; the learn modal dims only the skill panel.
        if (confirmFreeReset) {
            class_1041 win = class_310.method_1551().method_22683();
            int sw = win.method_4486(), sh = win.method_4502();
            gfx.method_25294(0, 0, sw, sh, 0xC0000000);
        } else {
            gfx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0000000);
        }
        // Three offset translucent rectangles stacked behind the box form a soft drop shadow.
        gfx.method_25294(sx + 3, sy + 3, ex + 3, ey + 3, 0x30000000);
        gfx.method_25294(sx + 2, sy + 2, ex + 2, ey + 2, 0x50000000);
        gfx.method_25294(sx + 1, sy + 1, ex + 1, ey + 1, 0x70000000);
        gfx.method_25294(sx, sy, ex, ey, 0xF0201510);
        drawBorder(gfx, sx, sy, ex, ey, 0xFF6A5A40);
        drawBorder(gfx, sx + 1, sy + 1, ex - 1, ey - 1, 0x20FFFFFF);

        String t1 = confirmFreeReset ? "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0439 \u0441\u0431\u0440\u043e\u0441?" : "\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a?";
        // Title text is centred by measuring its width against confirmW.
        int titleY = sy + 10;
        gfx.method_51433(textRenderer, t1,
            sx + (confirmW - textRenderer.method_1727(t1)) / 2, titleY, 0xFFD4AA70, false);

        int divY = titleY + 11;
        gfx.method_25294(sx + 18, divY, ex - 18, divY + 1, 0x40FFFFFF);

        if (confirmFreeReset) {
            String l1 = "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u0432\u0441\u0435 \u043e\u0447\u043a\u0438 \u0438 \u043d\u0430\u0432\u044b\u043a\u0438?";
            String l2 = "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e \u2014 \u043e\u0434\u0438\u043d \u0440\u0430\u0437 \u043d\u0430 \u0430\u043a\u043a\u0430\u0443\u043d\u0442.";
            gfx.method_51433(textRenderer, l1,
                sx + (confirmW - textRenderer.method_1727(l1)) / 2, divY + 6, 0xFFE8DCC0, false);
            gfx.method_51433(textRenderer, l2,
                sx + (confirmW - textRenderer.method_1727(l2)) / 2, divY + 18, 0xFFE8DCC0, false);
        } else {
            if (confirmSkillName != null) {
                String nm = confirmSkillName;
                int maxW = confirmW - 20;
                // Trim the name until it fits with an ellipsis
                if (textRenderer.method_1727(nm) > maxW) {
                    // Characters are removed from the end until name + "..." fits, but at least
                    // three are kept, so a very narrow modal can still overflow.
                    while (nm.length() > 3 && textRenderer.method_1727(nm + "...") > maxW)
                        nm = nm.substring(0, nm.length() - 1);
                    nm = nm + "...";
                }
                gfx.method_51433(textRenderer, nm,
                    sx + (confirmW - textRenderer.method_1727(nm)) / 2, divY + 6, 0xFFE8DCC0, false);
            }

            String cost = "\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c: 1 \u2726";
            gfx.method_51433(textRenderer, cost,
                sx + (confirmW - textRenderer.method_1727(cost)) / 2, divY + 20, 0xFFF0D060, false);
        }

        // Two 70×18 buttons with a 10 px gap, centred and 10 px above the bottom. With confirmW
        // 180, bx1 = sx + (180-150)/2 = sx + 15 and bx2 = sx + 95.
        int btnW = 70, btnH = 18, gap = 10;
        int bx1 = sx + (confirmW - btnW * 2 - gap) / 2;
        int bx2 = bx1 + btnW + gap;
        int by  = ey - btnH - 10;

        boolean hoverYes = mouseX >= bx1 && mouseX < bx1 + btnW
            && mouseY >= by && mouseY < by + btnH;
        boolean hoverNo = mouseX >= bx2 && mouseX < bx2 + btnW
            && mouseY >= by && mouseY < by + btnH;

        // Hovered buttons brighten their fill, border and text by different amounts instead of
        // switching to fixed colours.
        int yesBg     = hoverYes ? brighten(0xFF2A3A1A, 0.35f) : 0xFF2A3A1A;
        int yesBd     = hoverYes ? brighten(0xFF5A8A30, 0.30f) : 0xFF5A8A30;
        int yesText   = hoverYes ? brighten(0xFF7ABA40, 0.25f) : 0xFF7ABA40;
        int noBg      = hoverNo  ? brighten(0xFF3A1A1A, 0.35f) : 0xFF3A1A1A;
        int noBd      = hoverNo  ? brighten(0xFF8A3030, 0.30f) : 0xFF8A3030;
        int noText    = hoverNo  ? brighten(0xFFC06060, 0.25f) : 0xFFC06060;

        gfx.method_25294(bx1, by, bx1 + btnW, by + btnH, yesBg);
        drawBorder(gfx, bx1, by, bx1 + btnW, by + btnH, yesBd);
        String lY = confirmFreeReset ? "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c" : "\u0418\u0437\u0443\u0447\u0438\u0442\u044c";
        gfx.method_51433(textRenderer, lY,
            bx1 + (btnW - textRenderer.method_1727(lY)) / 2, by + (btnH - 8) / 2, yesText, false);

        gfx.method_25294(bx2, by, bx2 + btnW, by + btnH, noBg);
        drawBorder(gfx, bx2, by, bx2 + btnW, by + btnH, noBd);
        String lN = "\u041e\u0442\u043c\u0435\u043d\u0430";
        gfx.method_51433(textRenderer, lN,
            bx2 + (btnW - textRenderer.method_1727(lN)) / 2, by + (btnH - 8) / 2, noText, false);
    }

    /**
     * Moves each RGB channel toward 255 by the given fraction and keeps alpha. For example 0x2A
     * with 0.35 gives 42 + (int)(213 × 0.35) = 42 + 74 = 116, which is 0x74.
     */
    private static int brighten(int argb, float factor) {
        int alpha = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        r = Math.min(255, r + (int)((255 - r) * factor));
        g = Math.min(255, g + (int)((255 - g) * factor));
        b = Math.min(255, b + (int)((255 - b) * factor));
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Handles a click with gui-relative coordinates. With no modal open it tries, in order: the
     * reset button, the recipe window, an active drag, the screen's own actions, a throw outside
     * the content, the skill scrollbar, slots, the window toggle and the skill list. With a modal
     * open any click closes it.
     */
    @Override
    public boolean mouseClicked(int texMX, int texMY, int button, int guiX, int guiY, OblikScreen screen) {
        // Branches are built before the early checks; layout refreshes rectangles in case the gui
        // moved since the last frame.
        List<List<SkillNode>> branches = getBranches();
        layout(guiX, guiY);
        // Every rectangle from layout() is absolute, so the texture coordinates are shifted back
        // by the gui origin.
        int mx = texMX + guiX, my = texMY + guiY;

        if (confirmSkillId == null && !confirmFreeReset) {
            // The reset button only reacts while it is visible and the one-time reset is unused.
            if (freeResetBtnX >= 0 && SkillClientState.hasData && !SkillClientState.freeResetUsed) {
                if (mx >= freeResetBtnX && mx < freeResetBtnX + freeResetBtnW
                        && my >= freeResetBtnY && my < freeResetBtnY + freeResetBtnH) {
                    confirmFreeReset = true;
                    return true;
                }
            }

            // handleWindowClick returns true on every path, so the window consumes any click
            // inside it.
            if (windowOpen && mx >= windowX && mx <= windowX + windowW
                    && my >= windowY && my <= windowY + windowH) {
                return handleWindowClick(mx, my, screen, button);
            }

            // A second button pressed during a craft drag is swallowed; its release is then
            // handled by finishCraftRelease as a wrong-button release.
            if (craftDragging) {
                resetDoubleClick();
                return true;
            }

            if (screen.mouseClickedActions(texMX, texMY, button)) {
                resetDoubleClick();
                return true;
            }

            // Clicking outside the GUI area throws out the carried stack
            if ((button == 0 || button == 1) && (texMX < CONTENT_X1 || texMX > CONTENT_X2 || texMY < CONTENT_Y1 || texMY > CONTENT_Y2)) {
                // Right click sends action 3 and left click action 4, for slot ref 46, which lies
                // outside the 0–45 range of real slots. This needs the CRAFT_KEYS capability;
                // without it the click continues to the handlers below.
                resetDoubleClick();
                class_1799 craftCur = CraftingClientState.craftCursor;
                if (craftCur != null && !craftCur.method_7960() && OblikCaps.has(OblikCaps.CRAFT_KEYS)) {
                    int btn = (button == 1) ? 3 : 4;
                    OblikPackets.sendCraftClick(46, 0, btn, 0);
                    return true;
                }
            }

            // The hit zone is widened by 3 px on each side of the thin bar. A click on the thumb
            // keeps the grab point; a click on the track first jumps so the thumb centres on the
            // cursor.
            if (button == 0 && skillBarX >= 0
                    && mx >= skillBarX - 3 && mx < skillBarX + skillBarW + 3
                    && my >= skillTrackY && my < skillTrackY + skillTrackH) {
                int grab;
                if (my >= skillThumbY && my < skillThumbY + skillThumbH) {
                    grab = my - skillThumbY;
                } else {
                    // Track jump: with a 64 px track and an 18 px thumb, usable = 46. A click 30
                    // px down the track gives f = (30 - 9) / 46 ≈ 0.46 of maxScroll.
                    grab = skillThumbH / 2;
                    int usable = skillTrackH - skillThumbH;
                    if (usable > 0) {
                        float f = (float)(my - skillTrackY - grab) / usable;
                        if (f < 0f) f = 0f;
                        if (f > 1f) f = 1f;
                        scroll = f * maxScroll;
                    }
                }
                thumbGrabOffset = grab;
                draggingSkillThumb = true;
                return true;
            }

            // Composite slot ref under the cursor, or -1.
            int slotRef = resolveSlotRef(mx, my);
            // Mouse buttons other than left and right act as slot keybinds when bound to the
            // swap-offhand key (extra 40) or a hotbar key (extra 0–8).
            if (slotRef >= 0 && button != 0 && button != 1) {
                class_315 opts = class_310.method_1551().field_1690;
                if (opts.field_1831.method_1433(button))
                    return doSwap(40, slotRef);
                for (int i = 0; i < 9; i++)
                    if (opts.field_1852[i].method_1433(button))
                        return doSwap(i, slotRef);
            }

            if (slotRef >= 0 && (button == 0 || button == 1)) {
                boolean shift = class_437.method_25442();
                long now = System.currentTimeMillis();
                // A double click needs a non-shift left click on the same non-result slot and
                // button within 250 ms with something on the cursor. The first click usually put
                // the item on the cursor through predictClick, which is what makes the second one
                // count.
                boolean doubleClick = button == 0 && !shift
                    && slotRef != 9
                    && lastClickSlot == slotRef && lastClickButton == button
                    && (now - lastClickTime) < DOUBLE_CLICK_MS
                    && !CraftingClientState.craftCursor.method_7960();
                // The previous click is recorded before any branch runs, so even the click that
                // starts a drag updates it.
                lastClickTime = now;
                lastClickSlot = slotRef;
                lastClickButton = button;

                // Pickup-all is predicted locally, then sent as action type 2.
                if (doubleClick) {
                    predictPickupAll();
                    OblikPackets.sendCraftClick(slotRef, 0, 2);
                    // Clearing the record stops a third quick click from counting as another
                    // double click.
                    lastClickTime = 0;
                    lastClickSlot = -1;
                    lastClickButton = -1;
                    return true;
                }

                // With an item on the cursor, a plain left/right press only starts a drag. The
                // real click is sent on release by finishCraftRelease, where a drag that touched a
                // single slot becomes an ordinary click on it.
                if (!shift && !CraftingClientState.craftCursor.method_7960() && slotRef != 9) {
                    craftDragging = true;
                    craftDragButton = button;
                    craftDragStartSlot = slotRef;
                    craftDragSlots.clear();
                    // The start slot is recorded only if it can take the cursor stack.
                    if (canDragInto(slotRef, CraftingClientState.craftCursor))
                        craftDragSlots.add(slotRef);
                    return true;
                }

                // Ref 9 is the result; grid refs 0–8 go straight through, and inventory refs are
                // shifted down by 10 and back up by handleInvSlotClick.
                if (slotRef == 9) {
                    return handleResultClick(button, shift);
                } else if (slotRef < 9) {
                    return handleGridSlotClick(slotRef, button, shift);
                } else {
                    return handleInvSlotClick(slotRef - 10, button, shift);
                }
            }

            // The toggle is tested after the slots, so a slot under the toggle wins.
            if (mx >= toggleX && mx <= toggleX + toggleW
                    && my >= toggleY && my <= toggleY + toggleH) {
                windowOpen = !windowOpen;

                // Reopening drops the cached recipe lists, which may be stale because inventory
                // checks are skipped while the window is closed.
                if (windowOpen) {
                    vanillaRecipeResults = null;
                    vanillaRecipeObjects = null;
                    mmoItemStackCache = null;
                }
                return true;
            }

            // Without skill data the skill list cannot be clicked and the click is reported as
            // unhandled.
            if (branches.isEmpty()) {
                resetDoubleClick();
                return false;
            }

            // Clicks outside the skill panel are not consumed.
            if (mx < panelX || mx > panelX + panelW || my < panelY || my > panelY + panelH) {
                resetDoubleClick();
                return false;
            }

            // The hit testing below repeats renderScrollableContent's layout; offsets changed
            // there must change here too.
            int curY = innerY - (int) scroll;

            // List mode: locked branches consume the click without opening. Opening resets the
            // scroll, and the medicine branch always opens on sub-tab 0.
            if (openedBranch < 0) {
                List<Integer> visible = visibleBranchIndices(branches);
                for (int vi = 0; vi < visible.size(); vi++) {
                    if (my >= curY && my < curY + BRANCH_ROW_H) {
                        int branchIdx = visible.get(vi);
                        if (isBranchInaccessible(branchIdx, branches)) return true;
                        openedBranch = branchIdx;
                        scroll = 0;
                        if (openedBranch == BRANCH_MEDICINE) medicineSubTab = 0;
                        return true;
                    }
                    curY += BRANCH_ROW_H + BRANCH_GAP;
                }
            } else {
                if (openedBranch >= branches.size()) {
                    resetDoubleClick();
                    return false;
                }

                // The back row is 16 px tall and returns to the branch list with the scroll reset.
                if (my >= curY && my < curY + BACK_ROW_H) {
                    openedBranch = -1;
                    scroll = 0;
                    return true;
                }
                // 16 + 4 reproduces the 20 px advance used by the renderer.
                curY += BACK_ROW_H + 4;

                // Inside the medicine tab row, a click on a tab switches the sub-tab and resets
                // the scroll. A click in the gap between tabs is consumed without effect.
                if (openedBranch == BRANCH_MEDICINE && my >= curY && my < curY + 16) {
                    int tabW = (innerW - 4) / 2;
                    for (int s = 0; s < 2; s++) {
                        int tx = innerX + s * (tabW + 4);
                        if (mx >= tx && mx < tx + tabW) {
                            medicineSubTab = s;
                            scroll = 0;
                            return true;
                        }
                    }
                    return true;
                } else if (openedBranch == BRANCH_MEDICINE) {
                    // Outside the tab row the node layout still starts 20 px lower.
                    curY += 16 + 4;
                }

                // The node list must be filtered the same way as in the renderer so positions line
                // up.
                List<SkillNode> nodes = visibleNodes(openedBranch, branches.get(openedBranch));
                for (SkillNode node : nodes) {
                    int h = node.isForkLabel ? FORK_ROW_H : SKILL_ROW_H;
                    int gap = node.isForkLabel ? 0 : SKILL_GAP;
                    // Only learnable (state 1) nodes open the learn modal. The hit zone here is
                    // the 20 px slot, 1 px narrower at each end than the hover rectangle.
                    if (!node.isForkLabel && my >= curY && my < curY + h) {
                        if (node.state == 1) {
                            confirmSkillId = node.id;
                            confirmSkillName = node.displayName;
                            return true;
                        }
                    }
                    curY += h + gap;
                }
            }

            resetDoubleClick();
            return false;
        }

        // Modal open: only the Yes button sends a packet (reset or learn). Any click, including on
        // Cancel or outside, then closes the modal and is consumed.
        int btnW = 70, btnH = 18, gap = 10;
        int bx1 = confirmX + (confirmW - btnW * 2 - gap) / 2;
        int by = confirmY + confirmH - btnH - 10;
        // Bounds here are inclusive, one pixel wider than the renderer's hover test.
        if (my >= by && my <= by + btnH) {
            if (mx >= bx1 && mx <= bx1 + btnW) {
                if (confirmFreeReset) {
                    OblikPackets.sendFreeReset();
                } else {
                    OblikPackets.sendLearnSkill(confirmSkillId);
                }
            }
        }
        // Both modal kinds are cleared together regardless of which one was open.
        confirmSkillId = null;
        confirmSkillName = null;
        confirmFreeReset = false;
        return true;
    }

    /**
     * Routes a wheel event, in order of precedence, to the filter strip, the decor bar, the recipe
     * list or the skill list. mouseX/mouseY are compared directly with the absolute rectangles
     * from layout().
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount, int guiX, int guiY, OblikScreen screen) {
        layout(guiX, guiY);
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Same filter count as renderCraftingWindow: two fixed buttons plus categories on tab 0,
        // MMO_FILTERS rows on tab 1.
        int filtersTotal = (panelTab == 0) ? (2 + CraftingClientState.ccCategories.size()) : MMO_FILTERS.length;
        int filterY = wnTabsY + wnTabsH + 2;
        // Over the filter strip each notch moves exactly one button; only the sign of amount is
        // used. With 9 workshop filters and 4 visible the target stays within 0..5.
        if (windowOpen && filtersTotal > 0 && my >= filterY && my < filterY + wnFilterSz
                && mx >= wnInnerX && mx < wnInnerX + wnInnerW) {
            int visible = (filterVisibleCountCache > 0) ? filterVisibleCountCache : 1;
            int maxOff = Math.max(0, filtersTotal - visible);

            // Positive amount (wheel up) scrolls toward the first filter.
            float step = (amount > 0) ? -1.0f : 1.0f;
            float next = filterScrollTarget + step;
            if (next < 0f) next = 0f;
            if (next > maxOff) next = (float) maxOff;
            filterScrollTarget = next;
            return true;
        }

        // Decor bar y mirrors the renderer: the filter strip height when any filters exist, then
        // the search bar plus 2 px.
        int decorY = filterY + (filtersTotal > 0 ? (wnFiltersH + 2) : 0) + wnSearchH + 2;
        if (windowOpen && isDecorCategoryActive() && my >= decorY && my < decorY + 12
                && mx >= wnInnerX && mx < wnInnerX + wnInnerW) {
            class_327 tr = class_310.method_1551().field_1772;
            int contentW = decorSubContentWidth(tr);
            // The decor bar scrolls 12 px per unit of amount, clamped to the content overhang.
            int maxScroll = Math.max(0, contentW - decorSubViewportWidth(wnInnerW));
            decorSubScrollTarget = Math.max(0f, Math.min(maxScroll, decorSubScrollTarget - (float) amount * 12f));
            return true;
        }

        // Anywhere else in the window scrolls the recipe grid by 12 px per unit.
        if (windowOpen && mx >= windowX && mx <= windowX + windowW
                && my >= windowY && my <= windowY + windowH) {
            recipeScroll = Math.max(0, Math.min(recipeScroll - (float) amount * 12, maxRecipeScroll));
            return true;
        }

        if (mx < panelX || mx > panelX + panelW || my < panelY || my > panelY + panelH)
            return false;
        // The skill list scrolls 15 px per unit and only when the cursor is over the panel.
        scroll = Math.max(0, Math.min(scroll - (float) amount * 15, maxScroll));
        return true;
    }

    /**
     * Tab key presses are never consumed by this panel.
     */
    @Override
    public boolean handleTabKey() {
        return false;
    }

    /**
     * Searches a freshly built branch tree for a skill's name; returns null when no non-label node
     * has the id. id must be non-null.
     */
    private String findNodeDisplayName(String id) {
        for (List<SkillNode> branch : getBranches()) {
            for (SkillNode n : branch) {
                if (!n.isForkLabel && id.equals(n.id)) return n.displayName;
            }
        }
        return null;
    }

    /**
     * Name and badge colour for each node state code; unknown codes look like code 2.
     */
    private static int stateColor(int s) {
        switch (s) {
            case 0:
                return 0xFF4A7A28;
            case 1:
                return 0xFF9A7A20;
            case 2:
                return 0xFF8A7A68;
            case 3:
                return 0xFFAA8888;
            case 4:
                return 0xFF7050A0;
            case 5:
                return 0xFF9080A0;
            default:
                return 0xFF8A7A68;
        }
    }
    /**
     * Badge text by state: a tick for learned (0), the point cost for learnable (1), a star for
     * admin-learned (4), and none otherwise.
     */
    private static String stateBadge(int s) {
        switch (s) {
            case 0:
                return "\u2713";
            case 1:
                return "1\u2600";
            case 4:
                return "\u2605";
            default:
                return null;
        }
    }

    /**
     * Writes the current regions table to the clipboard as a JSON object keyed by ELEM_NAMES, with
     * PARAM_COUNT values per element. For example the confirm row becomes  "SK_CONFIRM": {"W":180,
     * "H":84},
     */
    static void copyJson() {
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            sb.append("  \"").append(ELEM_NAMES[i]).append("\": {");
            for (int j = 0; j < PARAM_COUNT[i]; j++) {
                if (j > 0) sb.append(", ");
                sb.append("\"").append(PARAM_LABELS[i][j]).append("\":").append(r[j]);
            }
            sb.append("}");
            if (i < regions.length - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    // ─── Слоты очереди крафта ──────────────────────────
    private int queueSlotsX = -1, queueSlotsY = -1;
    /**
     * Queue slots are 18 px squares with a 1 px gap, five in a row, so the row is 94 px wide.
     * Their origin is written by renderQueueBar and stays -1 until the bar is first drawn.
     */
    private int queueSlotSz = 18, queueSlotGap = 1;

    /**
     * Outlines every regions element and prints the selected element's parameters, for tuning the
     * layout table. It is skipped while OblikScreen.globalDebugElem is non-negative.
     */
    private void renderDebug(class_332 g, int guiX, int guiY, int mouseX, int mouseY) {
        // debugElem is clamped before it indexes PARAM_COUNT, PARAM_LABELS and regions.
        if (OblikScreen.globalDebugElem >= 0) return;
        if (debugElem < 0 || debugElem >= regions.length) debugElem = 0;
        layout(guiX, guiY);
        // Подписи параметров на кнопках-лейблах
        if (TabCharacter.lblBtns != null) {
            // The first PARAM_COUNT labels go on the label buttons and the rest show "_", five
            // buttons in all.
            for (int i = 0; i < Math.min(5, PARAM_COUNT[debugElem]); i++)
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470(PARAM_LABELS[debugElem][i]));
            for (int i = PARAM_COUNT[debugElem]; i < 5; i++)
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470("_"));
        }

        // Предвычисляем размеры тулбара (нужны для вспомогательных координат)
        int dbgTabsY = wnTabsY, dbgTabsH = wnTabsH;
        // Toolbar sub-rectangles are worked out here because layout() does not store the y of the
        // filters, search and list.
        int dbgCurY = dbgTabsY + dbgTabsH + 2; // после fixedTabs + gap
        int dbgFiltersY = dbgCurY, dbgFiltersH = wnFiltersH;
        if (panelTab == 1) dbgCurY += wnFiltersH + 2;
        int dbgSearchY = dbgCurY, dbgSearchH = wnSearchH;
        dbgCurY += wnSearchH + 2;
        int dbgListY = dbgCurY, dbgListH = wnInnerY + wnInnerH - wnListMB - dbgCurY;

        // One fill and one border colour per regions row, in regions order; both arrays must stay
        // as long as rects.
        int[] fills = {
            822030384, 811634943, 822042879, 821088352, 811663274,
            805371903, 822083328, 822018303, 805371648, 822050816,
            816512938, 822070368, 822067280, 822061632, 822057264,
            822052896, 822048528, 822044160, 820925696, 819807232,
            822051071, 813760384, 1090469952, 1090486336, 1090502720,
            1090518848, 1086390080, 1082195776, 1078001536, 1078001600, 1078001663
        };
        int[] borders = {
            -53200, -10448641, -40705, -995232, -10420310,
            -16711681, -256, -65281, -16711936, -32768,
            -5570646, -13216, -16304, -21952, -26320,
            -30688, -35056, -39424, -1157888, -2276352,
            -32513, -8323200, -49088, -32704, -16320,
            -192, -4128960, -8323264, -12517504, -12517440, -12517377
        };

        // The inventory outline covers all 27 cells: with cell 20 and gap 4 it is 9×20 + 8×4 = 212
        // wide and 3×20 + 2×4 = 68 tall.
        int invW = 9 * vcInvCellSz + 8 * vcInvGap;
        int invH = 3 * vcInvCellSz + 2 * vcInvGap;
        int[][] rects = {
            {panelX, panelY, panelW, panelH},
            {innerX, innerY, innerW, innerH},
            {confirmX, confirmY, confirmW, confirmH},
            {pointsX, pointsY, pointsW, pointsH},
            {windowX, windowY, windowW, windowH},
            {wnInnerX, wnInnerY, wnInnerW, wnInnerH},
            {wnInnerX, dbgTabsY, wnInnerW, dbgTabsH},
            {wnInnerX, dbgFiltersY, wnInnerW, dbgFiltersH},
            {wnInnerX, dbgSearchY, wnInnerW, dbgSearchH},
            {wnInnerX, dbgListY, wnInnerW, Math.max(0, dbgListH)},
            {toggleX, toggleY, toggleW, toggleH},
            {vcGX[0], vcGY[0], vcGSz[0], vcGSz[0]},
            {vcGX[1], vcGY[1], vcGSz[1], vcGSz[1]},
            {vcGX[2], vcGY[2], vcGSz[2], vcGSz[2]},
            {vcGX[3], vcGY[3], vcGSz[3], vcGSz[3]},
            {vcGX[4], vcGY[4], vcGSz[4], vcGSz[4]},
            {vcGX[5], vcGY[5], vcGSz[5], vcGSz[5]},
            {vcGX[6], vcGY[6], vcGSz[6], vcGSz[6]},
            {vcGX[7], vcGY[7], vcGSz[7], vcGSz[7]},
            {vcGX[8], vcGY[8], vcGSz[8], vcGSz[8]},
            {vcResultX, vcResultY, vcResultSz, vcResultSz},
            {vcInvX, vcInvY, invW, invH},
            {vcHbX[0], vcHbY[0], vcHbSz[0], vcHbSz[0]},
            {vcHbX[1], vcHbY[1], vcHbSz[1], vcHbSz[1]},
            {vcHbX[2], vcHbY[2], vcHbSz[2], vcHbSz[2]},
            {vcHbX[3], vcHbY[3], vcHbSz[3], vcHbSz[3]},
            {vcHbX[4], vcHbY[4], vcHbSz[4], vcHbSz[4]},
            {vcHbX[5], vcHbY[5], vcHbSz[5], vcHbSz[5]},
            {vcHbX[6], vcHbY[6], vcHbSz[6], vcHbSz[6]},
            {vcHbX[7], vcHbY[7], vcHbSz[7], vcHbSz[7]},
            {vcHbX[8], vcHbY[8], vcHbSz[8], vcHbSz[8]},
        };

        // The selected element's border is drawn with -1 (all bits set) instead of its own colour
        // so it stands out.
        for (int i = 0; i < rects.length; i++) {
            int bc = (i == debugElem) ? -1 : borders[i];
            g.method_25294(rects[i][0], rects[i][1], rects[i][0] + rects[i][2], rects[i][1] + rects[i][3], fills[i]);
            drawBorder(g, rects[i][0], rects[i][1], rects[i][0] + rects[i][2], rects[i][1] + rects[i][3], bc);
        }

        // Текстовая полоса с отладкой
        g.method_25294(2, 2, 220, 78, 0xCC000000);
        // The text block lists the label and raw value of each parameter, then the resolved size
        // and position.
        class_327 f = class_310.method_1551().field_1772;
        g.method_51433(f, "CRAFT " + ELEM_NAMES[debugElem] + " [" + debugElem + "]", 4, 4, 0xFFFFFF, false);
        for (int i = 0; i < PARAM_COUNT[debugElem]; i++)
            g.method_51433(f, PARAM_LABELS[debugElem][i] + ": " + regions[debugElem][i], 110, 16 + i * 11, 0xCCCCCC, false);
        int[] cr = rects[debugElem];
        g.method_51433(f, "=> " + cr[2] + "x" + cr[3] + " @ " + cr[0] + "," + cr[1], 4, 56, 0xFF88CC88, false);
        g.method_51433(f, "Tab=next (0-" + (regions.length-1) + ")", 4, 68, 0x888888, false);
    }


    /** Звук щелчка UI */
    private static void uiClick() {
        // Plays the UI click sound at pitch 1.0; called after each window action that changed
        // something or was accepted.
        class_310.method_1551().method_1483().method_4873(class_1109.method_47978(
            class_3417.field_15015, 1.0f));
    }

    // ─── Клики по окну рецептов ────────────────────
    private boolean handleWindowClick(int mx, int my, OblikScreen screen, int button) {
        // ── Полоса прокрутки рецептов (клик по треку/ползунку) ──
        if (button == 0 && recipeBarX >= 0 &&
                mx >= recipeBarX - 3 && mx < recipeBarX + recipeBarW + 3 &&
                my >= recipeTrackY && my < recipeTrackY + recipeTrackH) {
            // Clicking on the thumb keeps the grab offset. The track jump uses the same formula as
            // the skill bar, so the thumb lands centred on the cursor.
            if (my >= recipeThumbY && my < recipeThumbY + recipeThumbH) {
                thumbGrabOffset = my - recipeThumbY; // клик по ползунку — тащим
            } else {
                thumbGrabOffset = recipeThumbH / 2; // клик по треку — прыжок, ползунок под курсор
                // Without spare track (thumb as tall as the track) a track click only starts the
                // drag.
                int usable = recipeTrackH - recipeThumbH;
                if (usable > 0) {
                    float ratio = (float)(my - recipeTrackY - thumbGrabOffset) / usable;
                    recipeScroll = Math.max(0f, Math.min(1f, ratio)) * maxRecipeScroll;
                }
            }
            // The drag flag is set in both cases so mouseDragged keeps moving the list.
            draggingRecipeThumb = true;
            return true;
        }

        // Фиксированные вкладки в toolbar — ровно пополам
        int wnTabsW = wnInnerW / 2;
        // The two tabs split wnInnerW in half and are tested against the tab row's rectangle.
        if (my >= wnTabsY && my < wnTabsY + wnTabsH) {
            if (mx >= wnInnerX && mx < wnInnerX + wnTabsW) {
                // Switching tabs resets scroll, filter, filter-strip and decor scroll, sub-filters
                // and both caches. Clicking the already active tab only plays the sound.
                if (panelTab != 0) { panelTab = 0; recipeScroll = 0f; activeFilter = 0; filterScrollTarget = filterScrollDisplay = 0f; filterScrollOffset = 0; decorSubFilter = "all"; decorSubScrollTarget = decorSubScrollDisplay = 0f; invalidateVanillaCache(); mmoItemStackCache = null; verstakCacheFilter = -1; mmoItemStackCacheFilter = -1; mmoSubFilter = 0; mmoSubFilterCache = -1; }
                uiClick();
                return true;
            } else if (mx >= wnInnerX + wnTabsW && mx < wnInnerX + wnInnerW) {
                if (panelTab != 1) { panelTab = 1; recipeScroll = 0f; activeFilter = 0; filterScrollTarget = filterScrollDisplay = 0f; filterScrollOffset = 0; decorSubFilter = "all"; decorSubScrollTarget = decorSubScrollDisplay = 0f; invalidateVanillaCache(); mmoItemStackCache = null; verstakCacheFilter = -1; mmoItemStackCacheFilter = -1; mmoSubFilter = 0; mmoSubFilterCache = -1; }
                uiClick();
                return true;
            }
        }

        // Позиция фильтров (зависит от таба — фиксированные + CC категории)
        int curY = wnTabsY + wnTabsH + 2;
        // Same filter count as the renderer.
        int filtersTotalClick = panelTab == 0 ? 2 + CraftingClientState.ccCategories.size() : MMO_FILTERS.length;
        // Only the strip's button height (wnFilterSz) is hit-tested, not the full wnFiltersH row.
        if (filtersTotalClick > 0 && my >= curY && my < curY + wnFilterSz) {
            // Arrow and visible-count values are from the last frame's render.
            int filtArrowW = filterArrowWCache;
            int visCount = filterVisibleCountCache;
            int total = filtersTotalClick;
            int maxOff = Math.max(0, total - visCount);
            // Стрелки
            if (filterArrowLXCache >= 0 && mx >= filterArrowLXCache && mx < filterArrowLXCache + filtArrowW) {
                // An arrow click steps the target by one button, but only when scrolling that way
                // is possible; otherwise the click falls through to the buttons.
                if (filterScrollTarget > 0.001f) { filterScrollTarget = Math.max(0, filterScrollTarget - 1); uiClick(); return true; }
            }
            if (filterArrowRXCache >= 0 && mx >= filterArrowRXCache && mx < filterArrowRXCache + filtArrowW) {
                if (filterScrollTarget < maxOff - 0.001f) { filterScrollTarget = Math.min(maxOff, filterScrollTarget + 1); uiClick(); return true; }
            }
            // Фильтры
            if (filterStartXCache >= 0) {
                // Clicks outside the visible strip between the arrows are ignored.
                int filterStartX = filterStartXCache;
                int filterEndX = filterStartX + filterTotalVisWCache;
                if (mx >= filterStartX && mx < filterEndX) {
                    for (int i = 0; i < total; i++) {
                        // Button x uses the eased display offset like the renderer, so a click
                        // during the animation hits the button where it is drawn. With start 100,
                        // step 24 and display 1.5, button 3 sits at 100 + 1.5×24 = 136.
                        int fx = Math.round(filterStartX + (i - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
                        if (fx + wnFilterSz < filterStartX || fx > filterEndX) continue;
                        if (mx >= fx && mx < fx + wnFilterSz) {
                            activeFilter = i;
                            // Picking any filter that is not the decor category resets the decor
                            // sub-group and its scroll.
                            if (!isDecorCategoryActive()) { decorSubFilter = "all"; decorSubScrollTarget = decorSubScrollDisplay = 0f; }
                            recipeScroll = 0f;
                            // Both tab caches are dropped even when the same filter is clicked
                            // again.
                            mmoItemStackCache = null;
                            invalidateVanillaCache();
                            uiClick();
                            return true;
                        }
                    }
                }
            }
        }
        // The search box y is found by skipping the filter row whether or not a button was hit.
        if (filtersTotalClick > 0) curY += wnFiltersH + 2;

        // Поиск
        if (searchBarX >= 0 && mx >= searchBarX && mx < searchBarX + searchBarW && my >= searchBarY && my < searchBarY + searchBarH) {
            // Focusing puts the caret at the end and restarts the blink phase.
            searchFocused = true;
            searchFocusTime = class_156.method_658();
            searchCursorPos = searchQuery.length();
            return true;
        } else {
            // Any window click that gets here outside the search box removes focus.
            searchFocused = false;
        }
        curY += wnSearchH + 2;

        // Декоративные подфильтры — клик по сегментам
        if (isDecorCategoryActive()) {
            // The decor bar is 12 px tall. Its arrows are 10 px wide and tested before the
            // buttons; clicks elsewhere in the bar are consumed.
            if (mx >= wnInnerX && mx < wnInnerX + wnInnerW && my >= curY && my < curY + 12) {
                // Arrow clicks scroll by a page through moveDecorSubfilters.
                if (mx >= decorSubArrowLeftX && mx < decorSubArrowLeftX + 10) {
                    moveDecorSubfilters(-1, wnInnerW);
                    return true;
                }
                if (mx >= decorSubArrowRightX && mx < decorSubArrowRightX + 10) {
                    moveDecorSubfilters(1, wnInnerW);
                    return true;
                }
                // Button x positions come from the last render, including buttons scrolled past
                // the visible area.
                for (int si = 0; si < DECOR_FILTERS.length; si++) {
                    int sx = decorSubSegX[si]; int sw = decorSubSegW[si];
                    if (mx >= sx && mx < sx + sw) {
                        String next = DECOR_FILTERS[si].id();
                        if (!next.equals(decorSubFilter)) { decorSubFilter = next; recipeScroll = 0f; invalidateVanillaCache(); }
                        uiClick();
                        return true;
                    }
                }
                return true;
            }
            curY += 14;
        }

        // MMO sub-filters
        if (panelTab == 1 && mmoSubBarY >= 0 && my >= mmoSubBarY && my < mmoSubBarY + mmoSubBarH) {
            // The workshop sub-filter bar uses the rectangle recorded by the renderer. Picking a
            // new sub-filter clears the workshop cache; the whole bar consumes clicks.
            for (int si = 0; si < 3; si++) {
                int sx = mmoSubSegX[si]; int sw = mmoSubSegW[si];
                if (mx >= sx && mx < sx + sw) {
                    if (si != mmoSubFilter) {
                        mmoSubFilter = si; recipeScroll = 0f; mmoItemStackCache = null; mmoCatalogCache = null; mmoItemStackCacheFilter = -1;
                    }
                    uiClick();
                    return true;
                }
            }
            return true;
        }

        // Клик по слотам крафта — сбор готового (LMB) или отмена (Shift+LMB)
        if (panelTab == 1 && queueSlotsX >= 0 && queueSlotsY >= 0 && my >= queueSlotsY && my < queueSlotsY + queueSlotSz) {
            // Queue slot hit test: idx = relX / 19 and inRel = relX % 19. relX 40 gives slot 2 at
            // offset 2, while relX 37 gives offset 18, the 1 px gap, which is skipped.
            int slotsW = 5 * queueSlotSz + 4 * queueSlotGap;
            if (mx >= queueSlotsX && mx < queueSlotsX + slotsW) {
                // relX is measured from the left edge of the first slot.
                int relX = mx - queueSlotsX;
                int idx = relX / (queueSlotSz + queueSlotGap);
                int inRel = relX % (queueSlotSz + queueSlotGap);
                // Clicks in the gap between queue slots fall through to the checks below.
                if (idx >= 0 && idx < 5 && inRel < queueSlotSz) {
                    CraftingClientState.QueueEntry qe = null;
                    for (CraftingClientState.QueueEntry e : CraftingClientState.queue) {
                        if (e.slot() == idx) { qe = e; break; }
                    }
                    // Left click on a finished entry collects it; Shift+left on a running entry
                    // cancels it. Any other button on a slot is consumed with no action, and so is
                    // a click on an empty slot.
                    if (qe != null) {
                        if (button == 0) { // LMB
                            if (qe.completed()) {
                                OblikPackets.sendCollectCraft(idx);
                                uiClick();
                            } else if (class_437.method_25442()) {
                                OblikPackets.sendCancelCraft(idx);
                                uiClick();
                            }
                        }
                    }
                    return true;
                }
            }
        }

        // Клик по рецепту — крафт или авто-заполнение сетки (Shift — максимум)
        if (button == 0 && gridX >= 0 && mx >= gridX && mx < gridX + gridW && my >= gridY && my < gridY + gridH) {
            // The recipe grid is hit-tested in scrolled list coordinates.
            int lx = mx - gridX;
            // The scroll offset is added to y so rows scrolled above the list still map to their
            // own index.
            int ly = my - gridY + (int)recipeScroll;
            int col = lx / gridCellSz; int row = ly / gridCellSz;
            // The strip to the right of the last column is excluded. With iw 132 and cells of 21
            // there are 6 columns, so x 126–131 hits nothing.
            if (col >= 0 && col < gridCols && lx < gridCols * gridCellSz) {
                // Row-major cell index, mapped through lastDisplayIndices to the unfiltered list
                // so search results resolve to the right recipe.
                int gridIdx = row * gridCols + col;
                if (gridIdx >= 0 && gridIdx < lastDisplayIndices.size()) {
                    // The origIdx bounds checks below guard against caches rebuilt since the frame
                    // that filled lastDisplayIndices.
                    int origIdx = lastDisplayIndices.get(gridIdx);
                    // MMO по recipeId
                    if (panelTab == 1 && mmoCatalogCache != null && origIdx < mmoCatalogCache.size()) {
                        // Workshop recipes are crafted by recipeId.
                        var entry = mmoCatalogCache.get(origIdx);
                        if (button == 0) {
                            OblikPackets.sendCraftMmo(entry.recipeId());
                            uiClick();
                        }
                        return true;
                    }
                    // CC верстак (autofill)
                    if (panelTab == 0 && ccCatalogCache != null && origIdx < ccCatalogCache.size()) {
                        // Catalog recipes ask the server to fill the grid; with Shift held the
                        // maximum is requested.
                        var entry = ccCatalogCache.get(origIdx);
                        boolean shiftHeld = class_437.method_25442();
                        OblikPackets.sendCraftAutofill(entry.recipeId(), shiftHeld);
                        uiClick();
                        return true;
                    }
                    // Обычный верстак
                    if (panelTab == 0 && vanillaRecipeObjects != null && origIdx < vanillaRecipeObjects.size()) {
                        // Recipe-manager entries are sent by their full recipe id with the same
                        // autofill request.
                        class_8786<class_3955> rec = vanillaRecipeObjects.get(origIdx);
                        boolean shiftHeld = class_437.method_25442();
                        OblikPackets.sendCraftAutofill(rec.comp_1932().toString(), shiftHeld);
                        uiClick();
                        return true;
                    }
                    return true;
                }
            }
        }

        // Перетаскивание области рецептов левой кнопкой (0)
        if (button == 0) { draggingScroll = true; dragStartY = my; dragStartScroll = recipeScroll; }

        // Any click not handled above starts drag-scrolling (left button only) and is still
        // consumed.
        return true;
    }

    // ─── Клавиатура для поиска ─────────────────────────
    public boolean onKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach the search box only while it has focus; otherwise false lets the screen
        // handle them.
        if (!searchFocused) return false;
        // Escape clears the query and drops focus; Enter only drops focus.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { searchFocused = false; searchQuery = ""; searchCursorPos = 0; recipeScroll = 0f; return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER)  { searchFocused = false; return true; }
        // Backspace at position 0 and Delete at the end fail their own tests and fall through to
        // the later checks, ending in false.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && searchCursorPos > 0) { searchQuery = searchQuery.substring(0, searchCursorPos-1) + searchQuery.substring(searchCursorPos); searchCursorPos--; recipeScroll = 0f; return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE && searchCursorPos < searchQuery.length()) { searchQuery = searchQuery.substring(0, searchCursorPos) + searchQuery.substring(searchCursorPos+1); recipeScroll = 0f; return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT)  { searchCursorPos = Math.max(0, searchCursorPos-1); return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) { searchCursorPos = Math.min(searchQuery.length(), searchCursorPos+1); return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_HOME)  { searchCursorPos = 0; return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_END)   { searchCursorPos = searchQuery.length(); return true; }
        // Ctrl+V inserts the clipboard at the caret, with CR, LF and TAB turned into spaces so the
        // query stays on one line.
        if (class_437.method_25441() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_V) {
            String clip = class_310.method_1551().field_1774.method_1460();
            if (clip != null && !clip.isEmpty()) {
                // Each CR, LF or TAB becomes one space, so the pasted length and the caret advance
                // stay equal.
                clip = clip.replaceAll("[\r\n\t]", " ");
                searchQuery = searchQuery.substring(0, searchCursorPos) + clip + searchQuery.substring(searchCursorPos);
                searchCursorPos += clip.length(); recipeScroll = 0f;
            }
            return true;
        }
        // Ctrl+A is consumed without effect so it cannot reach other handlers.
        if (class_437.method_25441() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_A) return true;
        return false;
    }

    // ── Accessors for OblikScreen ─────────────────────────────────────────────

    /** Query typed char into search bar. Returns true if consumed. */
    public boolean onCharTyped(char chr, int modifiers) {
        // Printable characters only: control characters below 32 and DEL (127) are refused. Each
        // edit resets the recipe scroll.
        if (!searchFocused) return false;
        // Refused characters return false so the screen can still handle them.
        if (chr < 32 || chr == 127) return false;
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
        // A null cursor is reported as the same empty stack constant that getPredictSlot uses.
        class_1799 c = CraftingClientState.craftCursor;
        return c == null ? class_1799.field_8037 : c;
    }

    // ── Mouse drag / release ──────────────────────────────────────────────────

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY,
                                int guiX, int guiY, OblikScreen screen) {
        // Drag priority: craft drag, skill thumb, recipe thumb, then window drag-scroll; the first
        // active one consumes the event.
        if (craftDragging) {
            layout(guiX, guiY);
            int srcX = (int) mouseX;
            int srcY = (int) mouseY;
            // A left drag only takes in another slot while the cursor still
            // holds at least one item per slot; a right drag has no such cap.
            int slotRef = resolveSlotRef(srcX, srcY);
            // Example: a left drag holding 3 items adds slots until three are recorded, and a
            // fourth slot is ignored.
            class_1799 held = CraftingClientState.craftCursor;
            // Result slot 9 and slots that cannot take the stack are never added.
            if (slotRef >= 0 && slotRef != 9 && held != null && !held.method_7960()
                    && (craftDragButton == 1 || held.method_7947() > craftDragSlots.size())
                    && canDragInto(slotRef, held)) {
                craftDragSlots.add(slotRef);
            }
            return true;
        }
        if (draggingSkillThumb) {
            // Thumb drags turn the thumb-top position into a fraction of the usable track, clamped
            // to 0..1.
            int usable = skillTrackH - skillThumbH;
            if (usable > 0 && maxScroll > 0f) {
                float f = ((float) mouseY - skillTrackY - thumbGrabOffset) / usable;
                if (f < 0f) f = 0f;
                if (f > 1f) f = 1f;
                scroll = f * maxScroll;
            }
            return true;
        }
        // Same mapping for the recipe scrollbar.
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
        // Moving the mouse up raises the scroll so the content follows the cursor. Starting at y
        // 100 with scroll 20, y 70 gives 50.
        if (draggingScroll && windowOpen) {
            int my = (int) mouseY;
            // dy is positive when the cursor moved up.
            float dy = dragStartY - my;
            recipeScroll = Math.max(0f, Math.min(dragStartScroll + dy, maxRecipeScroll));
            return true;
        }
        return false;
    }

    /**
     * Release without position or button: it replays the last rendered mouse position with the
     * drag's own button. The wrong-button branch therefore cannot trigger, and the start slot is
     * the fallback target.
     */
    @Override
    public void mouseReleased() {
        // Passing craftDragButton as the button means a drag never sees a button mismatch on this
        // path.
        finishCraftRelease(lastMouseX, lastMouseY, craftDragButton, /* legacy */ true);
        resetScrollDrags();
    }

    /**
     * Release with position and button; layout is refreshed so slot hit tests use current
     * geometry.
     */
    @Override
    public void mouseReleased(double mouseX, double mouseY, int button,
                              int guiX, int guiY, OblikScreen screen) {
        layout(guiX, guiY);
        finishCraftRelease((int) mouseX, (int) mouseY, button, /* legacy */ false);
        resetScrollDrags();
    }

    /**
     * Ends a craft drag in one of four ways: cancel on a button mismatch, consume the swallowed
     * matching release, send a multi-slot drag, or replay a single-slot or zero-slot drag as a
     * plain click. With no drag active it does nothing.
     */
    private void finishCraftRelease(int mx, int my, int button, boolean legacy) {
        // wrong-button release — cancel without sending, flag
        // the matching second release so it can't fire a stray drag click.
        if (craftDragging && craftDragButton != button) {
            // The drag state is cleared here with no packet sent and no local prediction.
            craftDragging = false;
            craftDragButton = -1;
            craftDragStartSlot = -1;
            craftDragSlots.clear();
            craftReleaseSwallow = true;       // the matching release is coming; ignore it
            return;
        }
        // The swallow flag covers exactly one release.
        if (craftReleaseSwallow) {
            craftReleaseSwallow = false;      // this IS the matching (swallowed) release
            craftDragging = false;
            craftDragButton = -1;
            craftDragStartSlot = -1;
            craftDragSlots.clear();
            return;
        }
        // Releases without a drag (plain clicks already handled in mouseClicked) stop here.
        if (!craftDragging) return;
        craftDragging = false;
        int dragButton = craftDragButton;
        craftDragButton = -1;
        // Two or more slots are sent as one drag in visit order; the new slot contents are left to
        // the server.
        if (craftDragSlots.size() > 1) {
            // Multi-slot drag — send all slots
            int[] arr = craftDragSlots.stream().mapToInt(Integer::intValue).toArray();
            // The button the drag started with is sent.
            OblikPackets.sendCraftDrag(dragButton, arr);
            craftDragStartSlot = -1;
            craftDragSlots.clear();
            return;
        }
        int target;
        // A single visited slot is the target even if the release happened elsewhere.
        if (!craftDragSlots.isEmpty()) {
            // A drag over a single slot acts as a plain click on that slot.
            target = craftDragSlots.iterator().next();
        } else {
            // No visited slot: the slot under the release point is used, and with the no-argument
            // release, the start slot.
            target = resolveSlotRef(mx, my);
            if (target < 0 && legacy) target = craftDragStartSlot;
        }
        craftDragStartSlot = -1;
        craftDragSlots.clear();
        // Releases over the result slot or off all slots send nothing.
        if (target < 0 || target == 9) return;
        // Single-slot drags go through the normal non-shift click path, including local
        // prediction.
        if (target < 9)  handleGridSlotClick(target, dragButton, false);
        else             handleInvSlotClick(target - 10, dragButton, false);
    }

    /**
     * All scroll drags end on any release, whatever the button.
     */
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
        // The last mouse position and double-click record are also cleared, so a later release or
        // key press cannot act on stale data.
        craftDragging      = false;
        craftDragButton    = -1;
        craftDragStartSlot = -1;
        craftDragSlots.clear();
        craftReleaseSwallow = false;
        lastMouseX = Integer.MIN_VALUE;       // cancelled: don't fire a stale drag on next release
        lastMouseY = Integer.MIN_VALUE;
        lastClickTime = 0;
        lastClickSlot = -1;
        lastClickButton = -1;
    }

    /**
     * Hiding the tab discards any drag in progress.
     */
    public void onTabHidden() {
        cancelDrag();
    }

    /**
     * Maps an absolute point to a composite slot ref, testing the result, grid, main inventory and
     * hotbar in that order, so the first match wins where rectangles overlap. Returns -1 for no
     * slot.
     */
    private int resolveSlotRef(int mx, int my) {
        // try result slot
        if (mx >= vcResultX && mx < vcResultX + vcResultSz && my >= vcResultY && my < vcResultY + vcResultSz) return 9;
        // try crafting grid slots
        for (int i = 0; i < 9; i++) {
            // Grid cells are tested by their own rectangles.
            int gx = vcGX[i], gy = vcGY[i], gs = vcGSz[i];
            if (mx >= gx && mx < gx + gs && my >= gy && my < gy + gs) return i;
        }
        // main inventory
        for (int row = 0; row < 3; row++) {
            // Main inventory cell (row, col) is vanilla slot 9 + row*9 + col; row 1, col 2 gives
            // slot 20 and ref 30.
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
            // Hotbar column c is vanilla slot c, so ref 10 + c.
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
        // The chosen colour goes through verticalFadeFill, so its alpha becomes the peak alpha of
        // the gradient.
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
        // Empty or inverted rectangles draw nothing.
        int width = x2 - x1;
        int height = y2 - y1;
        if (width <= 0 || height <= 0) return;
        int baseAlpha = (color >>> 24) & 0xff;
        int rgb = color & 0xffffff;
        // The side fade is a third of the width, clamped to 1..8 px.
        int padX = Math.max(1, Math.min(8, width / 3));
        // Height 10 gives midVy 5. Rows 0–4 get alpha factors 0, 0.2, 0.4, 0.6, 0.8, and rows 5–9
        // get 1, 0.75, 0.5, 0.25, 0; rows that round to alpha 0 are skipped.
        int midVy = height / 2;
        for (int i = 0; i < height; i++) {
            double vt;
            // midVy is 0 only for a 1 px height, which is drawn at full alpha.
            if (i < midVy) {
                vt = midVy == 0 ? 1.0 : (double) i / midVy;
            } else {
                // The denominator makes the last row 0 and the middle row 1.
                int denom = (height - midVy - 1);
                vt = denom == 0 ? 1.0 : (double) (height - i - 1) / denom;
            }
            vt = Math.max(0, Math.min(1, vt));
            int vAlpha = (int) Math.round(baseAlpha * vt);
            // Fully transparent rows are skipped without drawing.
            if (vAlpha <= 0) continue;
            int y = y1 + i;
            // Left side fade-in
            for (int j = 0; j < padX; j++) {
                // The outermost side pixel gets 1/padX of the row alpha and the innermost the full
                // value; with padX 8 the edge is 1/8.
                double ht = (j + 1.0) / padX;
                int pixelAlpha = (int) Math.round(vAlpha * ht);
                context.method_25294(x1 + j, y, x1 + j + 1, y + 1, (pixelAlpha << 24) | rgb);
            }
            // Center (full)
            context.method_25294(x1 + padX, y, x2 - padX, y + 1, (vAlpha << 24) | rgb);
            // Right side fade-out
            for (int j = 0; j < padX; j++) {
                // The right side mirrors the left: (padX - j)/padX runs from full down to 1/padX
                // at the edge.
                double ht = (double) (padX - j) / padX;
                int pixelAlpha = (int) Math.round(vAlpha * ht);
                context.method_25294(x2 - padX + j, y, x2 - padX + j + 1, y + 1, (pixelAlpha << 24) | rgb);
            }
        }
    }

	/**
	 * Draws the whole recipe window top to bottom: tabs, filter strip, search, optional decor or
	 * workshop sub-bars, the recipe grid and, on tab 1, the queue bar. Each row advances curY and
	 * records its hit boxes for handleWindowClick.
	 */
	private void renderCraftingWindow(class_332 guiGraphics, class_327 textRenderer, int mouseX, int mouseY) {
		// Inventory change detection runs only while the window is open, since this method is only
		// called then.
		checkInventoryChanged();
		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Shader colour and blending are reset first so a tint left by earlier draws does not
		// affect the background.
		guiGraphics.method_25290(CRAFTING_WINDOW_TEX, windowX, windowY, 0.0f, 0.0f, windowW, windowH, windowW, windowH);

		int ix = wnInnerX, iy = wnInnerY, iw = wnInnerW;

		// The left tab gets half the width and the right tab the rest, so an odd pixel goes to the
		// right tab.
		int tabW  = iw / 2;
		int pTop = 3, pBot = 3;
		// Tab backgrounds are inset 3 px at top and bottom inside the tab row.
		int bgTop = wnTabsY + pTop,  bgBot = wnTabsY + wnTabsH - pBot;
		String tabVan = "Верстак";
		String tabMmo = "Мастерская";
		boolean hovVan = mouseX >= ix && mouseX < ix + tabW
				&& mouseY >= wnTabsY && mouseY < wnTabsY + wnTabsH;
		boolean hovMmo = mouseX >= ix + tabW && mouseX < ix + iw
				&& mouseY >= wnTabsY && mouseY < wnTabsY + wnTabsH;
		// Both backgrounds go through verticalFadeFill, with colours chosen by active and hover
		// state.
		drawCraftingTabBg(guiGraphics, ix,        bgTop, tabW,    bgBot, panelTab == 0, hovVan);
		drawCraftingTabBg(guiGraphics, ix + tabW, bgTop, iw-tabW, bgBot, panelTab == 1, hovMmo);
		// A 1 px faded divider separates the two tabs.
		verticalFadeFill(guiGraphics, ix+tabW-1, bgTop, ix+tabW, bgBot, 0xFF222222);
		int vanX  = ix + (tabW   - textRenderer.method_1727(tabVan)) / 2;
		int mmoX  = ix + tabW + (tabW - textRenderer.method_1727(tabMmo)) / 2;
		int vanY = wnTabsY + 3;
		// The active tab label is outlined; the inactive one has a soft shadow and lightens on
		// hover.
		if (panelTab == 0) {
			drawOutlinedText(textRenderer, guiGraphics, tabVan, vanX, vanY, 0xFFDED4C8, 0xFF1A2A10);
			drawSoftShadowText(textRenderer, guiGraphics, tabMmo, mmoX, vanY, hovMmo ? 0xFFCDC2B6 : 0xFF827261);
		} else {
			drawSoftShadowText(textRenderer, guiGraphics, tabVan, vanX, vanY, hovVan ? 0xFFCDC2B6 : 0xFF827261);
			drawOutlinedText(textRenderer, guiGraphics, tabMmo, mmoX, vanY, 0xFFDED4C8, 0xFF342A10);
		}

		// The filter strip starts 2 px under the tab row, the same offset handleWindowClick and
		// mouseScrolled use.
		int curY = wnTabsY + wnTabsH + 2;

		// Tab 0 shows the recipe-manager button, the every-category button and one button per
		// category; tab 1 shows one per MMO_FILTERS row.
		int filtersTotal = panelTab == 0 ? 2 + CraftingClientState.ccCategories.size() : MMO_FILTERS.length;
		if (filtersTotal > 0) {

			// The 10 px arrows take room on both sides, so buttons get iw - 20.
			int arrowW = 10;
			int availW = iw - arrowW * 2;
			// Buttons that fit: (availW + gap) / (size + gap). With iw 132, size 22 and gap 2,
			// that is (112 + 2) / 24 = 4, and at least 1.
			int visibleCount = Math.max(1, (availW + wnFilterGap) / (wnFilterSz + wnFilterGap));
			int maxOffset = Math.max(0, filtersTotal - visibleCount);
			// The target is clamped here too, since the filter count can shrink when categories
			// change.
			if (filterScrollTarget > maxOffset) filterScrollTarget = maxOffset;
			if (filterScrollTarget < 0) filterScrollTarget = 0;
			// The display value moves 20 % of the remaining distance each frame.
			filterScrollDisplay += (filterScrollTarget - filterScrollDisplay) * 0.20f;
			if (Math.abs(filterScrollTarget - filterScrollDisplay) < 0.005f) filterScrollDisplay = filterScrollTarget;
			// Snapping below 0.005 ends the easing. filterScrollOffset is the rounded display
			// value.
			filterScrollOffset = Math.max(0, Math.min(maxOffset, Math.round(filterScrollDisplay)));

			// Small epsilons keep arrows from flickering while the display value is still easing.
			boolean canScrollLeft  = filterScrollTarget > 0.001f;
			boolean canScrollRight = filterScrollTarget < maxOffset - 0.001f;

			hoveredFilter = -1;

			// Width of the visible buttons without a trailing gap; 4 buttons of 22 with gap 2 give
			// 94 px.
			int totalVisW = visibleCount * (wnFilterSz + wnFilterGap) - wnFilterGap;
			// The visible strip is centred: with iw 132 it starts at ix + 19 and ends at ix + 113.
			int filterStartX = ix + (iw - totalVisW) / 2;
			int filterEndX = filterStartX + totalVisW;

			// The left arrow box sits 1 px left of the strip and the right arrow 1 px right of it.
			int arrowLX = filterStartX - arrowW - 1;
			int arrowMidY = curY + wnFilterSz / 2;
			boolean hovLeft = canScrollLeft && mouseX >= arrowLX && mouseX < arrowLX + arrowW
					&& mouseY >= curY && mouseY < curY + wnFilterSz;
			if (canScrollLeft) {
				int ac = hovLeft ? 0xFFFFFFFF : 0xFF8A7A60;
				// The arrow is drawn as 7 rows of 1, 2, 3, 4, 3, 2, 1 px, pointing away from the
				// strip.
				for (int dy = -3; dy <= 3; dy++) {
					int w = 4 - Math.abs(dy);
					guiGraphics.method_25294(arrowLX + 3 - w, arrowMidY + dy, arrowLX + 3, arrowMidY + dy + 1, ac);
				}
			}

			// The right arrow mirrors the left one, growing to the right from arrowRX + arrowW -
			// 3.
			int arrowRX = filterEndX + 1;
			boolean hovRight = canScrollRight && mouseX >= arrowRX && mouseX < arrowRX + arrowW
					&& mouseY >= curY && mouseY < curY + wnFilterSz;
			if (canScrollRight) {
				int ac = hovRight ? 0xFFFFFFFF : 0xFF8A7A60;
				for (int dy = -3; dy <= 3; dy++) {
					int w = 4 - Math.abs(dy);
					guiGraphics.method_25294(arrowRX + arrowW - 3, arrowMidY + dy, arrowRX + arrowW - 3 + w, arrowMidY + dy + 1, ac);
				}
			}

			// These values let the click and wheel handlers reproduce this frame's strip.
			filterStartXCache  = filterStartX;
			filterTotalVisWCache = totalVisW;
			filterArrowLXCache = arrowLX;
			filterArrowRXCache = arrowRX;
			filterArrowWCache  = arrowW;
			filterVisibleCountCache = visibleCount;

			guiGraphics.method_51452();
			// The scissor clips buttons that are scrolled partly out of the strip.
			guiGraphics.method_44379(filterStartX, curY, filterStartX + totalVisW, curY + wnFilterSz);

			int totalCount = filtersTotal;
			// Icons are centred in the button: (22 - 16) / 2 = 3 px.
			int iconOff = (wnFilterSz - 16) / 2;

			// Category data exists only on tab 0; tab 1 keeps null here.
			List<CraftingClientState.CcCategory> ccCats = (panelTab == 0) ? CraftingClientState.ccCategories : null;
			// Pass 1: backgrounds, borders, hover, active underline
			for (int i = 0; i < totalCount; i++) {
				// Button x = strip start + (i - eased offset) × step, the same formula the click
				// handler uses.
				int fx = Math.round(filterStartX + (i - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
				// Buttons wholly outside the strip are skipped.
				if (fx + wnFilterSz < filterStartX || fx > filterEndX) continue;
				boolean act = (i == activeFilter);
				// Only fully visible buttons can be hovered, and not while the cursor is in an
				// arrow column.
				boolean fullyVisible = fx >= filterStartX && fx + wnFilterSz <= filterEndX;
				// The arrow zone test checks x only, so the arrow columns block hover over the
				// whole height.
				boolean cursorInArrowZone = (canScrollLeft && mouseX >= arrowLX && mouseX < arrowLX + arrowW)
						|| (canScrollRight && mouseX >= arrowRX && mouseX < arrowRX + arrowW);
				boolean hov = fullyVisible && !cursorInArrowZone
						&& mouseX >= fx && mouseX < fx + wnFilterSz
						&& mouseY >= curY && mouseY < curY + wnFilterSz;
				if (hov) hoveredFilter = i;
				// Fill and border depend on active and hover state; the active button also gets an
				// underline.
				int bg = act ? 0xFF3A2A10 : hov ? 0xFF302820 : 0xFF2A2418;
				int bd = act ? 0xFFB8902A : hov ? 0xFF5A4A38 : 0xFF3A3228;
				fillRounded(guiGraphics, fx, curY, fx + wnFilterSz, curY + wnFilterSz, bg);
				borderRounded(guiGraphics, fx, curY, fx + wnFilterSz, curY + wnFilterSz, bd);
				if (act) guiGraphics.method_25294(fx + 2, curY + wnFilterSz - 2, fx + wnFilterSz - 2, curY + wnFilterSz - 1, 0xFFB8902A);
				if (hov && !act) guiGraphics.method_25294(fx + 1, curY + 1, fx + wnFilterSz - 1, curY + wnFilterSz - 1, 0x10FFFFFF);
			}

			// Category buttons (index 2 and above) draw their texture from ccCategoryTexture at 16
			// px.
			if (panelTab == 0 && ccCats != null) {
				RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
				for (int i = 2; i < totalCount; i++) {
					int fx = Math.round(filterStartX + (i - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
					if (fx + wnFilterSz < filterStartX || fx > filterEndX) continue;
					// Category i - 2 supplies the icon key, matching the filter index mapping in
					// getVanillaRecipes.
					class_2960 tex = ccCategoryTexture(ccCats.get(i - 2).iconKey());
					guiGraphics.method_25293(tex, fx + iconOff, curY + iconOff, 16, 16, 0.0f, 0.0f, 32, 32, 32, 32);
				}
			}

			guiGraphics.method_51452();

			// Pass 2: item icons
			if (panelTab == 1) {
				// Tab 1 draws one item icon per MMO_FILTERS row from FILTER_ICONS.
				for (int i = 0; i < FILTER_ICONS.length; i++) {
					int fx = Math.round(filterStartX + (i - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
					if (fx + wnFilterSz < filterStartX || fx > filterEndX) continue;
					guiGraphics.method_51427(FILTER_ICONS[i], fx + iconOff, curY + iconOff);
				}
			} else {

				// Tab 0's two fixed buttons get item icons; categories were given textures above.
				int fx0 = Math.round(filterStartX + (0 - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
				if (fx0 + wnFilterSz >= filterStartX && fx0 <= filterEndX)
					guiGraphics.method_51427(VANILLA_FILTER_ICON, fx0 + iconOff, curY + iconOff);

				int fx1 = Math.round(filterStartX + (1 - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
				if (fx1 + wnFilterSz >= filterStartX && fx1 <= filterEndX)
					guiGraphics.method_51427(CC_ALL_FILTER_ICON, fx1 + iconOff, curY + iconOff);
			}

			guiGraphics.method_51452();
			// The scissor is removed before the search row is drawn.
			guiGraphics.method_44380();
			filterIconsY = -1;
			// The filter row advances by wnFiltersH + 2 even though buttons only use wnFilterSz.
			curY += wnFiltersH + 2;
		}

		// The search box is inset 2 px on each side of the inner window.
		int searchX1 = ix + 2, searchX2 = ix + iw - 2;
		guiGraphics.method_25294(searchX1, curY, searchX2, curY + wnSearchH, 0xFF161210);
		// The border lightens while the box has focus.
		int searchBorderCol = searchFocused ? 0xFF8A7040 : 0xFF2A2418;
		drawBorder(guiGraphics, searchX1, curY, searchX2, curY + wnSearchH, searchBorderCol);
		// The hit box is saved for handleWindowClick's focus test.
		searchBarX = searchX1; searchBarY = curY;
		searchBarW = searchX2 - searchX1; searchBarH = wnSearchH;
		// Text starts 6 px in from the inner edge.
		int textPadX = 6;
		int textStartX = ix + textPadX;
		// Text width available: iw - 4 - 12; with iw 132 that is 116 px.
		int innerTextW = iw - 4 - textPadX * 2;
		// The placeholder shows only when the query is empty and the box is unfocused.
		if (searchQuery.isEmpty() && !searchFocused) {
			guiGraphics.method_51433(textRenderer, "Поиск...", textStartX, curY + 2, 0xFF3A3228, false);
		} else {

			guiGraphics.method_51452();
			// The scissor keeps long queries inside the box.
			guiGraphics.method_44379(textStartX, curY + 1, textStartX + innerTextW, curY + wnSearchH - 1);
			// The caret index is clamped to the query length before measuring.
			String beforeCursor = searchQuery.substring(0, Math.min(searchCursorPos, searchQuery.length()));
			int cursorPx = textRenderer.method_1727(beforeCursor);
			// The text shifts left once the caret passes innerTextW - 4 px. A caret at 130 px with
			// 116 px of room gives an offset of 18.
			int scrollOffset = Math.max(0, cursorPx - innerTextW + 4);
			guiGraphics.method_51433(textRenderer, searchQuery, textStartX - scrollOffset, curY + 2, 0xFFDACDC5, false);

			// The caret shows for 300 ms and hides for 300 ms, counted from the moment of focus.
			if (searchFocused && (class_156.method_658() - searchFocusTime) / 300 % 2 == 0) {
				int cx = textStartX + cursorPx - scrollOffset;
				guiGraphics.method_25294(cx, curY + 2, cx + 1, curY + wnSearchH - 2, 0xFFDACDC5);
			}
			guiGraphics.method_51452();
			guiGraphics.method_44380();
		}
		// The search row takes wnSearchH plus a 2 px gap.
		curY += wnSearchH + 2;

		// The decor bar takes 12 px plus a 2 px gap. When it is absent its hit state is cleared so
		// stale clicks and tooltips cannot match.
		if (isDecorCategoryActive()) {
			renderDecorSubfilters(guiGraphics, textRenderer, ix, curY, iw, mouseX, mouseY);
			curY += 14;
		} else {
			decorSubBarY = -1; hoveredDecorFilter = null;
		}

		// Workshop sub-filter labels are centred as a group: total width = label widths + 18 for
		// the two 9 px gaps, starting at least 2 px in.
		if (panelTab == 1) {
			mmoSubBarY = curY; mmoSubBarH = 11;
			int lblY = curY + 1;
			// totalW starts at 18, which covers the two gaps between the three labels.
			int gap = 9, totalW = 18;
			for (int s = 0; s < 3; s++) totalW += textRenderer.method_1727(MMO_SUBFILTER_LABELS[s]);
			// The start x is kept at least 2 px inside the window.
			int sx = ix + Math.max(2, (iw - totalW) / 2);
			for (int s = 0; s < 3; s++) {
				String lbl = MMO_SUBFILTER_LABELS[s];
				int w = textRenderer.method_1727(lbl);
				boolean active = (mmoSubFilter == s);
				boolean hov = mouseX >= sx && mouseX < sx + w
						&& mouseY >= curY && mouseY < curY + 11;
				int col = active ? 0xFFE8DCC0 : hov ? 0xFFCDC2B6 : 0xFF6E6052;
				guiGraphics.method_51433(textRenderer, lbl, sx, lblY, col, true);
				if (active) guiGraphics.method_25294(sx, lblY + 9, sx + w, lblY + 10, 0xFFB8902A);
				// Hit segments cover the label text only, without padding.
				mmoSubSegX[s] = sx; mmoSubSegW[s] = w;
				sx += w + gap;
			}
			// The bar takes 11 px plus a 2 px gap.
			curY += 13;
		} else {
			mmoSubBarY = -1;
		}

		// The source list depends on the tab; both getters may return a cached list.
		List<class_1799> full = panelTab == 0 ? getVanillaRecipes() : getMmoItemStacks();
		// Search maps visible positions to indices into full; items holds the visible subset in
		// that order.
		List<Integer> displayIndices = computeDisplayIndices(full);
		int itemCount = displayIndices.size();
		List<class_1799> items = new ArrayList<>(itemCount);
		for (int idx : displayIndices) items.add(full.get(idx));

		// Fixed 21 px cells; iw 132 gives (132 - 4) / 21 = 6 columns, and 20 items need ceil(20/6)
		// = 4 rows = 84 px.
		int cellSz = 21;
		// At least one column, even in a window narrower than one cell.
		int cols = Math.max(1, (iw - 4) / cellSz);
		int gridRows = (itemCount + cols - 1) / cols;

		// Grid geometry and the index mapping are saved for handleWindowClick.
		gridX = ix; gridY = curY; gridW = iw; gridCellSz = cellSz; gridCols = cols;
		lastDisplayIndices = displayIndices;

		// Tab 1 keeps 30 px at the bottom for the queue bar: a 10 px label line, 18 px slots and 2
		// px spare.
		int queueBarH = (panelTab == 1) ? 30 : 0;
		// The list runs from here to the inner bottom minus the list margin and the queue bar.
		int listH = (wnInnerY + wnInnerH - wnListMB) - curY - queueBarH;
		gridH = listH;
		int totalGridH = gridRows * cellSz;
		// The scroll limit is the overflow of all rows past the list height; the scroll is clamped
		// right after.
		maxRecipeScroll = Math.max(0, totalGridH - listH);
		if (recipeScroll > maxRecipeScroll) recipeScroll = maxRecipeScroll;
		if (recipeScroll < 0) recipeScroll = 0;

		guiGraphics.method_51452();
		guiGraphics.method_44379(ix, curY, ix + iw, curY + listH);
		// Hover fields are cleared each frame and set again below only for the hovered cell.
		hoveredRecipe = -1; hoveredItemStack = null; hoveredVanillaRecipe = null; hoveredMmoEntry = null; hoveredCcEntry = null;
		// Pass 1: cell rects, borders, hover highlight
		for (int i = 0; i < itemCount; i++) {
			// origIdx indexes the parallel cache lists; i is the position in the grid.
			int origIdx = displayIndices.get(i);
			int col = i % cols, row = i / cols;
			int cx = ix + col * cellSz, cy = curY + row * cellSz - (int)recipeScroll;
			// Cells entirely above or below the list are skipped.
			if (cy + cellSz < curY || cy > curY + listH) continue;
			// Hover requires the cursor inside the list vertically, so clipped partial cells
			// cannot be hovered.
			boolean hov = mouseY >= curY && mouseY < curY + listH && mouseX >= cx && mouseX < cx + cellSz && mouseY >= cy && mouseY < cy + cellSz;
			if (hov) {
				hoveredRecipe = i;
				hoveredItemStack = items.get(i);
				// Tab 0 checks catalog mode first, then recipe-manager mode; only the matching
				// field is set.
				if (panelTab == 0) {
				if (ccCatalogCache != null && origIdx < ccCatalogCache.size()) {
					hoveredCcEntry = ccCatalogCache.get(origIdx);
				} else if (vanillaRecipeObjects != null && origIdx < vanillaRecipeObjects.size()) {
					hoveredVanillaRecipe = vanillaRecipeObjects.get(origIdx).comp_1933();
				}
				} else if (panelTab == 1 && mmoCatalogCache != null && origIdx < mmoCatalogCache.size()) {
					hoveredMmoEntry = mmoCatalogCache.get(origIdx);

					// Workshop hover sets the entry and, if its detail is not cached, requests it
					// at most once per 500 ms per recipe.
					String detRid = hoveredMmoEntry.recipeId();
					// The tooltip shows a loading line until the detail arrives in detailCache.
					if (!CraftingClientState.detailCache.containsKey(detRid)) {
						long now = System.currentTimeMillis();
						Long last = lastDetailRequestMs.get(detRid);
						// Recipes never requested have no timestamp and are requested right away.
						if (last == null || now - last > 500) {
							lastDetailRequestMs.put(detRid, now);
							OblikPackets.requestRecipeDetail(detRid);
						}
					}
				}
			}
			// Cell background and a border that lightens when hovered.
			guiGraphics.method_25294(cx, cy, cx + cellSz, cy + cellSz, 0xFF1E1A14);
			drawBorder(guiGraphics, cx, cy, cx + cellSz, cy + cellSz, hov ? 0xFF6A5A40 : 0xFF2A2418);
			if (hov) guiGraphics.method_25294(cx+1, cy+1, cx+cellSz-1, cy+cellSz-1, 0x40FFFFFF);
		}
		guiGraphics.method_51452();
		// Pass 2: item icons (still inside scissor)
		int iconMargin = (cellSz - 16) / 2;
		// Icons are drawn in a second pass so no cell background from a later cell covers them.
		for (int i = 0; i < itemCount; i++) {
			int col = i % cols, row = i / cols;
			int cx = ix + col * cellSz, cy = curY + row * cellSz - (int)recipeScroll;
			if (cy + cellSz < curY || cy > curY + listH) continue;
			guiGraphics.method_51427(items.get(i), cx + iconMargin, cy + iconMargin);
		}
		guiGraphics.method_51452();
		// Pass 3: grey-out overlay for unavailable recipes
		class_746 player = class_310.method_1551().field_1724;
		// Greying needs a player, because recipe-manager availability is counted from the
		// inventory.
		if (player != null) {
			for (int i = 0; i < itemCount; i++) {
				int origIdx = displayIndices.get(i);
				boolean canCraft;
				// Tab 0 uses the catalog's available flag or a local count; an index matching
				// neither list is treated as craftable.
				if (panelTab == 0) {
					if (ccCatalogCache != null && origIdx < ccCatalogCache.size()) {
						canCraft = ccCatalogCache.get(origIdx).available();
					} else if (vanillaRecipeObjects != null && origIdx < vanillaRecipeObjects.size()) {
						canCraft = canCraftVanilla(player, vanillaRecipeObjects.get(origIdx).comp_1933());
					} else {
						// Without a matching entry the cell is left bright.
						canCraft = true;
					}
				} else {
					// On tab 1 a missing catalog entry counts as not craftable and is darkened.
					canCraft = mmoCatalogCache != null && origIdx < mmoCatalogCache.size() && mmoCatalogCache.get(origIdx).available();
				}
				// Unavailable cells get a translucent black overlay drawn over the icon.
				if (!canCraft) {
					int col = i % cols, row = i / cols;
					int cx = ix + col * cellSz, cy = curY + row * cellSz - (int) recipeScroll;
					if (cy + cellSz < curY || cy > curY + listH) continue;
					guiGraphics.method_51739(class_1921.method_51785(), cx, cy, cx + cellSz, cy + cellSz, 0x90000000);
				}
			}
		}
		guiGraphics.method_51452();
		guiGraphics.method_44380();

		// The recipe scrollbar appears only when rows overflow. Its thumb is proportional, at
		// least 8 px, and its bounds are saved for clicks and drags.
		if (maxRecipeScroll > 0) {
			int barX = ix + iw - recipeBarW - 1;
			// Same proportional sizing as the skill scrollbar: listH / totalGridH of the track.
			float ratio = (float) listH / totalGridH;
			// The thumb never shrinks below 8 px, however long the list.
			int thumbH = Math.max(8, (int) (listH * ratio));
			int thumbY = curY + (int) ((listH - thumbH) * (recipeScroll / maxRecipeScroll));
			recipeBarX = barX; recipeTrackY = curY; recipeTrackH = listH;
			recipeThumbY = thumbY; recipeThumbH = thumbH;
			drawFatScrollbar(guiGraphics, barX, curY, recipeBarW, listH, thumbY, thumbH, draggingRecipeThumb);
		} else {
			recipeBarX = -1;
		}

		// The queue bar sits 2 px under the list, inside the 30 px reserved above.
		if (panelTab == 1) {
			int queueY = curY + listH + 2;
			renderQueueBar(guiGraphics, textRenderer, ix, queueY, iw, mouseX, mouseY);
		}
	}

    /**
     * Full width of the decor buttons: each label plus 6 px padding, with 2 px between buttons, so
     * eight labels add 48 + 14 px to their text widths.
     */
    private int decorSubContentWidth(net.minecraft.class_327 font) {
        int total = 0;
        for (int i = 0; i < DECOR_FILTERS.length; i++) {
            total += font.method_1727(DECOR_FILTERS[i].label()) + 6;
            if (i + 1 < DECOR_FILTERS.length) total += 2;
        }
        return total;
    }

    /**
     * Visible width of the decor bar: the inner width minus a 4 px margin and the two 10 px
     * arrows, at least 1. An inner width of 132 leaves 108.
     */
    private static int decorSubViewportWidth(int innerWidth) {
        return Math.max(1, innerWidth - 4 - 20);
    }

    /**
     * Pages the decor bar left (-1) or right (+1) by 62 % of the viewport, but at least 32 px,
     * clamped to the overhang. A 108 px viewport steps by about 67 px.
     */
    private void moveDecorSubfilters(int direction, int innerWidthHint) {
        net.minecraft.class_310 mcClient = net.minecraft.class_310.method_1551();
        int contentWidth = decorSubContentWidth(mcClient.field_1772);
        int maxScroll = Math.max(0, contentWidth - decorSubViewportWidth(innerWidthHint));
        // The 32 px minimum keeps arrow steps useful in very narrow windows.
        float step = Math.max(32f, decorSubViewportWidth(innerWidthHint) * 0.62f);
        decorSubScrollTarget = Math.max(0f, Math.min(maxScroll, decorSubScrollTarget + direction * step));
    }

    /**
     * Draws the decor sub-group bar with arrows and clipped, eased scrolling. It records the bar,
     * arrows and button segments for handleWindowClick, and the hovered button for its tooltip.
     */
    private void renderDecorSubfilters(net.minecraft.class_332 graphics,
                                       net.minecraft.class_327 font,
                                       int ix, int fy, int iw,
                                       int mouseX, int mouseY) {
        // Hover fields are cleared first so they only report this frame.
        decorSubBarY = fy; decorSubBarH = 12;
        hoveredDecorFilter = null; hoveredDecorNav = 0;

        // The target is clamped to the current overhang, then the display value eases 22 % toward
        // it per frame.
        int contentWidth = decorSubContentWidth(font);
        int visibleWidth = decorSubViewportWidth(iw);
        int maxScroll = Math.max(0, contentWidth - visibleWidth);
        // Clamping here also covers a shrink in content width, for example after a font change.
        decorSubScrollTarget = Math.max(0f, Math.min(maxScroll, decorSubScrollTarget));
        // The display value moves 22 % of the way to the target each frame.
        decorSubScrollDisplay += (decorSubScrollTarget - decorSubScrollDisplay) * 0.22f;
        if (Math.abs(decorSubScrollTarget - decorSubScrollDisplay) < 0.05f) {
            decorSubScrollDisplay = decorSubScrollTarget;
        }

        // Arrow hit zones
        decorSubArrowLeftX = ix + 2; // "<" on the left
        // Content starts right after the 10 px left arrow, and the right arrow sits right after
        // the viewport.
        int contentX = decorSubArrowLeftX + 10;
        // These x values are the arrow hit zones used by handleWindowClick.
        decorSubArrowRightX = contentX + visibleWidth; // ">" on the right
        boolean hoverL = mouseX >= decorSubArrowLeftX && mouseX < decorSubArrowLeftX + 10 && mouseY >= fy && mouseY < fy + 12;
        boolean hoverR = mouseX >= decorSubArrowRightX && mouseX < decorSubArrowRightX + 10 && mouseY >= fy && mouseY < fy + 12;
        if (hoverL) hoveredDecorNav = -1;
        if (hoverR) hoveredDecorNav = 1;

        // An arrow is dimmed once the target is within 0.5 px of that end.
        int leftColor = decorSubScrollTarget > 0.5f
            ? (hoverL ? 0xFFCDC2B6 : 0xFF9C8A70) : 0xFF4E443A;
        int rightColor = decorSubScrollTarget < maxScroll - 0.5f
            ? (hoverR ? 0xFFCDC2B6 : 0xFF9C8A70) : 0xFF4E443A;
        graphics.method_51433(font, "<", decorSubArrowLeftX + 2, fy + 2, leftColor, true);
        graphics.method_51433(font, ">", decorSubArrowRightX + 2, fy + 2, rightColor, true);

        // Clip content area
        graphics.method_51452();
        // The scissor clips buttons to the viewport between the arrows.
        graphics.method_44379(contentX, fy, contentX + visibleWidth, fy + 12);

        // Buttons start at the content edge shifted left by the eased scroll.
        int sx = contentX - Math.round(decorSubScrollDisplay);
        for (int i = 0; i < DECOR_FILTERS.length; i++) {
            DecorFilter df = DECOR_FILTERS[i];
            int lw = font.method_1727(df.label());
            int segW = lw + 6;

            // Positions are recorded even for clipped buttons; handleWindowClick only tests x
            // within the bar.
            decorSubSegX[i] = sx; decorSubSegW[i] = segW;
            boolean isActive = df.id().equals(decorSubFilter);
            // Hover requires the button to overlap the viewport range measured from ix + 2.
            boolean visLeft = sx + segW > ix + 2;
            boolean visRight = sx < ix + 2 + visibleWidth;
            boolean isHover = visLeft && visRight && mouseX >= sx && mouseX < sx + segW && mouseY >= fy && mouseY < fy + 12;
            if (isHover) hoveredDecorFilter = df.id();

            int bgCol = isActive ? 0xFFE8DCC0 : (isHover ? 0xFFCDC2B6 : 0xFF6E6052);
            graphics.method_51433(font, df.label(), sx + 3, fy + 2, bgCol, true);

            // Underline for active
            if (isActive) {
                graphics.method_25294(sx + 2, fy + 10, sx + segW - 2, fy + 11, 0xFFB8902A);
            }
            // Each button advances by its width plus the 2 px gap, matching decorSubContentWidth.
            sx += segW + 2;
        }

        graphics.method_51452();
        graphics.method_44380();
    }

    // ── Crafting Tooltip (custom) ──

    private static final int TT_BG     = 0xF0201510;
    /**
     * Tooltip frame and text colours shared by both tooltip renderers; leading § codes pick among
     * green, red and gray.
     */
    private static final int TT_BORDER = 0xFF533B2A;
    private static final int TT_TITLE  = 0xFFD4AA70;
    private static final int TT_TEXT   = 0xFFBBAA88;
    private static final int TT_GREEN  = 0xFF6AAA40;
    private static final int TT_RED    = 0xFFC06060;
    private static final int TT_GRAY   = 0xFF8A7A60;

    /**
     * Draws the five-slot craft queue: a centred label, then the slots with icons, progress bars
     * or finished markers. It records hoveredQueueSlot and the slot origin for clicks.
     */
    private void renderQueueBar(class_332 graphics, class_327 font, int ix, int qy, int iw, int mouseX, int mouseY) {
        // Reset each frame; set below when the cursor is over a slot.
        hoveredQueueSlot = -1;
        String qLabel = "Очередь";
        drawOnDark(font, graphics, qLabel, ix + (iw - font.method_1727(qLabel)) / 2, qy, 0xFFDACDC5);

        // Slots sit 10 px below the label line, and the row is centred in the window.
        int slotsY = qy + 10;
        int qsz = queueSlotSz, qgap = queueSlotGap;
        // Five 18 px slots with four 1 px gaps: 94 px.
        int totalW = 5 * qsz + 4 * qgap;
        int slotsX = ix + (iw - totalW) / 2;
        this.queueSlotsX = slotsX;
        this.queueSlotsY = slotsY;

        // A null queue is treated as empty.
        List<CraftingClientState.QueueEntry> queue = CraftingClientState.queue;
        if (queue == null) queue = Collections.emptyList();

        class_310.method_1551().method_1480();

        // Each slot index looks up the first queue entry whose slot() matches and that entry's
        // catalog record by recipeId. Entries with a slot outside 0–4 are not shown.
        CraftingClientState.QueueEntry[] entries = new CraftingClientState.QueueEntry[5];
        CraftingClientState.RecipeCatalogEntry[] catalogs = new CraftingClientState.RecipeCatalogEntry[5];
        // Catalog records are looked up only for occupied slots.
        for (int i = 0; i < 5; i++) {
            for (CraftingClientState.QueueEntry e : queue) {
                if (e.slot() == i) { entries[i] = e; break; }
            }
            if (entries[i] != null) {
                for (CraftingClientState.RecipeCatalogEntry c : CraftingClientState.recipes) {
                    if (c.recipeId().equals(entries[i].recipeId())) { catalogs[i] = c; break; }
                }
            }
        }

        // Pass 1: backgrounds and borders. Finished entries get a green wash pulsing between about
        // 30 % and 100 % of an 80 alpha.
        for (int i = 0; i < 5; i++) {
            int sx = slotsX + i * (qsz + qgap);
            boolean hov = mouseX >= sx && mouseX < sx + qsz && mouseY >= slotsY && mouseY < slotsY + qsz;
            if (hov) hoveredQueueSlot = i;
            graphics.method_25294(sx, slotsY, sx + qsz, slotsY + qsz, 0xFF1E1A14);
            CraftingClientState.QueueEntry entry = entries[i];
            int borderCol;
            // Empty slots only change border colour on hover.
            if (entry == null) {
                borderCol = hov ? 0xFF3A3228 : 0xFF2A2418;
            } else if (entry.completed()) {
                // pulseF runs from 0.3 to 1.0, so the wash alpha stays between 24 and 80.
                float pulseF = (float) (Math.sin(pulseTimer * 0.15) * 0.35 + 0.65);
                int pa = (int) (pulseF * 80);
                graphics.method_25294(sx + 1, slotsY + 1, sx + qsz - 1, slotsY + qsz - 1,
                    (pa << 24) | 0x8AC060);
                borderCol = 0xFF8AC060;
            } else {
                borderCol = hov ? 0xFF6A5A40 : 0xFF4A3E30;
            }
            drawBorder(graphics, sx, slotsY, sx + qsz, slotsY + qsz, borderCol);
        }
        // Pass 2: icons, drawn 1 px inside the slot and only for entries whose recipe is in the
        // catalog.
        for (int i = 0; i < 5; i++) {
            CraftingClientState.RecipeCatalogEntry catalog = catalogs[i];
            if (catalog == null) continue;
            int sx = slotsX + i * (qsz + qgap);
            graphics.method_51427(getCachedQueueIcon(catalog), sx + 1, slotsY + 1);
        }
        // Pass 3: progress or the finished marker drawn over the icons.
        for (int i = 0; i < 5; i++) {
            CraftingClientState.QueueEntry entry = entries[i];
            if (entry == null) continue;
            int sx = slotsX + i * (qsz + qgap);
            // Running entries show a 2 px progress bar and then a dim layer over the whole slot.
            if (!entry.completed()) {
                // Progress is 1 - remaining/total; with 200 total and 50 remaining that is 0.75,
                // filling (int)(16 × 0.75) = 12 of the 16 px. A total of 0 gives no progress.
                float ratio = entry.totalTicks() > 0 ? 1.0f - ((float) entry.remainingTicks() / entry.totalTicks()) : 0;
                // The bar width is clamped to 0..16 px in case remaining exceeds total or goes
                // negative.
                int barW = Math.max(0, Math.min(qsz - 2, (int)((qsz - 2) * ratio)));
                graphics.method_25294(sx + 1, slotsY + qsz - 3, sx + 1 + barW, slotsY + qsz - 1, 0xFF8AC060);
                graphics.method_25294(sx + 1 + barW, slotsY + qsz - 3, sx + qsz - 1, slotsY + qsz - 1, 0xFF2A2418);
                // Dim overlay for in-progress
                graphics.method_25294(sx, slotsY, sx + qsz, slotsY + qsz, 0x60000000);
            } else {
                // Green checkmark
                int gx = sx + qsz - 7, gy = slotsY + 2;
                graphics.method_25294(gx - 1, gy - 1, gx + 5, gy + 5, 0xFF1A2A10);
                graphics.method_25294(gx, gy + 2, gx + 2, gy + 4, 0xFFB8E060);
                graphics.method_25294(gx + 2, gy + 1, gx + 4, gy + 3, 0xFFB8E060);
                graphics.method_25294(gx + 3, gy, gx + 4, gy + 2, 0xFFB8E060);
            }
        }
    }

    /**
     * Draw a tooltip popup. A leading § color code picks the line color;
     * the rest of the line is parsed for inline § codes.
     */
    private void renderCustomTooltip(class_332 graphics, class_327 font, List<String> lines, int mouseX, int mouseY) {
        // Empty input draws nothing, and so does a cursor that OblikTooltip reports as busy.
        if (lines == null || lines.isEmpty()) return;
        if (OblikTooltip.cursorBusy()) return;

        // 5 px padding and 11 px line height; the height is n × 11 + 10 - 2, so three lines give a
        // 41 px box.
        int pad = 5, lh = 11;
        int n = lines.size();
        class_2561[] parsed = new class_2561[n];
        int[] lineColors = new int[n];
        int maxW = 0;
        // The first line defaults to the title colour and the rest to text colour.
        for (int i = 0; i < n; i++) {
            String line = lines.get(i);
            // Title colour for the first line, text colour for the rest, unless a prefix overrides
            // it.
            int color = (i == 0) ? TT_TITLE : TT_TEXT;
            // A leading §a, §c, §7, §8 or §6 picks the line colour and is stripped; any other
            // leading code stays and is handled by parseSectionCodes.
            if      (line.startsWith("\u00a7a")) { color = TT_GREEN; line = line.substring(2); }
            else if (line.startsWith("\u00a7c")) { color = TT_RED;   line = line.substring(2); }
            else if (line.startsWith("\u00a77")) { color = TT_GRAY;  line = line.substring(2); }
            else if (line.startsWith("\u00a78")) { color = 0xFF5A4A38; line = line.substring(2); }
            else if (line.startsWith("\u00a76")) { color = 0xFFF0C060; line = line.substring(2); }
            // The rest of the line is parsed into styled text, and the width is measured on the
            // parsed result, so codes do not widen the box.
            parsed[i] = parseSectionCodes(line);
            lineColors[i] = color;
            maxW = Math.max(maxW, font.method_27525(parsed[i]));
        }

        // Box width is the widest line plus padding on both sides.
        int tw = maxW + pad * 2;
        // Height drops 2 px from n lines plus padding, trimming the last line's spacing.
        int th = n * lh + pad * 2 - 2;
        // The box opens 12 px right of the cursor and sits above it.
        int tx = mouseX + 12, ty = mouseY - th - 4;

        class_310 mc = class_310.method_1551();
        if (mc.method_22683() != null) {
            int sw = mc.method_22683().method_4486();
            // When it would pass the right edge (within 4 px) it flips to the cursor's left; the
            // top is clamped to 4 px.
            if (tx + tw > sw - 4) tx = mouseX - tw - 4;
            if (ty < 4) ty = 4;
        }

        graphics.method_51452();
        graphics.method_51448().method_22903();
        // z = 700 puts the tooltip above the panel content drawn at z = 400.
        graphics.method_51448().method_46416(0.0F, 0.0F, 700.0F);
        graphics.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, TT_BORDER);
        graphics.method_25294(tx, ty, tx + tw, ty + th, TT_BG);
        for (int i = 0; i < n; i++) {
            graphics.method_51439(font, parsed[i],
                    tx + pad, ty + pad + i * lh, lineColors[i], false);
        }
        graphics.method_51452();
        graphics.method_51448().method_22909();
    }

    /**
     * Plain-string tooltip with the same placement as renderCustomTooltip, drawn at z = 800
     * without § parsing past the leading colour code. Widths are measured on the raw lines,
     * prefixes included.
     */
    private void renderCustomTooltipLegacy(class_332 graphics, class_327 font, List<String> lines, int mouseX, int mouseY) {
        if (lines == null || lines.isEmpty()) return;

        int pad = 5, lh = 11;
        int maxW = 0;
        // Widths come from the raw strings before any prefix is removed.
        for (String line : lines) {
            maxW = Math.max(maxW, font.method_1727(line));
        }

        int tw = maxW + pad * 2;
        int th = lines.size() * lh + pad * 2 - 2;
        int tx = mouseX + 12, ty = mouseY - th - 4;

        class_310 mc = class_310.method_1551();
        if (mc.method_22683() != null) {
            int sw = mc.method_22683().method_4486();
            // Only the width is used to flip the tooltip; the height value is not kept.
            mc.method_22683().method_4502();
            if (tx + tw > sw - 4) tx = mouseX - tw - 4;
            if (ty < 4) ty = 4;
        }

        graphics.method_51452();
        graphics.method_51448().method_22903();
        // z = 800 sits above the 700 of renderCustomTooltip.
        graphics.method_51448().method_46416(0.0F, 0.0F, 800.0F);
        graphics.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, TT_BORDER);
        graphics.method_25294(tx, ty, tx + tw, ty + th, TT_BG);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int color = (i == 0) ? TT_TITLE : TT_TEXT;
            if      (line.startsWith("\u00a7a")) { color = TT_GREEN; line = line.substring(2); }
            else if (line.startsWith("\u00a7c")) { color = TT_RED;   line = line.substring(2); }
            else if (line.startsWith("\u00a77")) { color = TT_GRAY;  line = line.substring(2); }
            else if (line.startsWith("\u00a78")) { color = 0xFF5A4A38; line = line.substring(2); }
            else if (line.startsWith("\u00a76")) { color = 0xFFF0C060; line = line.substring(2); }
            graphics.method_51433(font, line, tx + pad, ty + pad + i * lh, color, false);
        }
        graphics.method_51448().method_22909();
    }

    /**
     * Last built tooltip lines, reused while the key, Shift state and age all still match.
     */
    private List<String> tooltipCache = null;
    /**
     * Hovered object the cache was built for, compared by identity.
     */
    private Object tooltipCacheKey = null;
    /**
     * Whether the cached lines are the Shift description view.
     */
    private boolean tooltipCacheDescribe = false;
    /**
     * Build time of the cache; lines older than 250 ms are rebuilt so the inventory counts stay
     * current.
     */
    private long tooltipCacheAtMs = 0;
    /**
     * Window for a second click on the same slot and button to count as a double click.
     */
    private static final long DOUBLE_CLICK_MS = 250;

	/**
	 * Строит строки тултипа для текущей hovered-записи.
	 * Возвращает null если игрока нет.
	 */
	private List<String> buildCraftingTooltipStrings() {
		// Returns null without a player, since every count below reads the player's inventory.
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return null;

		// Определяем кэш-ключ
		Object cacheKey = hoveredCcEntry != null ? hoveredCcEntry
				: hoveredMmoEntry != null ? hoveredMmoEntry
				: hoveredVanillaRecipe != null ? hoveredVanillaRecipe
				: hoveredItemStack;

		// Cache key priority is catalog entry, workshop entry, vanilla recipe, then the plain
		// stack, matching the branch order below.
		boolean shift = class_437.method_25442();
		long now = System.currentTimeMillis();
		// Within 250 ms the same key and Shift state reuse the lines, so counts refresh at most
		// about four times a second.
		if (tooltipCache != null && cacheKey == tooltipCacheKey
				&& shift == tooltipCacheDescribe && now - tooltipCacheAtMs < 250L) {
			return tooltipCache;
		}

		List<String> lines = new ArrayList<>();

		// По Shift — полное описание предмета (название + lore отдельными строками).
		if (shift && hoveredItemStack != null && !hoveredItemStack.method_7960()) {
			// Shift view: item name, a blank line, lore lines or a placeholder, a blank line and a
			// hint to release Shift.
			lines.add(hoveredItemStack.method_7964().getString());
			class_9290 loreComp = hoveredItemStack.method_57824(class_9334.field_49632);
			List<class_2561> loreLines = loreComp == null ? List.of() : loreComp.comp_2400();
			// Blank strings become empty tooltip lines that act as separators.
			lines.add(""); // пустая строка разделяет заголовок и описание
			if (loreLines.isEmpty()) {
				lines.add("\u00a78У этого предмета нет описания");
			} else {
				for (class_2561 t : loreLines) lines.add(t.getString());
			}
			lines.add("");
			lines.add("\u00a78Отпусти Shift \u2014 состав");
			tooltipCacheKey = cacheKey; tooltipCacheAtMs = now; tooltipCacheDescribe = true; tooltipCache = lines;
			return lines;
		}

		// Recipe-manager entry: ingredients are grouped by the display name of their first
		// matching stack, with one unit needed per grid slot. Three plank slots and two stick
		// slots give need 3 and need 2.
		if (hoveredVanillaRecipe != null) {
			lines.add(hoveredItemStack.method_7964().getString());
			class_2371<class_1856> ingredients = hoveredVanillaRecipe.method_8117();
			// Special recipes (class_1852 subclasses) and recipes without ingredients get a note
			// instead of a list.
			boolean isSpecial = hoveredVanillaRecipe instanceof class_1852;
			// The ingredient list is built only for ordinary recipes with ingredients.
			if (!isSpecial && !ingredients.isEmpty()) {
				lines.add("");
				// Each group holds {need, have}. "have" is counted once, with the first ingredient
				// of the group, when the group is created.
				Map<String, int[]> ingrMap = new LinkedHashMap<>();
				for (class_1856 ingr : ingredients) {
					// Empty grid positions and ingredients with no matching stacks are skipped.
					if (ingr.method_8103()) continue;
					class_1799[] matching = ingr.method_8105();
					if (matching.length == 0) continue;
					String name = matching[0].method_7964().getString();
					// The same name from different ingredients adds to one counter.
					int[] counts = ingrMap.computeIfAbsent(name, k -> new int[]{0, countInInventory(mc.field_1724, ingr)});
					counts[0]++;
				}
				for (var entry : ingrMap.entrySet()) {
					int need = entry.getValue()[0];
					int have = entry.getValue()[1];
					boolean enough = have >= need;
					String prefix = enough ? "\u00a7a" : "\u00a7c";
					String mark = enough ? "+" : "-";
					lines.add(prefix + mark + " " + entry.getKey() + "  " + have + "/" + need);
				}
			} else {
				lines.add("");
				lines.add("\u00a78Спец. рецепт: собирается на верстаке");
			}
		} else if (hoveredCcEntry != null) {
			// Catalog entry: the 3×3 grid is summed into {need, have} per ingredient identity,
			// counting the stack sizes in each cell.
			lines.add(hoveredItemStack.method_7964().getString());
			// Null or empty grid cells are skipped below.
			class_1799[] grid = hoveredCcEntry.grid();
			// Собираем: ключ → [need, have]
			Map<String, int[]> ingrMap = new LinkedHashMap<>();
			// The first stack seen per key is kept as the sample for similarItemHint.
			Map<String, class_1799> ingrSamples = new LinkedHashMap<>();
			// Each non-empty cell adds its count to its ingredient's need.
			for (class_1799 s : grid) {
				if (s == null || s.method_7960()) continue;
				String dispName = s.method_7964().getString();
				// Уникальный ключ: MMO-предмет — тип+id+имя, чтобы разные предметы с одинаковым
				// именем не сливались в один счётчик. Обычные предметы — id+cmd+имя.
				String key;
				// Keys keep different items apart even when names match: MMO items use
				// type|id||name, and others use registry id|model data|name.
				class_9279 ccd = s.method_57824(class_9334.field_49628);
				// A stack with custom data but no MMO keys falls back to the ordinary key.
				if (ccd != null) {
					class_2487 nbt = ccd.method_57461();
					if (nbt.method_10545("MMOITEMS_ITEM_TYPE") && nbt.method_10545("MMOITEMS_ITEM_ID")) {
						key = "mmo|" + nbt.method_10558("MMOITEMS_ITEM_TYPE") + "|"
								+ nbt.method_10558("MMOITEMS_ITEM_ID") + "||" + dispName;
					} else {
						class_9280 cmdComp = s.method_57824(class_9334.field_49637);
						int cmdVal = cmdComp != null ? cmdComp.comp_2382() : 0;
						key = class_7923.field_41178.method_10221(s.method_7909()) + "|" + cmdVal + "|" + dispName;
					}
				} else {
					class_9280 cmdComp = s.method_57824(class_9334.field_49637);
					int cmdVal = cmdComp != null ? cmdComp.comp_2382() : 0;
					key = class_7923.field_41178.method_10221(s.method_7909()) + "|" + cmdVal + "|" + dispName;
				}
				// need инкр.: [0]=need, [1]=have
				int[] counts = ingrMap.computeIfAbsent(key, k -> new int[]{0, countCcIngredientInInv(mc.field_1724, s)});
				// Need grows by the stack count of the cell, not by one per cell as in the vanilla
				// branch.
				counts[0] += s.method_7947();
				ingrSamples.putIfAbsent(key, s);
			}
			// An entry whose grid holds nothing gets a "no ingredients?" note.
			if (ingrMap.isEmpty()) {
				lines.add("");
				lines.add("\u00a78Рецепт без ингредиентов?");
			} else {
				lines.add("");
				for (var e : ingrMap.entrySet()) {
					int need = e.getValue()[0];
					int have = e.getValue()[1];
					// The display name is the text after the last '|' of the key.
					String dispName = e.getKey().substring(e.getKey().lastIndexOf('|') + 1); // убираем префикс ключа
					boolean enough = have >= need;
					String prefix = enough ? "\u00a7a" : "\u00a7c";
					String mark = enough ? "+" : "-";
					lines.add(prefix + mark + " " + dispName + "  " + have + "/" + need);
					// Подсказка, если не хватает
					if (!enough) {
						// A missing ingredient may get a hint line if a similar but wrong item is
						// held.
						String hint = similarItemHint(mc.field_1724, ingrSamples.get(e.getKey()));
						if (hint != null) lines.add(hint);
					}
				}
			}
			// Строка вариантов (если рецепт имеет > 1 варианта)
			if (hoveredCcEntry.variantsCount() > 1) {
				// The variants line appears only for more than one variant. When some but not all
				// are permitted it shows permitted of total; otherwise just total. The preview
				// index is shown 1-based.
				lines.add("");
				int permitted = hoveredCcEntry.permittedVariants();
				int total = hoveredCcEntry.variantsCount();
				int previewIdx = hoveredCcEntry.previewVariantIdx();
				// permitted 0 or equal to total falls to the simpler form below.
				if (permitted > 0 && permitted < total) {
					lines.add("\u00a78Вариантов: \u00a77" + permitted + " \u00a78из " + total
							+ " \u00a78(показан №" + (previewIdx + 1) + ")");
				} else {
					lines.add("\u00a78Вариантов: " + total
							+ (total > 1 ? " \u00a78(показан №" + (previewIdx + 1) + ")" : ""));
				}
			}
			// A role name starting with '!' means the role is required; it is stripped, translated
			// and formatted as required, and otherwise formatted as available.
			String rawPerm = hoveredCcEntry.roleName();
			if (rawPerm != null && !rawPerm.isEmpty()) {
				// charAt(0) is safe here because empty names were ruled out just above.
				boolean locked = rawPerm.charAt(0) == '!';
				String displayRole = CcRolesConfig.translate(locked ? rawPerm.substring(1) : rawPerm);
				lines.add("");
				lines.add(locked ? CcRolesConfig.formatRequired(displayRole) : CcRolesConfig.formatAvailable(displayRole));
			}
		} else if (hoveredMmoEntry != null) {
			// Workshop entry: the title is the catalog display name. The rest needs the recipe
			// detail, which renderCraftingWindow requests on hover.
			lines.add(hoveredMmoEntry.outputDisplayName());
			// The detail is looked up by recipeId in the shared cache.
			CraftingClientState.RecipeDetail detail = CraftingClientState.detailCache.get(hoveredMmoEntry.recipeId());
			// Without detail only a loading line follows the title.
			if (detail != null) {
				// Conditions get a plus or a cross. A missing permission flag counts as held,
				// since the flag list may be shorter than the conditions.
				if (!detail.conditions().isEmpty()) {
					lines.add(""); // пустая строка разделяет информационный блок и заголовок
					for (int ci = 0; ci < detail.conditions().size(); ci++) {
						String cond = detail.conditions().get(ci);
						// Indices past the end of the permission list default to true.
						boolean has = ci < detail.conditionsHavePerm().size()
								? detail.conditionsHavePerm().get(ci) : true;
						String prefix = has ? "\u00a7a+ " : "\u00a7c\u2715 ";
						lines.add(prefix + cond);
					}
				}
				// Время крафта (20 тиков = 1 сек)
				int ticks = detail.craftingTimeTicks();
				// Time is shown only when positive: ticks / 20 gives seconds, shown as minutes and
				// seconds from 60 s. 1500 ticks → 75 s → "1 мин 15 сек".
				if (ticks > 0) {
					// Integer division drops leftover ticks, so 39 ticks show as 1 second.
					int secs = ticks / 20;
					// Below 60 seconds only seconds are shown.
					String timeStr = secs >= 60
							? (secs / 60) + " мин " + (secs % 60) + " сек"
							: secs + " сек";
					lines.add("");
					lines.add("\u00a77Время: " + timeStr);
				}
				// Each ingredient shows have/need, counted with countMmoIngredient.
				if (!detail.ingredients().isEmpty()) {
					lines.add("");
					for (CraftingClientState.Ingredient ingr : detail.ingredients()) {
						// "have" comes from the player's full inventory.
						int have = countMmoIngredient(mc.field_1724, ingr);
						int need = ingr.amount();
						boolean enough = have >= need;
						String prefix = enough ? "\u00a7a" : "\u00a7c";
						String mark = enough ? "+" : "-";
						lines.add(prefix + mark + " " + ingr.display() + "  " + have + "/" + need);
					}
				}
			} else {
				// Detail not yet cached: a loading line instead of conditions and ingredients.
				lines.add("\u00a78Загрузка...");
			}
		} else {
			// Только предмет, без рецепта
			lines.add(hoveredItemStack.method_7964().getString());
		}

		// Подсказка внизу: Shift — описание предмета.
		if (hoveredItemStack != null && !hoveredItemStack.method_7960()) {
			// Every non-empty hovered item ends with the Shift hint.
			lines.add("");
			lines.add("\u00a78Shift \u2014 описание предмета");
		}
		// The result is cached with describe = false so a Shift press rebuilds it.
		tooltipCacheKey = cacheKey; tooltipCacheAtMs = now; tooltipCacheDescribe = false; tooltipCache = lines;
		return lines;
	}

	/**
	 * Тултип для элемента очереди крафта (слот slotIdx).
	 * Показывает название рецепта + оставшееся время + подсказку.
	 */
	private List<String> buildQueueTooltipStrings(int slotIdx) {
		// Найти соответствующий QueueEntry для заголовка и таймера
		CraftingClientState.QueueEntry entry = null;
		// The first queue entry with the matching slot supplies the title and timer; an empty slot
		// gives no tooltip.
		for (CraftingClientState.QueueEntry e : CraftingClientState.queue) {
			if (e.slot() == slotIdx) { entry = e; break; }
		}
		// No entry in the slot means no tooltip lines.
		if (entry == null) return null; // слот пустой → нет тултипа

		// Найти catalog entry по recipeId для заголовка
		CraftingClientState.RecipeCatalogEntry catalog = null;
		// The title comes from the catalog record with the same recipeId, falling back to the raw
		// id.
		for (CraftingClientState.RecipeCatalogEntry c : CraftingClientState.recipes) {
			if (c.recipeId().equals(entry.recipeId())) {
				catalog = c; break;
			}
		}
		// The raw recipe id is the title when no catalog record matches.
		String title = catalog != null ? catalog.outputDisplayName() : entry.recipeId();

		List<String> lines = new ArrayList<>();
		lines.add(title);

		// Finished entries say whether there is room to collect them.
		if (entry.completed()) {
			lines.add("");
			lines.add("\u00a7aГотово!");
			class_310 mc = class_310.method_1551();
			int outAmount = catalog != null ? catalog.outputAmount() : 1;
			// Free slots are counted in the main inventory list only.
			int empty = 0;
			if (mc.field_1724 != null) {
				// The main inventory list is scanned for empty stacks.
				class_2371<class_1799> main = mc.field_1724.method_31548().field_7547;
				for (int i = 0; i < main.size(); i++) if (main.get(i).method_7960()) empty++;
			}
			// At least one free slot is required even when the catalog's output amount is 0 or
			// unknown.
			int needed = Math.max(1, outAmount);
			// Источник истины — серверная маска собираемых слотов (queueCollectableMask);
			// без маски — локальная оценка по свободным слотам.
			int mask = CraftingClientState.queueCollectableMask;
			// A non-negative collectable mask decides: bit n set means slot n can be collected, so
			// mask 0b101 allows slots 0 and 2. A negative mask falls back to comparing free slots
			// with the output amount.
			boolean roomKnown = mask >= 0;
			// The mask is tested with the entry's slot bit.
			boolean roomOk = roomKnown ? ((mask & (1 << entry.slot())) != 0) : (empty >= needed);
			// Without room the line still shows the local free-slot count, even when the mask
			// decided.
			if (!roomOk) {
				lines.add("\u00a7cНет места: нужно " + needed + " свободных слотов, есть " + empty);
			} else {
				lines.add("\u00a77ЛКМ — забрать");
			}
		} else {
			// Running entries show the remaining time, floored at 0, and the cancel hint.
			int secs = Math.max(0, entry.remainingTicks() / 20);
			String timeStr = secs >= 60
					? (secs / 60) + " мин " + (secs % 60) + " сек"
					: secs + " сек";
			lines.add("");
			lines.add("\u00a77Готово через: " + timeStr);
			lines.add("\u00a78Shift+ЛКМ — отменить");
		}
		return lines;
	}

	/**
	 * Разбирает строку с §-кодами и возвращает текст с соответствующими стилями.
	 * Поддерживает §0-§f (цвета), §l (жирный), §n (подчёркнутый), §o (курсив),
	 * §m (зачёркнутый), §k (обфускация), §r (сброс) и §x§R§R§G§G§B§B (HEX).
	 */
	public static class_5250 parseSectionCodes(String input) {
		// Builds one component from styled segments; null input gives an empty component.
		class_5250 result = class_2561.method_43473();
		// Null input returns the empty component at once.
		if (input == null) return result;

		// Running style state, applied to each flushed segment of text.
		class_124 currentFormat = null;
		class_5251 customRgb = null;
		// Formatting flags; a colour code, a hex colour or §r clears them all.
		boolean bold = false, italic = false, underline = false, strikethrough = false, obfuscated = false;
		StringBuilder buf = new StringBuilder();

		// Text is buffered until a code appears; the buffer is then flushed with the style in
		// force before the code.
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);

			// Проверяем HEX-формат §x§R§R§G§G§B§B (14 символов итого)
			if (ch == '\u00A7' && i + 13 < input.length()
					&& (input.charAt(i + 1) == 'x' || input.charAt(i + 1) == 'X')) {
				// Паттерн: §x (2) + 6 × (§ + hex) = 14 символов
				StringBuilder hex = new StringBuilder(6);
				// The hex form must have § before each of the six digits, each digit a valid hex
				// character. Otherwise it falls through to the single-code branch below.
				boolean ok = true;
				// Six § + digit pairs follow the §x header.
				for (int p = 0; p < 6; p++) {
					// Pair p has its § at i + 2 + 2p and its digit one after.
					int markerIdx = i + 2 + p * 2;
					int hexIdx = markerIdx + 1;
					if (input.charAt(markerIdx) != '\u00A7') { ok = false; break; }
					char hc = input.charAt(hexIdx);
					if (!isHexChar(hc)) { ok = false; break; }
					hex.append(hc);
				}
				// A valid hex colour flushes pending text, sets the custom colour and clears the
				// named colour and every flag, like a named colour code.
				if (ok) {
					// Text collected so far keeps the old style.
					if (buf.length() > 0) {
						result.method_10852(class_2561.method_43470(buf.toString())
								.method_10862(buildSectionStyle(currentFormat, customRgb, bold, italic, underline, strikethrough, obfuscated)));
						buf.setLength(0);
					}
					// The six digits parse as 0xRRGGBB; §x§1§2§3§4§5§6 gives 0x123456.
					int rgb = Integer.parseInt(hex.toString(), 16);
					customRgb = class_5251.method_27717(rgb);
					// The named colour is dropped because a custom colour replaces it.
					currentFormat = null;
					bold = italic = underline = strikethrough = obfuscated = false;
					// The loop's own increment skips the last of the 14 characters.
					i += 13; // пропускаем оставшиеся 13 символов (итого 14 включая текущий)
					continue;
				}
			}

			// A § followed by a character is a code. A lone § at the end of the input is kept as
			// text by the else branch.
			if (ch == '\u00A7' && i + 1 < input.length()) {
				// Сливаем накопленный текст
				if (buf.length() > 0) {
					// Text collected so far is flushed with the style in force before this code.
					result.method_10852(class_2561.method_43470(buf.toString())
							.method_10862(buildSectionStyle(currentFormat, customRgb, bold, italic, underline, strikethrough, obfuscated)));
					buf.setLength(0);
				}
				// The character after § picks the code; unknown codes are consumed without
				// changing the style.
				char code = input.charAt(i + 1);
				// Codes are looked up through class_124.method_544.
				class_124 fmt = class_124.method_544(code);
				if (fmt != null) {
					// Colour codes reset every flag, so "§lA§cB" draws A bold and B red but not
					// bold.
					if (fmt.method_543()) {
						currentFormat = fmt;
						customRgb = null;
						bold = italic = underline = strikethrough = obfuscated = false;
					} else if (fmt == class_124.field_1067) {
						// Formatting codes only add their flag; only a colour or §r removes flags.
						bold = true;
					} else if (fmt == class_124.field_1056) {
						italic = true;
					} else if (fmt == class_124.field_1073) {
						underline = true;
					} else if (fmt == class_124.field_1055) {
						strikethrough = true;
					} else if (fmt == class_124.field_1051) {
						obfuscated = true;
					} else if (fmt == class_124.field_1070) {
						// §r returns to the unstyled default.
						currentFormat = null; customRgb = null;
						bold = italic = underline = strikethrough = obfuscated = false;
					}
				}
				// Skips the code character so it is not added to the text.
				i++; // пропускаем код
			} else {
				// Non-code characters are buffered as plain text.
				buf.append(ch);
			}
		}

		// Trailing text is flushed with the final style.
		if (buf.length() > 0) {
			result.method_10852(class_2561.method_43470(buf.toString())
					.method_10862(buildSectionStyle(currentFormat, customRgb, bold, italic, underline, strikethrough, obfuscated)));
		}
		return result;
	}

	/**
	 * Turns parser state into a style. It starts from an empty style set explicitly non-italic,
	 * through the same setter used for the italic flag.
	 */
	private static class_2583 buildSectionStyle(
			class_124 fmt, class_5251 rgb,
			boolean bold, boolean italic, boolean underline, boolean strikethrough, boolean obfuscated) {
		// The base style sets italic false so text is not italic unless §o asks for it.
		class_2583 style = class_2583.field_24360.method_10978(false);
		// A custom RGB colour takes precedence over a named colour.
		if (rgb != null) style = style.method_27703(rgb);
		else if (fmt != null) style = style.method_10977(fmt);
		// Each flag only ever turns its property on.
		if (bold) style = style.method_10982(true);
		if (italic) style = style.method_10978(true);
		if (underline) style = style.method_30938(true);
		if (strikethrough) style = style.method_36140(true);
		if (obfuscated) style = style.method_36141(true);
		return style;
	}

	/**
	 * Accepts 0–9, a–f and A–F.
	 */
	private static boolean isHexChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/**
	 * MC-рецепт можно скрафтить руками, если для каждого ингредиента у игрока
	 * есть достаточно предметов. Считаем ингредиенты по display name.
	 */
	private boolean canCraftVanilla(class_1657 player, class_3955 recipe) {
		// A missing recipe counts as not craftable.
		if (recipe == null) return false;
		// Special recipe subclasses always count as not craftable here.
		if (recipe instanceof class_1852) return false; // спец. рецепт — только на верстаке

		// Recipes without ingredients count as not craftable.
		class_2371<class_1856> ingredients = recipe.method_8117();
		// An empty ingredient list returns false at once.
		if (ingredients.isEmpty()) return false;

		// Группируем по display name: displayName → [needed, have]
		Map<String, int[]> needed = new LinkedHashMap<>(); // [0]=needed, [1]=have
		// Groups ingredient positions by the display name of the first matching stack, one unit
		// per position, and compares with the count of items matching the group's first
		// ingredient.
		for (class_1856 ingr : ingredients) {
			// Empty ingredients (unused grid positions) are skipped.
			if (ingr.method_8103()) continue;
			class_1799[] matching = ingr.method_8105();
			if (matching.length == 0) continue;
			// The display name of the first matching stack is the group key.
			String name = matching[0].method_7964().getString();
			// "have" is counted once, when the group is created.
			int[] counts = needed.computeIfAbsent(name, k -> new int[]{0, countInInventory(player, ingr)});
			counts[0]++;
		}
		// A recipe whose ingredients were all skipped counts as not craftable.
		if (needed.isEmpty()) return false;
		// Every group must have at least as many items as positions.
		for (int[] entry : needed.values()) {
			if (entry[1] < entry[0]) return false;
		}
		return true;
	}

	// ── Рендер моего инвентаря ────────────────────────────────────────────────

	/** Рендерит инвентарь игрока как 3+1 сетку vanilla-слотов (9 колонок). */
	private void renderPlayerInventory(class_332 context, int mouseX, int mouseY) {
		// Without a player nothing is drawn and the inventory keeps no hover.
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return;

		// The inventory of the local player is read directly; the predict helpers write into the
		// same inventory.
		class_1661 inv = mc.field_1724.method_31548();
		class_918 itemRenderer = mc.method_1480();

		// Слоты 9–35 — 3 ряда по 9
		for (int row = 0; row < 3; row++) {
			// Main inventory rows use vanilla slots 9–35 at the positions resolveSlotRef expects.
			for (int col = 0; col < 9; col++) {
				// Row 0 col 0 is slot 9, and row 2 col 8 is slot 35.
				int slot = 9 + row * 9 + col;
				int cx = vcInvX + col * (vcInvCellSz + vcInvGap);
				int cy = vcInvY + row * (vcInvCellSz + vcInvGap);
				renderInvSlot(context, itemRenderer, inv.method_5438(slot), cx, cy, vcInvCellSz, mouseX, mouseY);
			}
		}
		// Хотбар — слоты 0–8
		for (int col = 0; col < 9; col++) {
			// Hotbar column c draws vanilla slot c in its own rectangle.
			renderInvSlot(context, itemRenderer, inv.method_5438(col), vcHbX[col], vcHbY[col], vcHbSz[col], mouseX, mouseY);
		}
		// Наложения — поверх всех предметов
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++) {
				// Overlays run in a second pass over all slots so counts are drawn above every
				// item icon.
				int slot = 9 + row * 9 + col;
				drawInvSlotOverlay(context, mc, inv.method_5438(slot),
						vcInvX + col * (vcInvCellSz + vcInvGap), vcInvY + row * (vcInvCellSz + vcInvGap), vcInvCellSz);
			}
		for (int col = 0; col < 9; col++)
			drawInvSlotOverlay(context, mc, inv.method_5438(col), vcHbX[col], vcHbY[col], vcHbSz[col]);
	}

    /**
     * Item icons for the workshop filter buttons, one per MMO_FILTERS row.
     */
    private static final class_1799[] FILTER_ICONS;

    static {
        // Static initialisers run in textual order. MMO_FILTERS and FILTER_ITEMS are declared
        // earlier in the file and are therefore set before this block runs.
        FILTER_ICONS = new class_1799[TabCrafting.MMO_FILTERS.length];
        for (int i = 0; i < MMO_FILTERS.length; i++) {
            FILTER_ICONS[i] = new class_1799(FILTER_ITEMS[i]);
        }
        // The two fixed workbench filter icons.
        CC_ALL_FILTER_ICON = new class_1799(class_1802.field_8361);
        VANILLA_FILTER_ICON = new class_1799(class_1802.field_8465);
    }

    /**
     * Decor sub-groups in bar order; "all" is last and is also the default of decorSubFilter. The
     * instance arrays decorSubSegX/W are sized from this length.
     */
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

    /**
     * Branch titles indexed by branch index. mockBranches, BRANCH_ADMIN, BRANCH_HIDDEN and
     * BRANCH_ICONS use the same seven-entry order; renderScrollableContent indexes BRANCH_NAMES
     * and BRANCH_ADMIN without a bounds check.
     */
    private static final String[] BRANCH_NAMES = {
            "Военное мастерство",
            "Добыча и земледелие",
            "Кузнечное ремесло",
            "Алхимия",
            "Инженерия",
            "Медицина",
            "Пороховедение",
    };
    /**
     * Branches that get a star after their progress text.
     */
    private static final boolean[] BRANCH_ADMIN = {false, false, false, true, true, true, true};
    /**
     * Branches locked until one of their nodes is learned; isBranchInaccessible treats indices
     * past this array as not hidden.
     */
    private static final boolean[] BRANCH_HIDDEN = {false, false, false, true, true, true, true};
    /**
     * Branch icons in the same order; rows past this array are drawn without an icon.
     */
    private static final class_2960[] BRANCH_ICONS = {
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_warrior.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_farmer.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_blacksmith.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_alchemy.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_engineer.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_medicine.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skills/branch_powder.png"),
    };

    /**
     * Draws one inventory item centred in its cell and highlights the cell on hover. Only a
     * non-empty hovered stack becomes hoveredCraftingStack.
     */
    private void renderInvSlot(class_332 m, class_918 itemRenderer,
                                class_1799 stack, int cx, int cy, int sz, int mouseX, int mouseY) {
        // Hover is tested on the full cell rectangle.
        boolean hov = mouseX >= cx && mouseX < cx + sz && mouseY >= cy && mouseY < cy + sz;
        // Empty or null stacks draw nothing but can still be highlighted.
        if (stack != null && !stack.method_7960()) {
            int iconX = cx + (sz - 16) / 2;
            int iconY = cy + (sz - 16) / 2;
            m.method_51427(stack, iconX, iconY);
            // Only a non-empty stack is reported as hovered.
            if (hov) hoveredCraftingStack = stack;
        }
        // Empty cells are still highlighted when hovered.
        if (hov) drawSlotHoverHighlight(m, cx, cy, sz);
    }

    /**
     * Overlay pass for one slot; the shader colour is reset afterwards so it cannot tint later
     * draws.
     */
    private static void drawInvSlotOverlay(class_332 m, net.minecraft.class_310 mc,
                                           class_1799 stack, int cx, int cy, int sz) {
        if (stack == null || stack.method_7960()) return;
        int iconX = cx + (sz - 16) / 2;
        int iconY = cy + (sz - 16) / 2;
        // The overlay is drawn at the same centred position as the icon.
        m.method_51431(mc.field_1772, stack, iconX, iconY);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Dark translucent track with a solid thumb that lightens while being dragged.
     */
    private static void drawFatScrollbar(class_332 m, int x, int y, int w, int h,
                                          int thumbY, int thumbH, boolean dragging) {
        m.method_25294(x, y, x + w, y + h, 0x60000000);
        int thumbClr = dragging ? 0xFFE8D4A4 : 0xFFC8A868;
        m.method_25294(x, thumbY, x + w, thumbY + thumbH, thumbClr);
    }

    /**
     * Translucent white cell highlight drawn through class_1921.method_51785.
     */
    private static void drawSlotHoverHighlight(class_332 m, int x, int y, int sz) {
        m.method_51739(net.minecraft.class_1921.method_51785(), x, y, x + sz, y + sz, 0x80FFFFFF);
    }

    /**
     * A slot can join a drag if it is a real non-result slot and the cursor holds something. Its
     * current stack must be empty or the same kind with room left.
     */
    private static boolean canDragInto(int slotRef, class_1799 cursor) {
        // Result slot 9, negative refs and an empty cursor are refused.
        if (slotRef < 0 || slotRef == 9 || cursor == null || cursor.method_7960()) return false;
        // The target is read from the current grid and inventory state.
        class_1799 target = getPredictSlot(slotRef);
        if (target.method_7960()) return true;
        // A full stack of the same kind is refused.
        return canStackMc(target, cursor) && target.method_7947() < target.method_7914();
    }

    /**
     * Re-checks the visited slots in visit order against the current cursor, dropping any that can
     * no longer take the stack.
     */
    private List<Integer> validDragSlots(class_1799 cursor) {
        List<Integer> valid = new ArrayList<>(craftDragSlots.size());
        for (int ref : craftDragSlots) {
            if (canDragInto(ref, cursor)) valid.add(ref);
        }
        return valid;
    }

    /**
     * Predicts how many items stay on the cursor after the current multi-slot drag, or -1 when
     * there is none. Left drags split evenly (at least 1 each) and right drags give 1 per slot.
     */
    public int getDragRemainder() {
        // Single-slot drags act like clicks, so no remainder is reported.
        if (!craftDragging || craftDragSlots.size() <= 1) return -1;
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null || cursor.method_7960()) return -1;
        List<Integer> valid = validDragSlots(cursor);
        // With no valid slot the whole stack stays.
        if (valid.isEmpty()) return cursor.method_7947();
        // Cursor 10 over 3 empty slots, left drag: 3 each, remainder 1. If one slot already holds
        // 62 of 64, it takes only 2, leaving 2.
        int perSlot = (craftDragButton == 0)
                ? Math.max(1, cursor.method_7947() / valid.size()) : 1;
        int remaining = cursor.method_7947();
        for (int ref : valid) {
            if (remaining <= 0) break;
            class_1799 target = getPredictSlot(ref);
            int give = Math.min(perSlot, remaining);
            // Empty targets take up to one full stack size.
            if (target.method_7960()) {
                remaining -= Math.min(give, cursor.method_7914());
            } else {
                // Occupied targets take up to their free space; a full one takes nothing.
                int put = Math.min(give, target.method_7914() - target.method_7947());
                if (put > 0) remaining -= put;
            }
        }
        return Math.max(0, remaining);
    }

    /**
     * Previews a multi-slot drag. Each slot that would receive items is highlighted, and empty
     * ones show a ghost of the stack they would get, using the same split as getDragRemainder.
     */
    private void drawDragOverlay(class_332 m) {
        if (!craftDragging || craftDragSlots.isEmpty()) return;
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null || cursor.method_7960()) return;
        List<Integer> valid = validDragSlots(cursor);
        // Single-slot drags get no preview because they become a plain click.
        if (valid.isEmpty() || craftDragSlots.size() <= 1) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Same per-slot amount as getDragRemainder.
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
            // An empty target receives up to one stack size.
            if (targetEmpty) {
                int put = Math.min(give, cursor.method_7914());
                ghostCount = put;
                remaining -= put;
            } else {
                // An occupied target shows its own count plus what it would receive.
                int put = Math.min(give, target.method_7914() - target.method_7947());
                ghostCount = target.method_7947() + put;
                remaining -= put;
            }
            // Slots that would get nothing are not highlighted.
            if (ghostCount <= 0) continue;
            // The ghost count never exceeds the cursor's stack size.
            ghostCount = Math.min(ghostCount, cursor.method_7914());
            drawSlotHoverHighlight(m, cx, cy, sz);
            // Only empty targets show a ghost icon with its count; occupied ones are just
            // highlighted.
            if (targetEmpty) {
                int iconX = cx + (sz - 16) / 2;
                int iconY = cy + (sz - 16) / 2;
                class_1799 ghost = cursor.method_46651(ghostCount);
                m.method_51427(ghost, iconX, iconY);
                m.method_51431(mc.field_1772, ghost, iconX, iconY);
            }
        }
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Reverse of resolveSlotRef: turns a ref into {x, y, size}, or null for the result slot and
     * negative refs.
     */
    private int[] slotRefXYSz(int slotRef) {
        if (slotRef < 0 || slotRef == 9) return null;
        if (slotRef < 9) return new int[]{vcGX[slotRef], vcGY[slotRef], vcGSz[slotRef]};
        int invSlot = slotRef - 10;
        // Refs 10–18 are hotbar columns 0–8.
        if (invSlot < 9) return new int[]{vcHbX[invSlot], vcHbY[invSlot], vcHbSz[invSlot]};
        // Refs 19–45 are main cells: ref 30 → slot 20 → local 11 → row 1, col 2.
        int local = invSlot - 9;
        int row = local / 9, col = local % 9;
        return new int[]{
                vcInvX + col * (vcInvCellSz + vcInvGap),
                vcInvY + row * (vcInvCellSz + vcInvGap),
                vcInvCellSz
        };
    }

    /**
     * Draws the 3×3 grid and the result from CraftingClientState, icons first and count overlays
     * second, and records the hovered stack. The shader colour is reset at the end.
     */
    private void renderVanillaCrafting(class_332 m, int mouseX, int mouseY) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        mc.method_1480();

        // The client grid is read directly; predictClick and predictPickupAll write it
        // optimistically before the server answers.
        class_1799[] grid = CraftingClientState.craftGrid;
        class_1799 result = CraftingClientState.craftResult;

        // Each cell is drawn at its own regions rectangle.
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
        // The result is drawn only when non-empty but highlighted on hover either way.
        if (!result.method_7960()) {
            int iconX = vcResultX + (vcResultSz - 16) / 2;
            int iconY = vcResultY + (vcResultSz - 16) / 2;
            m.method_51427(result, iconX, iconY);
            if (rhov) hoveredCraftingStack = result;
        }
        if (rhov) drawSlotHoverHighlight(m, vcResultX, vcResultY, vcResultSz);

        // Overlays go in a second pass so counts sit above all icons.
        for (int idx = 0; idx < 9; idx++)
            drawInvSlotOverlay(m, mc, grid[idx], vcGX[idx], vcGY[idx], vcGSz[idx]);
        drawInvSlotOverlay(m, mc, result, vcResultX, vcResultY, vcResultSz);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Reserves one unit of an ingredient from the first slot with the same item that still has
     * unreserved items, by bumping invCounters at that slot index. If slot 3 holds 2 sticks, two
     * calls succeed on slot 3 and a third moves on. The caller owns invCounters, sized to the
     * inventory.
     */
    private boolean reserveIngredient(net.minecraft.class_1657 player,
                                      class_1799 ingredientStack, int[] invCounters) {
        net.minecraft.class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 invStack = inv.method_5438(i);
            // invCounters[i] counts units already reserved from slot i.
            if (!invStack.method_7960() && invCounters[i] < invStack.method_7947()
                    && invStack.method_7909() == ingredientStack.method_7909()) {
                invCounters[i]++;
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the last click so the next one cannot count as a double click.
     */
    private void resetDoubleClick() {
        lastClickTime = 0;
        lastClickSlot = -1;
        lastClickButton = -1;
    }

    /**
     * Inventory clicks arrive as vanilla slot indices and are turned back into composite refs (10
     * + index).
     */
    private boolean handleInvSlotClick(int invSlot, int button, boolean shift) {
        return doSlotClick(10 + invSlot, button, shift);
    }

    /**
     * Grid indices are already composite refs 0–8.
     */
    private boolean handleGridSlotClick(int gridIdx, int button, boolean shift) {
        return doSlotClick(gridIdx, button, shift);
    }

    /**
     * Result clicks are never predicted locally; the new grid and cursor come from the server.
     * Shift sends action type 1.
     */
    private boolean handleResultClick(int button, boolean shift) {
        // Action type 1 for Shift, 0 otherwise.
        int actionType = shift ? 1 : 0;
        com.daldelin.oblik.network.OblikPackets.sendCraftClick(9, button, actionType);
        lastClickTime = 0;
        lastClickSlot = -1;
        lastClickButton = -1;
        return true;
    }

    /**
     * Sends a slot click, predicting it locally first unless Shift is held; Shift clicks wait for
     * the server's answer.
     */
    private boolean doSlotClick(int slotRef, int button, boolean shift) {
        int actionType = shift ? 1 : 0;
        // Only plain clicks on non-result slots are predicted.
        if (!shift && slotRef != 9) predictClick(slotRef, button);
        com.daldelin.oblik.network.OblikPackets.sendCraftClick(slotRef, button, actionType);
        return true;
    }

    private static final int DARK_SHADOW = 0x80000000;

    /**
     * Empty stacks never stack; otherwise it defers to class_1799.method_31577.
     */
    private static boolean canStackMc(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return false;
        return class_1799.method_31577(a, b);
    }

    // Slot refs: 0-8 crafting grid, 9 result, 10-45 player inventory slots 0-35.
    private static class_1799 getPredictSlot(int slotRef) {
        // Refs 0–8 read the client grid, with null as empty; refs 10–45 read player inventory slot
        // ref - 10. The result slot, ref 46 and negatives give the empty constant.
        class_1799 EMPTY = class_1799.field_8037;
        // A null grid entry is reported as empty.
        if (slotRef >= 0 && slotRef < 9) {
            class_1799 s = CraftingClientState.craftGrid[slotRef];
            return s == null ? EMPTY : s;
        }
        // Without a player, inventory refs read as empty.
        if (slotRef >= 10 && slotRef <= 45) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 == null) return EMPTY;
            return mc.field_1724.method_31548().method_5438(slotRef - 10);
        }
        return EMPTY;
    }

    /**
     * Writes a predicted stack back: grid refs store the empty constant for empty stacks, and
     * inventory refs write into the local player's inventory. Other refs and a missing player are
     * ignored.
     */
    private static void setPredictSlot(int slotRef, class_1799 stack) {
        class_1799 EMPTY = class_1799.field_8037;
        class_1799 s = stack == null ? EMPTY : stack;
        if (slotRef >= 0 && slotRef < 9) {
            // Empty grid results are normalised to the empty constant.
            CraftingClientState.craftGrid[slotRef] = s.method_7960() ? EMPTY : s;
        } else if (slotRef >= 10 && slotRef <= 45) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_31548().method_5447(slotRef - 10, s);
            }
        }
    }

    /**
     * Left click prediction, returning {newCursor, newSlot}. Empty cursor picks up the slot, empty
     * slot takes the cursor, stackable stacks merge into the slot's free space, a full stackable
     * slot leaves both as they were, and different items swap.
     */
    private static class_1799[] predictLeft(class_1799 cursor, class_1799 slot) {
        class_1799 EMPTY = class_1799.field_8037;
        boolean cE = cursor.method_7960(), sE = slot.method_7960();
        // Both empty: nothing changes.
        if (cE && sE) return new class_1799[]{EMPTY, EMPTY};
        // Empty cursor picks up the whole slot.
        if (cE) return new class_1799[]{slot.method_7972(), EMPTY};
        // Empty slot takes the whole cursor.
        if (sE) return new class_1799[]{EMPTY, cursor.method_7972()};

        // Cursor 40 onto a slot of 50/64: space 14, so the slot becomes 64 and the cursor 26.
        if (canStackMc(cursor, slot)) {
            int space = slot.method_7914() - slot.method_7947();
            if (space > 0) {
                int take = Math.min(space, cursor.method_7947());
                class_1799 newSlot = slot.method_7972();
                newSlot.method_7939(slot.method_7947() + take);
                class_1799 newCur = cursor.method_7972();
                newCur.method_7939(cursor.method_7947() - take);
                return new class_1799[]{newCur.method_7960() ? EMPTY : newCur, newSlot};
            }
            // A full slot of the same kind leaves both stacks as they were.
            return new class_1799[]{cursor.method_7972(), slot.method_7972()};
        }
        // Different items swap between cursor and slot.
        return new class_1799[]{slot.method_7972(), cursor.method_7972()};
    }

    /**
     * Right click prediction, returning {newCursor, newSlot}. It covers picking up half, placing
     * one, adding one to a stack of the same kind with room, or swapping.
     */
    private static class_1799[] predictRight(class_1799 cursor, class_1799 slot) {
        class_1799 EMPTY = class_1799.field_8037;
        boolean cE = cursor.method_7960(), sE = slot.method_7960();
        if (cE && sE) return new class_1799[]{EMPTY, EMPTY};
        // Empty cursor takes the larger half: a slot of 7 gives cursor 4 and slot 3, and a slot of
        // 1 leaves the slot empty.
        if (cE) {
            int half = (slot.method_7947() + 1) / 2;
            class_1799 newCur = slot.method_7972();
            newCur.method_7939(half);
            class_1799 newSlot = slot.method_7972();
            newSlot.method_7939(slot.method_7947() - half);
            return new class_1799[]{newCur, newSlot.method_7960() ? EMPTY : newSlot};
        }
        // Empty slot gets one item from the cursor.
        if (sE) {
            class_1799 newSlot = cursor.method_7972();
            newSlot.method_7939(1);
            class_1799 newCur = cursor.method_7972();
            newCur.method_7939(cursor.method_7947() - 1);
            return new class_1799[]{newCur.method_7960() ? EMPTY : newCur, newSlot};
        }
        // A stackable slot with room gains one item.
        if (canStackMc(cursor, slot) && slot.method_7947() < slot.method_7914()) {
            class_1799 newSlot = slot.method_7972();
            newSlot.method_7939(slot.method_7947() + 1);
            class_1799 newCur = cursor.method_7972();
            newCur.method_7939(cursor.method_7947() - 1);
            return new class_1799[]{newCur.method_7960() ? EMPTY : newCur, newSlot};
        }
        // A full or different stack swaps with the cursor.
        return new class_1799[]{slot.method_7972(), cursor.method_7972()};
    }

    /**
     * Applies the prediction for a left (button 0) or right click to the shared cursor and the
     * slot. A null cursor is treated as empty.
     */
    private void predictClick(int slotRef, int button) {
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null) cursor = class_1799.field_8037;
        class_1799 slot = getPredictSlot(slotRef);
        // Any button other than 0 is predicted as a right click.
        class_1799[] r = (button == 0) ? predictLeft(cursor, slot) : predictRight(cursor, slot);
        CraftingClientState.craftCursor = r[0];
        setPredictSlot(slotRef, r[1]);
    }

    /**
     * Pickup-all prediction: gathers matching stacks from the crafting grid and the player
     * inventory into the cursor, smallest stacks first, until the cursor is full.
     */
    private void predictPickupAll() {
        // Nothing happens with an empty cursor or one already at its maximum.
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null || cursor.method_7960()) return;
        int max = cursor.method_7914();
        // A cursor already full gathers nothing.
        if (cursor.method_7947() >= max) return;

        // Build list of all compatible slots (grid + player inv), sorted by amount ascending
        List<int[]> sources = new ArrayList<>(); // {slotRef, amount}
        // Candidates are grid cells first, then inventory slots 0–35, each stored as {ref, count}.
        for (int i = 0; i < 9; i++) {
            class_1799 s = CraftingClientState.craftGrid[i];
            if (s == null || s.method_7960()) continue;
            if (canStackMc(cursor, s)) sources.add(new int[]{i, s.method_7947()});
        }
        class_310 mc2 = class_310.method_1551();
        if (mc2.field_1724 != null) {
            // Inventory slots 0–35 are refs 10–45.
            for (int i = 0; i < 36; i++) {
                class_1799 s = mc2.field_1724.method_31548().method_5438(i);
                if (s.method_7960()) continue;
                if (canStackMc(cursor, s)) sources.add(new int[]{10 + i, s.method_7947()});
            }
        }
        // Sort by amount ascending
        sources.sort((a, b) -> Integer.compare(a[1], b[1]));

        // Simulate: transfer items one source at a time until cursor is full
        class_1799 newCur = cursor.method_7972();
        // Smallest stacks are drained first (stable sort, so ties keep grid-then-inventory order).
        // With cursor 10/64 and sources 5, 30, 40, it takes 5 and 30, then 19 of 40, leaving 21
        // there.
        for (int[] src : sources) {
            if (newCur.method_7947() >= max) break;
            int ref = src[0];
            class_1799 s = getPredictSlot(ref);
            if (s.method_7960()) continue;
            if (!canStackMc(newCur, s)) continue;
            // Each source is re-read, since an earlier step may have changed it.
            int take = Math.min(s.method_7947(), max - newCur.method_7947());
            if (take <= 0) continue;
            newCur.method_7939(newCur.method_7947() + take);
            // Remove from source
            if (s.method_7947() > take) {
                // A partly drained source keeps its remainder; a fully drained one is emptied.
                class_1799 newS = s.method_7972();
                newS.method_7939(s.method_7947() - take);
                setPredictSlot(ref, newS);
            } else {
                setPredictSlot(ref, class_1799.field_8037);
            }
        }
        CraftingClientState.craftCursor = newCur;
    }

    /**
     * True when the crafting cursor is null or empty.
     */
    public boolean isCursorEmpty() {
        class_1799 c = CraftingClientState.craftCursor;
        return c == null || c.method_7960();
    }

    /**
     * Uses the mouse position from the last render, so key handlers act on the slot drawn under
     * the cursor.
     */
    private int slotUnderMouse() {
        if (lastMouseX == Integer.MIN_VALUE) return -1;
        return resolveSlotRef(lastMouseX, lastMouseY);
    }

    // Maps player-inventory slot refs (10-45) onto the player screen handler's slot ids:
    // refs 10-18 are the hotbar, 19-45 the main inventory. Anything else has no handler slot.
    private static int handlerSlotId(int slotRef) {
        // Refs outside 10–45 have no handler slot.
        if (slotRef < 10 || slotRef > 45) return -1;
        // 0–35, the vanilla inventory index.
        int bukkit = slotRef - 10;          // 0-35
        // Hotbar index 2 (ref 12) becomes handler slot 38, while main inventory indices 9–35 keep
        // their number, so ref 25 → 15.
        if (bukkit < 9)  return 36 + bukkit;   // hotbar
        if (bukkit < 36) return bukkit;        // main
        return -1;
    }

    /** Slot keybinds only act when both the crafting cursor and the inventory cursor are empty. */
    private boolean inventoryKeysAllowed() {
        // The crafting cursor must be empty.
        if (!isCursorEmpty()) return false;
        class_310 mc = class_310.method_1551();
        // Both the player and the interaction manager must exist before the handler's cursor is
        // read.
        if (mc.field_1724 == null || mc.field_1761 == null) return false;
        // The inventory screen handler's cursor must also be empty.
        return mc.field_1724.field_7498.method_34255().method_7960();
    }

    /** Q / Ctrl+Q over an occupied slot: drop 1 item / whole stack. Player slots go through a
     *  vanilla THROW click; other slots send a craft click to the server. */
    public boolean handleDropKey(boolean ctrl) {
        // Only with both cursors empty, over a non-result slot that holds something.
        if (!inventoryKeysAllowed()) return false;
        int ref = slotUnderMouse();
        // No slot, or the result slot, means the key is not handled.
        if (ref < 0 || ref == 9) return false;
        // Empty slots are not handled.
        if (getPredictSlot(ref).method_7960()) return false;
        class_310 mc = class_310.method_1551();
        // Player inventory slots use a vanilla throw click with button 1 for the whole stack and 0
        // for one item.
        int handlerId = handlerSlotId(ref);
        // A non-negative handler id means a player inventory slot.
        if (handlerId >= 0) {
            mc.field_1761.method_2906(mc.field_1724.field_7498.field_7763,
                handlerId, ctrl ? 1 : 0, class_1713.field_7795, mc.field_1724);
            return true;
        }
        // Grid slots need the CRAFT_KEYS capability; without it the key is left unhandled.
        if (!OblikCaps.has(OblikCaps.CRAFT_KEYS)) return false;
        // When throttled, the key is consumed without acting so it does not fall through to other
        // handlers.
        if (!craftKeyGate()) return true;
        // Action 3 drops one item and action 4 the whole stack.
        OblikPackets.sendCraftClick(ref, 0, ctrl ? 4 : 3, 0); // DROP_ONE / DROP_ALL
        return true;
    }

    /** 1-9 over a slot: swap with the matching hotbar slot. */
    public boolean handleHotbarKey(int hotbarIdx) {
        // Only hotbar indices 0–8 are accepted.
        if (hotbarIdx < 0 || hotbarIdx > 8) return false;
        // The hotbar index is passed as the swap's extra value.
        return doSwap(hotbarIdx);
    }

    /** F over a slot: swap with the off-hand. */
    public boolean handleSwapHandsKey() {
        // Extra 40 is the off-hand swap.
        return doSwap(40); // vanilla: button 40 swaps with the off-hand
    }

    /**
     * Key-driven form that targets the slot under the last rendered mouse position.
     */
    private boolean doSwap(int extra) { return doSwap(extra, slotUnderMouse()); }
    /**
     * Swaps the slot ref with a hotbar slot (extra 0–8) or the off-hand (40). Player slots use a
     * vanilla swap click; grid slots send action 5 with the extra value.
     */
    private boolean doSwap(int extra, int ref) {
        // Both cursors must be empty, as for the drop key.
        if (!inventoryKeysAllowed()) return false;
        if (ref < 0 || ref == 9) return false;
        class_310 mc = class_310.method_1551();
        int handlerId = handlerSlotId(ref);
        // Player slots go straight to the vanilla screen handler with a swap click.
        if (handlerId >= 0) {
            mc.field_1761.method_2906(mc.field_1724.field_7498.field_7763,
                handlerId, extra, class_1713.field_7791, mc.field_1724);
            return true;
        }
        // Grid slots again need CRAFT_KEYS and pass through the 120 ms throttle.
        if (!OblikCaps.has(OblikCaps.CRAFT_KEYS)) return false;
        if (!craftKeyGate()) return true;
        // Action 5 with the extra value selects the swap partner.
        OblikPackets.sendCraftClick(ref, 0, 5, extra); // SWAP
        return true;
    }

    /**
     * Minimum time between key-driven craft clicks.
     */
    private static final long CRAFT_KEY_COOLDOWN_MS = 120L;

    /** Throttles key-driven craft clicks (Q, 1-9, F) to one per cooldown window. */
    private boolean craftKeyGate() {
        // Returns false inside the cooldown; otherwise it starts a new window and returns true.
        long now = System.currentTimeMillis();
        if (now - lastCraftKeyActionMs < CRAFT_KEY_COOLDOWN_MS) return false;
        lastCraftKeyActionMs = now;
        return true;
    }

    /** If the crafting cursor holds an item, closes the crafting session. */
    public void returnCursorIfBusy() {
        // Nothing happens while the cursor is empty.
        class_1799 cursor = CraftingClientState.craftCursor;
        if (cursor == null || cursor.method_7960()) return;
        onScreenClose();
    }

    /**
     * Ends the craft session: clears the open flag so the next render sends a new open packet,
     * drops any drag, clears client craft state, then sends the close packet.
     */
    public void onScreenClose() {
        // Clearing the static flag lets the next render reopen the session.
        craftOpenSent = false;
        cancelDrag();
        CraftingClientState.clearCraft();
        OblikPackets.sendCraftClose();
    }

    /**
     * Returns indices into full that match the search query (trimmed, lowercased in the root
     * locale, substring match), or every index when the query is empty.
     */
    private List<Integer> computeDisplayIndices(List<class_1799> full) {
        List<Integer> out = new ArrayList<>(full.size());
        // A null query is treated as empty.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(java.util.Locale.ROOT);
        // With no query every index is returned in order.
        if (q.isEmpty()) {
            for (int i = 0; i < full.size(); i++) out.add(i);
            return out;
        }
        // Tab 0 matches the stack's display name. Tab 1 matches the catalog name with § codes
        // removed; index i lines up because both lists are built together.
        for (int i = 0; i < full.size(); i++) {
            String name;
            // Tab 0 names come from the stack itself.
            if (panelTab == 0) {
                name = full.get(i).method_7964().getString();
            } else {
                // Tab 1 falls back to the stack name when the catalog list is shorter.
                if (mmoCatalogCache != null && i < mmoCatalogCache.size()) {
                    name = stripSectionCodes(mmoCatalogCache.get(i).outputDisplayName());
                } else {
                    name = full.get(i).method_7964().getString();
                }
            }
            // "меч" matches a recipe named "Железный меч", because both sides are lowercased.
            if (name != null && name.toLowerCase(java.util.Locale.ROOT).contains(q)) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Removes every § and the character after it; "§aСталь" becomes "Сталь", and a §x§1§2§3§4§5§6
     * hex sequence disappears pair by pair. Null gives "".
     */
    private static String stripSectionCodes(String s) {
        if (s == null) return "";
        // The regex removes § together with the following character.
        return s.replaceAll("§.", "");
    }
    /**
     * Counts inventory items accepted by the ingredient, leaving out stacks whose custom data
     * holds MMOITEMS_ITEM_ID.
     */
    private int countInInventory(class_1657 player, class_1856 ingr) {
        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            // Stacks the ingredient does not accept are skipped.
            if (!ingr.method_8093(stack)) continue;
            // Skip MMO items when counting vanilla ingredients
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            // Stacks with the MMO id key are left out of the count.
            if (cd == null || !cd.method_57461().method_10545("MMOITEMS_ITEM_ID")) count += stack.method_7947();
        }
        return count;
    }

    /**
     * Counts inventory items matching one catalog grid stack. MMO ingredients match by type and
     * id, case-insensitively, whatever the base item. Other ingredients need the same item, no MMO
     * id, equal model data when the ingredient sets one, and an equal custom name when it has one.
     */
    private int countCcIngredientInInv(class_1657 player, class_1799 ingredient) {
        // Null or empty ingredients count as 0.
        if (ingredient == null || ingredient.method_7960()) return 0;
        // Extract MMO identity from ingredient
        class_9279 ingCustomData = ingredient.method_57824(class_9334.field_49628);
        class_2487 ingNbt = ingCustomData != null ? ingCustomData.method_57461() : null;
        // An ingredient counts as MMO only with both the type and the id key.
        boolean isMmoIng = ingNbt != null && ingNbt.method_10545("MMOITEMS_ITEM_TYPE") && ingNbt.method_10545("MMOITEMS_ITEM_ID");
        String ingMmoType = isMmoIng ? ingNbt.method_10558("MMOITEMS_ITEM_TYPE") : "";
        String ingMmoId = isMmoIng ? ingNbt.method_10558("MMOITEMS_ITEM_ID") : "";
        // custom_model_data of the ingredient, used to tell variants of the same vanilla item apart
        int ingCmd = 0;
        // An ingredient model-data value of 0 accepts any model data in the inventory.
        class_9280 ingCmdComp = ingredient.method_57824(class_9334.field_49637);
        if (ingCmdComp != null) ingCmd = ingCmdComp.comp_2382();
        // Custom display name of the ingredient, also compared when present
        class_2561 ingNameComp = ingredient.method_57824(class_9334.field_49631);
        // An empty ingredient name accepts any name.
        String ingDispName = ingNameComp != null ? ingNameComp.getString() : "";
        int count = 0;
        // The whole inventory is scanned and matching stack counts are summed.
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            // MMO ingredients ignore the base item and compare only type and id.
            if (isMmoIng) {
                // MMO ingredient: match MMOITEMS_ITEM_TYPE + MMOITEMS_ITEM_ID
                class_9279 invCustomData = stack.method_57824(class_9334.field_49628);
                // Stacks without custom data cannot match an MMO ingredient.
                if (invCustomData == null) continue;
                class_2487 invNbt = invCustomData.method_57461();
                // Both keys must be present, and both values compared without case.
                if (invNbt.method_10545("MMOITEMS_ITEM_TYPE") && invNbt.method_10545("MMOITEMS_ITEM_ID")
                    && ingMmoType.equalsIgnoreCase(invNbt.method_10558("MMOITEMS_ITEM_TYPE"))
                    && ingMmoId.equalsIgnoreCase(invNbt.method_10558("MMOITEMS_ITEM_ID"))) {
                    count += stack.method_7947();
                }
            } else {
                // Plain ingredients require the same base item.
                if (stack.method_7909() != ingredient.method_7909()) continue;
                // Vanilla ingredient: skip MMO items with MMOITEMS_ITEM_ID
                class_9279 invCustomData2 = stack.method_57824(class_9334.field_49628);
                // Stacks carrying an MMO id are excluded from plain ingredients.
                if (invCustomData2 != null) {
                    class_2487 invNbt = invCustomData2.method_57461();
                    if (invNbt.method_10545("MMOITEMS_ITEM_ID")) continue;
                }
                // If the ingredient defines custom_model_data, the inventory item must match it.
                int invCmd = 0;
                // The inventory stack's model data defaults to 0 when absent.
                class_9280 invCmdComp = stack.method_57824(class_9334.field_49637);
                if (invCmdComp != null) invCmd = invCmdComp.comp_2382();
                // A set ingredient model-data value must match exactly.
                if (ingCmd != 0 && ingCmd != invCmd) continue;
                // If the ingredient has a custom name, the inventory item must carry the same one.
                if (!ingDispName.isEmpty()) {
                    // The inventory stack's custom name must equal the ingredient's.
                    class_2561 invNameComp = stack.method_57824(class_9334.field_49631);
                    String invDispName = invNameComp != null ? invNameComp.getString() : "";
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
        // Null player or an empty ingredient gives no hint.
        if (player == null || ingredient == null || ingredient.method_7960()) return null;
        class_9279 ingCd = ingredient.method_57824(class_9334.field_49628);
        class_2487 ingNbt = ingCd != null ? ingCd.method_57461() : null;
        boolean isMmoIng = ingNbt != null && ingNbt.method_10545("MMOITEMS_ITEM_TYPE") && ingNbt.method_10545("MMOITEMS_ITEM_ID");
        String ingMmoId = isMmoIng ? ingNbt.method_10558("MMOITEMS_ITEM_ID") : "";
        // Only stacks with the same base item as the ingredient are considered.
        boolean hasPlainSameItem = false;  // same vanilla item, no MMO data
        boolean hasMmoSameItem = false;     // same vanilla item, has MMOITEMS_ITEM_ID
        boolean hasOtherMmoId = false;      // same vanilla item, different MMOITEMS_ITEM_ID
        // The scan records three facts: a plain copy, an MMO copy, and an MMO copy with a
        // different id.
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            if (stack.method_7909() != ingredient.method_7909()) continue;
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            class_2487 nbt = cd != null ? cd.method_57461() : null;
            // An inventory stack counts as MMO when it has the id key alone.
            boolean invIsMmo = nbt != null && nbt.method_10545("MMOITEMS_ITEM_ID");
            // For MMO ingredients, a different id (compared without case) sets hasOtherMmoId.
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
        // The hint quotes the ingredient's display name.
        String ingName = ingredient.method_7964().getString();
        // Farm products are MMO ingredients whose type is FOOD_NEW.
        boolean isFarmProduct = isMmoIng && "FOOD_NEW".equalsIgnoreCase(ingNbt.method_10558("MMOITEMS_ITEM_TYPE"));
        // Hints are tried in order: plain item held for an MMO ingredient, other MMO item held,
        // then MMO item held for a plain ingredient. The leading §8 and spaces set the colour and
        // indent the hint under its ingredient line.
        if (isMmoIng && hasPlainSameItem) {
            return isFarmProduct
                ? "§8     обычный не подойдёт — нужен «" + ingName + "» (растёт на грядках, есть у торговцев)"
                : "§8     обычный не подойдёт — нужен именно «" + ingName + "»";
        }
        // Second case: a different MMO item of the same base item.
        if (isMmoIng && hasOtherMmoId) {
            return "§8     ваш похожий предмет другого вида — нужен именно «" + ingName + "»";
        }
        // Third case: a plain ingredient while only MMO copies are held.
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
        // Sums matching stack counts over the whole inventory.
        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            // MMO ingredients need custom data whose type and id match, compared without case.
            if (ingr.isMmo()) {
                class_9279 cd = stack.method_57824(class_9334.field_49628);
                class_2487 nbt = cd != null ? cd.method_57461() : null;
                if (nbt == null) continue;
                // Type and id must both match.
                if (ingr.type().equalsIgnoreCase(nbt.method_10558("MMOITEMS_ITEM_TYPE")) &&
                    ingr.id().equalsIgnoreCase(nbt.method_10558("MMOITEMS_ITEM_ID"))) {
                    count += stack.method_7947();
                }
            } else {
                // Plain ingredients compare the type with the uppercased registry path, so
                // minecraft:oak_planks matches "OAK_PLANKS".
                String matName = class_7923.field_41178.method_10221(stack.method_7909()).method_12832().toUpperCase();
                // The namespace is not compared, only the path.
                if (ingr.type().equalsIgnoreCase(matName)) {
                    // Vanilla ingredient: skip MMO items
                    class_9279 cd = stack.method_57824(class_9334.field_49628);
                    class_2487 nbt = cd != null ? cd.method_57461() : null;
                    // Stacks carrying an MMO id are skipped for plain ingredients.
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
        // Points text drawn eight times offset by one pixel in a dark colour, then once on top.
        String pts = "☀ " + getPoints();
        // The halo is drawn at the eight neighbouring offsets.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    m.method_51433(tr, pts, pointsX + dx, pointsY + dy, 0x80000000, false);
                }
            }
        }
        // Foreground text in the badge colour.
        m.method_51433(tr, pts, pointsX, pointsY, 0xFFF0D060, false);
        // The reset button exists only while skill data is loaded and the free reset is unused.
        // Otherwise its hit box is cleared so clicks and tooltips ignore it.
        if (SkillClientState.hasData && !SkillClientState.freeResetUsed) {
            String lbl = "↺";
            // The button glyph is drawn at 2.4× scale.
            float scale = 2.4F;
            int textW = tr.method_1727(pts);
            // Glyph size after scaling, rounded up: the height is ceil(9 × 2.4) = 22 px.
            int glyphW = (int) Math.ceil(tr.method_1727(lbl) * scale);
            // 9 is the unscaled line height used for the glyph box.
            int glyphH = (int) Math.ceil(9.0F * scale);
            // The button sits 8 px right of the points text.
            int btnX = pointsX + textW + 8;
            // It is centred on the text line: pointsY - (22 - 9) / 2 - 1 = pointsY - 7.
            int btnY = pointsY - (glyphH - 9) / 2 - 1;
            // The hit box is stored for mouseClicked and the tooltip test in render.
            freeResetBtnX = btnX;
            freeResetBtnY = btnY;
            freeResetBtnW = glyphW;
            freeResetBtnH = glyphH;
            boolean hover = mouseX >= btnX && mouseX < btnX + glyphW && mouseY >= btnY && mouseY < btnY + glyphH;
            int color = hover ? 0xFFFFE090 : 0xFFE0B870;
            // Translate, then scale, so the glyph's top-left lands at btnX, btnY.
            m.method_51448().method_22903();
            m.method_51448().method_46416(btnX, btnY, 0.0F);
            m.method_51448().method_22905(scale, scale, 1.0F);
            m.method_51433(tr, lbl, 0, 0, color, true);
            m.method_51448().method_22909();
            // Hovering adds a 1 px underline just below the glyph box.
            if (hover) {
                // Underline on hover
                int ulY = btnY + glyphH;
                m.method_25294(btnX, ulY, btnX + glyphW, ulY + 1, color);
            }
        } else {
            // Hidden button: the X of -1 disables every hit test.
            freeResetBtnX = -1;
            freeResetBtnY = -1;
            freeResetBtnW = 0;
            freeResetBtnH = 0;
        }
    }

    /** Text with a faint light shadow offset by 1px down-right; drawn without vanilla's shadow. */
    private static void drawParchment(class_327 textRenderer, class_332 graphics,
                                      String text, int x, int y, int color) {
        // The light copy is drawn first so the main text covers it.
        graphics.method_51433(textRenderer, text, x + 1, y + 1, 0x20FFFFFF, false);
        graphics.method_51433(textRenderer, text, x, y, color, false);
    }

    /**
     * Text with a half-transparent black copy 1 px down-right, drawn without the font's built-in
     * shadow.
     */
    private static void drawOnDark(class_327 textRenderer, class_332 graphics,
                                   String text, int x, int y, int color) {
        graphics.method_51433(textRenderer, text, x + 1, y + 1, 0x80000000, false);
        graphics.method_51433(textRenderer, text, x, y, color, false);
    }

    /** Draws the text in `outlineColor` on N/S/E/W/NE/NW/SE/SW (8 directions, radius 1) and the
     *  main text in `fillColor` on top. */
    private static void drawOutlinedText(class_327 textRenderer, class_332 graphics,
                                         String text, int x, int y, int fillColor, int outlineColor) {
        // Eight offset copies in the outline colour, then the fill on top.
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
        // Top and bottom edges, then left and right edges, each 1 px thick.
        g.method_25294(x1, y1, x2, y1 + 1, c); g.method_25294(x1, y2 - 1, x2, y2, c);
        g.method_25294(x1, y1, x1 + 1, y2, c); g.method_25294(x2 - 1, y1, x2, y2, c);
    }

    /** Filled rect minus the four corner pixels, so the corners read as softened. */
    private void fillRounded(class_332 g, int x1, int y1, int x2, int y2, int c) {
        // Top and bottom rows are inset 1 px and the middle spans full width, leaving the four
        // corner pixels empty.
        g.method_25294(x1 + 1, y1,     x2 - 1, y1 + 1, c);
        g.method_25294(x1 + 1, y2 - 1, x2 - 1, y2,     c);
        g.method_25294(x1,     y1 + 1, x2,     y2 - 1, c);
    }
    /** Rounded border with the same corner chamfer as fillRounded. */
    private void borderRounded(class_332 g,
                               int x1, int y1, int x2, int y2, int c) {
        // Edges are inset 1 px at each end so the corners stay open, as in fillRounded.
        g.method_25294(x1 + 1, y1,     x2 - 1, y1 + 1, c);
        g.method_25294(x1 + 1, y2 - 1, x2 - 1, y2,     c);
        g.method_25294(x1,     y1 + 1, x1 + 1, y2 - 1, c);
        g.method_25294(x2 - 1, y1 + 1, x2,     y2 - 1, c);
    }
}
