/*
 * Edits one map area's label, description, layer, fill and line colours, opacities and stroke
 * weight. The area is either found in MapClientState's cache or built from geometry the caller
 * hands in. Both constructors settle the initial values and copy them into the selected fields,
 * which the form then changes. method_25426 places the panel and text fields; method_25394 draws
 * chips, palettes and a preview from offsets that method_25402 recomputes for hit-testing, so any
 * layout change must be made in both. Saving sends the selected values through
 * MapDataFetcher.sendAdminSaveArea, and deleting hands off to ConfirmDeleteScreen.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.map.MapClientState;
import com.daldelin.oblik.map.MapDataFetcher;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Full area editor — create new or edit existing. Layers (marker vs player-ad)
 * are chip switches, fill + line colors have preset palettes plus opacity
 * presets, stroke weight has its own preset row, and the form is seeded from
 * the local cache when editing.
 */
public class AreaEditorScreen extends class_437 {

    // ── Theme colors ────────────────────────────────────────────
    private static final int BG_PANEL   = 0xFF2C2419;
    private static final int BG_INPUT   = 0xFF1A1611;
    private static final int BORDER     = 0xFF76685D;
    private static final int BORDER_ACC = 0xFFD4B888;
    private static final int TEXT_HDR   = 0xFFD4B888;
    private static final int TEXT_HDR_AD= 0xFFCE9A63;
    private static final int TEXT_LIGHT = 0xFFE6D4BA;
    private static final int TEXT_DIM   = 0xFF8A7559;

    // Palette offered to admins.
    private static final int[] COLORS = {
        0xE85050, 0xE89050, 0xE8C050, 0x60C060, 0x60A0E8, 0x5070C0, 0xA060C0,
        0xE060A0, 0x8B6914, 0xC0A070, 0xE6E6E6, 0x505050
    };
    /**
     * Only the fill row shows these buttons, so the line opacity keeps its initial or cached
     * value. A stored value must lie within 0.02 of a preset for that button to show as chosen.
     */
    private static final double[] OPACITY_PRESETS = { 0.10, 0.25, 0.50, 0.75, 1.00 };
    /**
     * Weights are matched exactly against selectedWeight. A cached weight such as 4 leaves every
     * button unchosen, and 4 is still what gets saved unless a button is clicked.
     */
    private static final int[]  WEIGHT_PRESETS    = { 1, 2, 3, 5, 8 };

    private final class_437 parent;

    /**
     * Only "markers" and "player_ad" light up a chip. Any other id passed in is kept, and later
     * saved, until a chip is clicked.
     */
    private String setId;                  // mutable so the chip toggle can flip it
    /**
     * Also decides whether a delete button is built and which title is drawn.
     */
    private final String areaId;           // null for new

    // Geometry (immutable — copied from the existing area or supplied by the caller)
    private final double[] xs, zs;
    /**
     * Set to 64 whenever the area is new or missing from the cache; otherwise it is the cached
     * topY.
     */
    private final double ytop;

    private String initialLabel, initialDesc;
    /**
     * Defaults for new areas and for areas missing from the cache. 0x60C060 is a palette entry,
     * but 0x2E5E30 is not, so no line swatch shows as chosen at first.
     */
    private int    initialFillColor = 0x60C060, initialLineColor = 0x2E5E30;
    private int    initialWeight = 3;
    private double initialFillOpa = 0.25, initialLineOpa = 0.90;

    // Selected values shown on the widget UI
    private int    selectedFill, selectedLine, selectedWeight;
    private double selectedFillOpa, selectedLineOpa;

    private class_342 fLabel, fDesc;
    private class_4185 btnSave, btnCancel, btnDelete;

    /**
     * Computed in method_25426 and read by both render and click handling, so the two agree only
     * while they derive offsets the same way.
     */
    private int panelX, panelY, panelW, panelH;
    private String formError = "";
    /**
     * Render shows formError for 3000 ms after formErrorAtMs. After that it is ignored, though it
     * still holds its text.
     */
    private long   formErrorAtMs = 0;

