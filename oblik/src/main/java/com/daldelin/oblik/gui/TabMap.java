/*
 * Draws and drives the map tab: a pan-and-zoom view of map tiles from MapTileCache with area
 * polygons, markers and the player, plus a sidebar that lists the "markers" or "player_ad" set
 * and, for admins, offers editing actions. Each frame renderBackgroundLayer runs first: it
 * advances any pan animation, freezes zoom and offsets into frameView, and draws tiles and areas.
 * render then draws the sidebar, the toggle, the map overlay, the queued labels and the context
 * menu, all reading that same frameView. Shared data comes from the static MapClientState,
 * MapTileCache and MapDataFetcher, while pan, zoom, hover, pin, draft and menu state live in
 * instance fields. Mouse handlers hit-test against the rowLayout built by the latest
 * renderSidebar, and they recompute map and sidebar geometry from the regions table with the same
 * formulas the renderers use.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.map.MapAreaGeometry;
import com.daldelin.oblik.map.MapClientState;
import com.daldelin.oblik.map.MapDataFetcher;
import com.daldelin.oblik.map.MapTileCache;
import com.daldelin.oblik.map.MapTileGeometry;
import com.daldelin.oblik.map.MapViewSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1041;
import net.minecraft.class_1044;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Вкладка карты: тайлы, метки, области и сайдбар со списками меток и объявлений.
 */
public class TabMap implements OblikTabPanel {
    /**
     * Layout table with one row per element, up to four ints per row. Row 0 is the map rectangle
     * and row 1 the sidebar rectangle, both relative to the panel origin (l, t). Row 4 is the time
     * box offset from the map origin, row 5 the sidebar insets (top, side, bottom), row 6 the tab
     * background padding, and rows 7 and 8 the positions of the areas toggle and the admin banner.
     * The table is static and not final, so renderDebug and copyJson read whatever values it holds
     * at that moment.
     */
    static int[][] regions = new int[][]{
        {58, 168, 396, 208},
        {-120, 172, 170, 195},
        {4, 4, 96, 0},
        {4, 106, 90, 0},
        {160, 6, 0, 0},
        {12, 6, 1, 0},
        {2, 4, 0, 0},
        {67, 350, 0, 0},
        {149, 383, 0, 0}
    };

    /**
     * Names parallel to the rows of regions, by index. copyJson uses them as JSON keys, and
     * renderDebug prints the selected one in its header.
     */
    static final String[] ELEM_NAMES = {
        "MAP_STAGE","SIDEBAR","FRAME_COMMON","FRAME_AD",
        "TIME_POS","SB_INSET","TAB_BG","AREAS_TOGGLE","ADMIN_BANNER"
    };
    /**
     * Five column labels for each regions row; "_" marks a column the row does not use.
     * renderDebug writes these texts onto the five TabCharacter.lblBtns buttons.
     */
    static final String[][] PARAM_LABELS = {
        {"X","Y","W","H","_"},{"X","Y","W","H","_"},
        {"rX","rY","H","_","_"},{"rX","rY","H","_","_"},
        {"rX","rY","_","_","_"},{"Top","Side","Bot","_","_"},
        {"Top","Bot","_","_","_"},{"X","Y","_","_","_"},
        {"X","Y","_","_","_"}
    };
    /**
     * Number of meaningful columns in each regions row. copyJson emits only this many values, and
     * renderDebug labels every column from this count up to five as "_".
     */
    static final int[] PARAM_COUNT = {4, 4, 3, 3, 2, 3, 2, 2, 2};

    /**
     * Index of the regions row that renderDebug highlights with a white border; renderDebug resets
     * it to 0 whenever it falls outside the table.
     */
    static int debugElem = 0;

    public static boolean showDebugOverlay = true;

    /**
     * The side inset is applied on both the left and the right, so the inner sidebar width is the
     * sidebar width minus twice this value.
     */
    private static int insetTop()    { return regions[5][0]; }
    private static int insetSide()   { return regions[5][1]; }
    private static int insetBottom() { return regions[5][2]; }

    /**
     * The whole texture is stretched over the sidebar rectangle: SIDEBAR_TEX_W and SIDEBAR_TEX_H
     * are passed both as the source region and as the full texture size, so nothing is cropped.
     */
    private static final class_2960 SIDEBAR_FRAME_TEX =
        class_2960.method_60655("votiveoblik", "textures/gui/crafting_window.png");
    private static final int SIDEBAR_TEX_W = 140;
    private static final int SIDEBAR_TEX_H = 205;

    // === Zoom / pan ===
    private double zoomLevel = -1.0;
    /**
     * zoomLevel is a base-2 exponent: the drawing scale is 2^zoomLevel, so the range -5..2 spans
     * scales from 1/32 to 4. Each scroll notch changes zoomLevel by amount × 0.25.
     */
    private static final double ZOOM_STEP = 0.25, ZOOM_MIN = -5.0, ZOOM_MAX = 2.0;
    /**
     * Pan offset in screen pixels that is already multiplied by the scale: the map pixel shown at
     * the centre is the world-centre pixel minus offset/scale. Zero therefore centres the view on
     * worldCenterX/Y/Z.
     */
    private double offsetX = 0, offsetY = 0;
    /**
     * Set by a left click on empty map space and cleared by mouseReleased; mouseDragged pans only
     * while it is true.
     */
    private boolean dragging = false;
    /**
     * Mouse position and pan offset captured at drag start, so each drag event sets the offset
     * from the total mouse movement rather than adding per-event deltas.
     */
    private double dragStartX, dragStartY;
    private double dragStartOX, dragStartOY;

    private boolean fetcherStarted = false;
    /**
     * Per-frame view snapshot rebuilt in renderBackgroundLayer. The tile, area, marker, player and
     * draft drawing read scale, viewX, viewY and worldToPixel from it, so every layer of one frame
     * uses the same zoom and offset even while an animation is running.
     */
    private MapViewSnapshot frameView = new MapViewSnapshot(
        -1.0, 0, 0, 0, 64.0, 0, null);
    // Кэш триангуляции полигонов областей
    private final Map<MapClientState.Area, double[]> areaTriangles = new WeakHashMap<>();

    // ── Маркеры: активный сайдбар ───────────────────────────────────────
    private int activeSet = 0;
    /**
     * Sidebar list scroll in pixels. renderSidebar and mouseScrolled both clamp it to 0..(content
     * height − list height).
     */
    private int scrollY = 0;
    /**
     * A marker id is only compared together with its set id, because the "markers" and "player_ad"
     * sets are looked up separately and may hold equal ids.
     */
    private String hoveredMarkerId = null;
    private String hoveredSetId    = null;
    /**
     * Pinned marker: clicking a row or map icon sets it, clicking again clears it. While it is
     * set, sidebar hover changes no longer pan the map.
     */
    private String pinnedMarkerId = null;
    private String pinnedSetId    = null;

    /**
     * "Home" view: the offsets and zoom last set by the user through dragging or scrolling
     * (rememberHome). Hover animations zoom to homeZoom, and leaving or unpinning animates back
     * here.
     */
    private double homeOx = 0, homeOy = 0, homeZoom = -1.0;
    /**
     * Animation state used by tickPanAnimation: it interpolates offsetX, offsetY and zoomLevel
     * from the from-values to the to-values over animDurationMs, starting at animStartMs.
     */
    private boolean animActive = false;
    private long animStartMs = 0, animDurationMs = 420;
    private double animFromOx, animFromOy, animFromZoom;
    private double animToOx, animToOy, animToZoom;
    /**
     * Durations in milliseconds for a hover pan (and for centring on an area), the return home,
     * and a pin pan.
     */
    private static final long ANIM_TO_MARKER_MS = 720;
    private static final long ANIM_TO_HOME_MS   = 900;
    private static final long ANIM_PIN_MS       = 820;

    /**
     * Colours are packed ARGB in signed int form. The _AD variants are used whenever the
     * "player_ad" tab is active.
     */
    private static final int SB_BG_DARK    = -13685719;
    private static final int SB_DIVIDER    = 1718969687;
    private static final int SB_HOVER_BG     = 585028808;
    private static final int SB_HOVER_BG_AD  = 580487286;
    private static final int SB_PIN_BG       = 986563254;
    private static final int SB_PIN_BG_AD    = 983140470;
    private static final int SB_STRIPE       = -2173752;
    private static final int SB_STRIPE_AD    = -6715274;
    private static final int SB_STRIPE_DIM   = 2024448147;
    private static final int SB_STRIPE_DIM_AD= 2020959831;
    private static final int TAB_BG_INACTIVE = -14146271;
    private static final int TAB_BG_ACTIVE   = -12699084;
    private static final int TAB_SEP         = -14540254;
    private static final int TEXT_HDR        = -2173752;
    private static final int TEXT_HDR_AD     = -1911612;
    private static final int TEXT_LIGHT      = -3292490;
    private static final int TEXT_DIM        = -8228255;
    private static final int TEXT_COORD      = -9017251;
    private static final int TEXT_MID        = -6715274;

    /**
     * Background and border colours shared by the floating boxes drawn over the map: time, toggle,
     * banner and player label.
     */
    private static final int OVERLAY_BG       = -400416222;
    private static final int OVERLAY_BORDER   = -9017251;

    /**
     * Width in map pixels of one tile at step 1. drawTile also passes it as the source texture
     * size, so each tile image is drawn whole.
     */
    private static final int TILE_NATIVE_W = 128;
    /**
     * Coarsest tile step: renderMapTiles doubles the step from 1 up to this value (1, 2, 4) when
     * too many tiles would be visible.
     */
    private static final int MAX_TILE_STEP = 4;
    /**
     * Tile bounds of the previous frame. Integer.MIN_VALUE in lastVtL means no frame has been
     * drawn yet, so the first frame never clears the tile queue.
     */
    private int lastVtL = Integer.MIN_VALUE, lastVtR, lastVtT, lastVtB;

    /**
     * Height taken from the bottom of the sidebar list when the admin footer buttons are shown.
     * renderSidebar, footerButtonBounds and mouseScrolled must all subtract the same amount.
     */
    private static final int FOOTER_H = 22;

    // ── init ────────────────────────────────────────────────────────────
    @Override public void init(OblikScreen screen) {
        // init is called every frame from both render passes. This flag makes the areas reset
        // happen once per instance only. start() does nothing while the fetcher runs, so calling
        // it every time restarts the fetcher that OblikScreen removal stopped when a child screen
        // (marker or area editor) opened over this screen and returned to it.
        if (!fetcherStarted) {
            MapClientState.showAreas = false;  // прячем области по умолчанию
            fetcherStarted = true;
        }
        MapDataFetcher.start();
    }

    /**
     * Перечитывает с сервера свежие метки; зум и пан не трогает.
     */
    public void onOpen() {
        // Only the marker data is refreshed; zoomLevel, the offsets, the pin and the scroll
        // position are left as they were.
        MapDataFetcher.refreshMarkers();
    }

    public void renderBackgroundLayer(
        class_332 d, int l, int t, int mx, int my, OblikScreen s) {
        // Runs init before anything else, so the fetcher is started even when this pass is the
        // first to draw the tab.
        init(s);
        // The animation is advanced before the snapshot, so this frame's frameView already holds
        // the interpolated offset and zoom, and render() later in the same frame sees identical
        // values.
        tickPanAnimation();
        // Copies the live zoom, offsets, world centre and worldToMap into an immutable view for
        // this frame. Hit tests such as pickMarker and screenToWorld instead recompute from the
        // live fields.
        frameView = new MapViewSnapshot(zoomLevel, offsetX, offsetY,
            MapClientState.worldCenterX, MapClientState.worldCenterY,
            MapClientState.worldCenterZ, MapClientState.worldToMap);
        int[] mapR = regions[0];
        int mapX = l + mapR[0], mapY = t + mapR[1], mapW = mapR[2], mapH = mapR[3];
        // Tiles and, when enabled, area polygons are drawn here, beneath everything render() draws
        // afterwards.
        renderMapTiles(d, mapX, mapY, mapW, mapH, mx, my);
    }

    @Override public void render(class_332 d, int l, int t, int mx, int my, OblikScreen s) {
        init(s);
        // MapTileCache.drainPendingDestroy runs once per render pass, before any tile or icon of
        // this pass is requested.
        MapTileCache.drainPendingDestroy();
        int[] mapR = regions[0], sbR = regions[1];
        int mapX = l + mapR[0],  mapY = t + mapR[1],  mapW = mapR[2], mapH = mapR[3];
        int sbX  = l + sbR[0],   sbY  = t + sbR[1],   sbW  = sbR[2],  sbH  = sbR[3];

        // The sidebar is drawn first because it rebuilds rowLayout and calls updateSidebarHover,
        // which may start a pan that takes effect from the next frame's snapshot.
        renderSidebar(d, sbX, sbY, sbW, sbH, mx, my);
        renderAreasToggle(d, l, t, mx, my);
        if (MapClientState.isAdmin) {
            drawAdminBanner(d, l, t);
        }
        // The map overlay goes after the sidebar and toggle, and the context menu comes last so it
        // covers both the map and the sidebar.
        renderMapOverlay(d, mapX, mapY, mapW, mapH, mx, my);
        if (isCtxOpen()) renderCtxMenu(d, mx, my);
    }

    /**
     * DRAWING means left clicks on the map append points to areaDraftPoints instead of picking
     * markers or starting a drag. The footer button, a right click with no points,
     * cancelAreaDraftIfDrawing and finishAreaDraftIfDrawing return the mode to IDLE.
     */
    private enum AreaDraftMode { IDLE, DRAWING }
    private AreaDraftMode areaDraftMode = AreaDraftMode.IDLE;
    /**
     * Each entry is {worldX, worldZ} produced by screenToWorld at the click position, in click
     * order; drawAreaDraft numbers them from 1.
     */
    private final List<double[]> areaDraftPoints = new ArrayList<>();
    /**
     * Set id taken from the active tab when drawing starts; finishAreaDraftIfDrawing passes it to
     * AreaEditorScreen.
     */
    private String areaDraftSetId = "markers";

    /**
     * Edit and delete buttons are 12 by 12 with a 2 pixel gap. renderRow and rowActionBounds place
     * them with the same formula.
     */
    private static final int ROW_BTN_SIZE = 12;
    private static final int ROW_BTN_GAP  = 2;

    // ── Вертикальная сетка ──
    private static final int ROW_TOP_PAD         = 3;   // отступ сверху (перед иконкой)
    /**
     * Worked row heights: a one-line title without description gives 3 + 10 + 4 = 17; two title
     * lines and two description lines give 3 + 20 + 3 + 20 + 4 = 50.
     */
    private static final int ROW_BOT_PAD         = 4;   // отступ снизу
    private static final int ROW_TITLE_LINE_H    = 10;  // той же высоты, что и строка описания
    private static final int ROW_DESC_LINE_H     = 10;  // высота одной строки описания
    private static final int ROW_TITLE_BODY_GAP  = 3;   // воздух между заголовком и описанием
    private static final int ROW_TITLE_MAX_LINES = 2;   // заголовок — максимум 2 строки
    private static final int ROW_EXPANDED_MAX_LINES = 25; // лимит строк описания у развёрнутой строки
    private static final int ROW_DESC_COMPACT_LINES = 2; // строк описания у свёрнутой строки

    /**
     * Tab strip height. Context menu rows and the title use TABS_H − 4 = 14 pixels, and the areas
     * toggle is this tall.
     */
    private static final int TABS_H = 18;

    // ── Context menu ──
    private static final class CtxItem {
        /**
         * Text drawn in the 16-pixel column before the label; renderCtxMenu draws it at x + 6 and
         * the label at x + 22.
         */
        final String icon;
        final String label;
        final Runnable action;
        /**
         * Marks destructive entries, which get red hover and text colours.
         */
        final boolean danger;
        /**
         * Separator entries have no icon, label or action and take 4 pixels of height instead of
         * 14; layout, drawing and picking all skip their labels.
         */
        final boolean sep;
        CtxItem(String icon, String label, Runnable action, boolean danger) {
            this.icon = icon; this.label = label; this.action = action; this.danger = danger; this.sep = false;
        }
        /**
         * Separator constructor; the only way to produce an item with sep set to true.
         */
        CtxItem() { this.icon = null; this.label = null; this.action = null; this.danger = false; this.sep = true; }
    }
    /**
     * Menu top-left and size. layoutCtx computes the size and moves the position so the box stays
     * on screen.
     */
    private int ctxX = 0, ctxY = 0, ctxW = 0, ctxH = 0;
    private String ctxTitle = null;
    /**
     * A null list means the menu is closed; isCtxOpen tests only this field.
     */
    private List<CtxItem> ctxItems = null;

    /**
     * The layout must run before the first render or hit test, because pickCtxItem and isInCtx
     * read the computed ctxX, ctxY, ctxW and ctxH.
     */
    private void openCtx(int x, int y, String title, List<CtxItem> items) {
        this.ctxX = x; this.ctxY = y;
        this.ctxTitle = title;
        this.ctxItems = items;
        layoutCtx();
    }
    private void closeCtx() { ctxItems = null; ctxTitle = null; }
    private boolean isCtxOpen() { return ctxItems != null; }

    /**
     * Width is at least 140, widened to fit each label plus 32 or the title plus 20. Height is 4
     * top padding, 14 for the title, 14 per item and 4 per separator, plus 4 bottom padding.
     * Example: a title, three items and one separator give 4 + 14 + 42 + 4 + 4 = 68. The box is
     * then pushed inside a 4-pixel margin: right and bottom first, then left and top, so a box
     * larger than the screen keeps its top-left at 4.
     */
    private void layoutCtx() {
        class_327 font = class_310.method_1551().field_1772;
        int w = 140;
        for (CtxItem it : ctxItems) {
            if (it.sep) continue;
            int tw = font.method_1727(it.label) + 32;
            if (tw > w) w = tw;
        }
        if (ctxTitle != null) {
            int tw = font.method_1727(ctxTitle) + 20;
            if (tw > w) w = tw;
        }
        int h = 4;
        if (ctxTitle != null) h += TABS_H - 4;
        for (CtxItem it : ctxItems) h += it.sep ? 4 : TABS_H - 4;
        h += 4;
        ctxW = w; ctxH = h;
        class_310 mc = class_310.method_1551();
        // sw and sh are the bounds used for the clamping below.
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        if (ctxX + ctxW > sw - 4) ctxX = sw - ctxW - 4;
        if (ctxY + ctxH > sh - 4) ctxY = sh - ctxH - 4;
        if (ctxX < 4) ctxX = 4;
        if (ctxY < 4) ctxY = 4;
    }

