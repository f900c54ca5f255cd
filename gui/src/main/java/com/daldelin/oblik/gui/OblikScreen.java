/*
 * Implements a full-screen custom inventory: a 512×512 background texture is centred on screen,
 * and five tab panels, one per tab constant, draw inside it and take its input. Each input handler
 * recomputes the same centred origin and converts the pointer to texture-relative coordinates. It
 * then hit-tests the shared gear region and the fixed tab regions before handing the event to the
 * current panel. Global element regions live in mutable static arrays, so static helpers can nudge
 * them live, draw them as a debug overlay and export them as JSON.
 */
package com.daldelin.oblik.gui;

/**
 * Custom inventory screen. Draws the background texture, tab buttons and tab panels,
 * with a debug overlay for the global element regions.
 */
public class OblikScreen extends net.minecraft.class_437 {

    /**
     * Side length of the square background texture, drawn at native size and used to centre the
     * GUI; e.g. a 1280×720 window gives guiX = (1280-512)/2 = 384 and guiY = (720-512)/2 = 104.
     */
    private static final int TEX_SIZE = 512;

    // ── Per-tab widget regions [x, y, w, h] in texture coordinates ───────────
    // Order matches the OblikTab enum order

    private static final int[][] TAB_REGIONS = {
            {167, 131, 34, 36},   // EQUIPMENT
            {203, 131, 34, 36},   // CHARACTER
            {239, 131, 34, 36},   // HEALTH
            {275, 132, 33, 35},   // CRAFTING
            {312, 131, 32, 36},   // MAP
    };

    // ── Global elements ──────────────────────────────────────────────────────

    public static final int REGION_GEAR = 0; // gear button
    /**
     * Index of the effects row in globalRegions, whose fourth value is a row height rather than a
     * box height, as its label row shows.
     */
    public static final int REGION_EFFECTS = 1; // effects widget
    /**
     * Mutable so nudgeGlobal can edit it in place; the gear hover test, the gear click test and
     * the debug overlay read it afresh each time, so a nudged region moves the icon and its hit
     * box at once. Rows are indexed by the REGION_* constants and must stay parallel with
     * GLOBAL_ELEM_NAMES, GLOBAL_PARAM_COUNT and GLOBAL_PARAM_LABELS.
     */
    public static int[][] globalRegions = {
            {344, 133, 34, 36}, // GEAR [x,y,w,h]
            {520, 120, 180, 30}, // EFFECTS [x,y,w,rowH]
    };
    public static final String[] GLOBAL_ELEM_NAMES = { "GEAR", "EFFECTS" };
    /**
     * How many leading values of each region are real parameters; the overlay, the JSON export and
     * nudgeGlobal all stop at this count, so the fifth label slot is only used to blank a button.
     */
    public static final int[] GLOBAL_PARAM_COUNT = { 4, 4 };
    /**
     * Each row holds five labels to match the five label buttons relabelled in renderGlobalDebug;
     * entries past the count are placeholders.
     */
    public static final String[][] GLOBAL_PARAM_LABELS = {
            { "X", "Y", "W", "H", "_" },
            { "X", "Y", "W", "RowH", "_" },
    };
    /**
     * Selected element for the debug overlay and for nudging; -1 hides the overlay and makes
     * nudgeGlobal ignore every call.
     */
    public static int globalDebugElem = -1;

    private static final int GEAR_ICON_SIZE = 22;
    /**
     * Equal to the idle size, so the hover icon lands in the same spot; a different value would
     * shift it by half the difference through the centring in renderGearButton.
     */
    private static final int GEAR_ICON_HOVER_SIZE = 22;
    private static final net.minecraft.class_2960 GEAR_ICON_TEX = net.minecraft.class_2960.method_60655(
            "votiveoblik", "textures/gui/gear_icon.png");
    private static final net.minecraft.class_2960 GEAR_ICON_HOVER_TEX = net.minecraft.class_2960.method_60655(
            "votiveoblik", "textures/gui/gear_icon_hover.png");
    /**
     * Set by renderGearButton during each frame and read later in the same frame for the tooltip;
     * clicks do not use it and redo the hit test themselves.
     */
    private boolean gearHovered = false;

