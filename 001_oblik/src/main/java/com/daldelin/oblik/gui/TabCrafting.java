package com.daldelin.oblik.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1844;
import net.minecraft.class_1863;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_5455;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8786;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

public class TabCrafting implements OblikTabPanel {

    private String decorSubFilter = "all";

    private int panelTab = 0;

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
     * ELEM_NAMES, PARAM_LABELS, PARAM_COUNT and regions must all have the same length and order.
     */
    static final String[] ELEM_NAMES = {"SK_PANEL", "SK_PAD", "SK_CONFIRM", "SK_POINTS", "SK_WINDOW", "WN_PAD",
            "WN_TABS", "WN_FILTERS", "WN_SEARCH", "WN_LIST", "SK_TOGGLE", "VC_G_1", "VC_G_2", "VC_G_3", "VC_G_4",
            "VC_G_5", "VC_G_6", "VC_G_7", "VC_G_8", "VC_G_9", "VC_RESULT", "VC_INV", "VC_HB_1", "VC_HB_2", "VC_HB_3",
            "VC_HB_4", "VC_HB_5", "VC_HB_6", "VC_HB_7", "VC_HB_8", "VC_HB_9"};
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
    static final int[] PARAM_COUNT = {4, 4, 2, 4, 4, 4, 2, 4, 2, 2, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3,
            3, 3, 3, 3};
    static int debugElem = 0;
    static boolean showDebugOverlay = true;
    private static final class_2960 CRAFTING_WINDOW_TEX = class_2960.method_60655("votiveoblik",
            "textures/gui/crafting_window.png");
    private static final int WINDOW_TEX_W = 140;
    private static final int WINDOW_TEX_H = 205;
    private static final int CONTENT_X1 = 20;
    private static final int CONTENT_Y1 = 50;
    private static final int CONTENT_X2 = 495;
    private static final int CONTENT_Y2 = 380;

    private int panelX, panelY, panelW, panelH;
    private int innerX, innerY, innerW, innerH;

    private int confirmX, confirmY, confirmW, confirmH;

    private int pointsX, pointsY, pointsW, pointsH;

    private int windowX, windowY, windowW, windowH;
    private int wnInnerX, wnInnerY, wnInnerW, wnInnerH;
    private int wnTabsY, wnTabsH;
    private int wnFiltersH, wnFilterSz, wnFilterGap;
    private int wnSearchH;
    private int wnListMB;

    private int toggleX, toggleY, toggleW, toggleH;

    private final int[] vcGX = new int[9];
    private final int[] vcGY = new int[9];
    private final int[] vcGSz = new int[9];
    private int vcResultX, vcResultY, vcResultSz;
    private int vcInvX, vcInvY, vcInvCellSz, vcInvGap;
    private final int[] vcHbX = new int[9];
    private final int[] vcHbY = new int[9];
    private final int[] vcHbSz = new int[9];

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

    private static final int RECIPE_ROW_H    = 18;
    private static final int RECIPE_GAP      = 1;
    private static final int TAB_H           = 14;
    private static final int SEARCH_H        = 12;
    private static final int FILTER_ROW_H    = 18;
    private static final int MMO_SUBFILTER_H  = 11;

