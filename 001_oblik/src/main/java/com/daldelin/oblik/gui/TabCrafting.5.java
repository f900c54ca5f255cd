package com.daldelin.oblik.gui;
import com.daldelin.oblik.network.OblikPackets;
import java.util.Collections;
import java.util.List;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3955;
import net.minecraft.class_437;
import net.minecraft.class_8786;

public class TabCrafting implements OblikTabPanel {

    /**
     * One parameter count per debug element, indexed by debugElem. Its 31 entries line up with the
     * 31 rectangles, fills and borders in renderDebug, so all four arrays must grow or shrink
     * together.
     */
    static final int[] PARAM_COUNT = {4, 4, 2, 4, 4, 4, 2, 4, 2, 2, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    static int debugElem = 0;
    private int panelX, panelY, panelW, panelH;
    private int innerX, innerY, innerW, innerH;
    private int confirmX, confirmY, confirmW, confirmH;
    private int pointsX, pointsY, pointsW, pointsH;
    private int windowX, windowY, windowW, windowH;
    private int toggleX, toggleY, toggleW, toggleH;
    // Внутренние координаты содержимого окна
    private int wnInnerX, wnInnerY, wnInnerW, wnInnerH;
    private int wnTabsY, wnTabsH;
    private int wnFiltersH, wnFilterSz, wnFilterGap;
    private int wnSearchH;
    private int wnListMB; // отступ списка рецептов от низа
    // Вспомогательные координаты виртуального крафтинга
    private final int[] vcGX = new int[9], vcGY = new int[9], vcGSz = new int[9];
    private int vcResultX, vcResultY, vcResultSz;
    private int vcInvX, vcInvY, vcInvCellSz, vcInvGap;
    private final int[] vcHbX = new int[9], vcHbY = new int[9], vcHbSz = new int[9];

    /** Кэш объектов рецептов — обновляется при смене фильтра или инвалидации */
    private List<class_8786<class_3955>> vanillaRecipeObjects = null;
    /** Кэш каталога рецептов верстака */
    private List<CraftingClientState.CcRecipeEntry> ccCatalogCache = null;
    /**
     * A value of -1 means no filter has been cached yet, which forces a rebuild.
     */
    private int verstakCacheFilter = -1;

    /** Кэш стеков — пересоздаётся при смене фильтра */
    private List<class_1799> mmoItemStackCache = null;
    /** Кэш каталога рецептов модов */
    private List<CraftingClientState.RecipeCatalogEntry> mmoCatalogCache = null;
    private int mmoItemStackCacheFilter = -1;

    private static final DecorFilter[] DECOR_FILTERS;

    // Перетаскивание списка рецептов
    private boolean draggingScroll = false;
    private int dragStartY = 0;
    private float dragStartScroll = 0f;
    // ─── Скроллинг рецептов (полоса прокрутки) ──
    private boolean draggingRecipeThumb = false;
    private int thumbGrabOffset = 0;                  // смещение курсора под ползунком при захвате
    private int recipeBarX = -1, recipeTrackY = -1, recipeTrackH = 0;
    private int recipeThumbY = 0, recipeThumbH = 0;
    private int recipeBarW = 3;
    // ─── Кликабельные координаты фильтра для handleWindowClick ──────
    private int filterStartXCache = -1, filterTotalVisWCache = 0, filterArrowLXCache = -1, filterArrowRXCache = -1;
    private int filterArrowWCache = 10, filterVisibleCountCache = 1;
    // ─── Плавный скроллинг фильтров ─────────────────────
    private int filterScrollOffset = 0;
    private float filterScrollTarget = 0f, filterScrollDisplay = 0f;

    private String decorSubFilter = "all";
    private float decorSubScrollTarget = 0f, decorSubScrollDisplay = 0f;
    private final int[] decorSubSegX = new int[DECOR_FILTERS.length];
    private final int[] decorSubSegW = new int[DECOR_FILTERS.length];
    private int decorSubArrowLeftX = -1, decorSubArrowRightX = -1;


    // ─── Поиск ───────────────────────────────────────
    private String searchQuery = "";
    private boolean searchFocused = false;
    private int searchCursorPos = 0;
    private int searchBarX = -1, searchBarY = -1, searchBarW = 0, searchBarH = 0;

    // ─── Фильтры модов ─────
    private int mmoSubFilter = 0;            // индекс выбранного сегмента (0..2)
    private int mmoSubFilterCache = -1;      // кэш для invalidation
    private int mmoSubBarY = -1, mmoSubBarH = 0;
    private final int[] mmoSubSegX = new int[3], mmoSubSegW = new int[3]; // координаты сегментов

    // ─── Кэш сетки ──────────────────────────
    private int gridX = -1, gridY = -1, gridW = 0, gridH = 0;
    private int gridCellSz = 18, gridCols = 1;
    /**
     * This starts empty, so clicks before the first render hit no recipe.
     */
    private List<Integer> lastDisplayIndices = Collections.emptyList();

    // ─── Переключатель вкладок ──────────────────────────
    private int panelTab = 0; // 0=верстак, 1=рецепты модов
    private float recipeScroll = 0f;
    private float maxRecipeScroll = 0f;
    // ─── Фильтры ───────────────────────────
    private int activeFilter = 0; // индекс выбранного фильтра
    private long searchFocusTime = 0L;

    // ─── Слоты очереди крафта ──────────────────────────
    private int queueSlotsX = -1, queueSlotsY = -1;
    private int queueSlotSz = 18, queueSlotGap = 1;

    private void renderDebug(class_332 g, int guiX, int guiY, int mouseX, int mouseY) {
        // The local debug overlay draws only while the global debug element is negative.
        if (OblikScreen.globalDebugElem >= 0) return;
        // An out-of-range element wraps back to 0, so debugElem can be cycled freely.
        if (debugElem < 0 || debugElem >= regions.length) debugElem = 0;
        layout(guiX, guiY);
        // Подписи параметров на кнопках-лейблах
        if (TabCharacter.lblBtns != null) {
            // There are only five label buttons. Buttons beyond the element's parameter count show
            // "_".
            for (int i = 0; i < Math.min(5, PARAM_COUNT[debugElem]); i++)
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470(PARAM_LABELS[debugElem][i]));
            for (int i = PARAM_COUNT[debugElem]; i < 5; i++)
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470("_"));
        }