    /**
     * The vertical walk here (start at y + 4, title 14, items 14, separators 4) must stay
     * identical to pickCtxItem and layoutCtx, or clicks would hit a different item than the one
     * highlighted.
     */
    private void renderCtxMenu(class_332 d, int mx, int my) {
        if (!isCtxOpen()) return;
        class_327 font = class_310.method_1551().field_1772;
        int x = ctxX, y = ctxY, w = ctxW, h = ctxH;
        // Drop shadow: a half-transparent rectangle offset 2 pixels down and spread 2 pixels to
        // each side under the menu.
        d.method_25294(x - 2, y + 2, x + w + 2, y + h + 3, 0x80000000);
        d.method_25294(x, y, x + w, y + h, -266463214);
        drawBorder(d, x, y, x + w, y + h, TEXT_HDR);
        d.method_25294(x + 1, y + 1, x + w - 1, y + 2, 687865855);

        int cy = y + 4;
        if (ctxTitle != null) {
            drawTextShadow(font, d, ctxTitle, x + 6, cy + 2, TEXT_HDR_AD);
            cy += TABS_H - 4;
            d.method_25294(x + 4, cy, x + w - 4, cy + 1, 1717061174); // линия-разделитель
        }

        for (CtxItem it : ctxItems) {
            if (it.sep) {
                d.method_25294(x + 6, cy + 1, x + w - 6, cy + 2, 1717061174);
                cy += 4;
                continue;
            }
            int iy = cy, ih = TABS_H - 4;
            // Hover uses the same 2-pixel horizontal inset and 14-pixel row as pickCtxItem, so the
            // highlighted item is exactly the one a click runs.
            boolean hovered = mx >= x + 2 && mx < x + w - 2 &&
                my >= iy && my < iy + ih;
            if (hovered) {
                d.method_25294(x + 2, iy, x + w - 2, iy + ih,
                    it.danger ? 1153978448 : 987019400);
            }
            // Danger items keep a red tint in both states; ordinary items brighten from TEXT_LIGHT
            // to TEXT_HDR on hover.
            int baseColor = it.danger
                ? (hovered ? -20304 : -2584432)
                : (hovered ? TEXT_HDR : TEXT_LIGHT);
            drawTextShadow(font, d, it.icon, x + 6, iy + 3, baseColor);
            drawTextShadow(font, d, it.label, x + 22, iy + 3, baseColor);
            cy += ih;
        }
    }

    /** @return действие пункта под курсором или null, если курсор не над пунктом. */
    private Runnable pickCtxItem(int mx, int my) {
        // Returns null for separators, for the title area and for padding. mouseClicked still
        // closes the menu in those cases and only skips running an action.
        if (!isCtxOpen()) return null;
        int cy = ctxY + 4;
        if (ctxTitle != null) cy += TABS_H - 4;
        for (CtxItem it : ctxItems) {
            if (it.sep) { cy += 4; continue; }
            int ih = TABS_H - 4;
            if (mx >= ctxX + 2 && mx < ctxX + ctxW - 2 && my >= cy && my < cy + ih) {
                return it.action;
            }
            cy += ih;
        }
        return null;
    }

    /**
     * Covers the whole box, including title and padding, so a click anywhere inside the menu is
     * consumed by the menu and never reaches the map.
     */
    private boolean isInCtx(int mx, int my) {
        return isCtxOpen() && mx >= ctxX && mx < ctxX + ctxW && my >= ctxY && my < ctxY + ctxH;
    }

    // ── Действия ──
    private void actionAddMarker(String setId, int wx, int wz) {
        // A new marker is opened with a null marker id and the given world X/Z; the edit path
        // below passes the id and zero coordinates instead. The current screen (field_1755) is
        // handed over as the parent.
        class_310 mc = class_310.method_1551();
        mc.method_1507(new MarkerEditorScreen(mc.field_1755, setId, null, wx, wz));
    }