    // Resolves the absolute screen positions of all elements from the regions table.
    private void layout(int guiX, int guiY) {
        int[] p = regions[0];
        panelX = guiX + p[0];
        panelY = guiY + p[1];
        panelW = p[2];
        panelH = p[3];
        int[] pad = regions[1];
        innerX = panelX + pad[0];
        innerY = panelY + pad[1];
        innerW = panelW - pad[0] - pad[2];
        innerH = panelH - pad[1] - pad[3];
        int[] cf = regions[2];
        confirmW = cf[0];
        confirmH = cf[1];
        // The confirm box is centered in the panel: with panelW=192 and confirmW=180 it sits 6 px
        // in from panelX.
        confirmX = panelX + (panelW - confirmW) / 2;
        confirmY = panelY + (panelH - confirmH) / 2;
        int[] pt = regions[3];
        pointsX = guiX + pt[0];
        pointsY = guiY + pt[1];
        pointsW = pt[2];
        pointsH = pt[3];
        int[] w = regions[4];
        windowX = guiX + w[0];
        windowY = guiY + w[1];
        windowW = w[2];
        windowH = w[3];
        int[] wp = regions[5];
        wnInnerX = windowX + wp[0];
        wnInnerY = windowY + wp[1];
        wnInnerW = windowW - wp[0] - wp[2];
        wnInnerH = windowH - wp[1] - wp[3];
        int[] wt = regions[6];
        wnTabsY = wnInnerY + wt[0];
        wnTabsH = wt[1];
        int[] wf = regions[7];
        wnFiltersH = wf[1];
        wnFilterSz = wf[2];
        wnFilterGap = wf[3];
        int[] ws = regions[8];
        wnSearchH = ws[1];
        int[] wl = regions[9];
        wnListMB = wl[1];
        int[] tg = regions[10];
        toggleX = guiX + tg[0];
        toggleY = guiY + tg[1];
        toggleW = tg[2];
        toggleH = tg[3];
        // Rows 11-19 are the nine grid slots and rows 22-30 the nine hotbar slots; the regions
        // table must keep that order and length (31 rows) for these fixed offsets.
        for (int i = 0; i < 9; i++) {
            int[] vg = regions[11 + i];
            vcGX[i] = guiX + vg[0];
            vcGY[i] = guiY + vg[1];
            vcGSz[i] = vg[2];
        }
        int[] vr = regions[20];
        vcResultX = guiX + vr[0];
        vcResultY = guiY + vr[1];
        vcResultSz = vr[2];
        int[] vi = regions[21];
        vcInvX = guiX + vi[0];
        vcInvY = guiY + vi[1];
        vcInvCellSz = vi[2];
        vcInvGap = vi[3];
        for (int i = 0; i < 9; i++) {
            int[] vh = regions[22 + i];
            vcHbX[i] = guiX + vh[0];
            vcHbY[i] = guiY + vh[1];
            vcHbSz[i] = vh[2];
        }
    }

    private static final String[] MMO_SUBFILTER_LABELS = {"Все", "Кастом", "Общее"};

    private List<class_1799> vanillaRecipeResults = null;
    private List<class_8786<class_3955>> vanillaRecipeObjects = null;
    private List<CraftingClientState.CcRecipeEntry> ccCatalogCache = null;

    /**
     * -1 never equals a valid filter index, so the first call always builds the cache.
     */
    private int verstakCacheFilter = -1;

    private String verstakCacheDecorGroup = null;

    private final Map<String, Long> lastDetailRequestMs = new HashMap<>();

    private final Map<String, class_1799> queueIconCache = new HashMap<>();

    /**
     * Icons are cached per recipeId and only cleared by invalidateQueueIconCache, so changes to a
     * catalog entry under the same id do not show until that is called.
     */
    private class_1799 getCachedQueueIcon(CraftingClientState.RecipeCatalogEntry catalog) {
        class_1799 cached = queueIconCache.get(catalog.recipeId());
        if (cached != null) return cached;
        class_1799 stack = buildCatalogIcon(catalog);
        queueIconCache.put(catalog.recipeId(), stack);
        return stack;
    }

    private class_1799 buildCatalogIcon(CraftingClientState.RecipeCatalogEntry e) {
        // The material name is lowercased and looked up in the "minecraft" namespace.
        class_1792 item = class_7923.field_41178.method_10223(
                class_2960.method_60655("minecraft", e.vanillaMaterial().toLowerCase()));
        class_1799 stack = new class_1799(item);
        String displayName = e.outputDisplayName();
        if (displayName != null && !displayName.isEmpty()) {
            stack.method_57379(class_9334.field_49631, parseSectionCodes(displayName));
        }
        // A customModelData of 0 means none is set, and a negative potionColor means no tint.
        if (e.customModelData() != 0) {
            stack.method_57379(class_9334.field_49637, new class_9280(e.customModelData()));
        }
        if (e.potionColor() >= 0) {
            stack.method_57379(class_9334.field_49651,
                    new class_1844(Optional.empty(), Optional.of(e.potionColor()), List.of()));
        }
        if ("FURNITURE".equalsIgnoreCase(e.outputType())) {
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            // Existing custom data is copied before editing so the stack's current component is
            // not changed in place; otherwise a fresh compound is used.
            class_2487 nbt = cd != null ? cd.method_57463().method_10553() : new class_2487();
            nbt.method_10582("MMOITEMS_ITEM_ID", e.outputId());
            nbt.method_10582("MMOITEMS_ITEM_TYPE", "FURNITURE");
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        }
        return stack;
    }