        // Предвычисляем размеры тулбара (нужны для вспомогательных координат)
        int dbgTabsY = wnTabsY, dbgTabsH = wnTabsH;
        // The toolbar rows follow the tabs with a 2 px gap each. Here the filter row is added only
        // for tab 1.
        int dbgCurY = dbgTabsY + dbgTabsH + 2; // после fixedTabs + gap
        int dbgFiltersY = dbgCurY, dbgFiltersH = wnFiltersH;
        if (panelTab == 1) dbgCurY += wnFiltersH + 2;
        int dbgSearchY = dbgCurY, dbgSearchH = wnSearchH;
        dbgCurY += wnSearchH + 2;
        // The list takes the remaining inner height minus the bottom margin. This can go negative,
        // which is why it is clamped in rects.
        int dbgListY = dbgCurY, dbgListH = wnInnerY + wnInnerH - wnListMB - dbgCurY;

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

        // The inventory is 9 by 3 cells with gaps between them. With cell 18 and gap 1 it is 170
        // by 56.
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

        for (int i = 0; i < rects.length; i++) {
            // The selected element gets a border of -1 (all bits set) so it stands out from the
            // others.
            int bc = (i == debugElem) ? -1 : borders[i];
            g.method_25294(rects[i][0], rects[i][1], rects[i][0] + rects[i][2], rects[i][1] + rects[i][3], fills[i]);
            drawBorder(g, rects[i][0], rects[i][1], rects[i][0] + rects[i][2], rects[i][1] + rects[i][3], bc);
        }

