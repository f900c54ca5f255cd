package com.daldelin.oblik.gui;
import com.daldelin.oblik.network.OblikPackets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3955;
import net.minecraft.class_7923;
import net.minecraft.class_8786;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

public class TabCrafting implements OblikTabPanel {

    // ==================== CACHED VANILLA RECIPES ====================
    private List<class_1799> vanillaRecipeResults = null;
    private List<class_8786<class_3955>> vanillaRecipeObjects = null;

    private int lastInventoryHash = Integer.MIN_VALUE;
    private long lastMmoRefreshMs = 0;
    private long lastCcRefreshMs = 0;

    // Hashes the inventory contents; on change the cached recipe lists are dropped and,
    // while the window is open, the active tab's catalog is re-requested at most once per second.
    private void checkInventoryChanged() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        class_1661 inv = mc.field_1724.method_31548();
        int h = 0;
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (!s.method_7960()) {
                // The raw registry id, count, model data and custom-data hash are combined in a
                // 31-multiplier fold. The slot order matters, so moving a stack to another slot
                // also changes the hash. Integer overflow just wraps and is harmless for change
                // detection.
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
        // The hash starts at 0 and only non-empty slots feed into it, so an all-empty inventory
        // always hashes to 0. The Integer.MIN_VALUE start value makes the first call count as a
        // change unless the fold happens to land exactly on that value.
        if (h != lastInventoryHash) {
            lastInventoryHash = h;
            vanillaRecipeResults = null;
            vanillaRecipeObjects = null;
            mmoItemStackCache = null;
            mmoCatalogCache = null;
            // The caches are cleared before the windowOpen check. A change seen while the window
            // is closed still forces a rebuild on the next read, even though no request goes out.
            long now = System.currentTimeMillis();
            // Only request server data when the window is open
            if (!windowOpen) return;
            // Tab 1 only re-requests the server recipe catalog and tab 0 only the CC catalog, each
            // limited by its own timestamp. A burst of inventory changes therefore sends at most
            // one request per tab per second, while the local caches above are still cleared on
            // every change.
            if (panelTab == 1 && now - lastMmoRefreshMs >= 1000L) {
                lastMmoRefreshMs = now;
                OblikPackets.requestRecipes();
            }
            if (panelTab == 0 && now - lastCcRefreshMs >= 1000L) {
                lastCcRefreshMs = now;
                OblikPackets.requestCcRecipes();
            }
        }
    }

    // ==================== MMO ITEM CACHE ====================
    private List<class_1799> mmoItemStackCache = null;
    private List<CraftingClientState.RecipeCatalogEntry> mmoCatalogCache = null;
    private int mmoItemStackCacheFilter = -1;

