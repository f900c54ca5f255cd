/*
 * Draws and drives a 512×512 tabbed character screen centred in the window. Each frame it lays
 * down a dim fill, the active tab's texture and panel, the shared action column, effects and a
 * gear button, then screen widgets, held-item cursors, hover tooltips and the SENSE overlay. Mouse
 * and keyboard input go to SpellWindow and SenseHud first, then to the gear and tab hitboxes, then
 * to the active OblikTabPanel, and only then to the base screen. Leaving a tab runs a fixed
 * cleanup that cancels the crafting drag, returns its cursor and puts the vanilla cursor into the
 * inventory with a normal click. Static region tables, shared by every instance, can be nudged,
 * drawn and exported as JSON in a debug mode, and Pehkui height scale is read through reflection
 * when present so the player model can be lowered.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.map.MapDataFetcher;
import com.daldelin.oblik.network.OblikPackets;
import com.daldelin.oblik.network.PigeonPostNet;
import com.daldelin.oblik.sense.SenseHud;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.joml.Quaternionf;

/**
 * Holds one instance of each tab panel for its whole life, so a panel keeps its state across tab
 * switches; only currentTab decides which one renders and receives input.
 */
public class OblikScreen extends class_437 {

    /**
     * Side of the square texture canvas; every region table here is in canvas coordinates, and the
     * canvas top-left on screen is ((width − 512)/2, (height − 512)/2), e.g. (171, 4) in an
     * 854×520 window.
     */
    private static final int TEX_SIZE = 512;

    /** Хитбоксы вкладок на холсте текстуры, по порядку OblikTab.values(). */
    private static final int[][] TAB_REGIONS = {
            {167, 131, 34, 36},
            {203, 131, 34, 36},
            {239, 131, 34, 36},
            {275, 132, 33, 35},
            {312, 131, 32, 36},
    };

    // ── Global debug-edit ────────────────────────────────────────────
    // Regions of elements that live at the GUI-canvas level (not inside
    // TabCharacter's panels), editable while globalDebugElem >= 0.
    //
    //   0 = GEAR button (hitbox + icon)
    //   1 = EFFECTS panel
    //
    // Storage: globalRegions[idx] = {p0, p1, p2, p3}, labelled per element
    // by GLOBAL_PARAM_LABELS.
    public static final int REGION_GEAR = 0;
    /**
     * Index constants into globalRegions; the code in this class reads the gear row as the literal
     * 0 rather than through REGION_GEAR.
     */
    public static final int REGION_EFFECTS = 1;
    /**
     * Static and mutable, so every screen instance and the static nudgeGlobal and copyGlobalJson
     * share the same rows; rows are read directly each frame for hit tests and drawing, so a nudge
     * shows on the next frame.
     */
    public static int[][] globalRegions = {
            {344, 133, 34, 36},   // GEAR button (x, y, w, h on tex canvas)
            {520, 120, 180, 30},  // EFFECTS panel (x, y, w, rowH)
    };
    /**
     * Parallel by index to globalRegions, GLOBAL_PARAM_COUNT and GLOBAL_PARAM_LABELS, so all four
     * need the same row count; the labels also become the JSON keys in copyGlobalJson.
     */
    public static final String[] GLOBAL_ELEM_NAMES = {
            "GEAR", "EFFECTS",
    };
    /** How many semantic params each element uses; active = lblBtns[0..N-1],
     *  the rest show "_" placeholders. */
    public static final int[] GLOBAL_PARAM_COUNT = {
            4,  // GEAR:    X, Y, W, H
            4,  // EFFECTS: X, Y, W, RowH
    };
    /** Per-element labels for lblBtns[0..4]; index 4 is a "_" placeholder. */
    public static final String[][] GLOBAL_PARAM_LABELS = {
            {"X", "Y", "W", "H", "_"},      // GEAR
            {"X", "Y", "W", "RowH", "_"},   // EFFECTS
    };
    /**
     * Selected row for debug editing; renderGlobalDebug draws nothing while it is negative, and
     * nudgeGlobal ignores any value outside 0..globalRegions.length−1.
     */
    public static int globalDebugElem = -1; // -1 = off, 0..globalRegions.length-1 = edit

    // ── Gear button ──────────────────────────────────────────────────
    private static final int GEAR_ICON_SIZE = 22;
    /**
     * Equal to GEAR_ICON_SIZE, so hovering changes only the texture and opacity, not the icon's
     * placement.
     */
    private static final int GEAR_ICON_HOVER_SIZE = 22;
    private static final class_2960 GEAR_ICON_TEX =
            class_2960.method_60655("votiveoblik", "textures/gui/gear_icon.png");
    private static final class_2960 GEAR_ICON_HOVER_TEX =
            class_2960.method_60655("votiveoblik", "textures/gui/gear_icon_hover.png");
    /**
     * Set by renderGearButton during the render pass, before the gear tooltip check later in the
     * same pass reads it.
     */
    private boolean gearHovered = false;

    /**
     * Starts as EQUIPMENT; the second constructor, tab clicks, the gear click and
     * reopenCustomization replace it.
     */
    private OblikTab currentTab = OblikTab.EQUIPMENT;

    public OblikTab getCurrentTab() { return currentTab; }

    private final TabEquipment tabEquipment = new TabEquipment();
    private final TabCharacter tabCharacter = new TabCharacter();
    private final TabHealth    tabHealth    = new TabHealth();
    private final TabCrafting  tabCrafting  = new TabCrafting();