    private void actionEditMarker(String setId, String markerId) {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new MarkerEditorScreen(mc.field_1755, setId, markerId, 0, 0));
    }

    private void actionDeleteMarker(String setId, String markerId) {
        // The confirmation title is the row title from splitEntry; it falls back to the raw marker
        // id when the set or the marker cannot be found.
        MapClientState.MarkerSet set = MapClientState.sets.get(setId);
        String title = markerId;
        if (set != null) {
            MapClientState.Marker mk = set.markers.get(markerId);
            if (mk != null) {
                String[] tb = splitEntry(mk, "player_ad".equals(setId));
                title = tb[0];
            }
        }
        class_310 mc = class_310.method_1551();
        mc.method_1507(new ConfirmDeleteScreen(mc.field_1755, setId, markerId, title));
    }

    // ── Черновик области ──
    public boolean finishAreaDraftIfDrawing() {
        // Returns false only when no draft is active. With fewer than three points it returns true
        // but leaves the draft and its points in place, so the user can keep adding points.
        if (areaDraftMode != AreaDraftMode.DRAWING) return false;
        if (areaDraftPoints.size() < 3) return true; // нечего завершать — но помечаем как "обработано"

        // Points are copied into parallel X and Z arrays before the list is cleared, because the
        // clear below would otherwise empty the data handed to the editor.
        int n = areaDraftPoints.size();
        double[] xs = new double[n], zs = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = areaDraftPoints.get(i)[0];
            zs[i] = areaDraftPoints.get(i)[1];
        }
        String set = areaDraftSetId;
        // The draft is reset before the editor screen opens, so returning to this tab shows no
        // leftover draft whether the editor saves or not.
        areaDraftMode = AreaDraftMode.IDLE;
        areaDraftPoints.clear();

        class_310 mc = class_310.method_1551();
        mc.method_1507(new AreaEditorScreen(mc.field_1755, set,
            MapClientState.worldName, xs, zs));
        return true;
    }

    /**
     * Returns true only if a draft was active; the points are discarded without opening any
     * editor.
     */
    public boolean cancelAreaDraftIfDrawing() {
        if (areaDraftMode != AreaDraftMode.DRAWING) return false;
        areaDraftMode = AreaDraftMode.IDLE;
        areaDraftPoints.clear();
        return true;
    }

    private void actionEditArea(String setId, String areaId) {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new AreaEditorScreen(mc.field_1755, setId, areaId));
    }

    /**
     * Same confirmation screen as markers, with an extra true argument for areas; the title has
     * HTML and colour codes stripped and falls back to the area id.
     */
    private void actionDeleteArea(String setId, String areaId) {
        MapClientState.Area area = findArea(setId, areaId);
        String title = area != null ? stripHtml(area.label) : areaId;
        class_310 mc = class_310.method_1551();
        mc.method_1507(new ConfirmDeleteScreen(mc.field_1755, setId, areaId, title, true));
    }

    /**
     * Centres on the plain mean of the polygon's vertices rather than its geometric centroid,
     * projected at the area's topY. Target zoom is min(0.5, homeZoom + 0.2): with homeZoom −1 it
     * is −0.8, scale 2^−0.8 ≈ 0.574. The offset is (centre pixel − target pixel) × new scale,
     * which puts the target at the view centre. Home is not changed, so a later return home goes
     * back to the previous view.
     */
    private void actionCenterOnArea(String setId, String areaId) {
        MapClientState.Area area = findArea(setId, areaId);
        if (area == null) return;
        double sumX = 0, sumZ = 0;
        for (int i = 0; i < area.xs.length; i++) { sumX += area.xs[i]; sumZ += area.zs[i]; }
        double cx = sumX / area.xs.length, cz = sumZ / area.zs.length;
        double[] p = MapClientState.worldToPixel(cx, area.topY, cz);
        double[] cpx = MapClientState.worldToPixel(
            MapClientState.worldCenterX, MapClientState.worldCenterY, MapClientState.worldCenterZ);
        double targetZoom = Math.min(0.5, homeZoom + 0.2);
        double newScale = Math.pow(2.0, targetZoom);
        double targetOx = (cpx[0] - p[0]) * newScale;
        double targetOy = (cpx[1] - p[1]) * newScale;
        startAnim(targetOx, targetOy, targetZoom, ANIM_TO_MARKER_MS);
    }

    /**
     * Projects each area with the live zoom and offsets and keeps, among the polygons containing
     * the cursor, the one with the smallest screen area, so a small area nested inside a larger
     * one wins. Returns {setId, areaId}, or null when areas are hidden or none contains the point;
     * on equal areas the first one found is kept.
     */
    private String[] pickAreaAt(int mx, int my, int mapX, int mapY, int mapW, int mapH) {
        if (!MapClientState.showAreas) return null;
        double scale = Math.pow(2.0, zoomLevel);
        double[] cpx = MapClientState.worldToPixel(
            MapClientState.worldCenterX, MapClientState.worldCenterY, MapClientState.worldCenterZ);
        // Inverts the offset definition: the map pixel at the view centre is the world-centre
        // pixel minus offset/scale.
        double viewX = cpx[0] - offsetX / scale;
        double viewY = cpx[1] - offsetY / scale;
        String[] best = null;
        double bestArea = Double.POSITIVE_INFINITY;
        for (Map.Entry<String, List<MapClientState.Area>> e : MapClientState.areas.entrySet()) {
            String setId = e.getKey();
            for (MapClientState.Area a : e.getValue()) {
                int n = a.xs.length;
                if (n < 3) continue;
                double[] sx = new double[n], sy = new double[n];
                for (int i = 0; i < n; i++) {
                    double[] p = MapClientState.worldToPixel(a.xs[i], a.topY, a.zs[i]);
                    sx[i] = (p[0] - viewX) * scale + mapX + mapW / 2.0;
                    sy[i] = (p[1] - viewY) * scale + mapY + mapH / 2.0;
                }
                if (!pointInPolygon(mx, my, sx, sy)) continue;
                double area = polygonArea(sx, sy);
                if (area < bestArea) { bestArea = area; best = new String[]{setId, a.id}; }
            }
        }
        return best;
    }

    /**
     * Shoelace sum over consecutive vertex pairs, made positive so either winding works. Example:
     * the square (0,0),(2,0),(2,2),(0,2) sums to −8, giving an area of 4.
     */
    private static double polygonArea(double[] xs, double[] ys) {
        int n = xs.length; double s = 0;
        for (int i = 0, j = n - 1; i < n; j = i++) s += (xs[j] + xs[i]) * (ys[j] - ys[i]);
        return Math.abs(s) * 0.5;
    }

    /**
     * Linear search by id inside one set's list; returns null when the set is absent or no area
     * has that id.
     */
    private static MapClientState.Area findArea(String setId, String areaId) {
        List<MapClientState.Area> list = MapClientState.areas.get(setId);
        if (list == null) return null;
        for (MapClientState.Area a : list) if (a.id.equals(areaId)) return a;
        return null;
    }

    /**
     * Titles longer than 22 characters are cut to 21 plus an ellipsis. The destructive Delete
     * entry sits after a separator, away from Edit and Center.
     */
    private void openAreaCtxMenu(int mx, int my, String setId, String areaId) {
        MapClientState.Area area = findArea(setId, areaId);
        String title = area != null ? stripHtml(area.label) : areaId;
        if (title.length() > 22) title = title.substring(0, 21) + "…";
        List<CtxItem> items = new ArrayList<>();
        items.add(new CtxItem("✎", "Изменить",
            () -> actionEditArea(setId, areaId), false));
        items.add(new CtxItem("◎", "Центрировать",
            () -> actionCenterOnArea(setId, areaId), false));
        items.add(new CtxItem());
        items.add(new CtxItem("✕", "Удалить",
            () -> actionDeleteArea(setId, areaId), true));
        openCtx(mx, my, title, items);
    }

    // ── Layout ──
    private static final class RowRect {
        /**
         * Screen-space row bounds after scroll is applied; hit tests treat yTop as inclusive and
         * yBottom as exclusive.
         */
        final int yTop, yBottom;      // В абсолютных (с учётом scroll) экранных coords
        final MapClientState.Marker marker;
        RowRect(int yt, int yb, MapClientState.Marker mk) { this.yTop = yt; this.yBottom = yb; this.marker = mk; }
    }

    /**
     * Переключает сайдбар на набор маркера и закрепляет (или открепляет) маркер,
     * перемещая к нему карту. Используется контекст-меню.
     */
    private void actionCenterOnMarker(String setId, String markerId) {
        // Returns silently when the set or the marker no longer exists. Otherwise it switches the
        // tab to the marker's set and calls togglePin, so a marker that is already pinned gets
        // unpinned. scrollY is not changed.
        MapClientState.MarkerSet set = MapClientState.sets.get(setId);
        if (set == null) return;
        MapClientState.Marker mk = set.markers.get(markerId);
        if (mk == null) return;
        activeSet = "player_ad".equals(setId) ? 1 : 0;
        togglePin(mk, setId);
    }

    /**
     * Rebuilt on every renderSidebar call, and left empty when the active set is empty. The mouse
     * handlers use the rows from the most recent frame.
     */
    private final List<RowRect> rowLayout = new ArrayList<>();
    /**
     * Total list content height from the last layout pass; mouseScrolled uses it to clamp
     * scrolling between frames.
     */
    private int lastListTotalH = 0;

    /**
     * Fixed toggle size; areasToggleBounds and renderDebug reuse the same constants.
     */
    private static final int AREAS_TOGGLE_W = 100;
    private static final int AREAS_TOGGLE_H = TABS_H;

    // ── Sidebar ─────────────────────────────────────────────────────────
    private void renderSidebar(class_332 d, int sbX, int sbY, int sbW, int sbH, int mx, int my) {
        // The shader colour is reset to opaque white and blending is enabled so the frame
        // texture's alpha shows; blending is turned off again right after.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        d.method_25293(SIDEBAR_FRAME_TEX, sbX, sbY, sbW, sbH,
            0f, 0f, SIDEBAR_TEX_W, SIDEBAR_TEX_H, SIDEBAR_TEX_W, SIDEBAR_TEX_H);
        RenderSystem.disableBlend();

        // Inner content rectangle inside the frame. With the table's initial inset row {12, 6, 1}
        // and a 170×195 sidebar this is 158 wide and 182 tall.
        int innerX = sbX + insetSide();
        int innerY = sbY + insetTop();
        int innerW = sbW - insetSide() * 2;
        int innerH = sbH - insetTop() - insetBottom();

        // Вкладки сверху
        renderTabs(d, innerX, innerY, innerW, mx, my);

        // Список
        int listX = innerX + 2;
        // The list starts 1 pixel under the tabs and is 2 pixels in from each side. With the
        // initial values listH = 182 − 18 − 3 = 161, or 139 for admins after the footer is
        // subtracted.
        int listY = innerY + TABS_H + 1;
        int listW = innerW - 4;
        int listH = innerH - TABS_H - 3;
        if (MapClientState.isAdmin) listH -= FOOTER_H;
        final int SB_SCROLL_W = 4; // scrollbar справа
        int contentW = listW - 10; // reserve: 3 stripe + 7 padding справа
        // Cleared before the empty-set return, so clicks on an empty list find no row.
        rowLayout.clear();

        MapClientState.MarkerSet set = getActiveSet();
        // A missing set and an empty set both show the placeholder text in the middle of the list.
        if (set == null || set.markers.isEmpty()) {
            class_327 font = class_310.method_1551().field_1772;
            String msg = activeSet == 0 ? "— нет меток —" : "— нет объявлений —";
            d.method_51433(font, msg, listX + (listW - font.method_1727(msg)) / 2,
                listY + listH / 2 - 4, TEXT_DIM, false);
            return;
        }

        boolean isAd = activeSet == 1;
        String curSetId = isAd ? "player_ad" : "markers";
        class_327 font = class_310.method_1551().field_1772;

        // Координаты маркера прижаты справа; ширина заголовка = contentW - iconSize - gap - coordW.
        int iconSize = 10;
        // Space reserved at the right for the coordinate text, sized from the sample "000,000"
        // plus 4 pixels. Titles are wrapped to contentW minus the 10-pixel icon, a 4-pixel gap and
        // this reserve.
        int coordReserve = font.method_1727("000,000") + 4;
        int titleMaxW = contentW - iconSize - 4 - coordReserve;

        // Объявления — сначала новые, без даты — в конце
        List<MapClientState.Marker> orderedMarkers = new ArrayList<>(set.markers.values());
        // Ads are ordered newest first, and ads with createdMs 0 go to the end. List.sort is
        // stable, so undated ads keep the map's iteration order among themselves. The "markers"
        // set keeps the map's order.
        if (isAd) {
            orderedMarkers.sort((a,b) -> {
                if (a.createdMs == 0 && b.createdMs == 0) return 0;
                if (a.createdMs == 0) return 1;
                if (b.createdMs == 0) return -1;
                return Long.compare(b.createdMs, a.createdMs);
            });
        }

        // First pass: measures every row starting from the current, not yet clamped scrollY,
        // because the clamp needs the total height first.
        int totalH = 0, cy0 = listY - scrollY, cy = cy0;
        List<String[]> parts = new ArrayList<>();
        List<List<String>> titleLinesList = new ArrayList<>();
        List<List<String>> descLinesList = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        for (MapClientState.Marker mk : orderedMarkers) {
            String[] p = splitEntryForRow(mk);
            // A row is expanded when it is pinned or was hovered last frame, and expanded rows
            // show up to 25 description lines. Hovering therefore changes row heights and reflows
            // the rows below it.
            boolean pin = mk.id.equals(pinnedMarkerId) && curSetId.equals(pinnedSetId);
            boolean hov = mk.id.equals(hoveredMarkerId) && curSetId.equals(hoveredSetId);
            boolean expanded = pin || hov;

            List<String> tLines = wrap(font, p[0], titleMaxW);
            int titleLinesCount = Math.max(1, Math.min(ROW_TITLE_MAX_LINES, tLines.size())); // 1–2 строки

            List<String> dLines = null;
            int descLinesCount = 0;
            // An empty description leaves dLines null and descLinesCount 0; renderRow checks for
            // null before drawing the body.
            if (!p[1].isEmpty()) {
                dLines = wrap(font, p[1], contentW - 4);
                // свёрнутая — 2 строки, развёрнутая — до ROW_EXPANDED_MAX_LINES
                descLinesCount = expanded
                    ? Math.min(dLines.size(), ROW_EXPANDED_MAX_LINES)
                    : Math.min(dLines.size(), ROW_DESC_COMPACT_LINES);
            }

            // единая вертикальная сетка с явным gap'ом между заголовком и описанием
            int rowH;
            // Rows without a description omit the 3-pixel title/body gap, so a one-line title row
            // is 17 pixels tall.
            if (descLinesCount == 0) {
                rowH = ROW_TOP_PAD + titleLinesCount * ROW_TITLE_LINE_H + ROW_BOT_PAD;
            } else {
                rowH = ROW_TOP_PAD
                     + titleLinesCount * ROW_TITLE_LINE_H
                     + ROW_TITLE_BODY_GAP
                     + descLinesCount * ROW_DESC_LINE_H
                     + ROW_BOT_PAD;
            }

            parts.add(p);
            titleLinesList.add(tLines);
            descLinesList.add(dLines);
            heights.add(rowH);
            rowLayout.add(new RowRect(cy, cy + rowH, mk));
            cy += rowH;
        }
        totalH = cy - cy0;
        lastListTotalH = totalH;

        // maxScroll is 0 when the content fits, which pins scrollY to 0.
        int maxScroll = Math.max(0, totalH - listH);
        scrollY = clamp(scrollY, 0, maxScroll);
        cy = listY - scrollY;

        // Second pass: rebuilds every RowRect with the clamped scroll, since the first pass placed
        // the rows using the unclamped value.
        for (int i = 0; i < rowLayout.size(); i++) {
            // Пересчёт y-coord с правильным scroll
            @SuppressWarnings("unused")
            RowRect rr = rowLayout.get(i);
            rowLayout.set(i, new RowRect(cy, cy + heights.get(i), rowLayout.get(i).marker));
            cy += heights.get(i);
        }

        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        double guiScale = window.method_4495();
        d.method_51452();
        // glScissor takes window pixels with the origin at the bottom-left, so the list rectangle
        // is multiplied by guiScale and its bottom edge is flipped against method_4507(). Rows
        // partly outside the list are clipped rather than skipped.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor((int)(listX * guiScale),
            (int)(window.method_4507() - (listY + listH) * guiScale),
            (int)(listW * guiScale), (int)(listH * guiScale));

        String hoveredHere = null;
        int i = 0;
        for (MapClientState.Marker mk : orderedMarkers) {
            RowRect rr = rowLayout.get(i);
            int rowH = rr.yBottom - rr.yTop;
            // Rows entirely above or below the list are not drawn, but i still advances so it
            // stays aligned with rowLayout and the per-row line lists.
            if (rr.yBottom < listY || rr.yTop > listY + listH) { i++; continue; }
            // Hover also requires the cursor to be inside the list box, so the clipped part of a
            // partly visible row does not count as hovered.
            boolean hov = mx >= listX && mx < listX + listW &&
                my >= rr.yTop && my < rr.yBottom &&
                my >= listY && my < listY + listH;
            boolean pin = mk.id.equals(pinnedMarkerId) && curSetId.equals(pinnedSetId);
            renderRow(d, mk, titleLinesList.get(i), descLinesList.get(i),
                listX, rr.yTop, listW, rowH, isAd, hov, pin, mx, my);
            if (hov) hoveredHere = mk.id;
            i++;
        }
        d.method_51452();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        // The track is drawn only when the content overflows.
        if (maxScroll > 0) {
            // scrollbar рисуем внутри content area (справа)
            int sbBarX = innerX + innerW - SB_SCROLL_W;
            int sbBarY = listY, sbBarH = listH;
            // трек
            d.method_25294(sbBarX, sbBarY, sbBarX + SB_SCROLL_W - 1, sbBarY + sbBarH, 0x40000000);
            // Thumb height is proportional to visible/total with an 18-pixel minimum. Example:
            // listH 161 and totalH 400 give 161 × 161 / 400 = 64. The thumb's top then moves
            // through the free track in proportion to scrollY/maxScroll.
            int thumbH = Math.max(18, listH * listH / Math.max(listH, totalH));
            int thumbY = sbBarY + (int)((sbBarH - thumbH) * ((double)scrollY / maxScroll));
            d.method_25294(sbBarX, thumbY, sbBarX + SB_SCROLL_W - 1, thumbY + thumbH,
                isAd ? SB_STRIPE_AD : SB_STRIPE);
        }

        if (MapClientState.isAdmin) {
            // Footer position; footerButtonBounds repeats this arithmetic, so both must change
            // together.
            int footerY = listY + listH + 1 - 5;
            renderAddButton(d, innerX, footerY, innerW, mx, my);
        }

        // Called every frame with the hovered row id, or null when no row is hovered; this drives
        // the hover pans and the return home.
        updateSidebarHover(hoveredHere);
    }

    // ── Переключатель областей ──────────────────────────────────────────
    private void renderAreasToggle(class_332 d, int l, int t, int mx, int my) {
        // Toggle position comes from regions row 7, relative to the panel origin, with a fixed
        // 100×18 size.
        int[] r = regions[7];
        int x = l + r[0], y = t + r[1], w = AREAS_TOGGLE_W, h = AREAS_TOGGLE_H;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        boolean on = MapClientState.showAreas;
        class_327 font = class_310.method_1551().field_1772;

        // Floating box style shared across the overlays: an offset shadow, the OVERLAY_BG fill, a
        // 1-pixel border and a faint highlight line just inside the top edge.
        d.method_25294(x - 1, y + 1, x + w + 1, y + h + 2, 0x80000000);
        d.method_25294(x, y, x + w, y + h, OVERLAY_BG);
        drawBorder(d, x, y, x + w, y + h, TEXT_HDR);
        d.method_25294(x + 1, y + 1, x + w - 1, y + 2, 687865855);

        // Чекбокс 9×9
        int bs = 9, bx = x + 5, by = y + (h - bs) / 2;
        // The 9×9 checkbox changes its fill and border when on, and draws a tick from two small
        // rectangles.
        int box = on ? TAB_BG_ACTIVE : -15067631;
        d.method_25294(bx, by, bx + bs, by + bs, box);
        drawBorder(d, bx, by, bx + bs, by + bs, on ? TEXT_HDR : -9808576);
        if (on) {
            d.method_25294(bx + 2, by + 4, bx + 4, by + 6, TEXT_HDR);
            d.method_25294(bx + 4, by + 2, bx + 7, by + 5, TEXT_HDR);
        }

        String label = "Области";
        // Colour priority: on beats hover, and hover beats the dim default.
        int color = on ? TEXT_HDR : hov ? TEXT_LIGHT : TEXT_DIM;
        int tx = bx + bs + 5, ty = y + (h - 8) / 2;
        drawTextShadow(font, d, label, tx, ty, color);
    }

    /**
     * Must describe the same rectangle renderAreasToggle draws; mouseClicked uses it to flip
     * MapClientState.showAreas.
     */
    private int[] areasToggleBounds(int l, int t) {
        int[] r = regions[7];
        return new int[]{ l + r[0], t + r[1], AREAS_TOGGLE_W, AREAS_TOGGLE_H };
    }

    // ── Admin footer (+ Метка + + Область) ──────────────────────────────
    private void renderAddButton(class_332 d, int x, int y, int w, int mx, int my) {
        // Two buttons share the width: half = (w − 8 − 4) / 2, so w = 158 gives 73 each, with 4
        // pixels of outer padding and a 4-pixel gap. The buttons are FOOTER_H − 4 = 18 tall.
        class_327 font = class_310.method_1551().field_1772;
        int h = FOOTER_H - 4, bgap = 4;
        int half = (w - 8 - bgap) / 2;

        // + Метка
        int bx1 = x + 4, by = y + 2;
        boolean hov1 = mx >= bx1 && mx < bx1 + half && my >= by && my < by + h;
        int bg1 = hov1 ? -10993623 : -12964576;
        d.method_25294(bx1, by, bx1 + half, by + h, bg1);
        drawBorder(d, bx1, by, bx1 + half, by + h, hov1 ? TEXT_HDR : -1435080611);
        // The first button's text follows the active tab, and the click handler adds the marker to
        // that same set.
        String l1 = "+ " + (activeSet == 1 ? "Объявление" : "Метка");
        int tw1 = font.method_1727(l1);
        drawTextShadow(font, d, l1, bx1 + (half - tw1) / 2, by + (h - 8) / 2,
            hov1 ? TEXT_HDR : TEXT_LIGHT);

        // + Область / режим рисования
        int bx2 = bx1 + half + bgap;
        boolean hov2 = mx >= bx2 && mx < bx2 + half && my >= by && my < by + h;
        // While a draft is active, the second button shows a cancel label with its own colours;
        // clicking it in mouseClicked ends the draft.
        boolean draft = areaDraftMode == AreaDraftMode.DRAWING;
        int bg2 = draft ? -9813984 : hov2 ? -10993623 : -12964576;
        d.method_25294(bx2, by, bx2 + half, by + h, bg2);
        drawBorder(d, bx2, by, bx2 + half, by + h, draft ? -2064320 : hov2 ? TEXT_HDR : -1435080611);
        String l2 = draft ? "✕ Отмена" : "+ Область";
        int tw2 = font.method_1727(l2);
        drawTextShadow(font, d, l2, bx2 + (half - tw2) / 2, by + (h - 8) / 2,
            draft ? -10064 : hov2 ? TEXT_HDR : TEXT_LIGHT);
    }

    /** Возвращает 2 прямоугольника (addMarker-btn, addArea-btn) или null если не admin. */
    private int[][] footerButtonBounds(int l, int t) {
        // Recomputes the geometry of renderSidebar and renderAddButton from regions alone, so it
        // can be called from mouse handlers without a render. FOOTER_H is always subtracted here
        // because the footer exists only for admins, which the first line checks.
        if (!MapClientState.isAdmin) return null;
        int[] sbR = regions[1];
        int sbX = l + sbR[0], sbY = t + sbR[1], sbW = sbR[2], sbH = sbR[3];
        int innerX = sbX + insetSide(), innerY = sbY + insetTop(), innerW = sbW - insetSide() * 2, innerH = sbH - insetTop() - insetBottom();
        int listY = innerY + TABS_H + 1;
        int listH = innerH - TABS_H - 3 - FOOTER_H;
        int footerY = listY + listH + 1 - 5;
        int h = FOOTER_H - 4, bgap = 4;
        int half = (innerW - 8 - bgap) / 2;
        int bx1 = innerX + 4, by = footerY + 2;
        int bx2 = bx1 + half + bgap;
        return new int[][]{ {bx1, by, half, h}, {bx2, by, half, h} };
    }

    // ── Gradient helpers ────────────────────────────────────────────────
    /**
     * Рисует вертикальный alpha-градиент через серию 1px-строк.
     *
     * Градиент: прозрачный на краях → полностью непрозрачный в центре →
     * прозрачный на краю. baseColor задаёт RGB, его alpha — пик яркости.
     *
     * Горизонтально края тоже затухают (до 8 пикс с каждой стороны),
     * чтобы получить «эллипс», а не «прямоугольник».
     */
    private static void verticalFadeFill(class_332 d,
            int x1, int y1, int x2, int y2, int baseColor) {
        // Worked profile for h = 10: midY is 5. Rows 0–4 get vt = vy/5 (0, 0.2 … 0.8), and rows
        // 5–9 get (9 − vy)/4 (1, 0.75, 0.5, 0.25, 0). The peak alpha is therefore on row 5, and
        // rows whose rounded alpha is 0 are skipped.
        int w = x2 - x1, h = y2 - y1;
        if (w <= 0 || h <= 0) return;
        int baseA = (baseColor >>> 24) & 0xFF;
        int rgb = baseColor & 0x00FFFFFF;
        // Для крошечных полос края не нужны
        int edgeW = Math.max(1, Math.min(8, w / 3));
        // For odd heights the upper half is one row shorter than the lower half, because midY
        // rounds down.
        int midY = h / 2;
        for (int vy = 0; vy < h; vy++) {
            // Вертикальный профиль: 0 у краёв, 1 в центре
            double vt = vy < midY
                ? (midY == 0 ? 1.0 : vy / (double) midY)
                : (h - midY - 1 == 0 ? 1.0 : (h - vy - 1) / (double) (h - midY - 1));
            vt = Math.max(0, Math.min(1, vt));
            int vAlpha = (int) Math.round(baseA * vt);
            if (vAlpha <= 0) continue;
            int y = y1 + vy;
            // Левый edge: alpha от 0 до max
            for (int ex = 0; ex < edgeW; ex++) {
                // The left ramp climbs from 1/edgeW to full alpha and the right ramp falls from
                // full back to 1/edgeW; neither edge column reaches zero alpha.
                double ht = (ex + 1.0) / edgeW;
                int a = (int) Math.round(vAlpha * ht);
                d.method_25294(x1 + ex, y, x1 + ex + 1, y + 1, (a << 24) | rgb);
            }
            // Центр: полная яркость × vt
            d.method_25294(x1 + edgeW, y, x2 - edgeW, y + 1, (vAlpha << 24) | rgb);
            // Правый edge: alpha от max до 0
            for (int ex = 0; ex < edgeW; ex++) {
                double ht = (edgeW - ex) / (double) edgeW;
                int a = (int) Math.round(vAlpha * ht);
                d.method_25294(x2 - edgeW + ex, y, x2 - edgeW + ex + 1, y + 1, (a << 24) | rgb);
            }
        }
    }

    /** Закрашивает углы рамки цветом фона, имитируя скругление. */
    private static void maskRoundedCorners(class_332 d, int x, int y, int x2, int y2, int bg) {
        // Верхние углы
        d.method_25294(x,     y,   x + 2, y + 1, bg);  d.method_25294(x,     y + 1, x + 1, y + 2, bg);
        // Each corner covers an L of three pixels: two along the outer edge row and one on the
        // next row in, giving a 1-pixel rounding.
        d.method_25294(x2-2,  y,   x2,    y + 1, bg);  d.method_25294(x2-1,  y + 1, x2,    y + 2, bg);
        // Нижние
        d.method_25294(x,     y2-1, x + 2, y2,  bg);  d.method_25294(x,     y2-2, x + 1, y2-1, bg);
        d.method_25294(x2-2,  y2-1, x2,    y2,  bg);  d.method_25294(x2-1,  y2-2, x2,    y2-1, bg);
    }

    // ── Вкладки (градиентный фон) ───────────────────────────────────────
    private static int tabBgPadTop() { return regions[6][0]; }
    /**
     * Both paddings shrink the gradient band inside the 18-pixel tab strip; renderDebug shows the
     * resulting band as its TAB_BG rectangle.
     */
    private static int tabBgPadBot() { return regions[6][1]; }

    /**
     * The left tab gets half the width rounded down and the right tab gets the rest, so odd widths
     * give the extra pixel to the ads tab.
     */
    private void renderTabs(class_332 d, int sbX, int sbY, int sbW, int mx, int my) {
        int halfW = sbW / 2;
        int y0 = sbY, y1 = sbY + TABS_H;
        // Градиент начинается немного ниже / короче обычного делителя,
        // так что из-под сдвинутой полосы выглядывает полоска рамки/фона.
        int bgTop = y0 + tabBgPadTop();
        int bgBot = y1 - tabBgPadBot();

        // Counts are the set sizes, or 0 when a set has not been received.
        int c0 = MapClientState.sets.containsKey("markers")    ? MapClientState.sets.get("markers").markers.size()    : 0;
        int c1 = MapClientState.sets.containsKey("player_ad")  ? MapClientState.sets.get("player_ad").markers.size()  : 0;

        drawTab(d, sbX, y0, halfW, TABS_H, "Метки", c0, activeSet == 0, false, mx, my);
        drawTab(d, sbX + halfW, y0, sbW - halfW, TABS_H, "Объявления", c1, activeSet == 1, true, mx, my);

        // Разделитель — полоса градиента (вместо сплошной линии).
        int sepX = sbX + halfW - 1;
        // The divider is a 1-pixel-wide gradient in the last column of the left tab, drawn after
        // both tabs so it stays on top.
        verticalFadeFill(d, sepX, bgTop, sepX + 1, bgBot, TAB_SEP);
    }

    /** Вкладка с вертикальным градиентным фоном и счётчиком. */
    private void drawTab(class_332 d, int x, int y, int w, int h, String title, int count, boolean active, boolean isAd,
                          int mx, int my) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        int bg = active ? TAB_BG_ACTIVE : TAB_BG_INACTIVE;
        // The hover colour applies only to the inactive tab; the active tab keeps its own
        // background.
        if (hov && !active) bg = -11911632;

        int bgTop = y + tabBgPadTop();
        int bgBot = y + h - tabBgPadBot();
        verticalFadeFill(d, x, bgTop, x + w, bgBot, bg);

        class_327 font = class_310.method_1551().field_1772;
        int color = active ? (isAd ? TEXT_HDR_AD : TEXT_HDR) : TEXT_DIM;
        if (hov && !active) color = TEXT_LIGHT;
        // Label and count are joined by two spaces and centred as one string.
        String label = title + "  " + count;
        int lw = font.method_1727(label);
        int tx = x + (w - lw) / 2, ty = y + (h - 8) / 2;
        drawTextShadow(font, d, label, tx, ty, color);
    }

    // ── Строка сайдбара ─────────────────────────────────────────────────
    private void renderRow(class_332 d,
            MapClientState.Marker mk,
            List<String> titleLines,
            List<String> descLines,
            int x, int y, int w, int rowH,
            boolean isAd, boolean hov, boolean pin, int mx, int my) {
        // Фон строки: всегда тонкий полупрозрачный, поверх — подсветка pin / hover.
        d.method_25294(x,     y, x + w - 1, y + rowH - 1, 0x40000000);
        // Pin highlighting takes priority over hover, so a pinned row looks the same whether or
        // not the cursor is on it.
        if (pin) {
            d.method_25294(x, y, x + w - 1, y + rowH - 1, isAd ? SB_PIN_BG_AD : SB_PIN_BG);
        } else if (hov) {
            d.method_25294(x, y, x + w - 1, y + rowH - 1, isAd ? SB_HOVER_BG_AD : SB_HOVER_BG);
        }

        // Левая полоса: при hover/pin — яркая 3px, иначе приглушённая 2px.
        int stripeColor = (hov || pin)
            ? (isAd ? SB_STRIPE_AD : SB_STRIPE)
            : (isAd ? SB_STRIPE_DIM_AD : SB_STRIPE_DIM);
        // Active rows get a 3-pixel stripe inset 2 pixels from top and bottom; idle rows get a
        // 2-pixel stripe inset 4 pixels.
        int stripeW = (hov || pin) ? 3 : 2;
        int stripePad = (hov || pin) ? 2 : 4; // неактивную полосу делаем короче
        d.method_25294(x + 1, y + stripePad, x + 1 + stripeW, y + rowH - 1 - stripePad, stripeColor);

        class_327 font = class_310.method_1551().field_1772;
        int contentX = x + 8;
        int contentY = y + ROW_TOP_PAD;
        // Must match renderSidebar's contentW, since the text was wrapped there with that width.
        int contentW = w - 10; // stripe(3) + padding(≥5) справа

        // ── Иконка ───────────────────────────────────────────────────────
        // Квадрат iconSize×iconSize; размер исходной текстуры — из MapTileCache.getIconSize.
        int iconSize = 10;
        // The icon is drawn as a fixed 10×10 square using the texture's real size as source
        // region, so the whole image is squeezed into the square. Without an icon a 6×6 square in
        // the stripe colour stands in.
        class_2960 icon = MapTileCache.getMarkerIcon(mk.icon);
        if (icon != null) {
            int[] real = MapTileCache.getIconSize(mk.icon);
            int tw = real != null ? real[0] : iconSize;
            int th = real != null ? real[1] : iconSize;
            RenderSystem.setShaderColor(1f,1f,1f,1f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            d.method_25293(icon, contentX, contentY, iconSize, iconSize,
                0f, 0f, tw, th, tw, th);
            RenderSystem.disableBlend();
        } else {
            d.method_25294(contentX + 2, contentY + 2, contentX + 8, contentY + 8,
                isAd ? SB_STRIPE_AD : SB_STRIPE);
        }

        // ── Координаты прижаты к правому краю строки ──
        String coord = (int)mk.x + "," + (int)mk.z;
        // Coordinates are cast to int, which truncates toward zero, and are right-aligned 2 pixels
        // inside the content width.
        d.method_51433(font, coord, contentX + contentW - font.method_1727(coord) - 2,
            contentY, TEXT_COORD, false);

        // ── Заголовок (до 2 строк, иконка слева, ellipsis на overflow) ──
        int titleX = contentX + iconSize + 4;
        // A title with no wrapped lines draws nothing, even though renderSidebar still reserved
        // one title line in the row height.
        int titleLinesCount = Math.min(ROW_TITLE_MAX_LINES, titleLines.size());
        int tY = contentY;
        for (int i = 0; i < titleLinesCount; i++) {
            String line = titleLines.get(i);
            // последняя видимая — добавляем «…» если остальные не влезли
            if (i == titleLinesCount - 1 && titleLines.size() > titleLinesCount) {
                // Чтобы влезло «…» — клипуем по ширине coords
                int coordReserveW = font.method_1727(coord) + 4;
                // The ellipsis line is clipped against the actual coordinate width rather than the
                // "000,000" reserve used for wrapping.
                int maxTitleW = contentX + contentW - coordReserveW - titleX;
                // clipToWidth keeps "line …" unchanged if it fits; otherwise it trims characters
                // and ends with a single "…".
                line = clipToWidth(font, line + " …", maxTitleW);
            }
            drawTextShadow(font, d, line, titleX, tY, TEXT_LIGHT);
            tY += ROW_TITLE_LINE_H;
        }

        // ── Кнопки edit/delete при hover (admin only) ──
        if (MapClientState.isAdmin && (hov)) {
            // Кнопки видны только под курсором
            int btnY = y + (rowH - ROW_BTN_SIZE) / 2;
            // Same arithmetic as rowActionBounds: the delete button sits 3 pixels from the right
            // and edit sits one button plus a 2-pixel gap to its left, both centred vertically.
            int delX = x + w - ROW_BTN_SIZE - 3;
            int editX = delX - ROW_BTN_SIZE - ROW_BTN_GAP;
            drawRowActionBtn(d, font, editX, btnY, "✎", mx, my, /*danger*/false);
            drawRowActionBtn(d, font, delX,  btnY, "✕", mx, my, /*danger*/true);
        }

        // описание под заголовком с явным gap'ом ROW_TITLE_BODY_GAP
        if (descLines != null && !descLines.isEmpty()) {
            int descY = contentY + titleLinesCount * ROW_TITLE_LINE_H + ROW_TITLE_BODY_GAP;
            // The expansion rule must match renderSidebar's height calculation, or the lines would
            // spill past the row's bottom.
            boolean expanded = hov || pin;
            int maxLines = expanded
                ? Math.min(descLines.size(), ROW_EXPANDED_MAX_LINES)
                : Math.min(descLines.size(), ROW_DESC_COMPACT_LINES);
            for (int i = 0; i < maxLines; i++) {
                String line = descLines.get(i);
                // When more lines exist than are shown, the last visible line gets a trailing
                // ellipsis.
                if (i == maxLines - 1 && descLines.size() > maxLines) {
                    line = clipToWidth(font, line + " …", contentW - 4);
                }
                d.method_51433(font, line, contentX, descY, TEXT_LIGHT, false);
                descY += ROW_DESC_LINE_H;
            }
        }
    }

    /** Маленькая 12×12 кнопка выполнения действия в строке. */
    private static void drawRowActionBtn(class_332 d, class_327 font,
                                          int x, int y, String icon, int mx, int my, boolean danger) {
        // Hover is tested against the button's own square, so the colours change only when the
        // cursor is over that button, not just over the row.
        boolean hov = mx >= x && mx < x + ROW_BTN_SIZE && my >= y && my < y + ROW_BTN_SIZE;
        int bg = hov ? (danger ? -11921384 : -10993623) : -584571615;
        int border = hov ? (danger ? -3649456 : TEXT_HDR) : -9808576;
        d.method_25294(x, y, x + ROW_BTN_SIZE, y + ROW_BTN_SIZE, bg);
        drawBorder(d, x, y, x + ROW_BTN_SIZE, y + ROW_BTN_SIZE, border);
        int tw = font.method_1727(icon);
        int color = hov ? (danger ? -20304 : TEXT_HDR) : TEXT_LIGHT;
        drawTextShadow(font, d, icon, x + (ROW_BTN_SIZE - tw) / 2, y + 2, color);
    }

    /** Возвращает прямоугольники кнопок edit и delete или null, если игрок не админ. */
    private int[][] rowActionBounds(RowRect rr, int listX, int listW) {
        // Must mirror renderRow's placement. listX + listW equals renderRow's x + w, since
        // renderSidebar passes listX and listW as x and w.
        if (!MapClientState.isAdmin) return null;
        int rowH = rr.yBottom - rr.yTop;
        int btnY = rr.yTop + (rowH - ROW_BTN_SIZE) / 2;
        int delX = listX + listW - ROW_BTN_SIZE - 3;
        int editX = delX - ROW_BTN_SIZE - ROW_BTN_GAP;
        return new int[][]{ {editX, btnY, ROW_BTN_SIZE, ROW_BTN_SIZE}, {delX, btnY, ROW_BTN_SIZE, ROW_BTN_SIZE} };
    }

    /**
     * With a pin present, a hover on any other row is only recorded: no pan starts, and leaving
     * the rows does not pan home. Without a pin, entering a new row pans to it at homeZoom, and
     * leaving all rows pans home once. The hover set id is always the active tab's set.
     */
    private void updateSidebarHover(String newHoveredId) {
        String newHoveredSetId = activeSet == 0 ? "markers" : "player_ad";
        boolean sameAsPinned = pinnedMarkerId != null && pinnedMarkerId.equals(newHoveredId)
            && pinnedSetId != null && pinnedSetId.equals(newHoveredSetId);
        if (pinnedMarkerId != null && !sameAsPinned) {
            hoveredMarkerId = newHoveredId;
            hoveredSetId = newHoveredSetId;
            return;
        }
        if (newHoveredId == null) {
            if (hoveredMarkerId != null) {
                hoveredMarkerId = null;
                hoveredSetId = null;
                if (pinnedMarkerId == null) startPanHome();
            }
            return;
        }
        if (!newHoveredId.equals(hoveredMarkerId)) {
            hoveredMarkerId = newHoveredId;
            hoveredSetId = newHoveredSetId;
            if (pinnedMarkerId == null) startPanToMarker(newHoveredId, newHoveredSetId, false);
        }
    }

    /**
     * Returns null when the active tab's set has not been received; callers treat null like an
     * empty set.
     */
    private MapClientState.MarkerSet getActiveSet() {
        return MapClientState.sets.get(activeSet == 0 ? "markers" : "player_ad");
    }

    /**
     * Возвращает строку, обрезанную по ширине с добавленным «…» на overflow.
     */
    private static String clipToWidth(class_327 font, String s, int maxW) {
        // Measures character by character and stops before the running width plus the ellipsis
        // exceeds maxW. If not even the first character fits, the result is just "…". Null input
        // gives an empty string.
        if (s == null) return "";
        if (font.method_1727(s) <= maxW) return s;
        String ell = "…";
        int ellW = font.method_1727(ell);
        StringBuilder sb = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int cw = font.method_1727(String.valueOf(s.charAt(i)));
            if (w + cw + ellW > maxW) break;
            sb.append(s.charAt(i));
            w += cw;
        }
        return sb.toString() + ell;
    }

    // ── Тайлы ───────────────────────────────────────────────────────────
    private void renderMapTiles(class_332 d, int mapX, int mapY, int mapW, int mapH, int mx, int my) {
        // The background is filled even before the config loads; in that case the method returns
        // before touching the scissor or the tiles.
        d.method_25294(mapX, mapY, mapX + mapW, mapY + mapH, MapClientState.mapBackgroundArgb);
        if (!MapClientState.configLoaded) return;

        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        double guiScale = window.method_4495();
        d.method_51452();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor((int)(mapX * guiScale),
            (int)(window.method_4507() - (mapY + mapH) * guiScale),
            (int)(mapW * guiScale), (int)(mapH * guiScale));

        // The scale and view centre come from frameView, so tiles line up with the overlay drawn
        // later in this frame.
        double scale = frameView.scale;
        int tileW = TILE_NATIVE_W;
        double viewX = frameView.viewX, viewY = frameView.viewY;
        // Half the map size in map pixels. Example: mapW 396 at scale 0.5 gives halfW 396.
        double halfW = mapW / 2.0 / scale, halfH = mapH / 2.0 / scale;

        // Tile index range covering the view. Example: viewX 0 and halfW 396 give tL =
        // floor(−396/128) = −4 and tR = ceil(396/128) = 4.
        int tL = (int)Math.floor((viewX - halfW) / tileW);
        int tR = (int)Math.ceil((viewX + halfW) / tileW);
        int tT = (int)Math.floor((viewY - halfH) / tileW);
        int tB = (int)Math.ceil((viewY + halfH) / tileW);

        // The step doubles while more than 2000 tiles would be drawn, up to MAX_TILE_STEP. Example
        // at zoom −5 (scale 1/32): 101 columns × 53 rows = 5353 tiles, which drops to 1338 with
        // step 2, so step 2 is used.
        int step = 1;
        long visible = (long)(tR - tL + 1) * (tB - tT + 1);
        while (visible / ((long)step * step) > 2000 && step < MAX_TILE_STEP) step *= 2;
        // level is log2 of the step: 1 → 0, 2 → 1, 4 → 2. drawTile derives the same value to
        // request the tile.
        int level = Integer.numberOfTrailingZeros(step);
        // Column bounds are aligned to multiples of the step. floorDiv rounds negatives down: tL
        // −5 with step 2 becomes −6.
        if (step > 1) {
            tL = Math.floorDiv(tL, step) * step;
            tR = (int)(Math.ceil((double)tR / step) * step);
        }
        // Row bounds come from MapTileGeometry.firstRow and tile rows are placed with
        // MapTileGeometry.originY, so the vertical tiling rules for every step are kept in that
        // class.
        tT = MapTileGeometry.firstRow(viewY - halfH, tileW, step);
        tB = MapTileGeometry.firstRow(viewY + halfH, tileW, step);

        // A jump of more than 4 tile indices on any side since the last frame, such as a fast pan
        // or a zoom change, calls MapDataFetcher.clearTileQueue; small moves keep pending
        // requests.
        if (lastVtL != Integer.MIN_VALUE) {
            int dx = Math.max(Math.abs(tL - lastVtL), Math.abs(tR - lastVtR));
            int dy = Math.max(Math.abs(tT - lastVtT), Math.abs(tB - lastVtB));
            if (dx > 4 || dy > 4) MapDataFetcher.clearTileQueue();
        }
        lastVtL = tL; lastVtR = tR; lastVtT = tT; lastVtB = tB;

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // The translate, scale and translate between the push and the pop make a map pixel p land
        // at (p − view) × scale + map centre, the same formula the overlay code computes by hand.
        // drawTile can therefore work in map-pixel coordinates.
        d.method_51448().method_22903();
        d.method_51448().method_46416(mapX + mapW / 2f, mapY + mapH / 2f, 0);
        d.method_51448().method_22905((float) scale, (float) scale, 1);
        d.method_51448().method_46416(-(float) viewX, -(float) viewY, 0);

        // Priority is the Manhattan distance in tile indices from the centre tile; tile (3, −2)
        // with the centre at (0, 0) gets 5.
        int centerTx = (int)Math.floor(viewX / tileW), centerTz = (int)Math.floor(viewY / tileW);
        for (int tx = tL; tx <= tR; tx += step)
            for (int tz = tT; tz <= tB; tz += step) {
                int prio = Math.abs(tx - centerTx) + Math.abs(tz - centerTz);
                drawTile(d, tx, tz, tileW, step, prio);
            }
        d.method_51448().method_22909();

        // Areas are drawn after the pop, in screen coordinates, still inside this scissor, so the
        // polygons are clipped to the map and sit above the tiles.
        if (MapClientState.showAreas) drawAreas(d, viewX, viewY, scale, mapX, mapY, mapW, mapH,  mx, my);

        d.method_51452();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Until the config loads, only the loading text is drawn, and none of the later layers or
     * queued labels are drawn.
     */
    private void renderMapOverlay(class_332 d, int mapX, int mapY, int mapW, int mapH, int mx, int my) {
        if (!MapClientState.configLoaded) {
            class_327 font = class_310.method_1551().field_1772;
            String s = "Загрузка карты...";
            d.method_51433(font, s, mapX + (mapW - font.method_1727(s)) / 2,
                mapY + mapH / 2 - 4, TEXT_DIM, false);
            return;
        }

        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        double guiScale = window.method_4495();
        // Markers and the player are clipped to the map; the boxes drawn after the scissor is
        // disabled keep themselves inside the map by their own placement.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor((int)(mapX * guiScale),
            (int)(window.method_4507() - (mapY + mapH) * guiScale),
            (int)(mapW * guiScale), (int)(mapH * guiScale));

        double scale = frameView.scale, viewX = frameView.viewX, viewY = frameView.viewY;
        drawMarkers(d, viewX, viewY, scale, mapX, mapY, mapW, mapH, mx, my);
        drawPlayerLocation(d, viewX, viewY, scale, mapX, mapY, mapW, mapH);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        drawTimeOverlay(d, mapX, mapY, mapW);
        if (areaDraftMode == AreaDraftMode.DRAWING) drawAreaDraft(d, mapX, mapY, mapW, mapH, mx, my);

        // отложенные лейблы — рисуем ПОСЛЕ полигонов и игрока, поверх
        renderPendingLabels(d, mapX, mapY, mapW, mapH);

        // тост админ-операции поверх
        drawAdminToast(d, mapX, mapY, mapW, mapH);
    }

    // pendingLabels рисуются в конце renderMapOverlay, поверх полигонов.
    private void renderPendingLabels(class_332 d, int mapX, int mapY, int mapW, int mapH) {
        // The list holds labels queued by drawAreas in the background pass and by drawMarkers in
        // this pass. It is cleared after drawing, so labels never carry over to the next frame.
        class_327 font = class_310.method_1551().field_1772;
        for (PendingLabel pl : pendingLabels) drawMarkerLabel(d, font, pl, mapX, mapY, mapW, mapH);
        pendingLabels.clear();
    }

    /** Тост после админ-операции. Показывается 4 сек, затем исчезает. */
    private void drawAdminToast(class_332 d, int mapX, int mapY, int mapW, int mapH) {
        // Reads the shared acknowledgement and sets it to null once it is older than 4000 ms, so
        // the toast is shown once per acknowledgement.
        MapClientState.AdminAck ack = MapClientState.lastAdminAck;
        if (ack == null) return;
        long elapsed = System.currentTimeMillis() - ack.timestampMs;
        if (elapsed > 4000) { MapClientState.lastAdminAck = null; return; }
        class_327 font = class_310.method_1551().field_1772;
        String text;
        int accent, textColor;
        if (ack.ok) {
            // Success text depends on whether a new marker id came back; failure shows the error
            // text, or a generic word when the error is null or empty.
            text = "\u2713 " + (ack.newMarkerId != null && !ack.newMarkerId.isEmpty() ? "Метка создана" : "Сохранено");
            accent = -10436512; // зеленый
            textColor = -3080240;
        } else {
            text = "\u2715 " + (ack.err != null && !ack.err.isEmpty() ? ack.err : "Ошибка");
            accent = -3649456; // красный
            textColor = -12080;
        }
        // Fade: первые 200мс проявление, последние 500мс прозрачность к нулю.
        float alpha = 1f;
        // Fade in over the first 200 ms and out over the last 500 ms: at 100 ms alpha is 0.5, and
        // at 3750 ms it is (4000 − 3750)/500 = 0.5.
        if (elapsed < 200) alpha = elapsed / 200f;
        else if (elapsed > 3500) alpha = Math.max(0f, (4000 - elapsed) / 500f);
        // The background peaks at alpha 232, while the border and text use the full 255 scaled by
        // alpha.
        int aByte = Math.round(alpha * 232f) & 0xFF;
        int bgCol = (aByte << 24) | 0x1E1812;
        int accAlpha = Math.round(alpha * 0xFF) & 0xFF;
        int accCol = (accAlpha << 24) | (accent & 0x00FFFFFF);
        int txtAlpha = Math.round(alpha * 0xFF) & 0xFF;
        int txtCol = (txtAlpha << 24) | (textColor & 0x00FFFFFF);

        int padX = 8, padY = 5;
        int tw = font.method_1727(text), bw = tw + padX * 2, bh = font.field_2000 + padY * 2;
        int bx = mapX + (mapW - bw) / 2, by = mapY + mapH - bh - 8;
        d.method_25294(bx - 1, by + 1, bx + bw + 1, by + bh + 2, aByte << 24);
        d.method_25294(bx, by, bx + bw, by + bh, bgCol);
        drawBorder(d, bx, by, bx + bw, by + bh, accCol);
        // The top highlight line uses a sixth of the background alpha in white.
        d.method_25294(bx + 1, by + 1, bx + bw - 1, by + 2, (aByte / 6) << 24 | 0xFFFFFF);
        d.method_51433(font, text, bx + padX, by + padY, txtCol, false);
    }

    /**
     * Draft points are projected through frameView at the fixed Y passed in the call, so the draft
     * moves with pan and zoom like the saved areas do.
     */
    private void drawAreaDraft(class_332 d, int mapX, int mapY, int mapW, int mapH, int mx, int my) {
        int n = areaDraftPoints.size();
        double scale = frameView.scale, viewX = frameView.viewX, viewY = frameView.viewY;
        double[] sx = new double[n], sy = new double[n];
        for (int i = 0; i < n; i++) {
            double[] p = frameView.worldToPixel(areaDraftPoints.get(i)[0], 64.0, areaDraftPoints.get(i)[1]);
            sx[i] = (p[0] - viewX) * scale + mapX + mapW / 2.0;
            sy[i] = (p[1] - viewY) * scale + mapY + mapH / 2.0;
        }

        // Заливка (scanline)
        int draftFill = 1625325823, draftLine = -2052032, draftDot = -8064;
        // Scanline fill for three or more points, row by row across the polygon's vertical extent
        // clipped to the map. Each row collects the x positions where edges cross it, sorts them
        // and fills between pairs (even-odd rule). A triangle therefore fills one span per row.
        if (n >= 3) {
            double minSy = Double.POSITIVE_INFINITY, maxSy = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) { if (sy[i] < minSy) minSy = sy[i]; if (sy[i] > maxSy) maxSy = sy[i]; }
            int yLo = (int) Math.max(mapY, Math.floor(minSy));
            int yHi = (int) Math.min(mapY + mapH - 1, Math.ceil(maxSy));
            // n slots are enough, since each edge crosses a given row at most once.
            double[] crossings = new double[n];
            for (int py = yLo; py <= yHi; py++) {
                int cc = 0;
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    double yi = sy[i], yj = sy[j];
                    // The strict comparison counts a vertex lying exactly on the row only once,
                    // and skips horizontal edges, so the division never has yj equal to yi.
                    if ((yi > py) != (yj > py)) {
                        double xi = sx[i], xj = sx[j];
                        crossings[cc++] = xi + (py - yi) * (xj - xi) / (yj - yi);
                    }
                }
                // Insertion sort over a handful of crossings, ordering them left to right for
                // pairing.
                for (int sortI = 1; sortI < cc; sortI++) {
                    double v = crossings[sortI]; int sortJ = sortI - 1;
                    while (sortJ >= 0 && crossings[sortJ] > v) { crossings[sortJ + 1] = crossings[sortJ]; sortJ--; }
                    crossings[sortJ + 1] = v;
                }
                for (int pairIdx = 0; pairIdx + 1 < cc; pairIdx += 2) {
                    int x1 = (int) Math.max(mapX, Math.floor(crossings[pairIdx]));
                    int x2 = (int) Math.min(mapX + mapW, Math.ceil(crossings[pairIdx + 1]));
                    if (x2 > x1) d.method_25294(x1, py, x2, py + 1, draftFill);
                }
            }
        }
        // Solid segments join consecutive points. The last point connects to the cursor, and with
        // two or more points a fainter line runs from the cursor back to the first point to
        // preview the closing edge.
        for (int i = 0; i < n - 1; i++) drawLine(d, sx[i], sy[i], sx[i + 1], sy[i + 1], draftLine, mapX, mapY, mapW, mapH);
        if (n > 0) drawLine(d, sx[n - 1], sy[n - 1], mx, my, -1059016640, mapX, mapY, mapW, mapH);
        if (n >= 2) drawLine(d, mx, my, sx[0], sy[0], -2132758464, mapX, mapY, mapW, mapH);
        class_327 font = class_310.method_1551().field_1772;
        for (int i = 0; i < n; i++) {
            // Each point gets a dark 5×5 square with a 3×3 dot and its 1-based number to the
            // right.
            int px = (int) sx[i], py = (int) sy[i];
            d.method_25294(px - 2, py - 2, px + 3, py + 3, -15067631);
            d.method_25294(px - 1, py - 1, px + 2, py + 2, draftDot);
            String num = String.valueOf(i + 1);
            d.method_51433(font, num, px + 4, py - 4, draftDot, false);
        }
        // The hint switches once three points exist, the minimum that finishAreaDraftIfDrawing
        // accepts.
        String hint = n < 3
            ? (n == 0 ? "Кликайте на карте для добавления точек (минимум 3)" : "Точек: " + n + " / 3 — продолжайте")
            : "Точек: " + n + "  |  Enter — готово  |  ПКМ — удалить точку  |  Esc — отмена";
        int tw = font.method_1727(hint), padX = 8, padY = 5, bw = tw + padX * 2, bh = font.field_2000 + padY * 2;
        int bx = mapX + (mapW - bw) / 2, by = mapY + mapH - bh - 8;
        d.method_25294(bx - 1, by + 1, bx + bw + 1, by + bh + 2, 0x80000000);
        d.method_25294(bx, by, bx + bw, by + bh, -400417254);
        drawBorder(d, bx, by, bx + bw, by + bh, draftLine);
        d.method_25294(bx + 1, by + 1, bx + bw - 1, by + 2, 687865855);
        drawTextShadow(font, d, hint, bx + padX, by + padY, draftDot);
    }

    /**
     * The box size comes from the text width plus 6 pixels of padding per side; renderDebug builds
     * its ADMIN_BANNER rectangle with the same sums.
     */
    private void drawAdminBanner(class_332 d, int l, int t) {
        class_327 font = class_310.method_1551().field_1772;
        String text = "✎ Вы можете редактировать карту";
        int padX = 6, padY = 4;
        int tw = font.method_1727(text);
        int bw = tw + padX * 2;
        int bh = font.field_2000 + padY * 2;
        int[] r = regions[8];
        int bx = l + r[0];
        int by = t + r[1];
        d.method_25294(bx - 1, by + 1, bx + bw + 1, by + bh + 2, 0x80000000);
        d.method_25294(bx, by, bx + bw, by + bh, OVERLAY_BG);
        drawBorder(d, bx, by, bx + bw, by + bh, TEXT_HDR);
        d.method_25294(bx + 1, by + 1, bx + bw - 1, by + 2, 687865855);
        drawTextShadow(font, d, text, bx + padX, by + padY, TEXT_HDR);
    }

    /**
     * Three diagnostic lines: fetch attempts and marker total, tile and area counters, and the
     * first non-empty error in the order config, update, tile, cut to 80 characters. The box is 22
     * pixels tall, or 32 when an error line is present. The three error strings must be non-null,
     * because isEmpty is called on each.
     */
    private void drawDiagOverlay(class_332 d, int mapX, int mapY) {
        class_327 font = class_310.method_1551().field_1772;
        int total = 0;
        for (MapClientState.MarkerSet s : MapClientState.sets.values()) total += s.markers.size();
        // Строка 1 — состояние/попытки
        String line1 = "cfg=" + (MapClientState.configLoaded ? "ok" : "...")
            + " attempts c/m/u=" + MapDataFetcher.configAttempts + "/" + MapDataFetcher.markerAttempts + "/" + MapDataFetcher.updateAttempts
            + " markers=" + total;
        // Строка 2 — счётчики тайлов и областей
        int areasTotal = 0;
        for (List<MapClientState.Area> l : MapClientState.areas.values()) areasTotal += l.size();
        String line2 = "tiles ok=" + MapTileCache.loadedCount
            + " empty=" + MapTileCache.emptyCount
            + " fail=" + MapTileCache.failedCount
            + " areas=" + areasTotal
            + " showAreas=" + MapClientState.showAreas;
        // Строка 3 — последняя ошибка (любая)
        String cfgErr = MapDataFetcher.lastConfigError;
        String updErr = MapDataFetcher.lastUpdateError;
        String tileErr = MapTileCache.lastError;
        String line3 = !cfgErr.isEmpty() ? "cfg-err: " + cfgErr
            : !updErr.isEmpty() ? "upd-err: " + updErr
            : !tileErr.isEmpty() ? "tile-err: " + tileErr
            : "";
        // Обрезаем чтобы влезло
        if (line3.length() > 80) line3 = line3.substring(0, 80);
        int h = line3.isEmpty() ? 22 : 32;
        d.method_25294(mapX + 2, mapY + 2, mapX + 380, mapY + h, 0xCC000000);
        d.method_51433(font, line1, mapX + 4,  mapY + 4,  -1523632, false);
        d.method_51433(font, line2, mapX + 4,  mapY + 13, -2437691, false);
        if (!line3.isEmpty()) {
            d.method_51433(font, line3, mapX + 4, mapY + 22, -4169632, false);
        }
    }

    /**
     * Every visible area of the frame goes into one vertex buffer, which is drawn once at the end.
     */
    private void drawAreas(class_332 d,
            double viewX, double viewY, double scale,
            int mapX, int mapY, int mapW, int mapH,

            int mx, int my) {
        if (MapClientState.areas.isEmpty()) return;

        // Один шейдер и один draw call на все полигоны кадра (TRIANGLES, POSITION_COLOR).
        d.method_51452();
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The current pose matrix is taken after renderMapTiles popped its transform, so vertices
        // are given in screen coordinates.
        Matrix4f matrix = d.method_51448().method_23760().method_23761();
        class_287 buffer = class_289.method_1348()
            .method_60827(class_293.class_5596.field_27379, class_290.field_1576);

        for (Map.Entry<String, List<MapClientState.Area>> e : MapClientState.areas.entrySet()) {
            for (MapClientState.Area a : e.getValue()) {
                int n = a.xs.length;
                if (n < 3) continue;

                // Точки полигона в пиксельных координатах окна (с учётом pan/zoom).
                double[] sxA = new double[n], syA = new double[n];
                double minSx = Double.POSITIVE_INFINITY, maxSx = Double.NEGATIVE_INFINITY;
                double minSy = Double.POSITIVE_INFINITY, maxSy = Double.NEGATIVE_INFINITY;
                // Vertices are projected with frameView and the screen bounding box is collected
                // at the same time, for culling and for placing the label.
                for (int i = 0; i < n; i++) {
                    double[] p = frameView.worldToPixel(a.xs[i], a.topY, a.zs[i]);
                    double sxv = (p[0] - viewX) * scale + mapX + mapW / 2.0;
                    double syv = (p[1] - viewY) * scale + mapY + mapH / 2.0;
                    sxA[i] = sxv; syA[i] = syv;
                    if (sxv < minSx) minSx = sxv;
                    if (sxv > maxSx) maxSx = sxv;
                    if (syv < minSy) minSy = syv;
                    if (syv > maxSy) maxSy = syv;
                }

                // Cull целиком за экраном — быстрый отказ по bbox.
                if (maxSx < mapX || minSx > mapX + mapW || maxSy < mapY || minSy > mapY + mapH) {
                    // An area whose bounding box lies fully outside the map adds no fill, no
                    // outline and no label.
                    continue;
                }

                // При наведении непрозрачность заливки +0.2.
                boolean hover = pointInPolygon(mx, my, sxA, syA)
                    && mx >= mapX && mx < mapX + mapW && my >= mapY && my < mapY + mapH;

                // Заливка — триангуляцией полигона (кэшируется по области).
                double fopa = hover ? Math.min(1, a.fillOpacity + 0.2) : a.fillOpacity;
                // Hover raises the fill opacity by 0.2, capped at 1. Example: 0.3 becomes 0.5,
                // which gives alpha (int) 127.5 = 127.
                int fillA = ((int)(fopa * 255) & 0xFF);
                int fillArgb = (fillA << 24) | (a.fillColor & 0x00FFFFFF);
                // areaTriangles caches MapAreaGeometry.triangulate's world X/Z triangles per Area
                // object in a WeakHashMap, so an entry is dropped once that Area is no longer
                // strongly referenced. Because the cached data is in world coordinates, it stays
                // valid across pan and zoom and is projected again each frame.
                double[] triangles = areaTriangles.get(a);
                if (triangles == null) {
                    triangles = MapAreaGeometry.triangulate(a.xs, a.zs);
                    areaTriangles.put(a, triangles);
                }
                // Each group of six doubles is one triangle: three X/Z pairs projected at the
                // area's topY.
                for (int t = 0; t < triangles.length; t += 6) {
                    double[] pointP = frameView.worldToPixel(triangles[t], a.topY, triangles[t + 1]);
                    double[] pointQ = frameView.worldToPixel(triangles[t + 2], a.topY, triangles[t + 3]);
                    double[] pointR = frameView.worldToPixel(triangles[t + 4], a.topY, triangles[t + 5]);
                    areaTriangle(buffer, matrix,
                        (pointP[0] - viewX) * scale + mapX + mapW / 2.0,
                        (pointP[1] - viewY) * scale + mapY + mapH / 2.0,
                        (pointQ[0] - viewX) * scale + mapX + mapW / 2.0,
                        (pointQ[1] - viewY) * scale + mapY + mapH / 2.0,
                        (pointR[0] - viewX) * scale + mapX + mapW / 2.0,
                        (pointR[1] - viewY) * scale + mapY + mapH / 2.0,
                        fillArgb);
                }

                // Контур — тонкими quad'ами из двух треугольников.
                int lineA = ((int)(a.lineOpacity * 255) & 0xFF);
                int lineArgb = (lineA << 24) | (a.lineColor & 0x00FFFFFF);
                // Every edge, including the closing edge from the last vertex back to the first (j
                // wraps through % n), becomes a 1-pixel-wide quad made of two triangles;
                // zero-length edges are skipped.
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    double dx = sxA[j] - sxA[i], dy = syA[j] - syA[i];
                    double length = Math.hypot(dx, dy);
                    if (length < 1e-9) continue;
                    // The unit normal (−dy, dx)/length is scaled to 0.5. A horizontal edge with dx
                    // 10 and dy 0 gives nx 0 and ny 0.5, offsetting the quad half a pixel up and
                    // half a pixel down.
                    double nx = -dy / length * 0.5, ny = dx / length * 0.5; // half-width = 0.5px
                    areaTriangle(buffer, matrix,
                        sxA[i] + nx, syA[i] + ny, sxA[j] + nx, syA[j] + ny,
                        sxA[j] - nx, syA[j] - ny, lineArgb);
                    areaTriangle(buffer, matrix,
                        sxA[i] + nx, syA[i] + ny, sxA[j] - nx, syA[j] - ny,
                        sxA[i] - nx, syA[i] - ny, lineArgb);
                }

                // Лейбл области — pending, рисуется поверх.
                if (hover && !a.label.isEmpty()) {
                    // The label is centred on the bounding box and wrapped in a temporary Marker
                    // under "markers" with the ad flag off, so drawMarkerLabel shows only the
                    // title that splitEntry derives from the area's label and description.
                    double centerX = (minSx + maxSx) / 2.0, centerY = (minSy + maxSy) / 2.0;
                    MapClientState.Marker virt = new MapClientState.Marker(
                        a.id, a.label, "default", a.desc,
                        true, 0, 0, 0, 16, 0);
                    pendingLabels.add(new PendingLabel(virt, "markers", centerX, (int) centerY, /*ad*/false, /*pin*/false));
                }
            }
        }

        // Один flush на все области этого кадра.
        class_9801 built = buffer.method_60794();
        // Only a non-null build result is submitted for drawing.
        if (built != null) {
            class_286.method_43433(built);
        }
    }

    /**
     * Пропускает полностью прозрачные и вырожденные треугольники, остальные
     * приводит к единому порядку обхода вершин.
     */
    private static void areaTriangle(class_287 buffer, Matrix4f matrix,
            double ax, double ay, double bx, double by, double cx, double cy, int color) {
        // Fully transparent colours and triangles with a near-zero cross product add no vertices.
        if ((color >>> 24) == 0) return;
        double cross = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        if (Math.abs(cross) < 1e-12) return;
        // A positive cross product swaps b and c, so every emitted triangle has the same winding.
        // Example: a(0,0), b(1,0), c(0,1) has cross 1 and is emitted as a, (0,1), (1,0).
        if (cross > 0) {
            double tx = bx, ty = by;
            bx = cx; by = cy;
            cx = tx; cy = ty;
        }
        buffer.method_22918(matrix, (float) ax, (float) ay, 0).method_39415(color);
        buffer.method_22918(matrix, (float) bx, (float) by, 0).method_39415(color);
        buffer.method_22918(matrix, (float) cx, (float) cy, 0).method_39415(color);
    }

    /** Рисует линию попиксельно, отсекая точки вне области карты. */
    private static void drawLine(class_332 d, double x1, double y1, double x2, double y2, int color,
            int mapX, int mapY, int mapW, int mapH) {
        // Steps are the larger axis distance plus one, and s runs from 0 to steps inclusive. Each
        // point is rounded and plotted only inside the map rectangle. Example (0,0)→(3,1): four
        // steps plot (0,0), (1,0), (2,1), (2,1), (3,1).
        double dx = x2 - x1, dy = y2 - y1;
        int steps = (int) Math.max(Math.abs(dx), Math.abs(dy)) + 1;
        if (steps <= 0) return;
        for (int s = 0; s <= steps; s++) {
            int px = (int) Math.round(x1 + dx * s / steps);
            int py = (int) Math.round(y1 + dy * s / steps);
            if (px >= mapX && px < mapX + mapW && py >= mapY && py < mapY + mapH) {
                d.method_25294(px, py, px + 1, py + 1, color);
            }
        }
    }

    /**
     * Even-odd ray cast toward +x: each edge that straddles py and crosses to the right of px
     * flips the result. The 1e-12 guards the division, and points exactly on an edge can land on
     * either side.
     */
    private static boolean pointInPolygon(double px, double py, double[] xs, double[] ys) {
        boolean inside = false;
        int n = xs.length;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[i], yi = ys[i], xj = xs[j], yj = ys[j];
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi + 1e-12) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The tile texture is drawn whole into a square step × 128 map pixels wide, so at step 2 one
     * tile covers 2×2 native tiles: tx −6 starts at x −768 and is 256 wide. When the cache returns
     * null the tile is skipped and the background shows through.
     */
    private void drawTile(class_332 d, int tx, int tz, int tileW, int step, int priority) {
        int level = Integer.numberOfTrailingZeros(step);
        class_2960 id = MapTileCache.getTile(tx, tz, level, priority);
        if (id == null) return;
        int x0 = tx * tileW;
        int y0 = MapTileGeometry.originY(tz, tileW, step);
        int drawW = tileW * step;
        d.method_25293(id, x0, y0, drawW, drawW, 0f, 0f, tileW, tileW, tileW, tileW);
    }

    // ── PendingLabel — отложенная отрисовка подписей поверх полигонов ───
    private static final class PendingLabel {
        /**
         * sx is the label's centre x in screen space; iy is the top of the drawn icon, and the
         * label box is placed above it.
         */
        final MapClientState.Marker mk;
        final String setId;
        final double sx;
        final int iy;
        /**
         * Chooses the ad styling, and only ad labels get a wrapped body.
         */
        final boolean isAd;
        final boolean pinned;
        PendingLabel(MapClientState.Marker mk, String setId, double sx, int iy, boolean isAd, boolean pinned) {
            this.mk = mk; this.setId = setId; this.sx = sx; this.iy = iy;
            this.isAd = isAd; this.pinned = pinned;
        }
    }
    /**
     * Shared between the two render passes of a frame: drawAreas fills it during the background
     * pass, drawMarkers during render, and renderPendingLabels empties it.
     */
    private final List<PendingLabel> pendingLabels = new ArrayList<>();

    // ── Маркеры ─────────────────────────────────────────────────────────
    //   zoom ≤ -2 → точка 3×3
    //   иначе     → иконка 1.5×dim / gui-scale
    private void drawMarkers(class_332 d,
            double viewX, double viewY, double scale, int mapX, int mapY, int mapW, int mapH,
            int mx, int my) {
        // Markers are projected through frameView with their own Y, and any marker more than 20
        // pixels outside the map is skipped before its icon is looked up.
        class_327 font = class_310.method_1551().field_1772;
        for (Map.Entry<String, MapClientState.MarkerSet> e : MapClientState.sets.entrySet()) {
            String setId = e.getKey();
            MapClientState.MarkerSet set = e.getValue();
            for (MapClientState.Marker mk : set.markers.values()) {
                double[] p = frameView.worldToPixel(mk.x, mk.y, mk.z);
                double sx = (p[0] - viewX) * scale + mapX + mapW / 2.0;
                double sy = (p[1] - viewY) * scale + mapY + mapH / 2.0;
                if (sx < mapX - 20 || sx > mapX + mapW + 20 ||
                    sy < mapY - 20 || sy > mapY + mapH + 20) continue;

                class_2960 icon = MapTileCache.getMarkerIcon(mk.icon);
                // At zoom ≤ −2 these bounds are a 3×3 dot; otherwise they are the icon size scaled
                // by normalScaleK.
                MarkerBounds def = computeMarkerBounds(mk, sx, sy);

                // Точка под курсором, выбранная в сайдбаре или закреплённая
                // рисуется полноразмерной иконкой.
                boolean fromSidebar = mk.id.equals(hoveredMarkerId) && setId.equals(hoveredSetId);
                boolean pinned      = mk.id.equals(pinnedMarkerId)  && setId.equals(pinnedSetId);
                MarkerBounds b = def;
                // A dot grows to a full icon (k = 1) when the cursor is over the full icon area,
                // the sidebar is hovering it, or it is pinned. Hovering near a dot therefore
                // enlarges it.
                if (def.isDot) {
                    MarkerBounds big = computeIconBounds(mk, sx, sy, 1.0);
                    boolean mouseOver = mx >= big.x && mx < big.x + big.w &&
                        my >= big.y && my < big.y + big.h;
                    if (mouseOver || fromSidebar || pinned) b = big;
                }

                int ix = b.x, iy = b.y, renderW = b.w, renderH = b.h;
                // Drawing is translated to the fractional position so icons do not snap to whole
                // pixels while panning; the int bounds are still used for hit tests.
                double drawFx = sx - renderW / 2.0, drawFy = sy - renderH / 2.0;

                // The dot is drawn as a dark frame 1 pixel wider on each side around a filled
                // square.
                if (b.isDot) {
                    // Слишком мелкий зум — точка-индикатор.
                    d.method_51448().method_22903();
                    d.method_51448().method_46416((float) drawFx, (float) drawFy, 0);
                    d.method_25294(-1, -1, renderW + 1, renderH + 1, -15067631);
                    d.method_25294(0, 0, renderW, renderH, -1523632);
                    d.method_51448().method_22909();
                } else if (icon != null) {
                    // Размер исходной текстуры — реальный, из MapTileCache.getIconSize.
                    int[] real = MapTileCache.getIconSize(mk.icon);
                    // The real texture size is used as the source region so the whole image is
                    // scaled into renderW × renderH; it falls back to the render size when the
                    // size is unknown.
                    int texW = real != null ? real[0] : renderW;
                    int texH = real != null ? real[1] : renderH;
                    class_1044 iconTex = class_310.method_1551().method_1531().method_4619(icon);
                    if (iconTex != null) iconTex.method_4527(true, false);
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    d.method_51448().method_22903();
                    d.method_51448().method_46416((float) drawFx, (float) drawFy, 0);
                    d.method_25293(icon, 0, 0, renderW, renderH, 0f, 0f, texW, texH, texW, texH);
                    d.method_51448().method_22909();
                    RenderSystem.disableBlend();
                } else {
                    // Fallback: квадрат, если иконки нет
                    d.method_25294(ix + renderW / 4, iy + renderH / 4,
                           ix + renderW * 3 / 4, iy + renderH * 3 / 4, -1523632);
                }

                // The label is queued when the cursor is over the drawn bounds, when the sidebar
                // hovers the marker, or when it is pinned; ads are flagged so the label includes
                // the wrapped body.
                boolean mouseOverIcon = mx >= ix && mx < ix + renderW &&
                    my >= iy && my < iy + renderH;
                if (mouseOverIcon || fromSidebar || pinned) {
                    pendingLabels.add(new PendingLabel(mk, setId, sx, iy,
                        "player_ad".equals(setId), pinned));
                }
            }
        }
    }

    /** bounds описываются target-размером + флагом isDot */
    private static final class MarkerBounds {
        /**
         * Top-left corner and size in screen pixels, plus whether the marker is shown as a dot.
         */
        final int x, y, w, h; final boolean isDot;
        MarkerBounds(int x, int y, int w, int h, boolean isDot) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.isDot = isDot;
        }
    }

    /**
     * Non-ad labels show only the title. Ad labels add the body wrapped at 220 pixels and capped
     * at 15 lines.
     */
    private void drawMarkerLabel(class_332 d, class_327 font, PendingLabel pl,
                                  int mapX, int mapY, int mapW, int mapH) {
        MapClientState.Marker mk = pl.mk;
        boolean isAdHere = pl.isAd;
        String[] tb = splitEntry(mk, isAdHere);
        String title = tb[0], body = tb[1];
        int fh = font.field_2000;
        int padX = 6, padY = 4, titleGap = 3, lineH = fh + 1;
        int maxBodyW = 220;
        List<String> bodyLines = Collections.emptyList();
        if (isAdHere && body != null && !body.isEmpty()) {
            bodyLines = wrap(font, body, maxBodyW);
            if (bodyLines.size() > 15) bodyLines = bodyLines.subList(0, 15);
        }
        int titleW = font.method_1727(title);
        int maxLineW = titleW;
        for (String ln : bodyLines) maxLineW = Math.max(maxLineW, font.method_1727(ln));
        // Width is the widest line plus 12. Height is 8 plus the title, and for a body plus 3 more
        // and one font line + 1 per body line. Example with font height 9 and two body lines: 9 +
        // 3 + 20 = 32, so the box is 40 tall.
        int bw = maxLineW + padX * 2;
        int contentH = fh + (bodyLines.isEmpty() ? 0 : titleGap + bodyLines.size() * lineH);
        int bh = padY * 2 + contentH;
        // The box is centred on sx and sits 4 pixels above the icon top.
        int bx = (int)pl.sx - bw / 2, by = pl.iy - bh - 4;
        int marginX = 2, marginY = 2;
        // Clamped into the map with a 2-pixel margin. Right and bottom are applied after left and
        // top, so for a box larger than the map the later clamp wins.
        if (bx < mapX + marginX) bx = mapX + marginX;
        if (bx + bw > mapX + mapW - marginX) bx = mapX + mapW - bw - marginX;
        if (by < mapY + marginY) by = mapY + marginY;
        if (by + bh > mapY + mapH - marginY) by = mapY + mapH - bh - marginY;

        int accent = isAdHere ? TEXT_MID : TEXT_HDR;
        d.method_25294(bx - 1, by + 1, bx + bw + 1, by + bh + 2, 0x80000000);
        d.method_25294(bx, by, bx + bw, by + bh, -266725871);
        drawBorder(d, bx, by, bx + bw, by + bh, accent);
        d.method_25294(bx + 1, by + 1, bx + bw - 1, by + 2, 687865855);

        int titleX = bx + (bw - titleW) / 2;
        drawTextShadow(font, d, title, titleX, by + padY, isAdHere ? TEXT_HDR_AD : TEXT_HDR);
        if (!bodyLines.isEmpty()) {
            // The separator sits 1 pixel below the title line, inside the 3-pixel title gap.
            int sepY = by + padY + fh + 1;
            d.method_25294(bx + padX, sepY, bx + bw - padX, sepY + 1, 1090519039);
            int cy = by + padY + fh + titleGap;
            for (String ln : bodyLines) {
                int lw = font.method_1727(ln);
                int lx = bx + (bw - lw) / 2;
                drawTextShadow(font, d, ln, lx, cy, TEXT_LIGHT);
                cy += lineH;
            }
        }
    }

    private void drawTimeOverlay(class_332 d, int mapX, int mapY, int mapW) {
        class_327 font = class_310.method_1551().field_1772;
        int[] tp = regions[4];
        int ox = mapX + tp[0], oy = mapY + tp[1];
        int t = MapClientState.serverTimeTicks;
        // Ticks map to a clock with a 6000 offset and 1000 ticks per hour: 0 → 06:00, 13500 →
        // 19:30, 18000 → 00:00. Minutes come from t % 1000 scaled to 60.
        int hours = (int)Math.floor((t + 6000.0) / 1000.0) % 24;
        int mins = (int)Math.floor((t % 1000) / 1000.0 * 60.0);
        if (hours < 0) hours += 24;

        String time = String.format("%02d:%02d", hours, mins);
        String weather;
        // Thunder is checked only when a storm is reported; otherwise the weather word is the
        // clear one.
        if (MapClientState.hasStorm) weather = MapClientState.isThundering ? "Гроза" : "Дождь";
        else weather = "Ясно";

        // Ширина — по самой длинной строке; высота: 2 строки + padding + gap.
        int padX = 6, padY = 4, gap = 2;
        // The box is as wide as the longer of the two lines and holds both with a 2-pixel gap,
        // each line centred.
        int contentW = Math.max(font.method_1727(time), font.method_1727(weather));
        int w = contentW + padX * 2;
        int h = font.field_2000 * 2 + gap + padY * 2;
        d.method_25294(ox - 1, oy + 1, ox + w + 1, oy + h + 2, 0x80000000);
        d.method_25294(ox, oy, ox + w, oy + h, OVERLAY_BG);
        drawBorder(d, ox, oy, ox + w, oy + h, TEXT_HDR);
        d.method_25294(ox + 1, oy + 1, ox + w - 1, oy + 2, 687865855);

        int timeX = ox + (w - font.method_1727(time)) / 2;
        int weatherX = ox + (w - font.method_1727(weather)) / 2;
        drawTextShadow(font, d, time, timeX, oy + padY, TEXT_HDR);
        d.method_51433(font, weather, weatherX, oy + padY + font.field_2000 + gap, TEXT_DIM, false);
    }

    /**
     * Nothing is drawn when field_1724 is null, or when the player's projected position is more
     * than 20 pixels outside the map.
     */
    private void drawPlayerLocation(class_332 d,
            double viewX, double viewY, double scale, int mapX, int mapY, int mapW, int mapH) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) return;

        double[] p = frameView.worldToPixel(player.method_23317(), player.method_23318(), player.method_23321());
        double sx = (p[0] - viewX) * scale + mapX + mapW / 2.0;
        double sy = (p[1] - viewY) * scale + mapY + mapH / 2.0;
        if (sx < mapX - 20 || sx > mapX + mapW + 20 || sy < mapY - 20 || sy > mapY + mapH + 20) return;

        // Иконка игрока фиксированного экранного размера (≈20px), не зависит от зума.
        double guiScale = client.method_22683().method_4495();
        // The icon keeps a fixed on-screen size: round(max(10, 20 / guiScale)) GUI units, so
        // guiScale 1 gives 20 and guiScale 2 or higher gives 10.
        int size = (int) Math.round(Math.max(10, 20.0 / guiScale));
        int hx = (int)(sx - size / 2.0), hy = (int)(sy - size / 2.0);

        class_2960 skin = player.method_52814().comp_1626();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Two 8×8 regions of the 64×64 skin texture, at (8,8) and then (40,8), are drawn over the
        // same square, the second on top of the first.
        d.method_25293(skin, hx, hy, size, size, 8f, 8f, 8, 8, 64, 64);
        d.method_25293(skin, hx, hy, size, size, 40f, 8f, 8, 8, 64, 64);
        RenderSystem.disableBlend();

        // Лейбл «Вы здесь» над игроком — с padding'ом и рамкой
        class_327 font = client.field_1772;
        String label = "Вы здесь";
        int padX = 4, padY = 2;
        int tw = font.method_1727(label);
        int bw = tw + padX * 2;
        int bh = font.field_2000 + padY * 2;
        int lx = (int)sx - bw / 2;
        // The label box is centred on the player and ends 4 pixels above the head icon.
        int ly = hy - bh - 4;
        d.method_25294(lx - 1, ly + 1, lx + bw + 1, ly + bh + 2, 0x80000000);
        d.method_25294(lx, ly, lx + bw, ly + bh, OVERLAY_BG);
        drawBorder(d, lx, ly, lx + bw, ly + bh, TEXT_HDR);
        d.method_25294(lx + 1, ly + 1, lx + bw - 1, ly + 2, 687865855);
        drawTextShadow(font, d, label, lx + padX, ly + padY, TEXT_HDR);
    }

    // ── Pan-анимация / pin ──────────────────────────────────────────────
    private void rememberHome() { homeOx = offsetX; homeOy = offsetY; homeZoom = zoomLevel; }

    /**
     * The target offset is (world-centre pixel − marker pixel) × target scale, which centres the
     * marker. Hover pans keep homeZoom, while pinning zooms in to min(0.8, homeZoom + 0.4); from
     * homeZoom −1 that gives −0.6.
     */
    private void startPanToMarker(String markerId, String setId, boolean pinning) {
        MapClientState.MarkerSet set = MapClientState.sets.get(setId); if (set == null) return;
        MapClientState.Marker mk = set.markers.get(markerId); if (mk == null) return;
        double[] p = MapClientState.worldToPixel(mk.x, mk.y, mk.z);
        double[] cpx = MapClientState.worldToPixel(
            MapClientState.worldCenterX, MapClientState.worldCenterY, MapClientState.worldCenterZ);
        double targetZoom = pinning ? Math.min(0.8, homeZoom + 0.4) : homeZoom;
        double newScale = Math.pow(2.0, targetZoom);
        double targetOx = (cpx[0] - p[0]) * newScale;
        double targetOy = (cpx[1] - p[1]) * newScale;
        // Поправка на примерную высоту подписи объявления
        boolean isAd = "player_ad".equals(setId);
        // Ads shift the view so the marker sits lower, leaving room for its label above. The body
        // length estimates lines at 35 characters each, capped at 12: a 100-character body gives 2
        // lines, labelH 40, and a 20-pixel shift.
        if (isAd) {
            String[] tb = splitEntry(mk, true);
            String body = tb[1];
            int bLen = body == null ? 0 : body.length();
            int approxLines = Math.min(12, bLen / 35);
            if (approxLines > 0) {
                int labelH = 20 + approxLines * 10;
                targetOy += labelH / 2.0;
            }
        }
        // Pinning uses the longer ANIM_PIN_MS duration and hover uses ANIM_TO_MARKER_MS.
        startAnim(targetOx, targetOy, targetZoom, pinning ? ANIM_PIN_MS : ANIM_TO_MARKER_MS);
    }

    /**
     * Returns to the last user-set view and zoom over ANIM_TO_HOME_MS.
     */
    private void startPanHome() { startAnim(homeOx, homeOy, homeZoom, ANIM_TO_HOME_MS); }

    /**
     * The start values are read from the live fields, so starting a new animation mid-flight
     * continues smoothly from the current position.
     */
    private void startAnim(double toOx, double toOy, double toZoom, long durMs) {
        animFromOx = offsetX; animFromOy = offsetY; animFromZoom = zoomLevel;
        animToOx = toOx; animToOy = toOy; animToZoom = toZoom;
        animDurationMs = durMs; animStartMs = System.currentTimeMillis(); animActive = true;
    }

    /**
     * Cubic ease-in-out: t 0.25 → k 0.0625 and t 0.75 → k 0.9375. A zero duration jumps straight
     * to the target, and reaching t = 1 ends the animation.
     */
    private void tickPanAnimation() {
        if (!animActive) return;
        long dt = System.currentTimeMillis() - animStartMs;
        double t = animDurationMs > 0 ? (double)dt / animDurationMs : 1.0;
        if (t >= 1.0) { t = 1.0; animActive = false; }
        double k = t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
        offsetX = animFromOx + (animToOx - animFromOx) * k;
        offsetY = animFromOy + (animToOy - animFromOy) * k;
        zoomLevel = animFromZoom + (animToZoom - animFromZoom) * k;
    }

    /**
     * Clicking the pinned marker again unpins it and pans home. Any other marker replaces the
     * current pin and pans to it with the pin zoom.
     */
    private void togglePin(MapClientState.Marker mk, String setId) {
        boolean same = mk.id.equals(pinnedMarkerId) && setId.equals(pinnedSetId);
        if (same) { unpinMarker(); return; }
        pinnedMarkerId = mk.id; pinnedSetId = setId;
        startPanToMarker(mk.id, setId, true);
    }

    /**
     * Does nothing without a pin; otherwise it also clears the pinned set and starts the pan home.
     */
    private void unpinMarker() {
        if (pinnedMarkerId == null) return;
        pinnedMarkerId = null; pinnedSetId = null; startPanHome();
    }

    /**
     * Finds the owning set by scanning values; a marker found in no set is treated as part of
     * "markers".
     */
    private String findSetIdOf(MapClientState.Marker mk) {
        for (Map.Entry<String, MapClientState.MarkerSet> e : MapClientState.sets.entrySet())
            if (e.getValue().markers.containsValue(mk)) return e.getKey();
        return "markers";
    }

    // ── Мышь ────────────────────────────────────────────────────────────
    @Override public boolean mouseClicked(int texMX, int texMY, int button, int l, int t, OblikScreen s) {
        // The right button goes to the context-menu handler; any other button except left is left
        // unhandled.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) return mouseClickedRightImpl(texMX, texMY, l, t, s);
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        // The incoming coordinates are relative to the panel origin and are made absolute to match
        // the rectangles computed from l and t.
        int mx = texMX + l, my = texMY + t;
        int[] mapR = regions[0], sbR = regions[1];
        int mapX = l + mapR[0], mapY = t + mapR[1], mapW = mapR[2], mapH = mapR[3];
        int sbX = l + sbR[0], sbY = t + sbR[1], sbW = sbR[2], sbH = sbR[3];

        // Клик по кнопке Areas
        int[] toggleBounds = areasToggleBounds(l, t);
        // The areas toggle is checked before the context menu, so it flips even while a menu is
        // open and leaves the menu open.
        if (mx >= toggleBounds[0] && mx < toggleBounds[0] + toggleBounds[2] &&
            my >= toggleBounds[1] && my < toggleBounds[1] + toggleBounds[3]) {
            MapClientState.showAreas = !MapClientState.showAreas;
            return true;
        }

        // Если открыто context menu — сначала обработка по нему (capture)
        if (isCtxOpen()) {
            // The menu is closed before the action runs, so an action that opens another menu or
            // screen is not undone by the close.
            if (isInCtx(mx, my)) {
                Runnable r = pickCtxItem(mx, my);
                closeCtx();
                if (r != null) r.run();
                return true;
            }
            // Клик мимо меню — закрываем, потребляем чтобы не попал на карту
            closeCtx();
            return true;
        }

        // Footer-кнопки admin (+ Метка + + Область); в draft-режиме вторая отменяет рисование
        int[][] footerBounds = footerButtonBounds(l, t);
        // footerBounds is null for non-admins, which skips both footer buttons.
        if (footerBounds != null) {
            int[] addBounds = footerBounds[0], areaBounds = footerBounds[1];
            if (mx >= addBounds[0] && mx < addBounds[0] + addBounds[2] &&
                my >= addBounds[1] && my < addBounds[1] + addBounds[3]) {
                actionAddMarker(activeSet == 0 ? "markers" : "player_ad", 0, 0);
                return true;
            }
            if (mx >= areaBounds[0] && mx < areaBounds[0] + areaBounds[2] &&
                my >= areaBounds[1] && my < areaBounds[1] + areaBounds[3]) {
                // The second button toggles the draft: it cancels an active draft, or starts a new
                // one for the active tab's set with no points.
                if (areaDraftMode == AreaDraftMode.DRAWING) {
                    areaDraftMode = AreaDraftMode.IDLE; areaDraftPoints.clear();
                } else {
                    areaDraftMode = AreaDraftMode.DRAWING;
                    areaDraftSetId = activeSet == 0 ? "markers" : "player_ad";
                    areaDraftPoints.clear();
                }
                return true;
            }
        }

        // Action-кнопки row (admin: ✎ / ✕)
        if (MapClientState.isAdmin) {
            // Only rows under the cursor's y and inside the sidebar's x range are tested. The list
            // geometry is recomputed exactly as renderSidebar does, to find each row's edit and
            // delete buttons.
            for (RowRect rr : rowLayout) {
                if (mx < sbX || mx >= sbX + sbW || my < rr.yTop || my >= rr.yBottom) continue;
                int innerX = sbX + insetSide();
                int innerW = sbW - insetSide() * 2;
                int listX = innerX + 2;
                int listW = innerW - 4;
                int[][] btns = rowActionBounds(rr, listX, listW);
                if (btns == null) continue;
                String curSet = activeSet == 0 ? "markers" : "player_ad";
                if (mx >= btns[0][0] && mx < btns[0][0] + btns[0][2] &&
                    my >= btns[0][1] && my < btns[0][1] + btns[0][3]) {
                    actionEditMarker(curSet, rr.marker.id);
                    return true;
                }
                if (mx >= btns[1][0] && mx < btns[1][0] + btns[1][2] &&
                    my >= btns[1][1] && my < btns[1][1] + btns[1][3]) {
                    actionDeleteMarker(curSet, rr.marker.id);
                    return true;
                }
            }
        }

        // Any left click inside the sidebar is consumed, even on empty space, so it never starts a
        // map drag.
        if (mx >= sbX && mx < sbX + sbW && my >= sbY && my < sbY + sbH) {
            int innerX = sbX + insetSide(), innerY = sbY + insetTop(), innerW = sbW - insetSide() * 2;
            if (my >= innerY && my < innerY + TABS_H && mx >= innerX && mx < innerX + innerW) {
                int halfW = innerW / 2;
                // The left half of the tab strip selects the markers set and the right half the
                // ads set. Switching resets the scroll, unpins (which pans home) and clears the
                // hover.
                int newSet = mx < innerX + halfW ? 0 : 1;
                if (newSet != activeSet) {
                    activeSet = newSet; scrollY = 0; unpinMarker();
                    hoveredMarkerId = null; hoveredSetId = null;
                }
                return true;
            }
            // Клик по строке
            MapClientState.Marker row = pickSidebarRow(mx, my, sbX, sbY, sbW);
            // A row click toggles its pin, which pans and zooms to the marker or back home.
            if (row != null) {
                togglePin(row, activeSet == 0 ? "markers" : "player_ad");
                return true;
            }
            return true;
        }

        // Inside the map, draft mode takes the click as a new point; otherwise a marker under the
        // cursor is pin-toggled; otherwise a drag starts.
        if (mx >= mapX && mx < mapX + mapW && my >= mapY && my < mapY + mapH) {
            if (areaDraftMode == AreaDraftMode.DRAWING) {
                double[] w = screenToWorld(mx, my, mapX, mapY, mapW, mapH);
                areaDraftPoints.add(new double[]{w[0], w[1]}); return true;
            }
            MapClientState.Marker hit = pickMarker(mx, my, mapX, mapY, mapW, mapH);
            if (hit != null) { togglePin(hit, findSetIdOf(hit)); return true; }
            // Starting a drag stops any running animation so it cannot override the user's
            // panning.
            dragging = true; dragStartX = mx; dragStartY = my;
            dragStartOX = offsetX; dragStartOY = offsetY; animActive = false; return true;
        }
        return false;
    }

    /**
     * Right-click handling: closes an open menu, edits the draft, or opens area, marker or
     * empty-space menus for admins. Non-admins can only unpin.
     */
    private boolean mouseClickedRightImpl(int texMX, int texMY, int l, int t, OblikScreen s) {
        int mx = texMX + l, my = texMY + t;
        int[] mapR = regions[0], sbR = regions[1];
        int mapX = l + mapR[0], mapY = t + mapR[1], mapW = mapR[2], mapH = mapR[3];
        int sbX = l + sbR[0], sbY = t + sbR[1], sbW = sbR[2], sbH = sbR[3];

        // Если контекст-меню уже открыто — закрываем его по ПКМ повторно.
        if (isCtxOpen()) { closeCtx(); return true; }

        // Map and sidebar hit tests use the regions table directly, independent of the last
        // rendered frame.
        boolean inMap = mx >= mapX && mx < mapX + mapW && my >= mapY && my < mapY + mapH;
        boolean inSb  = mx >= sbX  && mx < sbX  + sbW  && my >= sbY  && my < sbY  + sbH;

        // Draft-draw mode: правый клик удаляет последнюю точку
        if (areaDraftMode == AreaDraftMode.DRAWING && inMap) {
            // Right click removes the newest draft point; with no points left it leaves drawing
            // mode.
            if (areaDraftPoints.isEmpty()) areaDraftMode = AreaDraftMode.IDLE;
            else areaDraftPoints.remove(areaDraftPoints.size() - 1);
            return true;
        }

        // Clicks outside both the map and the sidebar are left for other handlers.
        if (!inMap && !inSb) return false; // другие зоны не обрабатываем

        // Области имеют приоритет над пустым полотном.
        if (MapClientState.isAdmin && inMap && areaDraftMode == AreaDraftMode.IDLE) {
            // Areas are checked first, and only when no draft is active, so an area under the
            // cursor wins over the marker and empty-space menus.
            String[] hitArea = pickAreaAt(mx, my, mapX, mapY, mapW, mapH);
            if (hitArea != null) {
                openAreaCtxMenu(mx, my, hitArea[0], hitArea[1]);
                return true;
            }
        }

        if (MapClientState.isAdmin) {
            // ПКМ в sidebar — контекст-меню (Edit/Delete/Center)
            if (inSb) {
                // Matches rows by y only, using the rows from the last frame.
                for (RowRect rr : rowLayout) {
                    if (my >= rr.yTop && my < rr.yBottom) {
                        String curSet = activeSet == 0 ? "markers" : "player_ad";
                        openMarkerCtxMenu(mx, my, curSet, rr.marker); return true;
                    }
                }
            }
            // ПКМ по полотну
            if (inMap) {
                // The empty-space menu receives the world coordinates rounded to whole numbers,
                // and both of its entries reuse them.
                MapClientState.Marker hit = pickMarker(mx, my, mapX, mapY, mapW, mapH);
                if (hit != null) {
                    openMarkerCtxMenu(mx, my, findSetIdOf(hit), hit); return true;
                }
                // Пустое место — меню «новая метка сюда»
                double[] wc = screenToWorld(mx, my, mapX, mapY, mapW, mapH);
                openEmptyCtxMenu(mx, my, (int) Math.round(wc[0]), (int) Math.round(wc[1]));
                return true;
            }
        }

        // Иначе — просто снимаем закрепление.
        if (pinnedMarkerId != null) { unpinMarker(); return true; }
        // Right clicks in the map or sidebar are always consumed, even when nothing changed.
        return true;
    }

    /** Обратное преобразование: экранные координаты → мировые (X, Z). */
    private double[] screenToWorld(int mx, int my, int mapX, int mapY, int mapW, int mapH) {
        // Computes with the live zoom and offsets, not frameView, matching pickMarker and
        // pickAreaAt.
        double scale = Math.pow(2.0, zoomLevel);
        double[] cpx = MapClientState.worldToPixel(
            MapClientState.worldCenterX, MapClientState.worldCenterY, MapClientState.worldCenterZ);
        double viewX = cpx[0] - offsetX / scale;
        double viewY = cpx[1] - offsetY / scale;
        // Screen-to-pixel inversion of (p − view) × scale + centre.
        double px = viewX + (mx - (mapX + mapW / 2.0)) / scale;
        double py = viewY + (my - (mapY + mapH / 2.0)) / scale;
        // из пиксельных координат обратно в мир
        double[] w2m = MapClientState.worldToMap;
        // Without a worldToMap matrix the map pixel values are returned as the world coordinates.
        if (w2m == null) return new double[]{px, py};
        // Only elements 0 and 5 of worldToMap are used: X is divided by element 0 and Z by the
        // negated element 5. A zero element passes that axis through, and with element 0 equal to
        // 2, px 100 gives wx 50.
        double wx = w2m[0] != 0 ? px / w2m[0] : px;
        double wz = w2m[5] != 0 ? -py / w2m[5] : py;
        return new double[]{wx, wz};
    }

    // ── Контекст-меню ───────────────────────────────────────────────────
    private void openMarkerCtxMenu(int mx, int my, String setId, MapClientState.Marker mk) {
        String[] tb = splitEntry(mk, "player_ad".equals(setId));
        List<CtxItem> items = new ArrayList<>();
        items.add(new CtxItem("✎", "Изменить",
            () -> actionEditMarker(setId, mk.id), false));
        items.add(new CtxItem("◎", "Центрировать",
            () -> actionCenterOnMarker(setId, mk.id), false));
        items.add(new CtxItem());
        items.add(new CtxItem("✕", "Удалить",
            () -> actionDeleteMarker(setId, mk.id), true));
        String titleShort = tb[0];
        if (titleShort.length() > 22) titleShort = titleShort.substring(0, 21) + "…";
        openCtx(mx, my, titleShort, items);
    }

    /**
     * Both entries add at the same world coordinates, one to "markers" and one to "player_ad"; the
     * title shows those coordinates.
     */
    private void openEmptyCtxMenu(int mx, int my, int wx, int wz) {
        List<CtxItem> items = new ArrayList<>();
        items.add(new CtxItem("+", "Метка сюда",
            () -> actionAddMarker("markers", wx, wz), false));
        items.add(new CtxItem("+", "Объявление",
            () -> actionAddMarker("player_ad", wx, wz), false));
        openCtx(mx, my, "X: " + wx + "  Z: " + wz, items);
    }

    /**
     * Находит маркер под курсором в map-view. Иконка кликабельна по своим
     * отрисовочным границам (как в drawMarkers).
     */
    private MapClientState.Marker pickMarker(int mx, int my, int mapX, int mapY, int mapW, int mapH) {
        // Returns the first hit in the same set and marker order drawMarkers uses. Dots are also
        // matched against their full icon bounds, so small markers stay clickable when zoomed out.
        double scale = Math.pow(2.0, zoomLevel);
        double[] cpx = MapClientState.worldToPixel(MapClientState.worldCenterX, MapClientState.worldCenterY, MapClientState.worldCenterZ);
        double viewX = cpx[0] - offsetX / scale;
        double viewY = cpx[1] - offsetY / scale;
        for (MapClientState.MarkerSet set : MapClientState.sets.values()) {
            for (MapClientState.Marker mk : set.markers.values()) {
                double[] p = MapClientState.worldToPixel(mk.x, mk.y, mk.z);
                double sx = (p[0] - viewX) * scale + mapX + mapW / 2.0;
                double sy = (p[1] - viewY) * scale + mapY + mapH / 2.0;
                MarkerBounds b = computeMarkerBounds(mk, sx, sy);
                if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) return mk;
                // Для точек дополнительно проверяем полноразмерные границы иконки,
                // чтобы по маркеру можно было попасть и на мелком зуме.
                if (b.isDot) {
                    MarkerBounds big = computeIconBounds(mk, sx, sy, 1.0);
                    if (mx >= big.x && mx < big.x + big.w && my >= big.y && my < big.y + big.h) return mk;
                }
            }
        }
        return null;
    }

    /** Bounds маркера в pixel-space (центрированы), по той же зум-логике, что и drawMarkers. */
    private MarkerBounds computeMarkerBounds(MapClientState.Marker mk, double sx, double sy) {
        // При зуме ≤ -2 маркер вырождается в точку 3×3.
        if (zoomLevel <= -2.0) {
            // Dot bounds are 3×3, with the corner rounded from the centre minus 1.5.
            int ds = 3;
            int dx = (int) Math.round(sx - ds / 2.0);
            int dy = (int) Math.round(sy - ds / 2.0);
            return new MarkerBounds(dx, dy, ds, ds, /*dot*/true);
        }
        // Above the dot threshold, the icon size depends on the zoom through normalScaleK.
        double k = normalScaleK(mk);
        return computeIconBounds(mk, sx, sy, k);
    }

    /**
     * Множитель размера маркера в нормальном диапазоне зума. Иконки
     * {@code mine_*} не масштабируются; остальные растут с зумом (не более 5×).
     */
    private double normalScaleK(MapClientState.Marker mk) {
        // Returns 1 for icons whose id starts with "mine_" and for zoom ≤ 0; otherwise 1 + 1.5 ×
        // zoom, capped at 5. With ZOOM_MAX at 2 the factor peaks at 4.
        if (mk.icon != null && mk.icon.startsWith("mine_")) return 1.0;
        if (zoomLevel <= 0) return 1.0;
        return Math.min(5.0, 1.0 + zoomLevel * 1.5);
    }

    /** Размер иконки = max(9, min(32, dim)×1.5 / gui-scale), умноженный на k,
     *  с пропорциями реальной текстуры. Центрированы на sx/sy. */
    private MarkerBounds computeIconBounds(MapClientState.Marker mk, double sx, double sy, double k) {
        // Example: dim 16 at guiScale 2 gives max(9, 16 × 1.5 / 2) = 12 before k. dim above 32
        // counts as 32.
        double guiScale = class_310.method_1551().method_22683().method_4495();
        double baseBox = Math.max(9.0, (Math.min(32, mk.dim)) * 1.5 / guiScale);
        int box = (int) Math.round(baseBox * k);
        // пропорции по реальным размерам иконки
        int renderW = box, renderH = box;
        int[] real = MapTileCache.getIconSize(mk.icon);
        // The longer side of the texture keeps the full box size: a 32×16 texture in a 12 box
        // renders 12×6.
        if (real != null && real[0] > 0 && real[1] > 0) {
            if (real[0] >= real[1]) renderH = (int) Math.round(box * (double) real[1] / real[0]);
            else                    renderW = (int) Math.round(box * (double) real[0] / real[1]);
        }
        int ix = (int)(sx - renderW / 2.0);
        int iy = (int)(sy - renderH / 2.0);
        return new MarkerBounds(ix, iy, renderW, renderH, false);
    }

    /**
     * Matches on y only; the x and sidebar parameters are not consulted, and the caller has
     * already checked that the cursor is inside the sidebar.
     */
    private MapClientState.Marker pickSidebarRow(int mx, int my, int sbX, int sbY, int sbW) {
        for (RowRect rr : rowLayout) if (my >= rr.yTop && my < rr.yBottom) return rr.marker;
        return null;
    }

    /**
     * Handles the event only while a map drag is active; otherwise it returns false and leaves it
     * to others.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY,
                                           int left, int top, OblikScreen s) {
        if (!dragging) return false;
        animActive = false;
        // The offset comes from the total movement since the press. Each step also saves the view
        // as home, so hover pans later return to it.
        offsetX = dragStartOX + (mouseX - dragStartX);
        offsetY = dragStartOY + (mouseY - dragStartY);
        rememberHome();
        return true;
    }

    /**
     * Ends a drag regardless of button or position.
     */
    @Override public void mouseReleased() { dragging = false; }

    /**
     * Scrolling below the tabs inside the sidebar moves the list 14 pixels per notch, with
     * positive amounts scrolling up. Anywhere in the map it zooms around the cursor.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double amount, int l, int t, OblikScreen s) {
        int[] mapR = regions[0], sbR = regions[1];
        int mapX = l + mapR[0], mapY = t + mapR[1], mapW = mapR[2], mapH = mapR[3];
        int sbX = l + sbR[0], sbY = t + sbR[1], sbW = sbR[2], sbH = sbR[3];
        int innerY0 = sbY + insetTop(), innerH = sbH - insetTop() - insetBottom();
        // Scroll в сайдбаре
        if (mouseX >= sbX && mouseX < sbX + sbW && mouseY >= sbY && mouseY < sbY + sbH &&
            mouseY >= innerY0 + TABS_H) {
            // Recomputes the list height exactly as renderSidebar does, including the admin
            // footer, so the clamp matches the drawn list.
            int listH = innerH - TABS_H - 3;
            if (MapClientState.isAdmin) listH -= FOOTER_H;
            int maxScroll = Math.max(0, lastListTotalH - listH);
            scrollY = clamp(scrollY - (int)(amount * 14), 0, maxScroll);
            return true;
        }
        // Zoom на canvas
        if (mouseX < mapX || mouseX >= mapX + mapW || mouseY < mapY || mouseY >= mapY + mapH) return false;
        // A zoom cancels any running animation so the two do not fight over the offsets.
        animActive = false;
        double newZoom = zoomLevel + amount * ZOOM_STEP;
        if (newZoom < ZOOM_MIN) newZoom = ZOOM_MIN;
        if (newZoom > ZOOM_MAX) newZoom = ZOOM_MAX;
        // At a zoom limit the event is still consumed, so scrolling does not pass through.
        if (newZoom == zoomLevel) return true;
        double oldScale = Math.pow(2.0, zoomLevel), newScale = Math.pow(2.0, newZoom);
        double mapCenterX = mapX + mapW / 2.0, mapCenterY = mapY + mapH / 2.0;
        double[] cpx = MapClientState.worldToPixel(
            MapClientState.worldCenterX, MapClientState.worldCenterY, MapClientState.worldCenterZ);
        // The map pixel under the cursor is kept fixed. Its position is found at the old scale and
        // the view is solved at the new scale. With the cursor at the map centre the view stays
        // put and the offset just scales by newScale/oldScale.
        double viewX = cpx[0] - offsetX / oldScale, viewY = cpx[1] - offsetY / oldScale;
        double wxUnder = viewX + (mouseX - mapCenterX) / oldScale;
        double wyUnder = viewY + (mouseY - mapCenterY) / oldScale;
        double newViewX = wxUnder - (mouseX - mapCenterX) / newScale;
        double newViewY = wyUnder - (mouseY - mapCenterY) / newScale;
        offsetX = (cpx[0] - newViewX) * newScale;
        offsetY = (cpx[1] - newViewY) * newScale;
        zoomLevel = newZoom;
        rememberHome();
        return true;
    }

    /**
     * Always reports the tab key as unhandled.
     */
    @Override public boolean handleTabKey() { return false; }

    // ── copyJson ────────────────────────────────────────────────────────
    static void copyJson() {
        // Builds a JSON object keyed by ELEM_NAMES, with each element's first PARAM_COUNT labelled
        // values, for example "TIME_POS": {"rX":160, "rY":6}. The text is passed to
        // field_1774.method_1455.
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            sb.append("  \"").append(ELEM_NAMES[i]).append("\": {");
            for (int j = 0; j < PARAM_COUNT[i]; j++) {
                if (j > 0) sb.append(", ");
                // Keys come from PARAM_LABELS, so the output follows any renaming there.
                sb.append("\"").append(PARAM_LABELS[i][j]).append("\":").append(r[j]);
            }
            sb.append("}");
            if (i < regions.length - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    // ── Debug ───────────────────────────────────────────────────────────
    private void renderDebug(class_332 d, int l, int t) {
        // Skips entirely while OblikScreen.globalDebugElem is 0 or more.
        if (OblikScreen.globalDebugElem >= 0) return;
        if (debugElem < 0 || debugElem >= regions.length) debugElem = 0;
        // Labels the first PARAM_COUNT buttons and sets the rest to "_". The second loop runs up
        // to index 4, so at least five buttons are required.
        if (TabCharacter.lblBtns != null) {
            for (int i = 0; i < Math.min(5, PARAM_COUNT[debugElem]); i++)
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470(PARAM_LABELS[debugElem][i]));
            for (int i = PARAM_COUNT[debugElem]; i < 5; i++)
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470("_"));
        }
        // One translucent fill and one border colour per element, indexed like regions; the
        // selected element's border is white.
        int[] fills = {822030384, 811634943, 822083328, 822018303, 805371903, 805371648, 822050864, 805371840, 820027456};
        int[] borders = {-53200, -10448641, -256, -65281, -16711681, -16711936, -32720, -16711744, -2056128};
        int[][] rects = new int[9][];
        int[] mapR = regions[0], sbR = regions[1], fc = regions[2], fa = regions[3], tp = regions[4];
        int[] ins = regions[5], tbg = regions[6], atg = regions[7], abn = regions[8];
        rects[0] = new int[]{l + mapR[0], t + mapR[1], mapR[2], mapR[3]};
        rects[1] = new int[]{l + sbR[0], t + sbR[1], sbR[2], sbR[3]};
        // FRAME_COMMON and FRAME_AD rectangles are inset by rX on both sides of the sidebar and
        // are H tall.
        rects[2] = new int[]{l + sbR[0] + fc[0], t + sbR[1] + fc[1], sbR[2] - fc[0] * 2, fc[2]};
        rects[3] = new int[]{l + sbR[0] + fa[0], t + sbR[1] + fa[1], sbR[2] - fa[0] * 2, fa[2]};
        // The time box preview uses a fixed 60×22 size rather than measuring the text.
        rects[4] = new int[]{l + mapR[0] + tp[0], t + mapR[1] + tp[1], 60, 22};
        rects[5] = new int[]{l + sbR[0] + ins[1], t + sbR[1] + ins[0], sbR[2] - ins[1] * 2, sbR[3] - ins[0] - ins[2]};
        int innerX = l + sbR[0] + ins[1], innerY = t + sbR[1] + ins[0], innerW = sbR[2] - ins[1] * 2;
        rects[6] = new int[]{innerX, innerY + tbg[0], innerW, TABS_H - tbg[0] - tbg[1]};
        rects[7] = new int[]{l + atg[0], t + atg[1], AREAS_TOGGLE_W, AREAS_TOGGLE_H};
        // Рамка admin-баннера — той же ширины, что и в drawAdminBanner.
        class_327 font = class_310.method_1551().field_1772;
        String text = "✎ Вы можете редактировать карту";
        int tw = font.method_1727(text);
        // Same size as drawAdminBanner computes: text width plus 12, font height plus 8.
        rects[8] = new int[]{l + abn[0], t + abn[1], tw + 12, font.field_2000 + 8};

        // Every element's rectangle is drawn, and the selected one is told apart only by its
        // border.
        for (int i = 0; i < rects.length; i++) {
            int bc = (i == debugElem) ? 0xFFFFFFFF : borders[i];
            d.method_25294(rects[i][0], rects[i][1], rects[i][0] + rects[i][2], rects[i][1] + rects[i][3], fills[i]);
            drawBorder(d, rects[i][0], rects[i][1], rects[i][0] + rects[i][2], rects[i][1] + rects[i][3], bc);
        }
        d.method_25294(2, 2, 220, 22, 0xCC000000);
        d.method_51433(font, "MAP " + ELEM_NAMES[debugElem] + " [" + debugElem + "]",
            4, 4, 0xFFFFFF, false);
    }

    /**
     * Four 1-pixel strips inside the rectangle; x2 and y2 are exclusive, so the border never
     * extends past them.
     */
    private static void drawBorder(class_332 d, int x1, int y1, int x2, int y2, int c) {
        d.method_25294(x1, y1, x2, y1 + 1, c);
        d.method_25294(x1, y2 - 1, x2, y2, c);
        d.method_25294(x1, y1, x1 + 1, y2, c);
        d.method_25294(x2 - 1, y1, x2, y2, c);
    }

    /**
     * A half-transparent black copy offset by (1, 1) is drawn first, then the text in its own
     * colour on top.
     */
    private static void drawTextShadow(class_327 font, class_332 d, String s, int x, int y, int color) {
        d.method_51433(font, s, x + 1, y + 1, 0x80000000, false);
        d.method_51433(font, s, x, y, color, false);
    }

    // ── Парсинг entry ────────────────────────────────────────────────────
    private static String formatLabel(String raw) {
        // Null gives an empty string; underscores become spaces after the markup is stripped.
        if (raw == null) return "";
        return stripHtml(raw).replace('_', ' ');
    }

    /**
     * Очищает label от HTML-тегов, HTML-сущностей (в том числе шаблонов
     * {@code &#NNN;}) и стилей {@code §X} / одиночных {@code &X} цветовых кодов.
     */
    private static String stripHtml(String s) {
        // Tags are removed first, then the named and numeric entities. &amp; is decoded last, so
        // "&amp;lt;" ends up as "&lt;" rather than "<".
        if (s == null || s.isEmpty()) return "";
        // Null and empty both give an empty string, so callers never receive null.
        String r;
        // Removes every <…> run that contains no '>'; a lone '<' without a closing '>' stays in
        // the text.
        r = s.replaceAll("<[^>]+>", "");
        r = r.replace("&nbsp;", " ");
        r = r.replace("&lt;", "<").replace("&gt;", ">")
             .replace("&quot;", "\"").replace("&apos;", "'");
        // Decimal entities with 1–5 digits become one char; values of 0x10000 or more are removed
        // rather than decoded. "&#65;" becomes the char with code 65.
        r = java.util.regex.Pattern.compile("&#(\\d{1,5});").matcher(r)
            .replaceAll(mr -> {
                try {
                    int c = Integer.parseInt(mr.group(1));
                    return c < 0x10000 ? String.valueOf((char) c) : "";
                } catch (Exception e) { return ""; }
            });
        // At most four hex digits, so every match fits into one char.
        r = java.util.regex.Pattern.compile("&#x([0-9a-fA-F]{1,4});").matcher(r)
            .replaceAll(mr -> {
                try {
                    int c = Integer.parseInt(mr.group(1), 16);
                    return c < 0x10000 ? String.valueOf((char) c) : "";
                } catch (Exception e) { return ""; }
            });
        r = r.replace("&amp;", "&");
        // Стрипаем §X-коды (форматирование Minecraft).
        r = r.replaceAll("[§§][0-9a-fk-orA-FK-OR]", "");
        // Стрипаем &X-коды, если перед ними нет буквы/цифры.
        r = r.replaceAll("(?<![\\w])&[0-9a-fk-orA-FK-OR]", "");
        return r;
    }

    /**
     * The active tab decides whether ad formatting applies to a row.
     */
    private String[] splitEntryForRow(MapClientState.Marker mk) {
        return splitEntry(mk, activeSet == 1);
    }

    /**
     * Returns {title, body}. Both inputs are HTML-stripped, stripped of leading tags and trimmed
     * first, and null label or description counts as empty.
     */
    private static String[] splitEntry(MapClientState.Marker mk, boolean isAd) {
        String rawLabel = mk.label == null ? "" : stripTag(stripHtml(mk.label)).trim();
        String rawDesc = mk.desc == null ? "" : stripTag(stripHtml(mk.desc)).trim();

        // For ads the title is a relative time, or a fixed word when createdMs is 0. The body
        // joins label and description with ". " unless the description already starts with the
        // label (case-insensitive); an empty result becomes a placeholder.
        if (isAd) {
            // Чистим текст от хвостов вида "Имя — дд.мм.гггг чч:мм"
            // (их могут содержать и label, и desc).
            String cleanDesc = stripAdTailStamp(rawDesc);
            String cleanLabel = stripAdTailStamp(rawLabel);
            String title = mk.createdMs > 0 ? formatTimeAgo(mk.createdMs) : "недавно";
            String body;
            if (!cleanLabel.isEmpty() && !cleanDesc.isEmpty()
                    && !cleanDesc.toLowerCase().startsWith(cleanLabel.toLowerCase())) {
                body = cleanLabel + ". " + cleanDesc;
            } else if (!cleanDesc.isEmpty()) {
                body = cleanDesc;
            } else {
                body = cleanLabel;
            }
            body = body.trim();
            if (body.isEmpty()) body = "(пустое объявление)";
            return new String[]{title, body};
        }

        // A label is meaningful when it holds at least two Latin or Cyrillic letters in a row and
        // is not an id such as "marker_12" or "player_ad-7". Otherwise the title and body are
        // split from the description.
        boolean meaningful = rawLabel.length() >= 2 && rawLabel.matches(".*[A-Za-z\u0400-\u04FF]{2,}.*")
            && !rawLabel.matches("(?i)^(ad|player_ad|marker)[_-]?\\d+$");

        String title, body;
        if (meaningful) {
            // Underscores become spaces before splitting. Any rest of the label comes before the
            // description, joined by ". ".
            String labelNorm = rawLabel.replace('_', ' ');
            String[] labelSplit = smartSplit(labelNorm);
            title = labelSplit[0];
            String labelRest = labelSplit[1];
            body = labelRest.isEmpty() ? rawDesc : (rawDesc.isEmpty() ? labelRest : labelRest + ". " + rawDesc);
        } else {
            String[] titleBody = smartSplit(rawDesc);
            title = titleBody[0]; body = titleBody[1];
            if (title.isEmpty()) title = "(без названия)";
        }

        // Removes a repeated title from the start of the body along with the punctuation after it:
        // title "Shop" and body "Shop: open" give "open".
        if (!body.isEmpty() && body.toLowerCase().startsWith(title.toLowerCase())) {
            body = body.substring(title.length()).replaceAll("^[.!?,:;\\s-]+", "");
        }
        // Tags are stripped again because splitting can leave a tag at the start of the title or
        // body.
        title = stripTag(title);
        body = stripTag(body);
        if (title.isEmpty()) title = "(без названия)";
        return new String[]{title, body};
    }

    /**
     * Tries, in order: a sentence end within the first 3–28 characters, a dash, colon or newline
     * after 5–28, then a comma after 15–28. Each pattern is lazy, so the earliest break wins. Text
     * of 28 characters or fewer stays whole; longer text is cut at the last space at or before
     * index 28 when that space is at index 10 or later, and hard at 28 otherwise.
     */
    private static String[] smartSplit(String text) {
        if (text.isEmpty()) return new String[]{"", ""};
        final int MAX_TITLE = 28;
        Matcher m;
        // "Smithy. Repairs all" splits into "Smithy" and "Repairs all".
        m = Pattern.compile("^(.{3,28}?)[.!?]").matcher(text);
        if (m.find()) return new String[]{ m.group(1).trim(), text.substring(m.end()).trim() };
        m = Pattern.compile("^(.{5,28}?)\\s*[—–\\-:\n]").matcher(text);
        if (m.find()) return new String[]{ m.group(1).trim(), text.substring(m.end()).trim() };
        m = Pattern.compile("^(.{15,28}?),").matcher(text);
        if (m.find()) return new String[]{ m.group(1).trim(), text.substring(m.end()).trim() };
        if (text.length() <= MAX_TITLE) return new String[]{ text, "" };
        // lastIndexOf searches backward from index 28, so the cut never lands past that index.
        int cut = MAX_TITLE, sp = text.lastIndexOf(' ', cut);
        if (sp >= 10) cut = sp;
        return new String[]{ text.substring(0, cut).trim(), text.substring(cut).trim() };
    }

    // ── Время «назад» ────────────────────────────────────────────────────
    private static String formatTimeAgo(long createdMs) {
        // Anything under five minutes, including timestamps in the future, reads as just now. 40
        // days: 5 weeks fails the weeks test, so it reads as 1 month.
        long deltaMs = System.currentTimeMillis() - createdMs;
        if (deltaMs < 5 * 60 * 1000L) return "только что";
        long sec = deltaMs / 1000;
        if (sec < 60) return "только что";
        long min = sec / 60;
        if (min < 60) return min + " " + plural(min, "минуту", "минуты", "минут") + " назад";
        long h = min / 60;
        if (h < 24) return h + " " + plural(h, "час", "часа", "часов") + " назад";
        long d = h / 24;
        if (d < 7) return d + " " + plural(d, "день", "дня", "дней") + " назад";
        long w = d / 7;
        // Weeks cover 7–34 days; months then use d / 30, so 35 days gives 1 month.
        if (w < 5) return w + " " + plural(w, "неделю", "недели", "недель") + " назад";
        long mo = d / 30;
        if (mo < 12) return mo + " " + plural(mo, "месяц", "месяца", "месяцев") + " назад";
        return "давно";
    }

    /**
     * Russian plural choice: 11–14 take the many form, otherwise a last digit of 1 takes one and
     * 2–4 take few. So 21 → one, 12 → many, 23 → few, 5 → many.
     */
    private static String plural(long n, String one, String few, String many) {
        long mod100 = Math.abs(n) % 100;
        long mod10 = mod100 % 10;
        if (mod100 >= 11 && mod100 <= 14) return many;
        if (mod10 == 1) return one;
        if (mod10 >= 2 && mod10 <= 4) return few;
        return many;
    }

    /**
     * Убирает хвост вида «Имя — дд.мм.гггг чч:мм» или «дд.мм.гггг чч:мм»
     * из конца строки.
     */
    private static String stripAdTailStamp(String s) {
        if (s == null || s.isEmpty()) return "";
        // Both patterns act only at the end of the string. The first removes a word, a separator
        // and the date-time stamp; the second removes a bare stamp left without a name.
        String r = s;
        // «Name — dd.mm.yyyy hh:mm»
        r = r.replaceAll("\\s*[\\w\u0400-\u04FF][\\w\u0400-\u04FF_]*\\s*[—–•·\\-]\\s*\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\s+\\d{1,2}:\\d{2}\\s*$", "");
        // «dd.mm.yyyy hh:mm» без имени перед
        r = r.replaceAll("\\s*\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\s+\\d{1,2}:\\d{2}\\s*$", "");
        return r.trim();
    }

    /**
     * Убирает префиксные теги («[TAG]», «(tag)», «{tag}», «【tag】», ««tag»»,
     * «Объявление:», «Реклама:») из начала строки.
     */
    private static String stripTag(String s) {
        // Leading whitespace and invisible characters are removed first, so the anchored tag
        // patterns can match.
        if (s == null) return "";
        String r = s;
        // Начальные пробелы и невидимые символы (NBSP, zero-width, BOM)
        r = r.replaceAll("^[\\s\u00A0\u200B-\u200D\u2060\uFEFF]+", "");
        // В цикле снимаем несколько последовательных тегов: «[A] (B) текст»
        for (int pass = 0; pass < 4; pass++) {
            // Each pass tries every tag form once, in order. "[SHOP] (24/7) Bakery" loses both
            // tags in the first pass, and the second pass changes nothing and stops the loop. At
            // most four passes run.
            String before = r;
            // Квадратные теги: [TAG], [TAG ...], [TAG 24/7], [tag-name]
            r = r.replaceFirst("^\\[[^\\]]{1,30}\\]\\s*", "");
            // Круглые теги
            r = r.replaceFirst("^\\([^)]{1,30}\\)\\s*", "");
            // Фигурные
            r = r.replaceFirst("^\\{[^}]{1,30}\\}\\s*", "");
            // Кавычки-скобки: 【tag】, «tag»
            r = r.replaceFirst("^【[^】]{1,30}】\\s*", "");
            r = r.replaceFirst("^«[^»]{1,30}»\\s*", "");
            // Case-insensitive and Unicode-aware. It removes the prefix word even without a colon,
            // but only when it stands as a whole word.
            r = r.replaceFirst("^(?iu)(?:Объявление|Реклама|ad|announce)(?![\\p{L}\\p{N}_])\\s*[:—–\\-]?\\s*", "");
            // Stops as soon as a pass removes nothing.
            if (r.equals(before)) break;
        }
        return r.trim();
    }

    /**
     * lo is checked before hi, so when hi is below lo the result is lo for smaller values and hi
     * otherwise.
     */
    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

    /** Мягкая обёртка текста по ширине (по словам), макс 40 строк. */
    private static List<String> wrap(class_327 font, String s, int maxW) {
        // Splits on "\n" into paragraphs and on single spaces into words, keeping words greedily
        // while the line fits. A single word wider than maxW gets its own line unbroken. Null or
        // empty input gives an empty list.
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        for (String paragraph : s.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // Example: if "one two" fits and "one two three" does not, the output is ["one
                // two", "three"].
                String test = line.length() == 0 ? word : line + " " + word;
                if (font.method_1727(test) > maxW && line.length() > 0) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(test);
                }
            }
            if (line.length() > 0) out.add(line.toString());
        }
        // Output is capped at 40 lines; callers apply their own smaller limits on top.
        if (out.size() > 40) out = out.subList(0, 40);
        return out;
    }
}