    private static final int SWATCH = 12;
    private static final int SWATCH_GAP = 2;

    // ── Constructor: editing an existing area ──────────────────
    public AreaEditorScreen(class_437 parent, String setId, String areaId) {
        super(class_2561.method_43470("Редактирование области"));
        this.parent = parent;
        this.setId = setId;
        this.areaId = areaId;

        // Looks the area up by set and id. The geometry arrays are cloned, so later changes to the
        // cached arrays do not reach what gets saved.
        MapClientState.Area area = findArea(setId, areaId);
        if (area != null) {
            this.xs = area.xs.clone();
            this.zs = area.zs.clone();
            this.ytop = area.topY;
            this.initialLabel     = area.label == null ? "" : stripHtml(area.label);
            this.initialDesc      = area.desc  == null ? "" : stripHtml(area.desc);
            // Alpha is masked off because opacity is kept separately. For example, 0x80E85050
            // becomes 0xE85050, which matches the first palette swatch.
            this.initialFillColor = area.fillColor & 0x00FFFFFF;
            this.initialLineColor = area.lineColor & 0x00FFFFFF;
            // A stored weight of 0 or below becomes 1.
            this.initialWeight    = Math.max(1, area.lineWeight);
            this.initialFillOpa   = area.fillOpacity;
            this.initialLineOpa   = area.lineOpacity;
        } else {
            // Area not found in the local cache — empty geometry, blank fields.
            this.xs = new double[0]; this.zs = new double[0]; this.ytop = 64;
            this.initialLabel = ""; this.initialDesc = "";
        }
        this.selectedFill     = initialFillColor;
        this.selectedLine     = initialLineColor;
        this.selectedWeight   = initialWeight;
        this.selectedFillOpa  = initialFillOpa;
        this.selectedLineOpa  = initialLineOpa;
    }

    // ── Constructor: creating a new area from supplied geometry ──
    public AreaEditorScreen(class_437 parent, String setId, String worldName,
                             double[] xs, double[] zs) {
        super(class_2561.method_43470("Новая область"));
        this.parent = parent;
        this.setId = setId;
        this.areaId = null;
        // The caller's arrays are stored as given, not cloned, so any change the caller makes to
        // them afterwards reaches the saved geometry.
        this.xs = xs; this.zs = zs;
        this.ytop = 64;

        this.selectedFill    = initialFillColor;
        this.selectedLine    = initialLineColor;
        this.selectedWeight  = initialWeight;
        this.selectedFillOpa = initialFillOpa;
        this.selectedLineOpa = initialLineOpa;
        this.initialLabel = "";
        this.initialDesc  = "";
    }

    /**
     * Scans the set's list in order. Returns null when the set has no list or no id matches, and
     * the editing constructor then falls back to blank fields.
     */
    private static MapClientState.Area findArea(String setId, String id) {
        List<MapClientState.Area> list = MapClientState.areas.get(setId);
        if (list == null) return null;
        for (MapClientState.Area a : list) if (a.id.equals(id)) return a;
        return null;
    }

