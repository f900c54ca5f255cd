package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.network.OblikPackets;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class TabCrafting implements OblikTabPanel {

    private int panelX, panelY, panelW, panelH;
    private int innerX, innerY, innerW, innerH;

    private static final DecorFilter[] DECOR_FILTERS;
    private record DecorFilter(String id, String label, String tooltip) {}

    private int openedBranch = -1;
    private float scroll = 0;
    private float maxScroll = 0;
    private int hoveredRow = -1;
    private int hoveredInaccessibleBranch = -1;
    private String hoveredSkillId = null;
    private String confirmSkillId = null;
    private boolean confirmFreeReset = false;
    private int freeResetBtnX = -1, freeResetBtnY = -1, freeResetBtnW = 0, freeResetBtnH = 0;
    private int pulseTimer = 0;
    private boolean windowOpen = true;

    private boolean draggingSkillThumb = false;
    private int skillBarX = -1, skillTrackY = -1, skillTrackH = 0, skillThumbY = 0, skillThumbH = 0;
    private int skillBarW = 3;
    // Hovered category/filter index (-1 = none)
    private int hoveredFilter = -1;
    // Hovered decor filter (null = none)
    private String hoveredDecorFilter = null;

    // Global flags: each request is sent only once
    public static boolean recipesRequestedGlobal = false;
    public static boolean ccRecipesRequestedGlobal = false;
    private static boolean craftOpenSent = false;

    // Tab mode: 0 = CustomCrafting, 1 = MMO рецепты
    private int panelTab = 0;
    // Hovered custom item stack for tooltip
    private class_1799 hoveredItemStack = null;
    private class_1799 hoveredCraftingStack = null;
    // Last known mouse position for slot tooltip rendering (separate from panel tooltip)
    private int lastMouseX = Integer.MIN_VALUE, lastMouseY = Integer.MIN_VALUE;

    private static final String[] BRANCH_NAMES;
    private static final boolean[] BRANCH_ADMIN;
    private static final boolean[] BRANCH_HIDDEN;

    private static final class_2960[] BRANCH_ICONS;

    // Состояния узлов: 0=выучено, 1=доступно к прокачке, 2=недоступно,
    // 3=заблокировано, 4=выучено (admin), 5=недоступно (admin)
    static final class SkillNode {
        final String id; final String displayName; final int depth;
        final boolean isForkLabel; int state;
        // subGroup: null = показывается во всех вкладках, иначе только в этой группе ("travnik"/"medik")
        final String subGroup;
        // ID другого узла в этом же branch'е: если этот learned — текущий узел скрывается.
        final String excludedByLearned;
        SkillNode(String id, String displayName, int depth, int state, boolean isForkLabel) {
            this(id, displayName, depth, state, isForkLabel, null, null);
        }
        SkillNode(String id, String displayName, int depth, int state, boolean isForkLabel, String subGroup, String excludedByLearned) {
            this.id = id; this.displayName = displayName; this.depth = depth;
            this.state = state; this.isForkLabel = isForkLabel; this.subGroup = subGroup;
            this.excludedByLearned = excludedByLearned;
        }
    }

    private int hoveredQueueSlot = -1; // for queue buttons on panel tab

    /**
     * Строит ветки из mockBranches(), проставляя state узлов по SkillClientState.
     */
    private List<List<SkillNode>> buildFromState() {
        List<List<SkillNode>> branches = mockBranches();
        for (List<SkillNode> branch : branches) {
            for (SkillNode node : branch) {
                // Fork labels and id-less nodes are only headings and never carry a state.
                if (node.isForkLabel || node.id == null) continue;
                for (SkillClientState.SkillEntry se : SkillClientState.skills) {
                    if (node.id.equals(se.id())) {
                        if (se.learned()) {
                            // State codes: 0 and 4 mean learned (4 is the admin variant), 1 means
                            // learnable, and 2 and 5 mean unavailable (5 is the admin variant).
                            // Nodes without a matching entry keep the state they were given by
                            // mockBranches.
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
        java.util.List<Integer> available = new java.util.ArrayList<>();
        java.util.List<Integer> locked = new java.util.ArrayList<>();
        for (int i = 0; i < branches.size(); i++) {
            if (isBranchInaccessible(i, branches)) locked.add(i); else available.add(i);
        }
        // Locked branches are appended after the available ones, so the list view always shows
        // accessible branches first and keeps each group in its original index order. Row
        // positions come from this order, not from the branch index.
        available.addAll(locked);
        return available;
    }

    /** Ветка недоступна: hidden-флаг и нет выученных узлов. */
    private static boolean isBranchInaccessible(int idx, java.util.List<List<SkillNode>> branches) {
        boolean hidden = idx < BRANCH_HIDDEN.length && BRANCH_HIDDEN[idx];
        // A branch counts as inaccessible only when it is flagged hidden and the player has
        // learned none of its nodes. Learning any node makes the branch usable again. Indices past
        // BRANCH_HIDDEN are treated as not hidden.
        return hidden && !hasLearnedNode(branches.get(idx));
    }

    /** Узел исключён, если другой узел branch'а с id excludedByLearned уже learned. */
    private static boolean isNodeExcluded(SkillNode n, List<SkillNode> branch) {
        if (n.excludedByLearned == null) return false;
        for (SkillNode other : branch) {
            // A node is only excluded when the referenced node is learned (state 0 or 4). Merely
            // being available does not hide it.
            if (n.excludedByLearned.equals(other.id)
                    && (other.state == 0 || other.state == 4)) return true;
        }
        return false;
    }

    // Видимые скиллы с учётом sub-tab (для Медицины) и взаимоисключения узлов
    private java.util.List<SkillNode> visibleNodes(int branchIdx, List<SkillNode> branch) {
        java.util.List<SkillNode> out = new java.util.ArrayList<>();
        // Branch index 5 is the medicine branch. This index is also hard-coded in the sub-tab
        // rendering and in computeTotalHeight, and they must stay in agreement.
        boolean isMedicine = branchIdx == 5;
        // Sub-tab 0 selects "travnik" and any other value selects "medik".
        String activeGroup = isMedicine ? (medicineSubTab == 0 ? "travnik" : "medik") : null;
        for (SkillNode n : branch) {
            // Фильтр по группе медицины (ветка 5): travnik/medik — только активная группа.
            if (isMedicine && !n.isForkLabel && n.id != null && (n.subGroup == null || !n.subGroup.equals(activeGroup))) continue;
            if (!n.isForkLabel && n.id != null && isNodeExcluded(n, branch)) continue;
            out.add(n);
        }
        return out;
    }

    // ─── Render ──────────────────────────────────────────────────────────────

    @Override
    public void render(class_332 context, int guiX, int guiY, int mouseX, int mouseY, OblikScreen screen) {
        var tr = class_310.method_1551().field_1772;
        pulseTimer++;
        layout(guiX, guiY);
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        this.hoveredCraftingStack = null;

        // Request recipes from server on first render
        if (!recipesRequestedGlobal) {
            recipesRequestedGlobal = true;
            OblikPackets.requestRecipes();
        }
        if (!ccRecipesRequestedGlobal) {
            ccRecipesRequestedGlobal = true;
            OblikPackets.requestCcRecipes();
        }
        if (!craftOpenSent) {
            craftOpenSent = true;
            OblikPackets.sendCraftOpen();
        }

        List<List<SkillNode>> branches = getBranches();
        if (branches.isEmpty()) return;

        context.method_51448().method_22903();
        // The Z offset of 400 lifts the whole panel above the content drawn beneath it. It is
        // pushed here and popped before the tooltips, so tooltips render in their own layer.
        context.method_51448().method_46416(0.0f, 0.0f, 400.0f);
        // The scissor is limited to the panel, so rows scrolled partly out of view are clipped. It
        // is disabled before the overlay, scrollbar and other widgets are drawn.
        context.method_44379(panelX, panelY, panelX + panelW, panelY + panelH);

        // While a confirmation is pending, the content is still drawn under the overlay.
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
            int barX = panelX + panelW - skillBarW - 1;
            int totalH = computeTotalHeight(branches);
            // Here totalH is never zero, because maxScroll > 0 means totalH is greater than
            // innerH. The thumb height is the panel height times the visible fraction, with a
            // minimum of 10 px. For example, a 200 px panel with 500 px of content gives an 80 px
            // thumb.
            float cr = (float) panelH / totalH;
            int thumbH = Math.max(10, (int)(panelH * cr));
            // The thumb travels across the part of the track the thumb does not cover, in
            // proportion to scroll/maxScroll. At full scroll it sits flush with the panel bottom.
            int thumbY = panelY + (int)((panelH - thumbH) * (scroll / maxScroll));
            this.skillBarX = barX;
            this.skillTrackY = panelY;
            this.skillTrackH = panelH;
            this.skillThumbY = thumbY;
            this.skillThumbH = thumbH;
            drawFatScrollbar(context, barX, panelY, skillBarW, panelH, thumbY, thumbH, draggingSkillThumb);
        } else {
            // A bar X of -1 marks that there is no scrollbar this frame, so thumb dragging has
            // nothing to hit.
            this.skillBarX = -1;
        }

        // Points badge
        renderPointsBadge(context, tr, mouseX, mouseY);

        // Окно крафта
        if (windowOpen) {
            renderCraftingWindow(context, tr, mouseX, mouseY);
        }

        // Player inventory
        renderPlayerInventory(context, mouseX, mouseY);

        // Vanilla crafting grid
        renderVanillaCrafting(context, mouseX, mouseY);

        // Drag-and-drop overlay — ghost item под курсором
        drawDragOverlay(context);

        context.method_51448().method_22909();

        // Custom tooltips after the matrix pop
        if (windowOpen) {
            var tr2 = class_310.method_1551().field_1772;
            // Tooltip priority: a hovered item stack beats a decor filter and a main filter, and
            // the queue tooltip shows only when nothing else is hovered on the MMO tab.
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
                String tip = null;
                if (panelTab == 1 && hoveredFilter < MMO_FILTERS.length) {
                    tip = MMO_FILTERS[hoveredFilter][1];
                } else if (panelTab == 0) {
                    var cats = CraftingClientState.ccCategories;
                    // Filter index 0 is vanilla recipes, 1 is all categories, and from 2 on the
                    // index maps to ccCategories[index - 2]. An index past the list gives no
                    // tooltip.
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
            renderCustomTooltip(context, tr, List.of(
                    BRANCH_NAMES[hoveredInaccessibleBranch],
                    "§7Выдаётся определённой роли",
                    "§8Нужен одобренный топик персонажа",
                    "§8и заявка в разделе поощрений"
            ), mouseX, mouseY);
        }
        // The reset tooltip shows only while the free reset is still unused, data has arrived and
        // no confirmation is open.
        if (freeResetBtnX >= 0 && SkillClientState.hasData && !SkillClientState.freeResetUsed
                && confirmSkillId == null && !confirmFreeReset) {
            if (mouseX >= freeResetBtnX && mouseX < freeResetBtnX + freeResetBtnW
                    && mouseY >= freeResetBtnY && mouseY < freeResetBtnY + freeResetBtnH) {
                renderCustomTooltip(context, tr, List.of("Сбросить очки"), mouseX, mouseY);
            }
        }
    }

    private void renderScrollableContent(class_332 context, class_327 tr,
                                         int mouseX, int mouseY, List<List<SkillNode>> branches) {
        int totalH = computeTotalHeight(branches);
        // maxScroll is recomputed every frame because branch contents, the opened branch and the
        // medicine sub-tab can all change the height. Scroll is clamped afterwards so that it
        // stays in range after the content shrinks.
        maxScroll = Math.max(0, totalH - innerH);
        if (scroll > maxScroll) scroll = maxScroll;
        if (scroll < 0) scroll = 0;

        // Hover state is rebuilt on every frame from the rows actually drawn. Because of that,
        // nothing stays hovered once the mouse leaves the panel or a row scrolls out.
        hoveredRow = -1;
        hoveredInaccessibleBranch = -1;
        hoveredSkillId = null;
        int curY = innerY - (int) scroll;

        // Animated glow for state 1
        float glowAlpha = (float)(Math.sin(pulseTimer * 0.08) * 0.3 + 0.7);

        // Курсор над кнопкой сброса очков — строки веток не подсвечиваются
        boolean overFreeReset = freeResetBtnX >= 0
                && mouseX >= freeResetBtnX && mouseX < freeResetBtnX + freeResetBtnW
                && mouseY >= freeResetBtnY && mouseY < freeResetBtnY + freeResetBtnH;

        if (openedBranch < 0) {
            // Список веток: подбираем видимые и отрисовываем с индексированным row
            java.util.List<Integer> visible = visibleBranchIndices(branches);
            for (int vi = 0; vi < visible.size(); vi++) {
                int i = visible.get(vi);
                int rowTop = curY;
                boolean locked = isBranchInaccessible(i, branches);
                // Rows outside the panel are skipped for both drawing and hover, but they still
                // advance curY so the later rows keep their positions.
                boolean vis = rowTop + 28 > panelY && rowTop < panelY + panelH;
                boolean overContentArea = mouseY >= panelY && mouseY < panelY + panelH;
                // Hover also requires the mouse to be inside the panel bounds, so rows clipped by
                // the scissor cannot be hovered.
                boolean hovered = vis && overContentArea && !overFreeReset
                        && mouseX >= innerX && mouseX <= innerX + innerW
                        && mouseY >= rowTop && mouseY < rowTop + 28;
                if (hovered) {
                    // A locked branch sets only the tooltip index, never hoveredRow, so clicks
                    // cannot open it.
                    if (locked) hoveredInaccessibleBranch = i;
                    else hoveredRow = i;
                }
                if (vis) {
                    int rx = innerX, ry = rowTop, rw = innerW, rh = 28;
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
                    int iconY = ry + (rh - 16) / 2;
                    if (i < BRANCH_ICONS.length) {
                        // The shader colour is global render state. It is reset after a dimmed
                        // icon so that later draws are not tinted.
                        if (locked) RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 0.7f);
                        else RenderSystem.setShaderColor(1, 1, 1, 1);
                        RenderSystem.enableBlend();
                        RenderSystem.defaultBlendFunc();
                        // The 32x32 texture is drawn at 16x16 by passing the full region size to
                        // the scaled blit.
                        context.method_25293(BRANCH_ICONS[i], iconX, iconY, 16, 16, 0.0F, 0.0F, 32, 32, 32, 32);
                        if (locked) RenderSystem.setShaderColor(1, 1, 1, 1);
                    }

                    // Текст справа от иконки
                    int lx = rx + 4 + 16 + 6;
                    int textColor = locked ? 0xFF807468 : 0xFFFFFFFF;
                    drawOnDark(tr, context, BRANCH_NAMES[i], lx, ry + 4, textColor);

                    if (locked) {
                        drawOnDark(tr, context, "Выдаётся роли", lx, ry + 15, 0xFF6A5E50);
                    } else {
                        List<SkillNode> branch = branches.get(i);
                        int total = 0, learned = 0;
                        for (SkillNode n : branch) {
                            if (n.isForkLabel || n.id == null) continue;
                            total++;
                            if (n.state == 0 || n.state == 4) learned++;
                        }
                        String progress = learned + "/" + total + " изучено";
                        drawOnDark(tr, context, progress, lx, ry + 15, 0xFFA09880);
                        if (BRANCH_ADMIN[i]) {
                            int px = lx + tr.method_1727(progress) + 4;
                            drawOnDark(tr, context, "★", px, ry + 15, 0xFFE8C040);
                        }
                        // Arrow ▶
                        int arrowX = rx + rw - 12;
                        int arrowY = ry + (rh - 8) / 2;
                        drawOnDark(tr, context, "▶", arrowX, arrowY, 0xFF6A5A40);
                    }
                }
                curY += 31;
            }
        } else if (openedBranch < branches.size()) {
            // Detail: back button
            List<SkillNode> rawNodes = branches.get(openedBranch);
            List<SkillNode> nodes = visibleNodes(openedBranch, rawNodes);

            boolean backHov = mouseX >= innerX && mouseX <= innerX + innerW
                    && mouseY >= curY && mouseY < curY + 16;
            // hoveredRow encodes the hover target: -2 is the back button, -10 and -11 are the
            // medicine sub-tabs, and 1000 + i is node i of the filtered visible list, not of the
            // raw branch.
            if (backHov) hoveredRow = -2;
            int bbg = backHov ? 0xFF4E4538 : 0xFF3E352A;
            int bsd = backHov ? 0xFF6A5A40 : 0xFF4A3E30;
            fillRounded(context, innerX, curY, innerX + innerW, curY + 16, bbg);
            borderRounded(context, innerX, curY, innerX + innerW, curY + 16, bsd);
            String backLbl = "◄ Назад";
            drawOnDark(tr, context, backLbl, innerX + 6, curY + 4, 0xFFFFFFFF);
            curY += 20;

            // Sub-tabs для Медицины (индекс 5). Два под-таба: Травник / Лекарь.
            if (openedBranch == 5) {
                // The two sub-tabs share the inner width with a 4 px gap between them. For
                // example, innerW = 200 gives tabs 98 px wide.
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
                SkillNode node = nodes.get(i);
                int h = node.isForkLabel ? 14 : 20;
                int gap = node.isForkLabel ? 0 : 2;
                boolean vis = curY + h > panelY && curY < panelY + panelH;
                if (vis) {
                    if (node.isForkLabel) {
                        drawParchment(tr, context, node.displayName, innerX + 2, curY + 3, 0xFF2A1A0A);
                    } else {
                        int rx = innerX, rw = innerW;
                        // The row background extends 1 px above and below the node slot, which
                        // takes up the 2 px gap between skill rows.
                        int ry = curY - 1;
                        int rh = h + 2;
                        boolean nHov = mouseX >= rx && mouseX <= rx + rw
                                && mouseY >= ry && mouseY < ry + rh;
                        if (nHov) {
                            hoveredRow = 1000 + i;
                            hoveredSkillId = node.id;
                        }
                        int nbg = nHov ? 0xFF4E4538 : 0xFF3E352A;
                        int nsd = nHov ? 0xFF6A5A40 : 0xFF4A3E30;
                        fillRounded(context, rx, ry, rx + rw, ry + rh, nbg);
                        borderRounded(context, rx, ry, rx + rw, ry + rh, nsd);
                        // state=1: пульсирующая подсветка
                        if (node.state == 1) {
                            int g = (int)(glowAlpha * 40);
                            // The glow alpha pulses between 0.4 and 1.0 and is scaled to a maximum
                            // of 40 of 255. It is shifted into the alpha byte over a gold RGB
                            // value.
                            context.method_25294(rx + 1, ry + 1, rx + rw - 1, ry + rh - 1, (g << 24) | 0xC8A030);
                        }

                        // Icon 16x16
                        int iconX = rx + 2;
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
                        int clr = stateColor(node.state);
                        drawOnDark(tr, context, node.displayName, nameX, nameY, clr);

                        // Strikethrough state=3
                        if (node.state == 3) {
                            int nw = tr.method_1727(node.displayName);
                            // The strike line is drawn at the row's vertical middle across the
                            // measured width of the name.
                            context.method_25294(nameX, curY + h / 2, nameX + nw, curY + h / 2 + 1, clr);
                        }

                        // Badge by state
                        String badge = stateBadge(node.state);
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

    private int computeTotalHeight(List<List<SkillNode>> branches) {
        // This must match the row step used in the list view: each visible branch row takes 28 px
        // plus a 3 px gap, so the total is count times 31. For example, 7 visible branches give
        // 217 px.
        if (openedBranch < 0) return visibleBranchIndices(branches).size() * 31;
        if (openedBranch >= branches.size()) return 0;
        // The detail view starts with the 16 px back button plus a 4 px gap, which is the 20 px
        // that renderScrollableContent adds after drawing it.
        int h = 20;
        if (openedBranch == 5) h += 20; // sub-tabs row for Medicine
        List<SkillNode> nodes = visibleNodes(openedBranch, branches.get(openedBranch));
        // Fork labels take 14 px with no gap and skill rows take 20 px plus 2 px. Two skills and
        // one label give 22 + 22 + 14 = 58 px. These numbers must stay in step with the node loop
        // in renderScrollableContent, or scrolling will clip or overshoot.
        for (SkillNode n : nodes) h += (n.isForkLabel ? 14 : 20) + (n.isForkLabel ? 0 : 2);
        return h;
    }

}