    private List<class_1799> getMmoItemStacks() {
        // When there are no recipes, this returns an empty list without touching the caches, so
        // the old cache stays in place until hasRecipes becomes true.
        if (!CraftingClientState.hasRecipes) return Collections.emptyList();
        // The cache is keyed on both activeFilter and mmoSubFilter. Changing either one, or
        // nulling mmoItemStackCache from an inventory change, triggers a rebuild. mmoCatalogCache
        // is rebuilt alongside it, so the two lists stay index-aligned.
        if (mmoItemStackCache != null && mmoItemStackCacheFilter == activeFilter
                && mmoSubFilterCache == mmoSubFilter) {
            return mmoItemStackCache;
        }
        List<CraftingClientState.RecipeCatalogEntry> catalog = CraftingClientState.recipes;
        List<class_1799> result = new ArrayList<>();
        List<CraftingClientState.RecipeCatalogEntry> catResult = new ArrayList<>();
        // Index 0 and any out-of-range filter index mean "all stations" (null). Only indices 1 to
        // MMO_FILTERS.length-1 restrict results by station id.
        String filter = (activeFilter > 0 && activeFilter < MMO_FILTERS.length) ? MMO_FILTERS[activeFilter][0] : null;
        // Collect the filtered subset first, then sort available entries first and by
        // recipeId within each group.
        List<CraftingClientState.RecipeCatalogEntry> filtered = new ArrayList<>();
        for (CraftingClientState.RecipeCatalogEntry e : catalog) {
            if (filter != null && !filter.equals(e.station())) continue;
            if (mmoSubFilter == 1 && !e.isCustom()) continue;
            if (mmoSubFilter == 2 && e.isCustom()) continue;
            filtered.add(e);
        }
        filtered.sort((a, b) -> {
            // The arguments are reversed (b before a) so that available entries (true) sort ahead
            // of unavailable ones. For example, an available "b" comes before an unavailable "a".
            int byAvail = Boolean.compare(b.available(), a.available());
            if (byAvail != 0) return byAvail;
            return a.recipeId().compareTo(b.recipeId());
        });
        // catResult and result are filled in the same loop, so icon i always belongs to catalog
        // entry i.
        for (CraftingClientState.RecipeCatalogEntry e : filtered) {
            catResult.add(e);
            result.add(buildCatalogIcon(e));
        }
        mmoItemStackCache = result;
        mmoCatalogCache = catResult;
        mmoItemStackCacheFilter = activeFilter;
        mmoSubFilterCache = mmoSubFilter;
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
     * FILTER_ITEMS is indexed in parallel with MMO_FILTERS, so both arrays must keep the same
     * length and order. FILTER_ICONS is sized from MMO_FILTERS.length.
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
    private static final class_1799[] FILTER_ICONS = new class_1799[MMO_FILTERS.length];

    private static final class_1799 CC_ALL_FILTER_ICON;
    private static final class_1799 VANILLA_FILTER_ICON;

    // ==================== DECORATIVE CRAFT FILTER MAP ====================
    private static final DecorFilter[] DECOR_FILTERS;
    private static final int DECOR_SUBFILTER_H = 12;
    private static final int DECOR_SUB_NAV_W = 10;

    private record DecorFilter(String id, String label, String tooltip) {}

    /**
     * A null or empty key falls back to main.png. Any other key is used directly as the file name,
     * so an unknown key resolves to a texture path that may not exist.
     */
    private static net.minecraft.class_2960 ccCategoryTexture(String iconKey) {
        if (iconKey == null || iconKey.isEmpty()) {
            return net.minecraft.class_2960.method_60655("votiveoblik", "textures/gui/recipe_cats/main.png");
        }
        // Some icon keys map to differently named textures.
        String file;
        switch (iconKey) {
            case "other":   file = "misc"; break;
            case "special": file = "spec"; break;
            default:        file = iconKey; break;
        }
        return net.minecraft.class_2960.method_60655("votiveoblik", "textures/gui/recipe_cats/" + file + ".png");
    }

    private int openedBranch = -1;
    private float scroll = 0;
    private float maxScroll = 0;
    private int hoveredRow = -1;
    private int hoveredInaccessibleBranch = -1;
    private String hoveredSkillId = null;
    // Reset confirmation modal state
    private String confirmSkillId = null;
    private String confirmSkillName = null;
    private boolean confirmFreeReset = false;
    private int freeResetBtnX = -1, freeResetBtnY = -1, freeResetBtnW = 0, freeResetBtnH = 0;
    private int pulseTimer = 0;

    /**
     * windowOpen starts true, so the first inventory change after construction may send a catalog
     * request for the active tab.
     */
    private boolean windowOpen = true;

    // ── Scrollbar drag state ────────────────────────────────────────────────
    private boolean draggingScroll     = false;
    private int     dragStartY         = 0;
    private float   dragStartScroll    = 0;
    private boolean draggingSkillThumb = false;
    private boolean draggingRecipeThumb = false;
    private int thumbGrabOffset = 0;
    // Skill-list scrollbar bounds
    private int skillBarX = -1;
    private int skillTrackY = -1;
    private int skillTrackH = 0;
    private int skillThumbY = 0;
    private int skillThumbH = 0;
    private int skillBarW = 3;
    // Recipe-list scrollbar bounds
    private int recipeBarX = -1;
    private int recipeTrackY = -1;
    private int recipeTrackH = 0;
    private int recipeThumbY = 0;
    private int recipeThumbH = 0;
    private int recipeBarW = 3;
    private static final int SCROLLBAR_HIT_PAD = 3;

    // ==================== FILTER ROW SCROLL STATE ====================
    private int    filterIconsY       = -1;
    private int    filterStartXCache  = -1;
    private int    filterTotalVisWCache = 0;
    private int    filterArrowLXCache = -1;
    private int    filterArrowRXCache = -1;
    private int    filterArrowWCache  = 10;
    private int    filterVisibleCountCache = 1;
    private int    filterScrollOffset = 0;
    private float  filterScrollTarget  = 0f;
    private float  filterScrollDisplay = 0f;
    private int    hoveredFilter = -1;

    // ==================== DECORATIVE BLOCKS SUB-FILTER ====================
    // Active decor category id; "all" shows everything.
    private String decorSubFilter = "all";
    private float  decorSubScrollTarget  = 0f;
    private float  decorSubScrollDisplay = 0f;
    private int    decorSubBarY = -1;
    private int    decorSubBarH = 0;
    /**
     * These segment arrays are sized from DECOR_FILTERS when each instance is created, so
     * DECOR_FILTERS must already be filled by static initialization before any TabCrafting is
     * constructed.
     */
    private final int[] decorSubSegX = new int[DECOR_FILTERS.length];
    private final int[] decorSubSegW = new int[DECOR_FILTERS.length];
    private String hoveredDecorFilter = null;
    private int    decorSubArrowLeftX  = -1;
    private int    decorSubArrowRightX = -1;
    private int    hoveredDecorNav = 0;

    // ==================== SEARCH STATE ====================
    // Active query string. Empty = no filter.
    private String searchQuery = "";
    private boolean searchFocused = false;
    private int    searchCursorPos  = 0;
    private int    searchBarX = -1, searchBarY = -1, searchBarW = 0, searchBarH = 0;

    /**
     * Sub-filter for MMO recipes: 0 = all, 1 = custom only, 2 = non-custom only.
     * Applied on top of the station filter.
     */
    private int mmoSubFilter = 0;
    private int mmoSubFilterCache = -1;
    private int mmoSubBarY = -1;
    private int mmoSubBarH = 0;
    /**
     * There is one segment per mmoSubFilter value: 0 for all, 1 for custom, 2 for non-custom.
     */
    private final int[] mmoSubSegX = new int[3];
    private final int[] mmoSubSegW = new int[3];

    // Recipe grid screen rect
    private int    gridX = -1, gridY = -1, gridW = 0, gridH = 0;
    private int    gridCellSz = 18, gridCols = 1;
    /**
     * These are indices into the current recipe list for the last drawn grid, and hit tests map
     * cells back through this list.
     */
    private List<Integer> lastDisplayIndices = Collections.emptyList();

    // ==================== STATIC FIELDS ====================
    public static boolean recipesRequestedGlobal = false;
    public static boolean ccRecipesRequestedGlobal = false;

    // ==================== CRAFT OPEN STATE ====================
    private static boolean craftOpenSent = false;
    /**
     * craftOpenSent is static, so every TabCrafting instance shares the same craft session flag.
     */
    public static boolean isCraftSessionOpen() { return craftOpenSent; }

    // ==================== PANEL STATE ====================
    // 0 = CC recipes, 1 = MMO recipes
    private int panelTab = 0;
    private float recipeScroll = 0;
    private float maxRecipeScroll = 0;
    private int hoveredRecipe = -1;

    // ==================== MMO FILTER STATE ====================
    private int activeFilter = 0;

    // ==================== HOVERED RECIPE (for tooltip) ====================
    private class_1799 hoveredItemStack = null;
    private class_3955 hoveredVanillaRecipe = null;
    private CraftingClientState.RecipeCatalogEntry hoveredMmoEntry = null;
    private CraftingClientState.CcRecipeEntry hoveredCcEntry = null;
    private class_1799 hoveredCraftingStack = null;

    // ==================== DRAG-CRAFT STATE ====================
    private boolean      craftDragging = false;
    private int          craftDragButton = -1;
    private final LinkedHashSet<Integer> craftDragSlots = new LinkedHashSet<>();
    private int          craftDragStartSlot = -1;
    private boolean      craftReleaseSwallow = false;

    // ==================== CRAFT INPUT STATE ====================
    private int  lastMouseX = Integer.MIN_VALUE;
    private int  lastMouseY = Integer.MIN_VALUE;
    private long lastCraftKeyActionMs = 0;
    private long searchFocusTime = 0;

    // ==================== BRANCH MODEL ====================
    private static final String[] BRANCH_NAMES;
    private static final boolean[] BRANCH_ADMIN;
    private static final boolean[] BRANCH_HIDDEN;
    private static final class_2960[] BRANCH_ICONS;
    private static final int ICON_TEX_SIZE = 32;
    private static final int BRANCH_MEDICINE = 5;

    private List<List<SkillNode>> currentBranches;

    // Some skill ids use differently named icon files.
    private static class_2960 getSkillIcon(String skillId, boolean learned) {
        if (skillId == null) return null;
        String fileBase;
        switch (skillId) {
            case "explosive": fileBase = "spec_tnt"; break;
            case "valkyrie":  fileBase = "spec_elytra"; break;
            case "hunter":    fileBase = "spec_hunter"; break;
            case "engineer":  fileBase = "spec_engineer"; break;
            default:          fileBase = skillId; break;
        }
        String suffix = learned ? "_yes" : "_no";
        return class_2960.method_60655("votiveoblik", "textures/gui/skills/" + fileBase + suffix + ".png");
    }

    // ==================== SKILL DATA ====================
    static final class SkillNode {
        final String id; // skill ID (null for fork labels)
        final String displayName;
        final int depth;
        final boolean isForkLabel;
        // excludedByLearned is the id of a sibling option that excludes this one.
        final String subGroup;
        final String excludedByLearned;
        /**
         * state is the only mutable field. Everything else about a node is fixed at construction.
         */
        int state;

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
     * Each inner list is one branch, and its nodes are in display order. depth is the indent level
     * within a fork, and state is the initial state value passed to the node. These branches are
     * not returned by getBranches, which uses buildFromState or an empty list.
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
        b3.add(new SkillNode("alchym0",  "Последователь", 0, 4, false));
        b3.add(new SkillNode("alchym1",  "Новичок", 1, 4, false));
        b3.add(new SkillNode("alchym2",  "Опытный", 2, 4, false));
        b3.add(new SkillNode("alchym3",  "Специалист", 3, 4, false));
        b3.add(new SkillNode(null, "Выбор пути", 0, 0, true));
        // Each of these two nodes names the other in excludedByLearned, so the exclusion is
        // written on both sides.
        b3.add(new SkillNode("alchym4", "Демопат", 4, 5, false,
                null, "alchym5"));
        b3.add(new SkillNode("alchym5", "Отравщик", 4, 5, false,
                null, "alchym4"));
        b.add(b3);
        List<SkillNode> b4 = new ArrayList<>();
        b4.add(new SkillNode("engineer", "Инженер", 0, 4, false));
        b4.add(new SkillNode(null, "Специализации", 0, 0, true));
        b4.add(new SkillNode("engineer_ship",  "Корабел",        1, 5, false));
        b4.add(new SkillNode("engineer_siege", "Осадник",        1, 5, false));
        b4.add(new SkillNode("engineer_fort",  "Фортификатор",   1, 5, false));
        b.add(b4);
        List<SkillNode> b5 = new ArrayList<>();
        // The branch mixes two subGroups ("travnik" and "medik"), and each restarts at depth 0.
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
        b6.add(new SkillNode("powder", "Пороховед", 0, 4, false));
        b.add(b6);
        return b;
    }

    /**
     * Until SkillClientState has data, this returns an empty list, not mock data.
     */
    private List<List<SkillNode>> getBranches() {
        if (SkillClientState.hasData) return buildFromState();
        return Collections.emptyList();
    }

    private int getPoints() {
        // Points read as 0 until the skill state has arrived.
        return SkillClientState.hasData ? SkillClientState.points : 0;
    }

}