    /**
     * Forwards only to the crafting panel; this works while another tab is showing because the
     * panel object persists.
     */
    public void invalidateCraftingCache() {
        tabCrafting.invalidateVanillaCache();
    }
    private final TabMap       tabMap       = new TabMap();
    /**
     * Map.of has no defined iteration order, so the order in which method_25426 initialises the
     * panels is not fixed; a tab with no entry here would make currentPanel return null.
     */
    private final Map<OblikTab, OblikTabPanel> panels =
            Map.of(OblikTab.EQUIPMENT, tabEquipment, OblikTab.CHARACTER, tabCharacter,
                   OblikTab.HEALTH, tabHealth, OblikTab.CRAFTING, tabCrafting,
                   OblikTab.MAP, tabMap);
    /**
     * Counts ticks spent on the HEALTH tab between health requests; it is not cleared when the tab
     * is left, so it resumes where it stopped.
     */
    private int healthRefreshTicks;

    /**
     * Looks the panel up on every call, so render and input always reach the panel of the tab
     * selected at that moment.
     */
    public OblikTabPanel currentPanel() {
        return panels.get(currentTab);
    }

    /** Клики по колонке действий equipment-таба. */
    boolean mouseClickedActions(int texMX, int texMY, int button) {
        // Forwards to the equipment panel whatever currentTab is, and hands it this screen.
        return tabEquipment.mouseClickedActions(texMX, texMY, button, this);
    }

    public OblikScreen() {
        super(class_2561.method_43470("Облик"));
    }

    /** Открыть сразу в нужной вкладке. */
    public OblikScreen(OblikTab startTab) {
        // The default constructor runs first and only the starting tab differs, so starting on MAP
        // does not call tabMap.onOpen the way a tab click does.
        this();
        this.currentTab = startTab;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Затемнение фона рисуем сами в method_25394.
    }

    /**
     * Public wrapper around the protected method_37063 so panels, which receive this screen in
     * init, can register widgets; those widgets are drawn by super.method_25394 after the panels.
     */
    public void addButton(class_4185 button) { method_37063(button); }

    @Override
    protected void method_25426() {
        // The base init runs first, then each panel's init with this screen, and only then are the
        // data requests sent.
        super.method_25426();
        for (var panel : panels.values()) panel.init(this);
        // Sends one request per data kind on every init; this method returns without waiting for
        // any reply.
        OblikPackets.requestCharacter();
        OblikPackets.requestDice();
        OblikPackets.requestAccessories();
        OblikPackets.requestBody();
        OblikPackets.requestHealth();
        OblikPackets.requestSkills();
        OblikPackets.requestPickpocketState();
        OblikPackets.requestCarryMode();
        OblikPackets.requestSatiety();
        PigeonPostNet.sendShoulderQuery();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Full-window dim fill drawn first, since the base background pass is left empty.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);

        // Centres the canvas; a window narrower than 512 gives a negative offset (width 400 →
        // −56). Every input handler uses the same formula, so drawing and hit tests agree.
        int guiX = (field_22789 - TEX_SIZE) / 2;
        int guiY = (field_22790 - TEX_SIZE) / 2;

        // Фоновый слой карты — под фоновой текстурой вкладки.
        if (currentTab == OblikTab.MAP) {
            tabMap.renderBackgroundLayer(context, guiX, guiY, mouseX, mouseY, this);
        }

        renderTabBackground(context, guiX, guiY);

        if (currentTab == OblikTab.EQUIPMENT) {
            class_1657 player = class_310.method_1551().field_1724;
            if (player != null) {
                // Player model anchored at canvas (70, 220) with size 60; offX and offY are passed
                // on as the first two position arguments of the entity render call.
                drawEntity(context, guiX + 70, guiY + 220, 60, -1.35F, -1.7F, player);
            }
        }

        // The panel is drawn after the tab texture and the player model, so it layers over both.
        currentPanel().render(context, guiX, guiY, mouseX, mouseY, this);

        // На вкладке крафта — колонка действий; её тултипы только при пустом курсоре крафта.
        if (currentTab == OblikTab.CRAFTING) {
            tabEquipment.renderActionColumn(context, guiX, guiY, mouseX, mouseY);
            if (tabCrafting.getCursorStack().method_7960()) {
                tabEquipment.renderActionTooltips(context, field_22793, mouseX, mouseY);
            }
        }

        // Active effects and the gear button are drawn above panel content.
        EffectsPanel.render(context, guiX, guiY, mouseX, mouseY);
        // Must run before the gear tooltip check near the end, because it sets gearHovered for
        // this frame.
        renderGearButton(context, guiX, guiY, mouseX, mouseY);