    public void invalidateQueueIconCache() {
        queueIconCache.clear();
    }

    private List<class_1799> getVanillaRecipes() {
        // The empty string stands for "no decor grouping", so switching into or out of the decor
        // category also misses the cache.
        String decorGroup = isDecorCategoryActive() ? decorSubFilter : "";
        // The cache is reused only while both the filter index and the decor group match the
        // values it was built for; a change to the recipe data itself needs
        // invalidateVanillaCache.
        if (vanillaRecipeResults != null
                && verstakCacheFilter == activeFilter
                && Objects.equals(verstakCacheDecorGroup, decorGroup)) {
            return vanillaRecipeResults;
        }
        List<CraftingClientState.CcRecipeEntry> ccRecipesSnap = CraftingClientState.ccRecipes;
        List<CraftingClientState.CcCategory> ccCatsSnap = CraftingClientState.ccCategories;
        boolean ccLoaded = CraftingClientState.ccRecipesReceived && !ccRecipesSnap.isEmpty();

        // With no catalog received (or an empty one), every non-zero filter caches an empty list
        // so the list stays blank until invalidateVanillaCache runs; ccCatalogCache is set to an
        // empty list rather than null so it stays index-aligned with vanillaRecipeResults.
        if (!ccLoaded && activeFilter >= 1) {
            vanillaRecipeResults = new ArrayList<>();
            vanillaRecipeObjects = null;
            ccCatalogCache = new ArrayList<>();
            verstakCacheFilter = activeFilter;
            verstakCacheDecorGroup = decorGroup;
            return vanillaRecipeResults;
        }

        if (ccLoaded && activeFilter >= 1) {
            // Filter 1 leaves filterId null and so shows every catalog recipe; filter n >= 2 maps
            // to ccCategories[n - 2], and an index past the end also falls back to null, i.e. no
            // category restriction.
            String filterId = activeFilter >= 2 && (activeFilter - 2) < ccCatsSnap.size()
                    ? ccCatsSnap.get(activeFilter - 2).id() : null;
            List<CraftingClientState.CcRecipeEntry> filtered = new ArrayList<>();
            for (CraftingClientState.CcRecipeEntry e : ccRecipesSnap) {
                if (filterId != null && !filterId.equals(e.categoryId())) continue;
                // Decor sub-grouping applies only inside the "decor" category; "all" keeps every
                // decor recipe, otherwise the recipe's group from ccDecorGroups must equal
                // decorSubFilter exactly, and a recipe missing from that map is dropped.
                if ("decor".equalsIgnoreCase(filterId)
                        && !"all".equals(decorGroup)
                        && !decorGroup.equals(CraftingClientState.ccDecorGroups.get(e.recipeId()))) continue;
                if (e.output() == null || e.output().method_7960()) continue;
                filtered.add(e);
            }
            // Available recipes sort first, then by recipeId, so the order is stable across
            // rebuilds.
            filtered.sort((first, second) -> {
                int byAvail = Boolean.compare(second.available(), first.available());
                if (byAvail != 0) return byAvail;
                return first.recipeId().compareTo(second.recipeId());
            });
            // vanillaRecipeResults and ccCatalogCache are filled in the same loop, so index i in
            // one always refers to the same recipe in the other; keep them aligned if either is
            // filtered.
            vanillaRecipeResults = new ArrayList<>(filtered.size());
            ccCatalogCache = new ArrayList<>(filtered.size());
            for (CraftingClientState.CcRecipeEntry e : filtered) {
                vanillaRecipeResults.add(e.output().method_7972());
                ccCatalogCache.add(e);
            }
            vanillaRecipeObjects = null;
            verstakCacheFilter = activeFilter;
            verstakCacheDecorGroup = decorGroup;
            return vanillaRecipeResults;
        }

        class_310 mc = class_310.method_1551();
        // Without a loaded world nothing is cached, so the next call tries again.
        if (mc.field_1687 == null) return Collections.emptyList();
        class_1863 mgr = mc.field_1687.method_8433();
        LinkedHashMap<class_1792, class_1799> seen = new LinkedHashMap<>();
        LinkedHashMap<class_1792, class_8786<class_3955>> seenRecipe = new LinkedHashMap<>();
        class_5455 registryManager = mc.field_1687.method_30349();
        for (class_8786<class_3955> recipeEntry : mgr.method_30027(class_3956.field_17545)) {
            String ns = recipeEntry.comp_1932().method_12836();
            String key = recipeEntry.comp_1932().method_12832();
            // Recipes in the "mmoitems" namespace and the customcrafting placeholder/display
            // recipes are skipped so they do not show up in the vanilla list.
            if ("mmoitems".equals(ns)) continue;
            if ("customcrafting".equals(ns)
                    && (key.startsWith("cc_placeholder.") || key.startsWith("cc_display."))) continue;
            class_1799 output = recipeEntry.comp_1933().method_8110(registryManager);
            if (output.method_7960()) continue;
            // Only the first recipe seen per output item is kept; LinkedHashMap preserves the
            // recipe manager's iteration order for items that tie in the sort below.
            seen.putIfAbsent(output.method_7909(), output.method_7972());
            seenRecipe.putIfAbsent(output.method_7909(), recipeEntry);
        }
        List<class_1792> keys = new ArrayList<>(seen.keySet());
        if (mc.field_1724 != null) {
            class_746 player = mc.field_1724;
            // The sort is stable and only splits craftable from non-craftable, so items keep their
            // first-seen order within each group. canCraftVanilla is evaluated on every
            // comparison, not once per item.
            keys.sort((first, second) -> {
                boolean canA = canCraftVanilla(player, seenRecipe.get(first).comp_1933());
                boolean canB = canCraftVanilla(player, seenRecipe.get(second).comp_1933());
                if (canA != canB) return canA ? -1 : 1;
                return 0;
            });
        }
        vanillaRecipeResults = new ArrayList<>();
        vanillaRecipeObjects = new ArrayList<>();
        // In vanilla mode vanillaRecipeObjects is index-aligned with vanillaRecipeResults and
        // ccCatalogCache is null; in catalog mode it is the other way round, so callers can tell
        // the mode by which list is null.
        ccCatalogCache = null;
        for (class_1792 key : keys) {
            vanillaRecipeResults.add(seen.get(key));
            vanillaRecipeObjects.add(seenRecipe.get(key));
        }
        verstakCacheFilter = activeFilter;
        verstakCacheDecorGroup = decorGroup;
        return vanillaRecipeResults;
    }

    public void invalidateVanillaCache() {
        vanillaRecipeResults = null;
        vanillaRecipeObjects = null;
        ccCatalogCache = null;
        // Clearing the decor group as well as the lists forces a rebuild even if a later call
        // arrives with the same filter.
        verstakCacheDecorGroup = null;
    }

    private boolean isDecorCategoryActive() {
        // Only tab 0 with a category filter (index >= 2) can be decor; filters 0 and 1 never are.
        if (panelTab != 0 || activeFilter < 2) return false;
        List<CraftingClientState.CcCategory> cats = CraftingClientState.ccCategories;
        int fi = activeFilter - 2;
        return fi >= 0 && fi < cats.size() && "decor".equalsIgnoreCase(cats.get(fi).id());
    }

    /**
     * Integer.MIN_VALUE serves as "no hash recorded yet".
     */
    private int lastInventoryHash = Integer.MIN_VALUE;
    private long lastMmoRefreshMs = 0;
    private long lastCcRefreshMs = 0;
    private static final long MMO_REFRESH_DEBOUNCE_MS = 1000L;
}