    // ── State ────────────────────────────────────────────────────────────────

    private OblikTab currentTab = OblikTab.EQUIPMENT;

    public OblikTab getCurrentTab() {
        return currentTab;
    }

    private final TabEquipment tabEquipment = new TabEquipment();
    private final TabCharacter tabCharacter = new TabCharacter();
    private final TabHealth tabHealth = new TabHealth();
    private final TabCrafting tabCrafting = new TabCrafting();

    /** Invalidate the vanilla crafting grid cache (forces re-read on next tick). */
    public void invalidateCraftingCache() {
        tabCrafting.invalidateVanillaCache();
    }

    private final TabMap tabMap = new TabMap();
    /**
     * Map.of builds an immutable map with one panel per tab, so currentPanel finds a panel for
     * every constant listed here; its iteration order, used by init, is unspecified.
     */
    private final java.util.Map<OblikTab, OblikTabPanel> panels = java.util.Map
            .of(OblikTab.EQUIPMENT, tabEquipment, OblikTab.CHARACTER, tabCharacter,
                    OblikTab.HEALTH, tabHealth, OblikTab.CRAFTING, tabCrafting,
                    OblikTab.MAP, tabMap);

    public OblikTabPanel currentPanel() {
        return panels.get(currentTab);
    }

    public OblikScreen() {
        super(net.minecraft.class_2561.method_43470("Облик"));
    }

    /** Open screen on a specific tab. */
    public OblikScreen(OblikTab startTab) {
        // Reuses the default constructor for the title, then replaces the starting tab with the
        // given one.
        this();
        this.currentTab = startTab;
    }

    @Override
    public void method_25420(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        // No-op: we handle background in render()
    }

    /** Allow panels to register widgets via this screen. */
    public void addButton(net.minecraft.class_4185 button) {
        // Exposes the inherited protected widget registration, so panels that do not extend the
        // screen can add their buttons during init.
        this.method_37063(button);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Each panel gets this screen during init, which is how it reaches addButton to register
        // its widgets.
        for (var p : panels.values())
            p.init(this);
        // Request full data on every open
        com.daldelin.oblik.network.OblikPackets.requestCharacter();
        com.daldelin.oblik.network.OblikPackets.requestDice();
        com.daldelin.oblik.network.OblikPackets.requestAccessories();
        com.daldelin.oblik.network.OblikPackets.requestBody();
        com.daldelin.oblik.network.OblikPackets.requestHealth();
        com.daldelin.oblik.network.OblikPackets.requestSkills();
        com.daldelin.oblik.network.OblikPackets.requestPickpocketState();
        com.daldelin.oblik.network.OblikPackets.requestSatiety();
    }

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        // Dim the game world behind the inventory
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
        // Shared origin for every draw step; a window smaller than 512 gives a negative origin,
        // and the texture then overhangs both edges equally.
        int guiX = (this.field_22789 - TEX_SIZE) / 2;
        int guiY = (this.field_22790 - TEX_SIZE) / 2;

        // 1. Map background (behind wood texture)
        if (currentTab == OblikTab.MAP) {
            // Drawn before the frame texture, which is drawn with blending, so the map shows
            // through its transparent areas.
            tabMap.renderBackgroundLayer(context, guiX, guiY, mouseX, mouseY, this);
        }

        // 2. Tab background (backdrop + wood frame)
        renderTabBackground(context, guiX, guiY);

        // 3. Entity render (between wood background and tab content)
        if (currentTab == OblikTab.EQUIPMENT) {
            // The client player is null when no world is loaded, so the model is then skipped.
            net.minecraft.class_1657 player = net.minecraft.class_310.method_1551().field_1724;
            if (player != null) {
                // Uses the short overload, so no height compensation; the last two floats reach
                // the entity dispatcher as its second and third arguments.
                this.drawEntity(context, guiX + 70, guiY + 220, 60, -1.35f, -1.7f, player);
            }
        }