    /**
     * Turns stored markup into plain text for the single-line fields. For example, "<b>Mine</b>
     * &amp; co" becomes "Mine & co".
     */
    private static String stripHtml(String s) {
        if (s == null) return "";
        // Tags are removed first, and &amp; is decoded last so text like "&amp;lt;" becomes "&lt;"
        // rather than "<".
        return s.replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    // ── Layout ──────────────────────────────────────────────────
    @Override
    protected void method_25426() {
        // The panel is at most 460 by 330 and keeps a 20-pixel margin on each side in smaller
        // windows. For example, a 400-wide window gives panelW 360 and panelX 20.
        panelW = Math.min(460, field_22789 - 40);
        panelH = Math.min(330, field_22790 - 40);
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        int fieldX = panelX + 14;
        int fieldW = panelW - 28;

        // The text fields sit at fixed offsets 66 and 100 below the panel top. The palette rows in
        // render and in click handling are placed from fDesc's y, so moving fDesc moves them as
        // well.
        fLabel = new class_342(field_22793, fieldX, panelY + 66, fieldW, 16,
                class_2561.method_43470("Название"));
        fLabel.method_1880(80);
        fLabel.method_1852(initialLabel);
        method_37063(fLabel);

        fDesc = new class_342(field_22793, fieldX, panelY + 100, fieldW, 16,
                class_2561.method_43470("Описание"));
        fDesc.method_1880(500);
        fDesc.method_1852(initialDesc);
        method_37063(fDesc);

        // Buttons sit 28 pixels above the panel bottom: cancel at the left, delete 86 pixels right
        // of it, save against the right edge.
        int btnY = panelY + panelH - 28;
        btnCancel = class_4185.method_46430(class_2561.method_43470("Отмена"),
                        b -> method_25419())
                .method_46434(panelX + 14, btnY, 80, 20).method_46431();
        method_37063(btnCancel);

        btnSave = class_4185.method_46430(class_2561.method_43470("Сохранить"),
                        b -> save())
                .method_46434(panelX + panelW - 14 - 100, btnY, 100, 20).method_46431();
        method_37063(btnSave);

        // Delete is built only when editing, since a new area has nothing to remove.
        if (areaId != null) {
            btnDelete = class_4185.method_46430(class_2561.method_43470("Удалить"),
                            b -> confirmDelete())
                    .method_46434(panelX + 14 + 86, btnY, 84, 20).method_46431();
            method_37063(btnDelete);
        }
    }

    // ── Render ──────────────────────────────────────────────────
    // The parent and the dim overlay stand for the background: super.method_25394 draws none over the panel.
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        if (parent != null) {
            // The parent is drawn with the mouse at -1,-1 so that nothing behind the overlay
            // reacts to the real pointer position.
            parent.method_25394(g, -1, -1, delta);
        }
        g.method_25294(0, 0, field_22789, field_22790, 0xA0000000);

        // Draws a shadow shifted 2 to 3 pixels down, then the panel body, the accent border and a
        // faint highlight along the top edge.
        g.method_25294(panelX - 1, panelY + 2, panelX + panelW + 1, panelY + panelH + 3, 0x80000000);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, BG_PANEL);
        drawBorder(g, panelX, panelY, panelX + panelW, panelY + panelH, BORDER_ACC);
        g.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 2, 0x28FFFFFF);

        String title = areaId == null ? "➕ Новая область" : "✎ Редактирование области";
        g.method_51433(field_22793, title, panelX + 14, panelY + 10, TEXT_HDR, false);
        g.method_25294(panelX + 14, panelY + 24, panelX + panelW - 14, panelY + 25, 0x66584636);

        // The error is right-aligned in the title row and disappears 3 seconds after save sets it.
        if (!formError.isEmpty() && System.currentTimeMillis() - formErrorAtMs < 3000) {
            int ew = field_22793.method_1727(formError);
            g.method_51433(field_22793, formError, panelX + panelW - 14 - ew, panelY + 10, 0xFFFF8080, false);
        }

        // ─ Layer chips ────────────────────────────────────────
        int chipY = panelY + 40;
        // Two equal chips with a 6-pixel gap fill the width inside the 14-pixel insets. For
        // example, panelW 460 gives chipW 213. method_25402 repeats this arithmetic.
        int chipW = (panelW - 28 - 6) / 2;
        drawChip(g, panelX + 14, chipY, chipW, 18, "Метка",
                "markers".equals(setId), false, mouseX, mouseY);
        drawChip(g, panelX + 14 + chipW + 6, chipY, chipW, 18, "Объявление",
                "player_ad".equals(setId), true, mouseX, mouseY);

        // Labels for fields
        g.method_51433(field_22793, "Название", panelX + 14, panelY + 62 - 8, TEXT_DIM, false);
        g.method_51433(field_22793, "Описание", panelX + 14, fDesc.method_46427() - 10, TEXT_DIM, false);

        // ─ Palette row: fill ────────────────────────────────
        int cy = fDesc.method_46427() + 24;
        g.method_51433(field_22793, "Заливка", panelX + 14, cy, TEXT_DIM, false);
        drawColorPalette(g, panelX + 14, cy + 10, mouseX, mouseY, true);
        // The presets start after 12 swatches on a 14-pixel step plus 8 pixels of spacing, which
        // is 176 pixels right of the palette.
        drawOpacityPresets(g, panelX + 14 + COLORS.length * 14 + 8, cy + 10, mouseX, mouseY, true);

        // ─ Palette row: line ────────────────────────────────
        int cy2 = cy + 30;
        g.method_51433(field_22793, "Контур", panelX + 14, cy2, TEXT_DIM, false);
        drawColorPalette(g, panelX + 14, cy2 + 10, mouseX, mouseY, false);
        drawWeightPresets(g, panelX + 14 + COLORS.length * 14 + 8, cy2 + 10, mouseX, mouseY);

        // ─ Geometry summary + live preview swatch ─────────
        int cy3 = cy2 + 32;
        String geom = xs.length + " точек";
        g.method_51433(field_22793, geom, panelX + 14, cy3, TEXT_DIM, false);
        // Preview chip on the right
        int pvX = panelX + panelW - 14 - 120;
        int pvY = cy3 - 2;
        int pvW = 120, pvH = 24;
        g.method_25294(pvX, pvY, pvX + pvW, pvY + pvH, BG_INPUT);
        // Opacity is scaled to an alpha byte. For example, 0.25 gives 63 (0x3F), so fill 0x60C060
        // becomes 0x3F60C060. At 1.0, 255 shifted into the top byte gives a negative int with the
        // intended bits.
        int fillArgb = ((int)(selectedFillOpa * 255) << 24) | (selectedFill & 0xFFFFFF);
        g.method_25294(pvX + 2, pvY + 2, pvX + pvW - 2, pvY + pvH - 2, fillArgb);
        int lineArgb = ((int)(selectedLineOpa * 255) << 24) | (selectedLine & 0xFFFFFF);
        // The weight is drawn as that many nested one-pixel borders stepping inward.
        drawThickBorder(g, pvX + 2, pvY + 2, pvX + pvW - 2, pvY + pvH - 2, lineArgb, selectedWeight);

        // Called last so that whatever the superclass draws lands on top of the panel.
        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void drawChip(class_332 g, int x, int y, int w, int h,
                           String label, boolean selected, boolean isAd, int mx, int my) {
        // The hover test uses half-open ranges, the same ones the click code tests.
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        // A selected chip gets a translucent tint of its accent colour, and the ad chip uses its
        // own warmer tone.
        int bg = selected ? (isAd ? 0x44CE9A63 : 0x44D4B888)
                : (hov ? 0xFF3A2D20 : BG_INPUT);
        int border = selected ? (isAd ? TEXT_HDR_AD : BORDER_ACC) : BORDER;
        g.method_25294(x, y, x + w, y + h, bg);
        drawBorder(g, x, y, x + w, y + h, border);
        int textColor = selected ? (isAd ? TEXT_HDR_AD : TEXT_HDR)
                : (hov ? TEXT_LIGHT : TEXT_DIM);
        int tw = field_22793.method_1727(label);
        // Centres the label; (h - 8) / 2 assumes text 8 pixels tall.
        g.method_51433(field_22793, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, false);
    }

    private void drawColorPalette(class_332 g, int x, int y, int mx, int my, boolean isFill) {
        int selected = isFill ? selectedFill : selectedLine;
        for (int i = 0; i < COLORS.length; i++) {
            int cx = x + i * 14;
            // Only RGB is compared, so a selection that carries alpha still finds its swatch.
            boolean chosen = (COLORS[i] & 0x00FFFFFF) == (selected & 0x00FFFFFF);
            boolean hov = mx >= cx && mx < cx + 12 && my >= y && my < y + 12;
            // Palette entries carry no alpha, so full opacity is ORed in for the swatch itself.
            g.method_25294(cx, y, cx + 12, y + 12, 0xFF000000 | COLORS[i]);
            if (chosen) drawBorder(g, cx - 1, y - 1, cx + 12 + 1, y + 12 + 1, BORDER_ACC);
            else if (hov) drawBorder(g, cx, y, cx + 12, y + 12, 0xFFFFFFFF);
        }
    }

    private void drawOpacityPresets(class_332 g, int x, int y, int mx, int my, boolean isFill) {
        double cur = isFill ? selectedFillOpa : selectedLineOpa;
        int bw = 20, gap = 2;
        for (int i = 0; i < OPACITY_PRESETS.length; i++) {
            int cx = x + i * (bw + gap);
            // The 0.02 tolerance absorbs small drift such as a stored 0.249, while a value like
            // 0.30 marks no button.
            boolean chosen = Math.abs(OPACITY_PRESETS[i] - cur) < 0.02;
            boolean hov = mx >= cx && mx < cx + bw && my >= y && my < y + 12;
            int bg = chosen ? 0xFF584029 : (hov ? 0xFF3A2D20 : BG_INPUT);
            g.method_25294(cx, y, cx + bw, y + 12, bg);
            drawBorder(g, cx, y, cx + bw, y + 12, chosen ? BORDER_ACC : BORDER);
            // For example, 0.10 is shown as "10%".
            String s = (int)Math.round(OPACITY_PRESETS[i] * 100) + "%";
            int tw = field_22793.method_1727(s);
            g.method_51433(field_22793, s, cx + (bw - tw) / 2, y + 2,
                    chosen ? TEXT_HDR : TEXT_DIM, false);
        }
    }

    private void drawWeightPresets(class_332 g, int x, int y, int mx, int my) {
        int bw = 20, gap = 2;
        for (int i = 0; i < WEIGHT_PRESETS.length; i++) {
            int cx = x + i * (bw + gap);
            boolean chosen = WEIGHT_PRESETS[i] == selectedWeight;
            boolean hov = mx >= cx && mx < cx + bw && my >= y && my < y + 12;
            int bg = chosen ? 0xFF584029 : (hov ? 0xFF3A2D20 : BG_INPUT);
            g.method_25294(cx, y, cx + bw, y + 12, bg);
            drawBorder(g, cx, y, cx + bw, y + 12, chosen ? BORDER_ACC : BORDER);
            String s = String.valueOf(WEIGHT_PRESETS[i]);
            int tw = field_22793.method_1727(s);
            g.method_51433(field_22793, s, cx + (bw - tw) / 2, y + 2,
                    chosen ? TEXT_HDR : TEXT_DIM, false);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons, and clicks that hit nothing, fall through
        // to super.
        if (button == 0) {
            int mx = (int) mouseX, my = (int) mouseY;
            // Layer chips (same layout as in render)
            int chipY = panelY + 40;
            int chipW = (panelW - 28 - 6) / 2;
            // A chip click only changes setId; the chosen layer takes effect when save sends it.
            if (my >= chipY && my < chipY + 18) {
                if (mx >= panelX + 14 && mx < panelX + 14 + chipW) {
                    setId = "markers"; return true;
                }
                if (mx >= panelX + 14 + chipW + 6 && mx < panelX + 14 + chipW + 6 + chipW) {
                    setId = "player_ad"; return true;
                }
            }
            // Palette / opacity / weight clicks
            int cy = fDesc.method_46427() + 24;
            int cy2 = cy + 30;
            int palX = panelX + 14;
            int presetsX = palX + COLORS.length * 14 + 8;
            if (pickColor(mx, my, palX, cy + 10, true)) return true;
            if (pickOpacity(mx, my, presetsX, cy + 10, true)) return true;
            if (pickColor(mx, my, palX, cy2 + 10, false)) return true;
            if (pickWeight(mx, my, presetsX, cy2 + 10)) return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Each hit box is 12 pixels wide on a 14-pixel step, so the 2-pixel gaps select nothing. For
     * example, an offset of 15 hits index 1, while 13 hits none.
     */
    private boolean pickColor(int mx, int my, int x, int y, boolean isFill) {
        for (int i = 0; i < COLORS.length; i++) {
            int cx = x + i * 14;
            if (mx >= cx && mx < cx + 12 && my >= y && my < y + 12) {
                // Stores the palette value as it is, without alpha.
                if (isFill) selectedFill = COLORS[i];
                else        selectedLine = COLORS[i];
                return true;
            }
        }
        return false;
    }

    /**
     * Buttons are 20 pixels wide on a 22-pixel step, matching drawOpacityPresets so clicks land
     * where the buttons are drawn.
     */
    private boolean pickOpacity(int mx, int my, int x, int y, boolean isFill) {
        int bw = 20, gap = 2;
        for (int i = 0; i < OPACITY_PRESETS.length; i++) {
            int cx = x + i * (bw + gap);
            if (mx >= cx && mx < cx + bw && my >= y && my < y + 12) {
                if (isFill) selectedFillOpa = OPACITY_PRESETS[i];
                else        selectedLineOpa = OPACITY_PRESETS[i];
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same 20-wide, 22-step geometry as drawWeightPresets.
     */
    private boolean pickWeight(int mx, int my, int x, int y) {
        int bw = 20, gap = 2;
        for (int i = 0; i < WEIGHT_PRESETS.length; i++) {
            int cx = x + i * (bw + gap);
            if (mx >= cx && mx < cx + bw && my >= y && my < y + 12) {
                selectedWeight = WEIGHT_PRESETS[i];
                return true;
            }
        }
        return false;
    }

    /**
     * Draws four one-pixel edges on the inside of x1..x2 by y1..y2, with the right and bottom
     * bounds exclusive.
     */
    private static void drawBorder(class_332 g, int x1, int y1, int x2, int y2, int color) {
        g.method_25294(x1, y1, x2, y1 + 1, color);
        g.method_25294(x1, y2 - 1, x2, y2, color);
        g.method_25294(x1, y1, x1 + 1, y2, color);
        g.method_25294(x2 - 1, y1, x2, y2, color);
    }
    private static void drawThickBorder(class_332 g, int x1, int y1, int x2, int y2, int color, int weight) {
        // Each pass shrinks the rectangle by one pixel per side. For example, weight 3 on the
        // 116x20 preview draws rings at insets 0, 1 and 2.
        for (int i = 0; i < weight; i++) drawBorder(g, x1 + i, y1 + i, x2 - i, y2 - i, color);
    }

    private void save() {
        String label = fLabel.method_1882().trim();
        String desc  = fDesc.method_1882().trim();
        // Fewer than three points cannot form a polygon, so save stops with an error and the
        // screen stays open.
        if (xs.length < 3) {
            formError = "Нужно минимум 3 точки";
            formErrorAtMs = System.currentTimeMillis();
            return;
        }
        // The world name comes from the shared client state, not from the constructor.
        String world = MapClientState.worldName;
        // A null areaId marks a new area. Colours are sent without alpha, with opacities passed
        // separately.
        MapDataFetcher.sendAdminSaveArea(setId, areaId, world, label, desc,
                xs, zs, ytop,
                selectedFill, selectedLine, selectedWeight,
                selectedFillOpa, selectedLineOpa);
        // The screen closes right after sending, without waiting for any reply.
        method_25419();
    }

    private void confirmDelete() {
        if (areaId == null) { method_25419(); return; }
        String title = fLabel.method_1882().trim();
        // Falls back to the id so the confirmation screen always has a name to show.
        if (title.isEmpty()) title = areaId;
        // The confirmation screen replaces this editor and receives parent rather than this
        // screen.
        class_310.method_1551().method_1507(new ConfirmDeleteScreen(
                parent, setId, areaId, title, true));
    }

    @Override
    public void method_25419() {
        // Closing switches straight to parent, so unsaved edits are dropped.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key code, routed to the same close path.
        if (keyCode == 256) { method_25419(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