        // Виджеты экрана.
        super.method_25394(context, mouseX, mouseY, delta);
        // Курсоры поверх всего: сначала стек курсора крафта, затем ванильный курсор
        // (со смещением и полупрозрачный, если виден и курсор крафта).
        class_310 mcCur = class_310.method_1551();
        // Reads the vanilla cursor from the player's own field_7498 handler and falls back to the
        // empty constant without a player, so the checks below never see null.
        class_1799 vanillaCursor = mcCur.field_1724 != null
                ? mcCur.field_1724.field_7498.method_34255()
                : class_1799.field_8037;
        boolean craftCursorShown = false;
        class_1799 cursorStack = tabCrafting.getCursorStack();
        if (!cursorStack.method_7960()) {
            // A non-negative remainder replaces the full cursor stack with method_46651(rem), and
            // a negative one keeps it whole; if the result is empty nothing is drawn and
            // craftCursorShown stays false.
            int rem = tabCrafting.getDragRemainder();
            class_1799 shown = rem >= 0
                    ? cursorStack.method_46651(rem) : cursorStack;
            if (!shown.method_7960()) {
                craftCursorShown = true;
                var mat = context.method_51448();
                mat.method_22903();
                // A z shift of 700 puts the stack over everything drawn so far; push and pop keep
                // the shift local to this draw.
                mat.method_46416(0, 0, 700);
                context.method_51427(shown, mouseX - 8, mouseY - 8);
                context.method_51431(field_22793, shown, mouseX - 8, mouseY - 8);
                context.method_51452();
                mat.method_22909();
            }
        }
        if (!vanillaCursor.method_7960()) {
            // Offsets the vanilla stack by 10 px when the crafting stack is visible so both can be
            // seen: mouse (200, 150) puts the crafting stack at (192, 142) and the vanilla one at
            // (202, 152).
            int cx = mouseX - 8 + (craftCursorShown ? 10 : 0);
            int cy = mouseY - 8 + (craftCursorShown ? 10 : 0);
            var mat = context.method_51448();
            mat.method_22903();
            mat.method_46416(0, 0, 700);
            if (craftCursorShown) {
                // Blending at 0.65 alpha applies only while both cursors show; colour and blend
                // are reset right after the draw so later rendering is not left translucent.
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1, 1, 1, 0.65f);
            }
            context.method_51427(vanillaCursor, cx, cy);
            context.method_51431(field_22793, vanillaCursor, cx, cy);
            context.method_51452();
            if (craftCursorShown) {
                RenderSystem.setShaderColor(1, 1, 1, 1);
                RenderSystem.disableBlend();
            }
            mat.method_22909();
        }
        // Если оба курсора пусты — тултип ячейки крафта.
        if (currentTab == OblikTab.CRAFTING
                && tabCrafting.getCursorStack().method_7960()
                && vanillaCursor.method_7960()) {
            // Reads the crafting cursor again instead of reusing cursorStack; the hovered stack
            // may be null, which is checked before emptiness.
            class_1799 hoveredStack = tabCrafting.getHoveredCraftingStack();
            if (hoveredStack != null && !hoveredStack.method_7960()) {
                OblikItemTooltip.render(context, field_22793, hoveredStack, mouseX, mouseY, true);
            }
        }
        // Тултип печати.
        if (currentTab == OblikTab.CHARACTER && tabCharacter.isSealHovered()
                && !OblikTooltip.cursorBusyVanilla()) {
            class_327 tr = class_310.method_1551().field_1772;
            // Every CHARACTER tooltip below also requires OblikTooltip.cursorBusyVanilla() to be
            // false.
            OblikTooltip.render(context, tr,
                    TabCharacter.sealTooltip(TabCharacter.getSealVariant()),
                    mouseX, mouseY);
        }
        // Тултип портрета; над печатью приоритет у тултипа печати.
        if (currentTab == OblikTab.CHARACTER && tabCharacter.isPortraitHovered()
                && !tabCharacter.isSealHovered()
                && !OblikTooltip.cursorBusyVanilla()) {
            class_327 tr = class_310.method_1551().field_1772;
            // Colours come from method_36139 on the empty base style; title and hint are passed
            // together as one two-entry list.
            class_2561 title = class_2561.method_43470("⚙ Настроить внешность")
                    .method_10862(class_2583.field_24360
                            .method_36139(0xD4AA70));
            class_2561 hint = class_2561.method_43470("Скин, рост, анимации и другое")
                    .method_10862(class_2583.field_24360
                            .method_36139(0xBBAA88));
            OblikTooltip.render(context, tr, List.of(title, hint), mouseX, mouseY);
        }
        // Тултип карточки пресета персонажа: как её удалить.
        if (currentTab == OblikTab.CHARACTER
                && tabCharacter.isCharacterPresetHovered(mouseX - guiX, mouseY - guiY)
                && !OblikTooltip.cursorBusyVanilla()) {
            // Text depends on CharacterPresetClientState.count: above 1 it explains the
            // Shift-click delete, at 1 or less it says the last card cannot be deleted. Hover is
            // tested in canvas coordinates.
            OblikTooltip.render(context, this.field_22793,
                    class_2561.method_43470(CharacterPresetClientState.count > 1
                            ? "Удалить — ЛКМ с зажатым ШИФТ"
                            : "Последнюю карточку удалить нельзя"),
                    mouseX, mouseY);
        }
        // Тултипы иконок: 1 — «Готово», иначе — вставка из буфера обмена.
        if (currentTab == OblikTab.CHARACTER && tabCharacter.getIconHovered() > 0
                && !OblikTooltip.cursorBusyVanilla()) {
            class_327 tr = class_310.method_1551().field_1772;
            // getIconHovered gives 0 for none; 1 selects the done label and any other positive
            // value the clipboard label.
            String label = tabCharacter.getIconHovered() == 1
                    ? "Готово"
                    : "Вставить с буфера обмена";
            OblikTooltip.render(context, tr, class_2561.method_43470(label), mouseX, mouseY);
        }
        // Тултип неактивной кнопки дополнительного скина.
        if (currentTab == OblikTab.CHARACTER && tabCharacter.isSkinDisabledBtnHovered()
                && !OblikTooltip.cursorBusyVanilla()) {
            class_327 tr = class_310.method_1551().field_1772;
            String label = "Дополнительный скин не установлен!";
            OblikTooltip.render(context, tr, class_2561.method_43470(label), mouseX, mouseY);
        }
        // Тултип кнопки-шестерёнки.
        if (gearHovered && !OblikTooltip.cursorBusyVanilla()) {
            class_327 tr = class_310.method_1551().field_1772;
            String label = "Настройки персонажа";
            OblikTooltip.render(context, tr, class_2561.method_43470(label), mouseX, mouseY);
        }
        // SENSE-оверлей — последним.
        SenseHud.render(context, delta);
    }

    /** Кнопка-шестерёнка: яркая при наведении или при открытой кастомизации
     *  на вкладке CHARACTER, иначе полупрозрачная. */
    private void renderGearButton(class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        class_4587 matrices = context.method_51448();
        // Reads row 0 of globalRegions, so debug nudges move the icon and the hitbox together; the
        // test includes both edges, giving 35×37 hot pixels for the default 34×36 box at (344,
        // 133).
        int[] gr = globalRegions[0];
        int texMX = mouseX - guiX;
        int texMY = mouseY - guiY;
        gearHovered = texMX >= gr[0] && texMX <= gr[0] + gr[2]
                && texMY >= gr[1] && texMY <= gr[1] + gr[3];
        // Keeps the bright icon while customisation is open on CHARACTER, even without hover.
        boolean active = currentTab == OblikTab.CHARACTER
                && tabCharacter.isCustomOpen();
        matrices.method_22903();
        // A z of 50 lifts the icon over the tab texture.
        matrices.method_46416(0, 0, 50);
        boolean useHover = gearHovered || active;
        class_2960 tex = useHover ? GEAR_ICON_HOVER_TEX : GEAR_ICON_TEX;
        int iconSize = useHover ? GEAR_ICON_HOVER_SIZE : GEAR_ICON_SIZE;
        // Centres the icon in the box: (34 − 22)/2 = 6 and (36 − 22)/2 = 7, so by default it sits
        // at canvas (350, 140).
        int iconX = guiX + gr[0] + (gr[2] - iconSize) / 2;
        int iconY = guiY + gr[1] + (gr[3] - iconSize) / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The idle icon is drawn at 75 % alpha; colour and blend are restored afterwards so later
        // draws are opaque.
        float alpha = useHover ? 1.0f : 0.75f;
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        context.method_25290(tex, iconX, iconY,
                0, 0, iconSize, iconSize, iconSize, iconSize);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        matrices.method_22909();
    }

    /** Дебаг-отрисовка глобальных регионов GUI и окна параметров активного элемента. */
    void renderGlobalDebug(class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        // Package-private and not called by this class's render; it returns at once unless a row
        // is selected.
        if (globalDebugElem < 0) return;

        // Подписи кнопок параметров под активный глобальный элемент.
        if (TabCharacter.lblBtns != null) {
            // The first loop sets the element's labels, capped at five buttons, and the second
            // sets the rest to "_": with a count of 4, buttons 0..3 get the four names and button
            // 4 gets "_". lblBtns must hold at least five buttons.
            for (int i = 0; i < Math.min(5, GLOBAL_PARAM_COUNT[globalDebugElem]); i++) {
                TabCharacter.lblBtns[i].method_25355(
                        class_2561.method_43470(GLOBAL_PARAM_LABELS[globalDebugElem][i]));
            }
            for (int i = GLOBAL_PARAM_COUNT[globalDebugElem]; i < 5; i++) {
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470("_"));
            }
        }

        // Полупрозрачная заливка и рамка каждого региона; выбранный — белой, шире.
        int[] fills = {0x40FFD700, 0x80D4AA70};
        // Fill and border tables are indexed by region, so they need one entry per row of
        // globalRegions.
        int[] borders = {0xFFFFD700, 0xFFD4AA70};
        for (int i = 0; i < globalRegions.length; i++) {
            int[] r = globalRegions[i];
            int sx = guiX + r[0];
            int sy = guiY + r[1];
            // Width and height are clamped to 1 only for drawing, so a region nudged to zero or
            // negative size stays visible; the stored values are unchanged.
            int sw = Math.max(1, r[2]);
            int sh = Math.max(1, r[3]);
            boolean selected = (i == globalDebugElem);
            int bc = selected ? 0xFFFFFFFF : borders[i];
            context.method_25294(sx, sy, sx + sw, sy + sh, fills[i]);
            // The border sits outside the fill, 4 px out for the selected row and 2 px otherwise,
            // drawn as four 1-px strips: for the gear at sx with width 34 and expand 4 it spans sx
            // − 4 to sx + 38.
            int expand = selected ? 4 : 2;
            int ex1 = sx - expand, ey1 = sy - expand;
            int ex2 = sx + sw + expand, ey2 = sy + sh + expand;
            context.method_25294(ex1, ey1, ex2, ey1 + 1, bc);
            context.method_25294(ex1, ey2 - 1, ex2, ey2, bc);
            context.method_25294(ex1, ey1, ex1 + 1, ey2, bc);
            context.method_25294(ex2 - 1, ey1, ex2, ey2, bc);
        }

        // Окно параметров в левом верхнем углу экрана.
        context.method_25294(2, 2, 180, 74, 0xCC000000);
        class_327 font =
                class_310.method_1551().field_1772;
        int[] r = globalRegions[globalDebugElem];
        context.method_51433(font,
                "GLOBAL " + GLOBAL_ELEM_NAMES[globalDebugElem]
                        + " [" + globalDebugElem + "]",
                4, 4, 0xFFFFFF, false);
        // One value per line at x 90, from y 16 in 11 px steps, so four parameters land at 16, 27,
        // 38 and 49, above the hint line at 62.
        for (int i = 0; i < GLOBAL_PARAM_COUNT[globalDebugElem]; i++) {
            context.method_51433(font,
                    GLOBAL_PARAM_LABELS[globalDebugElem][i] + ": " + r[i],
                    90, 16 + i * 11, 0xCCCCCC, false);
        }
        context.method_51433(font,
                "Tab = next (0-" + (globalRegions.length - 1) + " global)",
                4, 62, 0x888888, false);
    }

    /** Скопировать все глобальные регионы в JSON в буфер обмена. */
    public static void copyGlobalJson() {
        // Builds one JSON object keyed by element name, e.g. "GEAR": {"X":344, "Y":133, "W":34,
        // "H":36}; only the first GLOBAL_PARAM_COUNT values of each row are written, and a comma
        // follows every element but the last.
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < globalRegions.length; i++) {
            int[] r = globalRegions[i];
            sb.append("  \"").append(GLOBAL_ELEM_NAMES[i]).append("\": {");
            for (int j = 0; j < GLOBAL_PARAM_COUNT[i]; j++) {
                if (j > 0) sb.append(", ");
                sb.append("\"").append(GLOBAL_PARAM_LABELS[i][j])
                        .append("\":").append(r[j]);
            }
            sb.append("}");
            if (i < globalRegions.length - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    /** Сдвинуть параметр активного глобального элемента. */
    public static void nudgeGlobal(int paramIdx, int delta) {
        // Does nothing when debug editing is off, the index is out of range, or paramIdx is at or
        // past the element's count; otherwise it changes the shared row directly, so delta −1 on
        // the gear's X turns 344 into 343 and moves hitbox and icon on the next frame.
        if (globalDebugElem < 0 || globalDebugElem >= globalRegions.length) return;
        if (paramIdx >= GLOBAL_PARAM_COUNT[globalDebugElem]) return;
        globalRegions[globalDebugElem][paramIdx] += delta;
    }

    private void renderTabBackground(class_332 context, int x, int y) {
        // Colour is reset to opaque first so a tint left by an earlier draw does not carry into
        // the background.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // CHARACTER asks its panel for the texture and every other tab uses the enum's own; either
        // one goes through VerifiedTextures.own and is drawn at the full 512×512.
        class_2960 bgTex = VerifiedTextures.own(currentTab == OblikTab.CHARACTER
                ? tabCharacter.getBackgroundTexture()
                : currentTab.texture);
        context.method_25290(bgTex, x, y, 0, 0, TEX_SIZE, TEX_SIZE, TEX_SIZE, TEX_SIZE);
        RenderSystem.disableBlend();
    }

    /** Уход с вкладки: отменить драг крафта, вернуть его курсор, убрать
     *  ванильный курсор в инвентарь и сообщить equipment-табу о скрытии. */
    private void onTabLeave() {
        // Runs in this order on every tab click, even a click on the tab already showing: cancel
        // the drag before returning the crafting cursor, then stow the vanilla cursor, then notify
        // the equipment panel.
        tabCrafting.cancelDrag();
        tabCrafting.returnCursorIfBusy();
        stowVanillaCursor();
        tabEquipment.onTabHidden();
    }

    /** Положить ванильный курсор в инвентарь (слоты 9..44) кликом PICKUP,
     *  без прямой мутации курсора, чтобы не обходить серверный sync. */
    private void stowVanillaCursor() {
        class_310 mc = class_310.method_1551();
        // Needs both the player and field_1761, which sends the click; otherwise it returns and
        // leaves the cursor untouched.
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        class_1723 sh = mc.field_1724.field_7498;
        class_1799 cursor = sh.method_34255();
        if (cursor.method_7960()) return;
        int target = -1;
        // 1) сначала пытаемся слить с уже лежащим стеком того же типа.
        for (int i = 9; i <= 44 && target < 0; i++) {
            class_1799 slot = sh.method_7611(i).method_7677();
            if (!slot.method_7960() && class_1799.method_31577(slot, cursor)
                    && slot.method_7947() + cursor.method_7947() <= slot.method_7914()) {
                target = i;
            }
        }
        // 2) иначе — первый пустой.
        for (int i = 9; i <= 44 && target < 0; i++) {
            // Runs only when no merge target was found and takes the lowest empty slot in 9..44.
            if (sh.method_7611(i).method_7677().method_7960()) target = i;
        }
        if (target < 0) return; // инвентарь полон — курсор остаётся как есть
        // One click with button 0 and class_1713.field_7790 on the chosen slot, through the
        // handler's sync id field_7763, so the move uses the normal click path.
        mc.field_1761.method_2906(sh.field_7763, target, 0,
                class_1713.field_7790, mc.field_1724);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Привязка кнопки мыши в SpellWindow — первой.
        if (SpellWindow.mouseBind(button)) return true;
        // SpellWindow and SenseHud see the click before anything else; if either consumes it, the
        // canvas never sees it.
        if (SenseHud.handleClick(mouseX, mouseY, button)) return true;
        int guiX = (field_22789 - TEX_SIZE) / 2;
        int guiY = (field_22790 - TEX_SIZE) / 2;
        // Truncates to int and shifts into canvas coordinates; every region test below uses these
        // values.
        int texMX = (int) mouseX - guiX;
        int texMY = (int) mouseY - guiY;

        // Шестерёнка (LMB на regions[0]) открывает кастомизацию на CHARACTER.
        // Проверяется до таб-регионов.
        int[] gr = globalRegions[0];
        // Uses the same inclusive bounds as renderGearButton. Unlike a tab click it does not call
        // resetCustomState, and it switches to CHARACTER before opening customisation.
        if (button == 0
                && texMX >= gr[0] && texMX <= gr[0] + gr[2]
                && texMY >= gr[1] && texMY <= gr[1] + gr[3]) {
            tabCharacter.cancelEdit();
            onTabLeave();
            if (currentTab != OblikTab.CHARACTER) currentTab = OblikTab.CHARACTER;
            tabCharacter.openCustomization();
            return true;
        }

        // Only the left button switches tabs; region i selects OblikTab.values()[i], so
        // TAB_REGIONS must follow the enum order. Bounds include both edges: the first tab reacts
        // for x 167..201 and y 131..167.
        if (button == 0) {
            for (int i = 0; i < TAB_REGIONS.length; i++) {
                int[] r = TAB_REGIONS[i];
                if (texMX >= r[0] && texMX <= r[0] + r[2] && texMY >= r[1] && texMY <= r[1] + r[3]) {
                    tabCharacter.cancelEdit();
                    tabCharacter.resetCustomState();
                    onTabLeave();
                    currentTab = OblikTab.values()[i];
                    // tabMap.onOpen runs only when MAP is chosen through its region.
                    if (currentTab == OblikTab.MAP) tabMap.onOpen();
                    return true;
                }
            }
        }

        // Anything not taken above goes to the active panel in canvas coordinates, along with guiX
        // and guiY.
        if (currentPanel().mouseClicked(texMX, texMY, button, guiX, guiY, this)) return true;

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Ожидание клавиши и клавиши панели SpellWindow — первыми.
        if (SpellWindow.waitingForKey()
                && SpellWindow.keyPressed(keyCode)) return true;
        // A waiting SpellWindow gets the key first and then its panel; if waitingForKey is true
        // but keyPressed returns false, the key continues down the chain.
        if (SpellWindow.panelKeyPressed(keyCode)) return true;
        // Во время редактирования на CHARACTER все клавиши идут редактору.
        if (currentTab == OblikTab.CHARACTER && tabCharacter.isEditing()) {
            // The editor's result is returned directly, so no later handler runs, including the
            // inventory-key close.
            return tabCharacter.keyPressedEdit(keyCode, scanCode, modifiers);
        }
        // Поиск крафта — отдельное текстовое поле; клавиши идут ему первыми.
        if (currentTab == OblikTab.CRAFTING && tabCrafting.isSearchFocused()) {
            // With search focus an unhandled key returns false instead of reaching the
            // inventory-key close or super, so typing that key into the field does not close the
            // screen.
            if (tabCrafting.onKeyPressed(keyCode, scanCode, modifiers)) return true;
            return false;
        }
        if (currentTab == OblikTab.EQUIPMENT) {
            // Клавиши хотбара 1–9 и смены рук — обмен со слотами; только при пустом курсоре.
            class_310 client = class_310.method_1551();
            // Hotbar and swap-hands keys work only with an empty vanilla cursor; with no player
            // the cursor counts as not empty.
            boolean cursorEmpty = client.field_1724 != null
                    && client.field_1724.field_7498.method_34255().method_7960();
            if (cursorEmpty) {
                for (int i = 0; i < 9; i++) {
                    // Hotbar index i (0..8) goes to swapWithHotbar; if the swap is refused, the
                    // loop goes on to check the remaining bindings.
                    if (client.field_1690.field_1852[i].method_1417(keyCode, scanCode)
                            && tabEquipment.swapWithHotbar(i)) {
                        return true;
                    }
                }
                // The swap-hands binding passes slot index 40 to the same swap method.
                if (client.field_1690.field_1831.method_1417(keyCode, scanCode)
                        && tabEquipment.swapWithHotbar(40)) {
                    return true;
                }
            }
            // On this tab the drop binding is consumed whether or not anything drops, with
            // method_25441() passed as a flag.
            if (client.field_1690.field_1869.method_1417(keyCode, scanCode)) {
                tabEquipment.dropItem(method_25441());
                return true;
            }
        }
        if (currentTab == OblikTab.CRAFTING) {
            // Клавиша выброса (с Ctrl — весь стек).
            class_310 client = class_310.method_1551();
            if (client.field_1690.field_1869.method_1417(keyCode, scanCode)) {
                // On crafting each binding is consumed only when its handler returns true;
                // otherwise the key falls through to the inventory-key check.
                if (tabCrafting.handleDropKey(method_25441())) return true;
            }
            // Numbers 1..9 — обмен с хотбаром.
            for (int i = 0; i < 9; i++) {
                if (client.field_1690.field_1852[i].method_1417(keyCode, scanCode)) {
                    if (tabCrafting.handleHotbarKey(i)) return true;
                }
            }
            // Смена рук.
            if (client.field_1690.field_1831.method_1417(keyCode, scanCode)) {
                if (tabCrafting.handleSwapHandsKey()) return true;
            }
        }
        if (currentTab == OblikTab.MAP) {
            // enter = завершить черновик зоны; esc = отмена черновика.
            if ((keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
                    || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)
                    && tabMap.finishAreaDraftIfDrawing()) return true;
            // Escape is taken here only while an area draft is being drawn; otherwise it goes on
            // to super.
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE
                    && tabMap.cancelAreaDraftIfDrawing()) return true;
        }
        // Клавиша инвентаря закрывает экран.
        class_310 client = class_310.method_1551();
        // Closes through this class's method_25419, which may route the close through the player
        // when the vanilla cursor holds an item.
        if (client.field_1690.field_1822.method_1417(keyCode, scanCode)) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Same priority as key presses, except that a character the crafting search does not
        // handle falls through to super instead of stopping.
        if (SpellWindow.panelCharTyped(chr)) return true;
        if (currentTab == OblikTab.CHARACTER && tabCharacter.isEditing()) {
            return tabCharacter.charTyped(chr, modifiers);
        }
        if (currentTab == OblikTab.CRAFTING && tabCrafting.isSearchFocused()) {
            if (tabCrafting.onCharTyped(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25422() {
        // Пока фокус в поиске крафта, Esc не закрывает экран.
        if (currentTab == OblikTab.CRAFTING && tabCrafting.isSearchFocused()) return false;
        return super.method_25422();
    }

    @Override
    public void method_25432() {
        // When the screen is removed, SpellWindow, the crafting panel and the map poller are
        // reset, and customisation state is cleared, before the base removal.
        SpellWindow.reset();
        tabCrafting.onScreenClose();
        // Stop the map poller when the screen is removed.
        MapDataFetcher.stop();
        // Закрытие GUI — точка сброса состояния кастомизации.
        tabCharacter.resetCustomState();
        super.method_25432();
    }

    // If the player's inventory handler is open and the vanilla cursor holds
    // an item, close through the handler instead of the plain screen close.
    @Override
    public void method_25419() {
        class_310 client = class_310.method_1551();
        // All five checks must pass: a player, field_1761, a non-null method_1562(), the player's
        // open handler being its own field_7498, and a non-empty cursor. Then the player's
        // method_7346 runs and the plain close is skipped.
        if (client.field_1724 != null && client.field_1761 != null
                && client.method_1562() != null
                && client.field_1724.field_7512 == client.field_1724.field_7498
                && !client.field_1724.field_7498.method_34255().method_7960()) {
            client.field_1724.method_7346();
            return;
        }
        super.method_25419();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        class_310 client = class_310.method_1551();
        // Without a player nothing runs, including the health refresh.
        if (client.field_1724 == null) return;
        // The pre-increment with >= 40 sends requestHealth on every 40th tick spent on HEALTH and
        // then restarts the count.
        if (currentTab == OblikTab.HEALTH && ++healthRefreshTicks >= 40) {
            healthRefreshTicks = 0;
            OblikPackets.requestHealth();
        }
        // Closes when the player is not alive or is removed: with a non-null method_1562() through
        // the player's method_7346, otherwise through this screen's own close.
        if (!client.field_1724.method_5805() || client.field_1724.method_31481()) {
            // Игрок мёртв или удалён — закрываем экран.
            if (client.method_1562() != null) {
                client.field_1724.method_7346();
            } else {
                this.method_25419();
            }
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // SenseHud gets the scroll first; only the vertical amount is passed to it and to the
        // panel.
        if (SenseHud.handleScroll(verticalAmount)) return true;
        int guiX = (field_22789 - TEX_SIZE) / 2;
        int guiY = (field_22790 - TEX_SIZE) / 2;
        if (currentPanel().mouseScrolled(mouseX, mouseY, verticalAmount, guiX, guiY, this)) return true;
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        int guiX = (field_22789 - TEX_SIZE) / 2;
        int guiY = (field_22790 - TEX_SIZE) / 2;
        if (currentPanel().mouseDragged(mouseX, mouseY, button, deltaX, deltaY, guiX, guiY, this)) return true;
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        int guiX = (field_22789 - TEX_SIZE) / 2;
        int guiY = (field_22790 - TEX_SIZE) / 2;
        // The panel's result is ignored, so super always receives the release as well.
        currentPanel().mouseReleased(mouseX, mouseY, button, guiX, guiY, this);
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** Переключиться на вкладку CHARACTER с открытой кастомизацией. */
    public void reopenCustomization() {
        // Unlike the gear click, this switches tabs without onTabLeave or cancelEdit, so a
        // crafting drag or the vanilla cursor is left as it is.
        this.currentTab = OblikTab.CHARACTER;
        tabCharacter.openCustomization();
    }

    public void drawEntity(class_332 context, int x, int y, int size, float offX, float offY, class_1657 entity) {
        // Passes false for compensateHeight, so the model stays anchored at y.
        drawEntity(context, x, y, size, offX, offY, entity, false);
    }

    /**
     * @param compensateHeight  если true и масштаб Pehkui по высоте больше 1 — модель
     *                          сдвигается вниз на (масштаб − 1)·1.8·size px, чтобы ноги
     *                          оставались на y.
     */
    public void drawEntity(class_332 context, int x, int y, int size, float offX, float offY, class_1657 entity, boolean compensateHeight) {
        final float BASE_HEIGHT = 1.8f; // базовая высота игрока Minecraft
        int yAdj = y;
        if (compensateHeight) {
            float scaleFactor = getPehkuiHeightScale(entity);
            // Only scales above 1 shift the model: scale 1.5 with size 60 gives ceil(1.8 × 60 ×
            // 0.5) = 54, so the model is drawn 54 px lower; scales of 1 or less leave y as is.
            if (scaleFactor > 1.0f) {
                yAdj = y + (int) Math.ceil(BASE_HEIGHT * size * (scaleFactor - 1.0f));
            }
        }
        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_22904(x, yAdj, 50.0);
        // Scales by size with a negative z, then rotates π about Z, so the entity is drawn at the
        // pushed origin in that frame.
        matrices.method_22905(size, size, -size);
        matrices.method_22907(new Quaternionf().rotateZ((float) Math.PI));
        // Временно разворачиваем тело и голову на 160° и обнуляем наклон;
        // после рендера исходные значения восстанавливаются.
        float origBodyYaw = entity.field_6283;
        // Eight rotation values are saved first, because the lines that follow overwrite both the
        // current and the previous copies with 160 and a pitch of 0.
        float origPrevBodyYaw = entity.field_6220;
        float origYaw = entity.method_36454();
        float origPrevYaw = entity.field_5982;
        float origPitch = entity.method_36455();
        float origPrevPitch = entity.field_6004;
        float origPrevHeadYaw = entity.field_6259;
        float origHeadYaw = entity.field_6241;

        entity.field_6283 = 160.0f;
        entity.field_6220 = 160.0f;
        entity.method_36456(160.0f);
        entity.field_5982 = 160.0f;
        entity.method_36457(0.0f);
        entity.field_6004 = 0.0f;
        entity.field_6241 = 160.0f;
        entity.field_6259 = 160.0f;

        // This call and method_24211 after the pop bracket the whole entity draw.
        class_308.method_34742();
        class_898 dispatcher = class_310.method_1551().method_1561();
        // method_3948(false) is set back to true right after the flush, so it covers only this one
        // draw.
        dispatcher.method_3948(false);
        class_4597.class_4598 immediate = class_310.method_1551().method_22940().method_23000();
        dispatcher.method_3954(entity, offX, offY, 0.0, 0.0F, 1.0F, matrices, immediate, 15728880);
        immediate.method_22993();
        dispatcher.method_3948(true);

        // The restore runs only after the flush, so the forced pose holds for the whole draw.
        entity.field_6283 = origBodyYaw;
        entity.field_6220 = origPrevBodyYaw;
        entity.method_36456(origYaw);
        entity.field_5982 = origPrevYaw;
        entity.method_36457(origPitch);
        entity.field_6004 = origPrevPitch;
        entity.field_6241 = origHeadYaw;
        entity.field_6259 = origPrevHeadYaw;

        matrices.method_22909();
        class_308.method_24211();
    }

    // ========== Pehkui через рефлексию (необязательная зависимость) ==========

    private static volatile boolean pehkuiInitTried = false;
    private static Object pehkuiBaseType;
    private static Object pehkuiHeightType;
    private static Object pehkuiModelHeightType;
    private static Method pehkuiGetScaleData;
    private static Method pehkuiGetScale;

    /** Лениво цепляем Pehkui API (одна попытка). */
    private static void initPehkui() {
        // The flag is set before the attempt, so the lookup runs at most once per class load even
        // when it fails.
        if (pehkuiInitTried) return;
        pehkuiInitTried = true;
        try {
            // Fields are filled in order; if a later lookup throws, the earlier ones keep their
            // values and the rest stay null.
            Class<?> typesCls = Class.forName("virtuoel.pehkui.api.ScaleTypes");
            pehkuiBaseType = typesCls.getField("BASE").get(null);
            pehkuiHeightType = typesCls.getField("HEIGHT").get(null);
            pehkuiModelHeightType = typesCls.getField("MODEL_HEIGHT").get(null);
            // getScaleData is looked up on the runtime class of the HEIGHT object with a
            // class_1297 parameter and is reused for all three types.
            pehkuiGetScaleData = pehkuiHeightType.getClass().getMethod("getScaleData", class_1297.class);
            Class<?> scaleDataCls = Class.forName("virtuoel.pehkui.api.ScaleData");
            pehkuiGetScale = scaleDataCls.getMethod("getScale");
        } catch (Throwable ignored) {
            // Pehkui нет или API другое.
        }
    }

    private static float readScale(class_1297 entity, Object scaleType) {
        // Any failed step gives 1.0: a null type, a null result, or any throwable from the
        // reflective calls.
        if (scaleType == null) return 1.0f;
        try {
            Object data = pehkuiGetScaleData.invoke(scaleType, entity);
            if (data == null) return 1.0f;
            return ((Float) pehkuiGetScale.invoke(data)).floatValue();
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Итоговый масштаб по высоте: с Pehkui — BASE × HEIGHT × MODEL_HEIGHT,
     * без него — высота хитбокса живой сущности / 1.8, иначе 1.0.
     */
    public static float getPehkuiHeightScale(class_1297 entity) {
        initPehkui();
        // Only MODEL_HEIGHT decides the reflective path; it is assigned after BASE and HEIGHT, so
        // those are set whenever it is non-null. Example: 1.2 × 1.5 × 1.0 = 1.8.
        if (pehkuiModelHeightType != null) {
            float baseScale = readScale(entity, pehkuiBaseType);
            float heightScale = readScale(entity, pehkuiHeightType);
            float modelHeightScale = readScale(entity, pehkuiModelHeightType);
            return baseScale * heightScale * modelHeightScale;
        }
        // Pehkui вообще отсутствует
        if (entity instanceof class_1309 living) {
            // The fallback divides the living entity's height by the 1.8 base, so a height of 2.7
            // gives 1.5.
            return living.method_17682() / 1.8f;
        }
        return 1.0f;
    }
}