        // 4. Tab-specific content (including map foreground)
        currentPanel().render(context, guiX, guiY, mouseX, mouseY, this);

        // 5. Effects widget (overlays any tab)
        EffectsPanel.render(context, guiX, guiY, mouseX, mouseY);

        // 5.5 Gear button
        renderGearButton(context, guiX, guiY, mouseX, mouseY);

        // 6. Widgets (buttons, etc.)
        super.method_25394(context, mouseX, mouseY, delta);

        // 6.5 Item held on the cursor (above all tab content)
        if (currentTab == OblikTab.CRAFTING) {
            net.minecraft.class_1799 cursorStack = tabCrafting.getCursorStack();
            if (!cursorStack.method_7960()) {
                context.method_51448().method_22903();
                // The z lift of 700 keeps the stack above tab content and widgets drawn earlier
                // this frame; the -8 offsets centre a 16-pixel item on the pointer.
                context.method_51448().method_46416(0, 0, 700f);
                context.method_51427(cursorStack, mouseX - 8, mouseY - 8);
                context.method_51431(this.field_22793, cursorStack, mouseX - 8, mouseY - 8);
                context.method_51452();
                context.method_51448().method_22909();
            }
        }

        // 6.6 Tooltip for the hovered crafting stack (when not dragging)
        if (currentTab == OblikTab.CRAFTING && tabCrafting.getCursorStack().method_7960()) {
            net.minecraft.class_1799 hoveredStack = tabCrafting.getHoveredCraftingStack();
            if (hoveredStack != null && !hoveredStack.method_7960()) {
                context.method_51448().method_22903();
                context.method_51448().method_46416(0, 0, 700f);
                context.method_51446(this.field_22793, hoveredStack, mouseX, mouseY);
                context.method_51452();
                context.method_51448().method_22909();
            }
        }

        // 7. Character tab tooltips
        if (currentTab == OblikTab.CHARACTER && tabCharacter.isPortraitHovered()) {
            net.minecraft.class_327 tr = net.minecraft.class_310.method_1551().field_1772;
            net.minecraft.class_2561 title = net.minecraft.class_2561.method_43470("⚙ Настроить внешность")
                    .method_10862(net.minecraft.class_2583.field_24360.method_36139(0xD4AA70));
            net.minecraft.class_2561 hint = net.minecraft.class_2561.method_43470("Скин, рост, анимации и другое")
                    .method_10862(net.minecraft.class_2583.field_24360.method_36139(0xBBAA88));
            OblikTooltip.render(context, tr, java.util.List.of(title, hint), mouseX, mouseY);
        }
        // getIconHovered works as a code: 1 picks the first label and any other positive value the
        // clipboard label, while 0 or less shows nothing.
        if (currentTab == OblikTab.CHARACTER && tabCharacter.getIconHovered() > 0) {
            net.minecraft.class_327 tr = net.minecraft.class_310.method_1551().field_1772;
            String label = tabCharacter.getIconHovered() == 1
                    ? "Готово"
                    : "Вставить с буфера обмена";
            OblikTooltip.render(context, tr, net.minecraft.class_2561.method_43470(label), mouseX, mouseY);
        }
        if (currentTab == OblikTab.CHARACTER && tabCharacter.isSkinDisabledBtnHovered()) {
            net.minecraft.class_327 tr = net.minecraft.class_310.method_1551().field_1772;
            String label = "Дополнительный скин не установлен!";
            OblikTooltip.render(context, tr, net.minecraft.class_2561.method_43470(label), mouseX, mouseY);
        }

        // 7.2 Gear button tooltip
        if (gearHovered) {
            net.minecraft.class_327 tr = net.minecraft.class_310.method_1551().field_1772;
            String label = "Кастомизация персонажа";
            OblikTooltip.render(context, tr, net.minecraft.class_2561.method_43470(label), mouseX, mouseY);
        }