        // Текстовая полоса с отладкой
        g.method_25294(2, 2, 220, 78, 0xCC000000);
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
        class_310.method_1551().method_1483().method_4873(class_1109.method_47978(
            class_3417.field_15015, 1.0f));
    }

    // ─── Клики по окну рецептов ────────────────────
    private boolean handleWindowClick(int mx, int my, OblikScreen screen, int button) {
        // ── Полоса прокрутки рецептов (клик по треку/ползунку) ──
        if (button == 0 && recipeBarX >= 0 &&
                mx >= recipeBarX - 3 && mx < recipeBarX + recipeBarW + 3 &&
                my >= recipeTrackY && my < recipeTrackY + recipeTrackH) {
            if (my >= recipeThumbY && my < recipeThumbY + recipeThumbH) {
                // The grab offset is kept so that dragging moves the thumb by the same amount as
                // the cursor, instead of snapping its top to the pointer.
                thumbGrabOffset = my - recipeThumbY; // клик по ползунку — тащим
            } else {
                thumbGrabOffset = recipeThumbH / 2; // клик по треку — прыжок, ползунок под курсор
                int usable = recipeTrackH - recipeThumbH;
                // When the thumb fills the whole track there is nothing to scroll, and skipping
                // the step also avoids dividing by zero.
                if (usable > 0) {
                    // A track click centres the thumb on the cursor. With track 100, thumb 20,
                    // usable 80 and a click 50 px down, the offset is 10 and the ratio is 40 / 80
                    // = 0.5, giving half of maxRecipeScroll.
                    float ratio = (float)(my - recipeTrackY - thumbGrabOffset) / usable;
                    recipeScroll = Math.max(0f, Math.min(1f, ratio)) * maxRecipeScroll;
                }
            }
            draggingRecipeThumb = true;
            return true;
        }

        // Фиксированные вкладки в toolbar — ровно пополам
        int wnTabsW = wnInnerW / 2;
        if (my >= wnTabsY && my < wnTabsY + wnTabsH) {
            if (mx >= wnInnerX && mx < wnInnerX + wnTabsW) {
                // Filter indices, scroll offsets and caches belong to the list of one tab, so
                // switching tabs resets all of them. Clicking the tab that is already active only
                // plays the sound.
                if (panelTab != 0) { panelTab = 0; recipeScroll = 0f; activeFilter = 0; filterScrollTarget = filterScrollDisplay = 0f; filterScrollOffset = 0; decorSubFilter = "all"; decorSubScrollTarget = decorSubScrollDisplay = 0f; invalidateVanillaCache(); mmoItemStackCache = null; verstakCacheFilter = -1; mmoItemStackCacheFilter = -1; mmoSubFilter = 0; mmoSubFilterCache = -1; }
                uiClick();
                return true;
            } else if (mx >= wnInnerX + wnTabsW && mx < wnInnerX + wnInnerW) {
                // This mirrors the reset for tab 0. Keep both blocks identical so that neither tab
                // inherits stale filter or cache state from the other.
                if (panelTab != 1) { panelTab = 1; recipeScroll = 0f; activeFilter = 0; filterScrollTarget = filterScrollDisplay = 0f; filterScrollOffset = 0; decorSubFilter = "all"; decorSubScrollTarget = decorSubScrollDisplay = 0f; invalidateVanillaCache(); mmoItemStackCache = null; verstakCacheFilter = -1; mmoItemStackCacheFilter = -1; mmoSubFilter = 0; mmoSubFilterCache = -1; }
                uiClick();
                return true;
            }
        }

        // Позиция фильтров (зависит от таба — фиксированные + CC категории)
        int curY = wnTabsY + wnTabsH + 2;
        // Tab 0 shows two fixed filters plus one per CC category, while tab 1 shows the fixed mod
        // filter list.
        int filtersTotalClick = panelTab == 0 ? 2 + CraftingClientState.ccCategories.size() : MMO_FILTERS.length;
        if (filtersTotalClick > 0 && my >= curY && my < curY + wnFilterSz) {
            int filtArrowW = filterArrowWCache;
            int visCount = filterVisibleCountCache;
            int total = filtersTotalClick;
            // maxOff is the largest scroll in whole filters. For example, 7 filters with 4 visible
            // allow scrolling up to 3.
            int maxOff = Math.max(0, total - visCount);
            // Стрелки
            if (filterArrowLXCache >= 0 && mx >= filterArrowLXCache && mx < filterArrowLXCache + filtArrowW) {
                // The target is a float, so a small tolerance is used. Buttons at either end do
                // nothing and are not consumed.
                if (filterScrollTarget > 0.001f) { filterScrollTarget = Math.max(0, filterScrollTarget - 1); uiClick(); return true; }
            }
            if (filterArrowRXCache >= 0 && mx >= filterArrowRXCache && mx < filterArrowRXCache + filtArrowW) {
                if (filterScrollTarget < maxOff - 0.001f) { filterScrollTarget = Math.min(maxOff, filterScrollTarget + 1); uiClick(); return true; }
            }
            // Фильтры
            if (filterStartXCache >= 0) {
                int filterStartX = filterStartXCache;
                int filterEndX = filterStartX + filterTotalVisWCache;
                if (mx >= filterStartX && mx < filterEndX) {
                    for (int i = 0; i < total; i++) {
                        // Hit positions use the animated filterScrollDisplay, not the target, so
                        // clicks match what is drawn mid-scroll. With start 100, size 16, gap 2,
                        // display 1.5 and i = 3, the filter sits at 100 + 1.5 * 18 = 127.
                        int fx = Math.round(filterStartX + (i - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
                        // Filters scrolled completely out of the visible strip are skipped, so a
                        // hidden filter can never be selected.
                        if (fx + wnFilterSz < filterStartX || fx > filterEndX) continue;
                        if (mx >= fx && mx < fx + wnFilterSz) {
                            activeFilter = i;
                            // Leaving the decor category resets its sub-filter, so returning later
                            // starts from "all".
                            if (!isDecorCategoryActive()) { decorSubFilter = "all"; decorSubScrollTarget = decorSubScrollDisplay = 0f; }
                            recipeScroll = 0f;
                            mmoItemStackCache = null;
                            invalidateVanillaCache();
                            uiClick();
                            return true;
                        }
                    }
                }
            }
        }
        // curY has to follow the same layout order as rendering (tabs, filters, search, decor
        // strip), or the later hit areas will drift.
        if (filtersTotalClick > 0) curY += wnFiltersH + 2;

        // Поиск
        if (searchBarX >= 0 && mx >= searchBarX && mx < searchBarX + searchBarW && my >= searchBarY && my < searchBarY + searchBarH) {
            searchFocused = true;
            searchFocusTime = class_156.method_658();
            // Focusing the search bar places the cursor at the end of the existing text.
            searchCursorPos = searchQuery.length();
            return true;
        } else {
            searchFocused = false;
        }
        curY += wnSearchH + 2;

        // Декоративные подфильтры — клик по сегментам
        if (isDecorCategoryActive()) {
            // The decor strip is 12 px tall, with 14 px including its gap, and each arrow is 10 px
            // wide. Any click inside the strip is consumed, even one between segments.
            if (mx >= wnInnerX && mx < wnInnerX + wnInnerW && my >= curY && my < curY + 12) {
                if (mx >= decorSubArrowLeftX && mx < decorSubArrowLeftX + 10) {
                    moveDecorSubfilters(-1, wnInnerW);
                    return true;
                }
                if (mx >= decorSubArrowRightX && mx < decorSubArrowRightX + 10) {
                    moveDecorSubfilters(1, wnInnerW);
                    return true;
                }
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
            for (int si = 0; si < 3; si++) {
                int sx = mmoSubSegX[si]; int sw = mmoSubSegW[si];
                if (mx >= sx && mx < sx + sw) {
                    if (si != mmoSubFilter) {
                        // Changing the mod sub-filter drops every mod cache, since they were built
                        // for the previous segment.
                        mmoSubFilter = si; recipeScroll = 0f; mmoItemStackCache = null; mmoCatalogCache = null; mmoItemStackCacheFilter = -1;
                    }
                    uiClick();
                    return true;
                }
            }
            // Clicks on the sub-filter bar are consumed even when they miss every segment.
            return true;
        }

        // Клик по слотам крафта — сбор готового (LMB) или отмена (Shift+LMB)
        if (panelTab == 1 && queueSlotsX >= 0 && queueSlotsY >= 0 && my >= queueSlotsY && my < queueSlotsY + queueSlotSz) {
            // There are five queue slots. With size 18 and gap 1, relX 37 gives idx 1 and inRel
            // 18, which lands in the gap and is ignored by the inRel check below.
            int slotsW = 5 * queueSlotSz + 4 * queueSlotGap;
            if (mx >= queueSlotsX && mx < queueSlotsX + slotsW) {
                int relX = mx - queueSlotsX;
                int idx = relX / (queueSlotSz + queueSlotGap);
                int inRel = relX % (queueSlotSz + queueSlotGap);
                if (idx >= 0 && idx < 5 && inRel < queueSlotSz) {
                    CraftingClientState.QueueEntry qe = null;
                    // Entries are matched by their slot field, not by list position, so an empty
                    // slot simply finds no entry.
                    for (CraftingClientState.QueueEntry e : CraftingClientState.queue) {
                        if (e.slot() == idx) { qe = e; break; }
                    }
                    if (qe != null) {
                        if (button == 0) { // LMB
                            // A finished craft is collected with a plain left click. An unfinished
                            // one is cancelled only with Shift held; otherwise the click is
                            // consumed with no effect.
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
            int lx = mx - gridX;
            // Adding the scroll turns the screen Y into a position within the full scrolled list.
            int ly = my - gridY + (int)recipeScroll;
            int col = lx / gridCellSz; int row = ly / gridCellSz;
            // The lx check rejects the leftover width to the right of the last full column.
            if (col >= 0 && col < gridCols && lx < gridCols * gridCellSz) {
                int gridIdx = row * gridCols + col;
                if (gridIdx >= 0 && gridIdx < lastDisplayIndices.size()) {
                    // lastDisplayIndices maps a visible cell to an index in the cached catalog
                    // after filtering and search are applied.
                    int origIdx = lastDisplayIndices.get(gridIdx);
                    // MMO по recipeId
                    if (panelTab == 1 && mmoCatalogCache != null && origIdx < mmoCatalogCache.size()) {
                        var entry = mmoCatalogCache.get(origIdx);
                        if (button == 0) {
                            OblikPackets.sendCraftMmo(entry.recipeId());
                            uiClick();
                        }
                        return true;
                    }
                    // CC верстак (autofill)
                    if (panelTab == 0 && ccCatalogCache != null && origIdx < ccCatalogCache.size()) {
                        var entry = ccCatalogCache.get(origIdx);
                        boolean shiftHeld = class_437.method_25442();
                        OblikPackets.sendCraftAutofill(entry.recipeId(), shiftHeld);
                        uiClick();
                        return true;
                    }
                    // Обычный верстак
                    if (panelTab == 0 && vanillaRecipeObjects != null && origIdx < vanillaRecipeObjects.size()) {
                        class_8786<class_3955> rec = vanillaRecipeObjects.get(origIdx);
                        boolean shiftHeld = class_437.method_25442();
                        // Vanilla recipes are sent to the server by the string form of their id.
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

        return true;
    }

    // ─── Клавиатура для поиска ─────────────────────────
    public boolean onKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach the search only while it has focus, and everything else is left to the
        // screen.
        if (!searchFocused) return false;
        // Escape clears the query and scroll, while Enter only drops focus and keeps the query.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { searchFocused = false; searchQuery = ""; searchCursorPos = 0; recipeScroll = 0f; return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER)  { searchFocused = false; return true; }
        // At cursor 0, Backspace does not match here and the method ends up returning false.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && searchCursorPos > 0) { searchQuery = searchQuery.substring(0, searchCursorPos-1) + searchQuery.substring(searchCursorPos); searchCursorPos--; recipeScroll = 0f; return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE && searchCursorPos < searchQuery.length()) { searchQuery = searchQuery.substring(0, searchCursorPos) + searchQuery.substring(searchCursorPos+1); recipeScroll = 0f; return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT)  { searchCursorPos = Math.max(0, searchCursorPos-1); return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) { searchCursorPos = Math.min(searchQuery.length(), searchCursorPos+1); return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_HOME)  { searchCursorPos = 0; return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_END)   { searchCursorPos = searchQuery.length(); return true; }
        if (class_437.method_25441() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_V) {
            String clip = class_310.method_1551().field_1774.method_1460();
            if (clip != null && !clip.isEmpty()) {
                // Tabs and line breaks become spaces so the query stays on one line.
                clip = clip.replaceAll("[\r\n\t]", " ");
                searchQuery = searchQuery.substring(0, searchCursorPos) + clip + searchQuery.substring(searchCursorPos);
                searchCursorPos += clip.length(); recipeScroll = 0f;
            }
            return true;
        }
        // Ctrl+A is swallowed but does nothing.
        if (class_437.method_25441() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_A) return true;
        return false;
    }

}
