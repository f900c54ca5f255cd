package com.daldelin.oblik.gui;

import com.daldelin.oblik.map.MapClientState;
import com.daldelin.oblik.map.MapDataFetcher;
import com.daldelin.oblik.map.MapTileCache;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.opengl.GL11;

/**
 * Form-based editor screen for a single marker. Draws a centered panel over
 * the parent screen, with label, icon, description and coordinate inputs,
 * and surfaces validation errors as a message strip at the top.
 *
 * Two entry modes, distinguished by {@link #markerId}:
 *   - {@code null} → create new marker (no Delete button)
 *   - non-null → edit existing marker (Delete visible)
 *
 * Position is prefilled from the constructor arguments, or from the marker
 * in edit mode; icon defaults to {@code default} for new markers, prefilled
 * for edits.
 *
 * Esc / Cancel returns to {@link #parent} without dispatching anything.
 */
public class MarkerEditorScreen extends class_437 {

    private static final int BG_OVERLAY = 0xC0101010;
    private static final int BG_PANEL = 0xFF2C2419;
    private static final int BG_INPUT = 0xFF1A1611;
    private static final int BORDER = 0xFF76685D;
    private static final int BORDER_ACC = 0xFFD4B888;
    private static final int TEXT_HDR = 0xFFD4B888;
    private static final int TEXT_HDR_AD = 0xFFCE9A63;
    private static final int TEXT_LIGHT = 0xFFE6D4BA;
    private static final int TEXT_DIM = 0xFF8A7559;
    private static final int TEXT_COORD = 0xFF6E5A42;

    private final class_437 parent;
    private String setId;
    private final String markerId; // null for create

    // Prefilled position for new markers.
    private int initialX;
    private int initialZ;

    // Loaded from MapClientState for edit mode.
    private final String originalLabel;
    private final String originalDesc;
    private final String originalIcon;

    // Form state.
    private String formError = "";
    private long formErrorAtMs = 0L;
    private String selectedIcon;

    // Inputs.
    private class_342 fTitle, fDesc, fX, fZ;
    private class_4185 btnSave, btnCancel;

    /** Full panel rect (in screen coords). Computed in {@link #method_25426}. */
    private int panelX, panelY, panelW, panelH;

    /** Icon grid rect — populated each layout pass. */
    private int iconGridY;       // y of the icon section (label is at iconGridY-10)
    private int iconGridH;

    /** Icon scroll — vertical offset of the icon rows when they don't fit the grid area. */
    private int iconScroll = 0;

    private static final int ICON_CELL = 20; // cell width/height in px
    private static final int ICON_GAP = 2;

    /**
     * Cached icon list, rebuilt when {@code availableIcons.size()} changes.
     */
    private String[] iconsCache;
    private int iconsCacheSize = -1;

    private String[] icons() {
        List<MapClientState.IconEntry> list = MapClientState.availableIcons;
        int size = list.size();
        // Only the list size is compared. A list replaced by another of the same length keeps the
        // old ids until the size changes.
        if (iconsCache != null && iconsCacheSize == size) return iconsCache;
        if (size == 0) {
            // With no icons announced, the grid still offers the single "default" entry so a
            // selection is always possible.
            iconsCache = new String[]{"default"};
        } else {
            iconsCache = new String[size];
            for (int i = 0; i < size; i++) iconsCache[i] = list.get(i).id;
        }
        iconsCacheSize = size;
        return iconsCache;
    }

    /**
     * Constructor.
     *
     * @param parent Screen to return to on close.
     * @param setId  {@code "markers"} or {@code "player_ad"} — starts here, switchable in form.
     * @param markerId null for create mode; non-null to edit (look up by id in setId).
     * @param initialX prefilled X coordinate.
     * @param initialZ prefilled Z coordinate.
     */
    public MarkerEditorScreen(class_437 parent, String setId, String markerId, int initialX, int initialZ) {
        super(class_2561.method_43470(markerId == null ? "Новая метка" : "Редактирование метки"));
        this.parent = parent;
        this.setId = setId;
        this.markerId = markerId;
        this.initialX = initialX;
        this.initialZ = initialZ;

        String label = "";
        String desc = "";
        String icon = "default";
        if (markerId != null) {
            MapClientState.MarkerSet set = MapClientState.sets.get(setId);
            if (set != null) {
                MapClientState.Marker mk = set.markers.get(markerId);
                if (mk != null) {
                    label = mk.label == null ? "" : mk.label;
                    desc = mk.desc == null ? "" : mk.desc;
                    icon = mk.icon == null ? "default" : mk.icon;
                    // Edit-mode: position comes from the marker, not the arguments.
                    this.initialX = (int) mk.x;
                    this.initialZ = (int) mk.z;
                }
            }
        }
        this.originalLabel = stripHtml(label);
        this.originalDesc = stripHtml(desc);
        this.originalIcon = icon;
        this.selectedIcon = icon;
        // A marker whose stored icon is an empty string also falls back to "default", so the grid
        // always has a non-empty id to compare against.
        if (selectedIcon == null || selectedIcon.isEmpty()) this.selectedIcon = "default";
    }