        // 7.5 HUD overlays (senses)
        com.daldelin.oblik.sense.SenseHud.render(context, delta);
    }

    // ── Gear button ──────────────────────────────────────────────────────────

    private void renderGearButton(net.minecraft.class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        net.minecraft.class_4587 matrices = context.method_51448();
        int[] gr = globalRegions[REGION_GEAR];
        // Hit tests run in texture space with inclusive bounds on both ends, so a 34-wide region
        // at x 344 accepts texture x 344 through 378, 35 pixels in all.
        int texMX = mouseX - guiX, texMY = mouseY - guiY;

        // Hover state also drives the tooltip in render()
        gearHovered = texMX >= gr[0] && texMX <= gr[0] + gr[2]
                && texMY >= gr[1] && texMY <= gr[1] + gr[3];
        // The icon also takes its highlighted look while the character tab's customization view is
        // open, even with the pointer elsewhere.
        boolean active = currentTab == OblikTab.CHARACTER && tabCharacter.isCustomOpen();

        matrices.method_22903();
        // The z offset sits inside a push/pop pair, so it does not carry over into later drawing.
        matrices.method_46416(0, 0, 50f);

        boolean useHover = gearHovered || active;
        net.minecraft.class_2960 tex = useHover ? GEAR_ICON_HOVER_TEX : GEAR_ICON_TEX;
        int iconSize = useHover ? GEAR_ICON_HOVER_SIZE : GEAR_ICON_SIZE;
        // Centres the icon in its region: with the default gear region and a 22-pixel icon, x =
        // guiX + 344 + (34-22)/2 = guiX + 350 and y = guiY + 133 + (36-22)/2 = guiY + 140.
        int iconX = guiX + gr[0] + (gr[2] - iconSize) / 2;
        int iconY = guiY + gr[1] + (gr[3] - iconSize) / 2;

        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();

        // The idle icon is drawn at 75% opacity, which needs the blending enabled above; the
        // shader colour is reset right after, so later draws are not faded.
        float alpha = useHover ? 1.0f : 0.75f;
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
        context.method_25290(tex, iconX, iconY,
                0f, 0f, iconSize, iconSize, iconSize, iconSize);

        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        matrices.method_22909();
    }

    // ── Global debug overlay ─────────────────────────────────────────────────

    void renderGlobalDebug(net.minecraft.class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        // Draws nothing unless an element is selected; unlike nudgeGlobal, this method does not
        // check the upper bound, so callers must keep globalDebugElem below globalRegions.length.
        if (globalDebugElem < 0)
            return;

        // Update label buttons with the selected element's param labels
        if (TabCharacter.lblBtns != null) {
            // Relabels the character tab's shared label buttons for the selected element; both
            // loops index up to 4, so that array must hold at least five buttons.
            for (int i = 0; i < Math.min(5, GLOBAL_PARAM_COUNT[globalDebugElem]); i++) {
                TabCharacter.lblBtns[i].method_25355(net.minecraft.class_2561
                        .method_43470(GLOBAL_PARAM_LABELS[globalDebugElem][i]));
            }
            // Blank out unused param buttons
            for (int i = GLOBAL_PARAM_COUNT[globalDebugElem]; i < 5; i++) {
                TabCharacter.lblBtns[i].method_25355(net.minecraft.class_2561.method_43470("_"));
            }
        }

        // Colour arrays are indexed by element, so they need one entry per row of globalRegions.
        int[] fills = { 0x40FFD700, 0x80D4AA70 }; // per-index fill colors
        int[] borders = { 0xFFFFD700, 0xFFD4AA70 }; // per-index border colors

        // Draw outlines for all global elements
        for (int i = 0; i < globalRegions.length; i++) {
            int[] r = globalRegions[i];
            int sx = guiX + r[0], sy = guiY + r[1];
            // Clamping width and height to at least 1 keeps a region that was nudged to zero or
            // negative size visible as a box.
            int sw = Math.max(1, r[2]), sh = Math.max(1, r[3]);
            boolean selected = (i == globalDebugElem);
            int bc = selected ? 0xFFFFFFFF : borders[i];
            context.method_25294(sx, sy, sx + sw, sy + sh, fills[i]);
            // The selected element gets a white frame 4 pixels outside its box and the others a
            // coloured frame 2 pixels out, drawn as one-pixel top, bottom, left and right strips;
            // e.g. the selected gear frame spans guiX+340 to guiX+382.
            int expand = selected ? 4 : 2;
            int ex1 = sx - expand, ey1 = sy - expand, ex2 = sx + sw + expand, ey2 = sy + sh + expand;
            context.method_25294(ex1, ey1, ex2, ey1 + 1, bc);
            context.method_25294(ex1, ey2 - 1, ex2, ey2, bc);
            context.method_25294(ex1, ey1, ex1 + 1, ey2, bc);
            context.method_25294(ex2 - 1, ey1, ex2, ey2, bc);
        }

        // Debug info panel (top-left)
        context.method_25294(2, 2, 180, 74, 0xCC000000);
        var font = net.minecraft.class_310.method_1551().field_1772;
        int[] r = globalRegions[globalDebugElem];
        context.method_51433(font, "GLOBAL " + GLOBAL_ELEM_NAMES[globalDebugElem] + " ["
                + globalDebugElem + "]", 4, 4, 0xFFFFFF, false);
        // One row per parameter of the selected element, 11 pixels apart starting at y 16, showing
        // its label and current value.
        for (int i = 0; i < GLOBAL_PARAM_COUNT[globalDebugElem]; i++) {
            context.method_51433(font, GLOBAL_PARAM_LABELS[globalDebugElem][i] + ": " + r[i],
                    90, 16 + i * 11, 0xCCCCCC, false);
        }
        context.method_51433(font, "Tab = next (0-" + (globalRegions.length - 1) + " global)", 4, 62,
                0x888888, false);
    }

    /** Copy current global regions to clipboard as JSON. */
    public static void copyGlobalJson() {
        // Builds the JSON by hand: one object per element keyed by its name, holding only the
        // first GLOBAL_PARAM_COUNT values as label/value pairs, with commas between elements but
        // none after the last. With the default regions the first entry reads "GEAR": {"X":344,
        // "Y":133, "W":34, "H":36},
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < globalRegions.length; i++) {
            var r = globalRegions[i];
            sb.append("  \"").append(GLOBAL_ELEM_NAMES[i]).append("\": {");
            for (int j = 0; j < GLOBAL_PARAM_COUNT[i]; j++) {
                if (j > 0)
                    sb.append(", ");
                sb.append("\"").append(GLOBAL_PARAM_LABELS[i][j]).append("\":").append(r[j]);
            }
            sb.append("}");
            if (i < globalRegions.length - 1)
                sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        net.minecraft.class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    /** Nudge a global parameter by delta. */
    public static void nudgeGlobal(int paramIdx, int delta) {
        // Ignores calls without a valid selection or with a parameter index at or past the
        // element's count, so the placeholder fifth slot cannot change; a negative paramIdx is not
        // rejected here and makes the array access throw.
        if (globalDebugElem < 0 || globalDebugElem >= globalRegions.length)
            return;
        if (paramIdx >= GLOBAL_PARAM_COUNT[globalDebugElem])
            return;
        // Takes effect on the next frame, because every reader fetches globalRegions afresh; e.g.
        // nudgeGlobal(0, 2) with GEAR selected moves its X from 344 to 346.
        globalRegions[globalDebugElem][paramIdx] += delta;
    }

    private void renderTabBackground(net.minecraft.class_332 context, int x, int y) {
        // Always draw full texture at native size — no scaling/cropping
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        // The character panel supplies its own backdrop, while every other tab uses the fixed
        // texture on its enum constant.
        net.minecraft.class_2960 bgTex = currentTab == OblikTab.CHARACTER
                ? tabCharacter.getBackgroundTexture()
                : currentTab.texture;
        context.method_25290(bgTex, x, y, 0, 0, TEX_SIZE, TEX_SIZE, TEX_SIZE, TEX_SIZE);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int guiX = (this.field_22789 - TEX_SIZE) / 2;
        int guiY = (this.field_22790 - TEX_SIZE) / 2;
        // Uses the same centring as the draw method; the casts truncate fractional pointer
        // positions toward zero before the subtraction.
        int texMX = (int) mouseX - guiX, texMY = (int) mouseY - guiY;

        // Gear button — always clickable so customization is accessible from any tab
        int[] gr = globalRegions[REGION_GEAR];
        // Checked before the tabs and the panel, so it wins wherever regions overlap; only button
        // 0 triggers it.
        if (button == 0 && texMX >= gr[0] && texMX <= gr[0] + gr[2]
                && texMY >= gr[1] && texMY <= gr[1] + gr[3]) {
            // Any pending inline edit is cancelled first, then the customization view opens on the
            // character tab, whichever tab was showing.
            tabCharacter.cancelEdit();
            if (currentTab != OblikTab.CHARACTER)
                currentTab = OblikTab.CHARACTER;
            tabCharacter.openCustomization();
            return true;
        }

        if (button == 0) {
            // Row i selects OblikTab.values()[i], so TAB_REGIONS must keep enum order and have no
            // more rows than the enum has constants.
            for (int i = 0; i < TAB_REGIONS.length; i++) {
                int[] r = TAB_REGIONS[i];
                if (texMX >= r[0] && texMX <= r[0] + r[2]
                        && texMY >= r[1] && texMY <= r[1] + r[3]) {
                    // A tab click drops any inline edit and customization state, even when the
                    // clicked tab is already showing.
                    tabCharacter.cancelEdit();
                    tabCharacter.resetCustomState();
                    currentTab = OblikTab.values()[i];
                    return true;
                }
            }
        }

        // Delegate to current tab panel
        if (currentPanel().mouseClicked(texMX, texMY, button, guiX, guiY, this)) return true;

        // Reached only when the gear, the tabs and the panel all left the click unclaimed,
        // including clicks with other buttons that the panel did not take.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Inline editor captures keys
        if (currentTab == OblikTab.CHARACTER && tabCharacter.isEditing()) {
            // While editing, the editor's answer is final: even an unhandled key goes no further,
            // so the inventory key cannot close the screen mid-edit.
            return tabCharacter.keyPressedEdit(keyCode, scanCode, modifiers);
        }
        // Crafting search — route keys to custom search handler
        if (currentTab == OblikTab.CRAFTING && tabCrafting.isSearchFocused()) {
            boolean handled = tabCrafting.onKeyPressed(keyCode, scanCode, modifiers);
            // Keys never reach the rest of the screen while search is focused
            if (handled) return true;
            return false;
        }
        // Equipment tab: hotbar keys → item swap, drop key → drop like vanilla inventory
        if (currentTab == OblikTab.EQUIPMENT) {
            var client = net.minecraft.class_310.method_1551();
            for (int i = 0; i < 9; i++) {
                // Checks the nine hotbar bindings in order; the first binding that matches swaps
                // with that slot index.
                if (client.field_1690.field_1852[i].method_1417(keyCode, scanCode)) {
                    tabEquipment.swapWithHotbar(i);
                    return true;
                }
            }
            if (client.field_1690.field_1869.method_1417(keyCode, scanCode)) {
                tabEquipment.dropItem(method_25441()); // ctrl → full stack
                return true;
            }
        }
        // Map tab: Enter / keypad Enter finishes the area draft, Escape cancels it
        if (currentTab == OblikTab.MAP) {
            if ((keyCode == 257
                    || keyCode == 335)
                    && tabMap.finishAreaDraftIfDrawing()) {
                return true;
            }
            if (keyCode == 256
                    && tabMap.cancelAreaDraftIfDrawing()) {
                return true;
            }
        }
        // Close on inventory key
        var client = net.minecraft.class_310.method_1551();
        // Checked after the tab handlers, so a key one of them already consumed never closes the
        // screen here.
        if (client.field_1690.field_1822.method_1417(keyCode, scanCode)) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same priority as key presses; unlike the key path, a
        // character the search declines falls through to the base class.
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
        // Escape must not close the screen while crafting search is focused
        if (currentTab == OblikTab.CRAFTING && tabCrafting.isSearchFocused()) {
            return false;
        }
        return super.method_25422();
    }

    @Override
    public void method_25432() {
        // Close notifies the crafting panel, stops map data fetching and resets customization
        // state before the base close logic runs.
        tabCrafting.onScreenClose();
        com.daldelin.oblik.map.MapDataFetcher.stop();
        tabCharacter.resetCustomState();
        super.method_25432();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int guiX = (this.field_22789 - TEX_SIZE) / 2;
        int guiY = (this.field_22790 - TEX_SIZE) / 2;
        // Scroll and drag pass raw screen coordinates plus the origin, unlike clicks, which pass
        // texture-relative ones; only the vertical scroll amount reaches the panel.
        if (currentPanel().mouseScrolled(mouseX, mouseY, verticalAmount, guiX, guiY, this)) return true;
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        int guiX = (this.field_22789 - TEX_SIZE) / 2;
        int guiY = (this.field_22790 - TEX_SIZE) / 2;
        if (currentPanel().mouseDragged(mouseX, mouseY, button, deltaX, deltaY, guiX, guiY, this)) return true;
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Every release reaches the current panel, without position or button and without checking
        // whether it handled the release, before normal release handling.
        currentPanel().mouseReleased();
        return super.method_25406(mouseX, mouseY, button);
    }

    public boolean method_25421() {
        return false;
    }

    /** Draw a player entity inside the GUI. */
    public void drawEntity(net.minecraft.class_332 context, int x, int y, int size,
                           float offX, float offY, net.minecraft.class_1657 entity) {
        // Short form with height compensation turned off.
        drawEntity(context, x, y, size, offX, offY, entity, false);
    }

    /**
     * Draw entity with optional height compensation: entities scaled taller than
     * normal are shifted down so they stay inside the frame.
     */
    public void drawEntity(net.minecraft.class_332 context, int x, int y, int size,
                           float offX, float offY, net.minecraft.class_1657 entity,
                           boolean compensateHeight) {
        float BASE_HEIGHT = 1.8f;
        int yAdj = y;
        if (compensateHeight) {
            float scaleFactor = getPehkuiHeightScale(entity);
            if (scaleFactor > 1.0f) {
                // Only scales above 1 move the model: the extra height is 1.8 × size × (scale − 1)
                // pixels, rounded up; e.g. size 60 and scale 1.5 push it down ceil(1.8 × 60 × 0.5)
                // = 54 pixels.
                yAdj = y + (int) Math.ceil(BASE_HEIGHT * size * (scaleFactor - 1.0f));
            }
        }

        net.minecraft.class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_22904(x, yAdj, 50.0);
        // The negative z scale and the half turn about Z flip the model into GUI orientation,
        // where y grows downward.
        matrices.method_22905(size, size, -size);
        org.joml.Quaternionf rotation = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        matrices.method_22907(rotation);

        // The live player's rotation fields are saved here, overwritten for the pose and restored
        // after drawing; the restore must stay after the flush, so the frame uses the posed values
        // and the game keeps its own.
        float origBodyYaw = entity.field_6283;
        float origPrevBodyYaw = entity.field_6220;
        float origYaw = entity.method_36454();
        float origPrevYaw = entity.field_5982;
        float origPitch = entity.method_36455();
        float origPrevPitch = entity.field_6004;
        float origPrevHeadYaw = entity.field_6259;
        float origHeadYaw = entity.field_6241;

        // Body, head and yaw are all set to 160 and pitch to 0, current and previous values alike,
        // so interpolating between them yields one fixed pose.
        entity.field_6283 = 160.0f;
        entity.field_6220 = 160.0f;
        entity.method_36456(160.0f);
        entity.field_5982 = 160.0f;
        entity.method_36457(0.0f);
        entity.field_6004 = 0.0f;
        entity.field_6241 = 160.0f;
        entity.field_6259 = 160.0f;

        net.minecraft.class_308.method_34742();
        net.minecraft.class_898 dispatcher = net.minecraft.class_310.method_1551().method_1561();
        dispatcher.method_3948(false);
        net.minecraft.class_4597.class_4598 immediate = net.minecraft.class_310.method_1551()
                .method_22940().method_23000();
        dispatcher.method_3954(entity, (double) offX, (double) offY,
                0.0, 0.0f, 1.0f, matrices, immediate, 15728880);
        // Flushes the buffered geometry while the pose and the matrix transforms are still in
        // place.
        immediate.method_22993();
        dispatcher.method_3948(true);

        entity.field_6283 = origBodyYaw;
        entity.field_6220 = origPrevBodyYaw;
        entity.method_36456(origYaw);
        entity.field_5982 = origPrevYaw;
        entity.method_36457(origPitch);
        entity.field_6004 = origPrevPitch;
        entity.field_6259 = origPrevHeadYaw;
        entity.field_6241 = origHeadYaw;
        matrices.method_22909();
        net.minecraft.class_308.method_24211();
    }

    // ── Pehkui support (lazy reflection) ─────────────────────────────────────

    private static volatile boolean pehkuiInitTried = false;
    /**
     * Cached reflection handles; each one stays null if its lookup failed, and later code reads
     * that null as the mod being absent.
     */
    private static Object pehkuiBaseType;
    private static Object pehkuiHeightType;
    private static Object pehkuiModelHeightType;
    private static java.lang.reflect.Method pehkuiGetScaleData;
    private static java.lang.reflect.Method pehkuiGetScale;

    private static void initPehkui() {
        if (pehkuiInitTried) return;
        // The flag is set before the lookups, so a failing lookup is not retried on later calls.
        pehkuiInitTried = true;
        try {
            Class<?> typesCls = Class.forName("virtuoel.pehkui.api.ScaleTypes");
            pehkuiBaseType = typesCls.getField("BASE").get(null);
            pehkuiHeightType = typesCls.getField("HEIGHT").get(null);
            pehkuiModelHeightType = typesCls.getField("MODEL_HEIGHT").get(null);
            // getScaleData is looked up on the HEIGHT object's runtime class and later invoked for
            // all three types; if a type does not match, readScale catches the failure and returns
            // 1.
            pehkuiGetScaleData = pehkuiHeightType.getClass().getMethod("getScaleData",
                    net.minecraft.class_1297.class);
            Class<?> scaleDataCls = Class.forName("virtuoel.pehkui.api.ScaleData");
            pehkuiGetScale = scaleDataCls.getMethod("getScale");
        } catch (Throwable ignored) {
            // Pehkui not present
        }
    }

    private static float readScale(net.minecraft.class_1297 entity, Object scaleType) {
        // A missing type, null data or any reflective failure reads as scale 1, the neutral factor
        // in the product in getPehkuiHeightScale.
        if (scaleType == null) return 1.0f;
        try {
            Object data = pehkuiGetScaleData.invoke(scaleType, entity);
            if (data == null) return 1.0f;
            return (float) pehkuiGetScale.invoke(data);
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Get combined Pehkui scale factor (BASE * HEIGHT * MODEL_HEIGHT).
     * Without Pehkui, falls back to the entity's height relative to 1.8 blocks.
     */
    public static float getPehkuiHeightScale(net.minecraft.class_1297 entity) {
        initPehkui();
        // The last handle assigned serves as the sign that the type lookups succeeded; if a method
        // handle is still missing, readScale returns 1 for each type.
        if (pehkuiModelHeightType != null) {
            // Combine all three scale types
            float baseScale = readScale(entity, pehkuiBaseType);
            float heightScale = readScale(entity, pehkuiHeightType);
            float modelHeightScale = readScale(entity, pehkuiModelHeightType);
            // e.g. BASE 2, HEIGHT 1 and MODEL_HEIGHT 0.75 combine to 1.5.
            return baseScale * heightScale * modelHeightScale;
        }
        // Native fallback
        if (entity instanceof net.minecraft.class_1309 living) {
            // A living entity 2.7 blocks tall gives 2.7 / 1.8 = 1.5; any other entity counts as
            // unscaled.
            return living.method_17682() / 1.8f;
        }
        return 1.0f;
    }
}