    /**
     * Strip HTML tags and decode a few common entities so the editor shows
     * plain text.
     */
    private static String stripHtml(String s) {
        if (s == null) return "";
        // Tags are removed before entities are decoded, so an encoded "&lt;b&gt;" survives as
        // literal text. "&amp;" is decoded last so "&amp;lt;" becomes "&lt;" rather than "<".
        return s.replaceAll("<[^>]+>", "")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    @Override
    protected void method_25426() {
        // Fill up to 440×350 with 20px margin on all sides.
        panelW = Math.min(440, this.field_22789 - 40);
        panelH = Math.min(350, this.field_22790 - 40);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;

        // ── Title row spans full panel width ──
        int padX = panelX + 14;
        int contentW = panelW - 28;

        // The title input sits at +66, below its label drawn at +54 in render.
        fTitle = new class_342(this.field_22793, padX, panelY + 66, contentW, 16,
            class_2561.method_43470("Название"));
        fTitle.method_1880(80);
        fTitle.method_1852(originalLabel == null ? "" : originalLabel);
        method_37063(fTitle);

        // ── Icon grid: scrollable rows; cells are drawn in renderIconGrid ──
        iconGridY = panelY + 100;
        iconGridH = 52;

        // ── Description box ──
        fDesc = new class_342(this.field_22793, padX, iconGridY + iconGridH + 20, contentW, 16,
            class_2561.method_43470("Описание"));
        fDesc.method_1880(500);
        fDesc.method_1852(originalDesc == null ? "" : originalDesc);
        method_37063(fDesc);

        // ── Coordinates row: X / Z side by side ──
        int coordY = fDesc.method_46427() + 40;
        // Two halves separated by an 8 px gap. Each input is shifted 12 px right to leave room for
        // its "X" or "Z" label.
        int coordHalf = (contentW - 8) / 2;
        fX = new class_342(this.field_22793, padX + 12, coordY, coordHalf - 12, 16,
            class_2561.method_43470("X"));
        fX.method_1880(10);
        fX.method_1852(String.valueOf(initialX));
        method_37063(fX);

        fZ = new class_342(this.field_22793, padX + coordHalf + 8 + 12, coordY, coordHalf - 12, 16,
            class_2561.method_43470("Z"));
        fZ.method_1880(10);
        fZ.method_1852(String.valueOf(initialZ));
        method_37063(fZ);

        // ── Bottom row: Cancel | Delete | Save ──
        int btnY = panelY + panelH - 28;
        btnCancel = class_4185.method_46430(class_2561.method_43470("Отмена"), b -> method_25419())
            .method_46434(panelX + 14, btnY, 80, 20).method_46431();
        method_37063(btnCancel);

        btnSave = class_4185.method_46430(class_2561.method_43470("Сохранить"), b -> save())
            .method_46434(panelX + panelW - 14 - 100, btnY, 100, 20).method_46431();
        method_37063(btnSave);

        // Delete is added only in edit mode, so btnDelete stays null when creating.
        if (markerId != null) {
            btnDelete = class_4185.method_46430(class_2561.method_43470("Удалить"), b -> confirmDelete())
                .method_46434(panelX + 14 + 86, btnY, 84, 20).method_46431();
            method_37063(btnDelete);
        }
    }

    private class_4185 btnDelete;

    // The parent and the dim overlay stand for the background: super.method_25394 draws none over the panel.
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Parent renders underneath; a translucent overlay dims it before
        // the panel is drawn on top.
        if (parent != null) {
            // The parent is drawn with mouse -1,-1 so none of its widgets render a hover state
            // beneath the dimming overlay.
            parent.method_25394(ctx, -1, -1, delta);
        }
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0000000);

        // Drop shadow + opaque panel.
        ctx.method_25294(panelX - 1, panelY + 1, panelX + panelW + 1, panelY + panelH + 2, 0x80000000);
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, BG_PANEL);
        outline(ctx, panelX, panelY, panelX + panelW, panelY + panelH, BORDER_ACC);
        // Top accent stripe.
        ctx.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 2, 0x28FFFFFF);

        // ── Header: title + error strip ──
        String header = markerId == null ? "➕ Новая метка" : "✎ Редактирование";
        ctx.method_51433(this.field_22793, header, panelX + 14, panelY + 10, TEXT_HDR, false);

        // Error strip — right-aligned in header, shown for 3s after the last error.
        if (!formError.isEmpty() && System.currentTimeMillis() - formErrorAtMs < 3000) {
            int errW = this.field_22793.method_1727(formError);
            ctx.method_51433(this.field_22793, formError,
                panelX + panelW - 14 - errW, panelY + 10, 0xFFFF8080, false);
        }
        // Divider under header.
        ctx.method_25294(panelX + 14, panelY + 24, panelX + panelW - 14, panelY + 25, 0x66584636);

        // ── Layer chips (markers / player_ad) ──
        int chipY = panelY + 40;
        int chipW = (panelW - 28 - 6) / 2;
        drawChip(ctx, panelX + 14, chipY, chipW, 18, "Метка",
            "markers".equals(setId), false, mouseX, mouseY);
        drawChip(ctx, panelX + 14 + chipW + 6, chipY, chipW, 18, "Объявление",
            "player_ad".equals(setId), true, mouseX, mouseY);

        // ── Field labels (drawn above each input) ──
        ctx.method_51433(this.field_22793, "Название", panelX + 14, panelY + 62 - 8, TEXT_DIM, false);
        ctx.method_51433(this.field_22793, "Иконка", panelX + 14, iconGridY - 10, TEXT_DIM, false);
        renderIconGrid(ctx, mouseX, mouseY);
        ctx.method_51433(this.field_22793, "Описание", panelX + 14, fDesc.method_46427() - 10, TEXT_DIM, false);
        ctx.method_51433(this.field_22793, "Координаты", panelX + 14, fX.method_46427() - 10, TEXT_DIM, false);
        // Coord row half labels.
        ctx.method_51433(this.field_22793, "X", panelX + 14 + 2, fX.method_46427() + 5, TEXT_COORD, false);
        // This offset must match fZ's x position in init, minus the 12 px label room.
        ctx.method_51433(this.field_22793, "Z", panelX + 14 + (panelW - 28 - 8) / 2 + 8 + 2, fZ.method_46427() + 5, TEXT_COORD, false);

        // super.render draws the input widgets + buttons on top.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void drawChip(class_332 ctx, int x, int y, int w, int h, String label,
                          boolean selected, boolean isAd, int mouseX, int mouseY) {
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = selected ? (isAd ? 0x44CE9A63 : 0x44D4B888) : (hov ? 0xFF3A2D20 : BG_INPUT);
        int border = selected ? (isAd ? TEXT_HDR_AD : BORDER_ACC) : BORDER;
        ctx.method_25294(x, y, x + w, y + h, bg);
        outline(ctx, x, y, x + w, y + h, border);
        int textColor = selected ? (isAd ? TEXT_HDR_AD : TEXT_HDR) : (hov ? TEXT_LIGHT : TEXT_DIM);
        int tw = this.field_22793.method_1727(label);
        ctx.method_51433(this.field_22793, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, false);
    }

    private void renderIconGrid(class_332 ctx, int mouseX, int mouseY) {
        String[] iconsArr = icons();
        int gx = panelX + 14;
        int gw = panelW - 28;
        int cellW = ICON_CELL + ICON_GAP;
        // The last column needs no trailing gap, so the gap is added back before dividing.
        // Example: gw 412 gives (412+2)/22 = 18 columns and totalW 18*22-2 = 394, so the grid is
        // offset 9 px to center it. There is always at least one column, even on a very narrow
        // panel.
        int cols = Math.max(1, (gw + ICON_GAP) / cellW);
        int totalW = cols * cellW - ICON_GAP;
        int startX = gx + (gw - totalW) / 2;

        ctx.method_25294(gx, iconGridY, gx + gw, iconGridY + iconGridH, BG_INPUT);
        outline(ctx, gx, iconGridY, gx + gw, iconGridY + iconGridH, BORDER);

        // Scissor the icon area so scrollable rows don't escape into the
        // description field below.
        class_1041 win = class_310.method_1551().method_22683();
        double sc = win.method_4495();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor takes window pixels with the origin at the bottom-left, while the grid rect is
        // in scaled GUI coordinates measured from the top. So each value is multiplied by the
        // scale factor, and y is flipped against the window height. Example: scale 2, iconGridY
        // 150, iconGridH 52, window height 700 gives y = 700 - 202*2 = 296 and height 104.
        GL11.glScissor(
            (int)(gx * sc),
            (int)(win.method_4507() - (iconGridY + iconGridH) * sc),
            (int)(gw * sc),
            (int)(iconGridH * sc));

        int cellY0 = iconGridY + 4 - iconScroll;
        for (int i = 0; i < iconsArr.length; i++) {
            int row = i / cols;
            int col = i % cols;
            int cx = startX + col * cellW;
            int cy = cellY0 + row * cellW;
            // Rows scrolled fully above or below the grid are skipped. Partly visible rows are
            // drawn and clipped by the scissor.
            if (cy + ICON_CELL < iconGridY || cy > iconGridY + iconGridH) continue;
            boolean selected = iconsArr[i].equals(selectedIcon);
            boolean hov = mouseX >= cx && mouseX < cx + ICON_CELL
                && mouseY >= cy && mouseY < cy + ICON_CELL
                && mouseY >= iconGridY && mouseY < iconGridY + iconGridH;
            int cellBg = selected ? 0x44D4B888 : (hov ? 0x33D4B888 : 0xFF26221E);
            ctx.method_25294(cx, cy, cx + ICON_CELL, cy + ICON_CELL, cellBg);
            if (selected) outline(ctx, cx, cy, cx + ICON_CELL, cy + ICON_CELL, BORDER_ACC);

            class_2960 icon = MapTileCache.getMarkerIcon(iconsArr[i]);
            if (icon != null) {
                int[] real = MapTileCache.getIconSize(iconsArr[i]);
                int tw = real != null ? real[0] : 16;
                int th = real != null ? real[1] : 16;
                int iconSize = ICON_CELL - 6;
                ctx.method_25293(icon, cx + (ICON_CELL - iconSize) / 2, cy + (ICON_CELL - iconSize) / 2,
                    iconSize, iconSize, 0, 0, tw, th, tw, th);
            } else {
                // Fallback — colored square so the cell isn't empty.
                ctx.method_25294(cx + 6, cy + 6, cx + ICON_CELL - 6, cy + ICON_CELL - 6,
                    selected ? BORDER_ACC : 0xFF5A4530);
            }
        }
        // Disable scissor.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        // ── Selected icon label in the grid's bottom-right corner ──
        String iconLabel = selectedIcon;
        int lw = this.field_22793.method_1727(iconLabel);
        ctx.method_51433(this.field_22793, iconLabel,
            gx + gw - lw - 4, iconGridY + iconGridH - 10, TEXT_DIM, false);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int mx = (int) mouseX, my = (int) mouseY;
            // Layer chips.
            int chipY = panelY + 40;
            int chipW = (panelW - 28 - 6) / 2;
            if (my >= chipY && my < chipY + 18) {
                // Switching the layer only changes setId. The form contents are kept, and the
                // "markers" layer makes the title mandatory on save.
                if (mx >= panelX + 14 && mx < panelX + 14 + chipW) { setId = "markers"; return true; }
                if (mx >= panelX + 14 + chipW + 6 && mx < panelX + 14 + chipW + 6 + chipW) { setId = "player_ad"; return true; }
            }
            // Icon grid.
            if (my >= iconGridY && my < iconGridY + iconGridH) {
                String[] iconsArr = icons();
                int gx = panelX + 14;
                int gw = panelW - 28;
                int cellW = ICON_CELL + ICON_GAP;
                int cols = Math.max(1, (gw + ICON_GAP) / cellW);
                int totalW = cols * cellW - ICON_GAP;
                int startX = gx + (gw - totalW) / 2;
                // This mirrors the layout in renderIconGrid, including the 4 px top inset and
                // iconScroll, and must stay in step with it. relY can be slightly negative
                // (-4..-1) at scroll 0. Integer division then truncates to row 0, so the exact
                // cell-rect test below rejects such clicks, along with clicks in the gaps between
                // cells.
                int relY = my - (iconGridY + 4 - iconScroll);
                int row = relY / cellW;
                int col = (mx - startX) / cellW;
                int idx = row * cols + col;
                // Clicks past the last icon, or left or right of the centered columns, select
                // nothing and fall through to the widgets.
                if (col >= 0 && col < cols && idx >= 0 && idx < iconsArr.length) {
                    int cellX = startX + col * cellW;
                    int cellY = iconGridY + 4 - iconScroll + row * cellW;
                    if (mx >= cellX && mx < cellX + ICON_CELL && my >= cellY && my < cellY + ICON_CELL) {
                        selectedIcon = iconsArr[idx];
                        return true;
                    }
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scroll icon grid if cursor is over it.
        if (mouseX >= panelX + 14 && mouseX < panelX + panelW - 14
            && mouseY >= iconGridY && mouseY < iconGridY + iconGridH) {
            String[] iconsArr = icons();
            int gw = panelW - 28;
            int cellW = ICON_CELL + ICON_GAP;
            int cols = Math.max(1, (gw + ICON_GAP) / cellW);
            // Row count rounds up. The 8 px covers the 4 px inset above and below. Example: 40
            // icons in 18 columns gives 3 rows, contentH 3*22+8 = 74, and maxScroll 74-52 = 22.
            int rows = (iconsArr.length + cols - 1) / cols;
            int contentH = rows * cellW + 8;
            int maxScroll = Math.max(0, contentH - iconGridH);
            // One wheel notch moves 12 px. A positive amount (wheel up) reduces the offset, and
            // the result is clamped to 0..maxScroll.
            iconScroll -= (int)(verticalAmount * 12);
            if (iconScroll < 0) iconScroll = 0;
            if (iconScroll > maxScroll) iconScroll = maxScroll;
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key code. It closes the editor without saving.
        if (keyCode == 256) { method_25419(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private static void outline(class_332 ctx, int x1, int y1, int x2, int y2, int c) {
        ctx.method_25294(x1, y1, x2, y1 + 1, c);
        ctx.method_25294(x1, y2 - 1, x2, y2, c);
        ctx.method_25294(x1, y1, x1 + 1, y2, c);
        ctx.method_25294(x2 - 1, y1, x2, y2, c);
    }

    private void save() {
        String title = fTitle.method_1882().trim();
        String desc = fDesc.method_1882().trim();
        int x, z;
        // Coordinates must parse as whole ints after trimming. The 10-character limit on the
        // fields still allows values outside the int range, which fail here with the same message.
        try { x = Integer.parseInt(fX.method_1882().trim()); } catch (NumberFormatException e) { showError("X должен быть числом"); return; }
        try { z = Integer.parseInt(fZ.method_1882().trim()); } catch (NumberFormatException e) { showError("Z должен быть числом"); return; }
        // The title rule for "markers" is checked before the general rule. For "player_ad", either
        // a title or a description is enough.
        if ("markers".equals(setId) && title.isEmpty()) { showError("Название обязательно для метки"); return; }
        if (desc.isEmpty() && title.isEmpty()) { showError("Заполните название или описание"); return; }
        String world = MapClientState.worldName;
        // markerId is null in create mode. The height is always sent as 64.0, since the form has
        // no Y field.
        MapDataFetcher.sendAdminSave(setId, markerId, world, title, selectedIcon, desc, x, 64.0, z);
        // The screen closes right after dispatch, so errors reported later by the save call are
        // not shown in this form.
        method_25419();
    }

    private void showError(String msg) {
        formError = msg;
        formErrorAtMs = System.currentTimeMillis();
    }

    private void confirmDelete() {
        // This is reached only from the Delete button, which exists only when markerId is set. It
        // falls back to closing the editor.
        if (markerId == null) { method_25419(); return; }
        String title = fTitle.method_1882().trim();
        // An emptied title field makes the confirmation show the marker id instead.
        if (title.isEmpty()) title = markerId;
        // The confirmation screen receives this editor's parent, so leaving it returns past the
        // editor.
        class_310.method_1551().method_1507(new ConfirmDeleteScreen(parent, setId, markerId, title));
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    public String getSetId() { return setId; }
    public String getMarkerId() { return markerId; }
    public String getSelectedIcon() { return selectedIcon; }
}
