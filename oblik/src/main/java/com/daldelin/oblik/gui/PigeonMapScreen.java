/*
 * Shows an address picker with two parts: a side list of addresses sorted by distance, with an
 * optional text filter, and a map made from cached tiles that can be dragged and zoomed and has
 * one marker per address. The constructor sorts the addresses and filters them once. The layout
 * method sizes everything from the window and clears the text caches. Each frame re-projects the
 * addresses through MapClientState, but only when its matrix instance changes; it then finds the
 * hovered address, checking the marker first and the row second, and draws the map, list, search
 * field, footer and hover card. A click on a marker or row, or Enter with a filter active, sends a
 * pick through PigeonPostNet; the two teardown overrides send a cancel; the answered flag lets
 * only the first of these reach the server.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.map.MapClientState;
import com.daldelin.oblik.map.MapDataFetcher;
import com.daldelin.oblik.map.MapTileCache;
import com.daldelin.oblik.network.PigeonPostNet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Address picker. The map is the backdrop: tiles from MapTileCache, projected through
 * MapClientState. Left — the list sorted by distance, under it a filter search (local).
 *
 * Exactly ONE answer on close: pick address on click, cancel otherwise.
 */
public class PigeonMapScreen extends class_437 {

    /**
     * Separate bits of Address.flags, so one address can carry several at once: flags 3 means both
     * public and own, and flags 9 means public and full.
     */
    private static final int ADR_PUBLIC = 1;
    private static final int ADR_OWN = 2;
    private static final int ADR_ACCESS = 4;
    private static final int ADR_FULL = 8;

    // Palette.
    private static final int BG_DIM = 0x66000000;
    /**
     * Palette entries are ARGB ints with alpha in the top byte: PANEL_BG at 0xF0 is almost opaque,
     * while the hover and divider colours are translucent overlays.
     */
    private static final int PANEL_BG = 0xF01A1611;
    private static final int PANEL_BORDER = 0xFF76685D;
    private static final int PANEL_GLOSS = 0x28FFFFFF;
    private static final int LIST_BG = 0xFF221F1C;
    private static final int CHIP_BG = 0xFF241F19;
    private static final int SEARCH_BG = 0xFF161210;
    private static final int ROW_HOVER = 0x33DED4C8;
    private static final int ROW_DIVIDER = 0x40756557;
    private static final int TEXT_HDR = 0xFFDED4C8;
    private static final int TEXT_LIGHT = 0xFFCDC2B6;
    private static final int TEXT_DIM = 0xFF827261;
    private static final int TEXT_FAINT = 0xFF5B4F44;
    private static final int TEXT_ACCENT = 0xFFE8C050;
    private static final int MARKER_EDGE = 0xFF1A1611;
    private static final int MARKER_OWN = 0xFFE8C050;
    private static final int MARKER_PUBLIC = 0xFF8FC08A;
    private static final int MARKER_OTHER = 0xFFBFC6D2;
    private static final int MARKER_FULL = 0xFFD9705E;
    private static final int TAG_ACCESS = 0xFFB9A0DA;
    /**
     * Alpha 0x66 keeps filtered-out addresses faint, so they stay visible under the shown ones
     * without competing with them.
     */
    private static final int MARKER_GHOST = 0x66CDC2B6;

    /**
     * Size in map pixels of one tile at step 1; the tile at (tx, tz) is placed at map pixel
     * (tx*128, tz*128).
     */
    private static final int TILE_NATIVE_W = 128;
    /** Max coarseness: one drawn tile covers up to 4×4 native tiles. */
    private static final int MAX_TILE_STEP = 4;
    /**
     * zoomLevel is the log2 of screen pixels per map pixel. The range -5..2 therefore runs from
     * 1/32 to 4, and each wheel unit multiplies the scale by 2^0.25, about 1.19.
     */
    private static final double ZOOM_STEP = 0.25;
    private static final double ZOOM_MIN = -5.0;
    private static final double ZOOM_MAX = 2.0;

    /**
     * List content height is rows*ROW_H + 4. The scrollbar, clampScroll and the scrollable test
     * all use this same figure.
     */
    private static final int ROW_H = 26;
    private static final int PAD = 8;
    private static final int CHIP_H = 13;
    private static final int SEARCH_H = 14;
    private static final int FOOTER_H = 24;
    private static final int BTN_W = 64;
    private static final int BTN_H = 16;
    /**
     * The limit is enforced twice: typing stops at it, and setQuery truncates anything longer,
     * such as a long paste.
     */
    private static final int QUERY_MAX = 32;

    /**
     * Shown on the hover card only for full addresses; cardOf counts its width only in that case
     * too.
     */
    private static final String WARN_FULL = "Голубь будет кружить и ждать места";
    private static final String HINT_PICK = "Клик — выбрать, дальше окно груза";

    // Hover card padding.
    private static final int CARD_PAD_X = 7;
    private static final int CARD_PAD_Y = 5;

    /** One pickable address; flags are ADR_* bits. */
    public record Address(long id, String name, String owner,
                          int x, int z, int dist, int etaSeconds, int flags, int freeSlots) {
        /**
         * Each accessor tests one bit, so several can be true at once; markerColor, tagText and
         * tagColor settle conflicts by a fixed priority.
         */
        public boolean own() { return (flags & ADR_OWN) != 0; }
        public boolean shared() { return (flags & ADR_PUBLIC) != 0; }
        public boolean access() { return (flags & ADR_ACCESS) != 0; }
        public boolean full() { return (flags & ADR_FULL) != 0; }
    }

    /** Context strip: who flies, what's in the crate, from where. */
    public record Header(String title, String breedName, int cargoSlots, String originName) {}

    /** Row text cached for one column width: strings and the measured meta width. */
    private record RowText(String name, String meta, int metaW, String tag) {}

    /** Hover card of one address, measured once. */
    private record Card(String[] lines, String[] badges, int[] badgeColors,
                        int[] badgeW, int bw, int bh) {}

    /**
     * Paired by index with LEGEND_COLORS and legendLabelW, so the arrays must keep the same length
     * and order.
     */
    private static final String[] LEGEND_LABELS = {
        "своя", "публичная", "частная", "нет места"
    };
    private static final int[] LEGEND_COLORS = {
        MARKER_OWN, MARKER_PUBLIC, MARKER_OTHER, MARKER_FULL
    };

    // Map frame from the tab_map atlas: region at (56,165), 400×214;
    // the stage inside sits at (2,3), size 396×208.
    private static final class_2960 FRAME_TEX =
            class_2960.method_60655("votiveoblik", "textures/gui/tab_map.png");
    /**
     * Source rectangle inside a 512×512 atlas. The frame is drawn stretched to frameW×frameH, so
     * the layout method scales the stage offsets by the same ratio.
     */
    private static final int FRAME_U = 56, FRAME_V = 165, FRAME_W = 400, FRAME_H = 214;
    /**
     * The stage is the map area inside the frame, given in atlas pixels; the layout method turns
     * it into mapX/mapY/mapW/mapH.
     */
    private static final int STAGE_DX = 2, STAGE_DY = 3, STAGE_W = 396, STAGE_H = 208;

    /**
     * Upper bound of the list column; on narrow windows the column shrinks to as little as 96.
     */
    private static final int SIDE_W = 168;
    private static final int SIDE_GAP = 5;

    /**
     * Echoed in both the pick and the cancel message, so the server can match the answer to its
     * request.
     */
    private final long sessionId;
    /**
     * Immutable and ordered by ascending dist. Every per-address array (shown, projX/projY,
     * rowText, cards) is indexed by position in this list.
     */
    private final List<Address> addresses;
    private final Header header;
    /**
     * Set before the first pick or cancel is sent; both paths return early once it is true.
     */
    private boolean answered = false;       // exactly one answer
    /**
     * Search exists only with two or more addresses. It controls typing, the search field, the
     * clear button and how tall the list is.
     */
    private final boolean hasSearch;
    private String query = "";
    /**
     * Character index into query, kept within 0..query.length(); insertions and deletions happen
     * here.
     */
    private int queryCursor = 0;
    /**
     * Rebuilt by applyFilter by walking addresses in order, so rows keep the ascending distance
     * order and rows[0] is the nearest match.
     */
    private int[] rows;                     // filtered indexes into addresses
    private boolean[] shown;                // shown flag per address — for markers on map

    // Map camera in map pixel space.
    private double zoomLevel = -1.0;        // default: zoomed out x2
    /**
     * The map shift in screen pixels, measured from the projected world centre. viewX/viewY turn
     * it back into map pixels by dividing by the current scale. Because of this, a drag can add
     * mouse movement directly.
     */
    private double offsetX = 0, offsetY = 0;
    /**
     * Centering happens at most once and is postponed until MapClientState.configLoaded is true.
     */
    private boolean viewCentered = false;

    /**
     * Set only when a left press lands on empty map area, after cancel, clear, marker and row have
     * all been checked.
     */
    private boolean dragging = false;
    /**
     * Saved at press time, so each drag event sets offset = start + total mouse movement instead
     * of adding up per-event deltas.
     */
    private double dragStartX, dragStartY, dragStartOX, dragStartOY;

    // Layout — recomputed in init.
    private int panelX, panelY, panelW, panelH, frameX, frameY, frameW, frameH;
    /**
     * 46 when the chip row is present, 28 for the title alone.
     */
    private int headerH;
    private int listX, listY, listW, listH, searchX, searchY, searchW;
    private int mapX, mapY, mapW, mapH, btnX, btnY;
    /**
     * Pixels scrolled down from the top of the list; clampScroll keeps it in 0..max.
     */
    private int listScroll = 0;
    /**
     * Recomputed every frame before drawing, so the map and the list highlight the same address. A
     * marker under the cursor takes priority over a row.
     */
    private int hovered = -1;               // address index under cursor

    // Projection of all points — once per map matrix (ensureProjection).
    private double[] projMatrix, projX, projY;
    /**
     * Map pixel of MapClientState's world centre. It is the anchor that offsetX/offsetY are
     * measured from.
     */
    private double centerPx, centerPy;

    // Caches for text that doesn't change between frames.
    private RowText[] rowText;
    /**
     * Column width the rowText cache was built for; -1 forces a fresh array on the next list draw.
     */
    private int rowTextW = -1;
    private Card[] cards;
    private String counterText = "";
    /**
     * Set by applyFilter together with counterText.
     */
    private int counterColor = 0xFF827261;
    private String footerHint = "";
    /**
     * Filled by measureStaticText and reused by drawLegend, so label widths are not measured every
     * frame.
     */
    private final int[] legendLabelW = new int[LEGEND_LABELS.length];
    private int legendW;

    /**
     * Takes the raw address list, the header strip and the session id; addresses may arrive in any
     * order.
     */
    public PigeonMapScreen(long sessionId, List<Address> addresses, Header header) {
        super(class_2561.method_43470("Куда лететь"));
        this.sessionId = sessionId;
        // Sorts a copy, so the caller's list is left untouched. List.sort is stable, so addresses
        // at equal distance keep the caller's order.
        List<Address> sorted = new ArrayList<>(addresses);
        sorted.sort(Comparator.comparingInt(Address::dist));
        this.addresses = List.copyOf(sorted);
        // A null header turns into one with empty strings and zero slots, which hasChips reads as
        // "no chips".
        this.header = header == null ? new Header("", "", 0, "") : header;
        this.hasSearch = this.addresses.size() > 1;
        // Running the filter here means rows, shown and the counter exist before the first layout
        // or render pass reads them.
        applyFilter();
    }

    // ---- layout ----

    @Override
    protected void method_25426() {
        // Derives the whole layout from field_22789/field_22790 and resets every cache that
        // depends on width; it can run more than once, and each run recomputes everything.
        super.method_25426();
        MapDataFetcher.start();
        // Header height must be known first, because the frame height is what is left after header
        // and footer.
        headerH = hasChips() ? 46 : 28;

        // The frame takes at most the atlas width 400 and at least 160. Otherwise it takes what
        // the side column, gap and pad leave. Width 480 gives 480-168-5-8 = 299.
        frameW = Math.min(FRAME_W, Math.max(160, this.field_22789 - SIDE_W - SIDE_GAP - PAD));
        // Same clamp vertically, 120..214. Height 260 with chips gives 260-46-24-8 = 182.
        frameH = Math.min(FRAME_H, Math.max(120, this.field_22790 - headerH - FOOTER_H - PAD));
        // The side column gets half of the leftover width minus 4, clamped to 96..168. Width 480
        // with frameW 299 gives (181)/2-4 = 86, raised to 96.
        int sideW = Math.min(SIDE_W, Math.max(96, (this.field_22789 - frameW) / 2 - 4));
        int totalW = sideW + SIDE_GAP + frameW;
        int totalH = headerH + frameH + FOOTER_H;
        // Centres the whole block, but never closer than 2 px to the edge. In the example, total
        // 96+5+299 = 400, so originX = 40.
        int originX = Math.max(2, (this.field_22789 - totalW) / 2);
        int originY = Math.max(2, (this.field_22790 - totalH) / 2);

        this.frameX = originX + sideW + SIDE_GAP;
        this.frameY = originY + headerH;
        // Frame-to-atlas ratios. With frameW 299, kx = 0.7475, so the stage starts round(2*0.7475)
        // = 1 px in and is round(396*0.7475) = 296 px wide.
        double kx = frameW / (double) FRAME_W, ky = frameH / (double) FRAME_H;
        this.mapX = frameX + (int) Math.round(STAGE_DX * kx);
        this.mapY = frameY + (int) Math.round(STAGE_DY * ky);
        this.mapW = Math.max(40, (int) Math.round(STAGE_W * kx));
        this.mapH = Math.max(40, (int) Math.round(STAGE_H * ky));

        // The list top lines up with the map stage. When search exists the list gives up SEARCH_H
        // + 4 of height, and the search field's bottom meets the stage's bottom.
        this.listX = originX;
        this.listY = mapY;
        this.listW = sideW;
        this.listH = mapH - (hasSearch ? SEARCH_H + 4 : 0);
        this.searchX = listX;
        this.searchW = listW;
        this.searchY = mapY + mapH - SEARCH_H;

        this.panelX = originX;
        this.panelY = originY;
        this.panelW = totalW;
        this.panelH = totalH;
        // The cancel button is right-aligned inside the pad and centred vertically in the footer
        // band below the frame.
        this.btnX = panelX + panelW - PAD - BTN_W;
        this.btnY = frameY + frameH + FOOTER_H / 2 - BTN_H / 2;

        // listH may have shrunk, so the old scroll could now point past the end.
        clampScroll();
        // Row and card text were measured for the previous widths, so they are dropped and rebuilt
        // lazily.
        rowText = null;
        rowTextW = -1;
        cards = null;
        measureStaticText();
    }

    private void measureStaticText() {
        class_327 f = field_22793;
        // Space for the hint runs from the left pad to one pad short of the cancel button.
        int room = btnX - (panelX + PAD) - PAD;
        String hint = "ЛКМ — выбрать адрес · тянуть — карта · колесо — зум"
                + (hasSearch ? " · печатайте — поиск" : "") + " · Esc — отмена";
        // Three versions are tried in turn, each shorter than the last; the last one is still
        // clipped with an ellipsis if even it does not fit.
        if (f.method_1727(hint) > room) hint = "ЛКМ — выбрать" + (hasSearch ? " · печатайте — поиск" : "")
                + " · Esc — отмена";
        if (f.method_1727(hint) > room) hint = "ЛКМ — выбрать · Esc — отмена";
        footerHint = clip(f, hint, room);
        // Legend width is PAD-2 plus 8 + label + 8 for each entry, which matches the 6 + label +
        // 10 step drawLegend advances by after its initial 8.
        legendW = PAD - 2;
        for (int i = 0; i < LEGEND_LABELS.length; i++) {
            legendLabelW[i] = f.method_1727(LEGEND_LABELS[i]);
            legendW += 8 + legendLabelW[i] + 8;
        }
    }

    // No vanilla blur or background over the map.
    protected void method_57734(float partialTick) {}

    /**
     * Left empty: the per-frame method paints its own BG_DIM overlay over the whole screen.
     */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // The projection is ensured before centering and picking, because both read
        // centerPx/centerPy and projX/projY.
        MapTileCache.drainPendingDestroy();
        ensureProjection();
        // A translucent dim over the whole screen takes the place of any default backdrop.
        g.method_25294(0, 0, this.field_22789, this.field_22790, BG_DIM);
        renderHeader(g);
        // Runs after ensureProjection, since the offset it sets is measured from
        // centerPx/centerPy.
        centerViewOnce();
        int markerHit = pickMarker(mouseX, mouseY);
        hovered = markerHit >= 0 ? markerHit : pickRow(mouseX, mouseY);
        renderMap(g);
        renderList(g);
        if (hasSearch) renderSearch(g, mouseX, mouseY);
        renderFooterGame(g, mouseX, mouseY);
        // The hover card goes last, except for the super call, so it sits above the map, the list
        // and the footer.
        if (hovered >= 0) renderHoverCard(g, field_22793, hovered, mouseX, mouseY);
        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    /**
     * True if any of the breed, a positive slot count or the origin is present; this decides the
     * 46 or 28 header height.
     */
    private boolean hasChips() {
        return !header.breedName().isEmpty() || header.cargoSlots() > 0
                || !header.originName().isEmpty();
    }

    // ---- context strip: "who flies — what's in the crate — from where" ----

    private void renderHeader(class_332 g) {
        // The envelope icon comes first, the counter is right-aligned, and the title takes the
        // space between them.
        class_327 f = field_22793;
        drawEnvelope(g, panelX + PAD, panelY + PAD, TEXT_ACCENT);
        int counterW = f.method_1727(counterText);
        g.method_51433(f, counterText, panelX + panelW - PAD - counterW, panelY + PAD,
                counterColor, false);
        String title = header.title().isEmpty() ? "Куда лететь" : header.title();
        // 15 px clears the 11 px wide envelope plus a gap.
        int titleX = panelX + PAD + 15;
        g.method_51433(f, clip(f, title, panelX + panelW - PAD - counterW - PAD - titleX),
                titleX, panelY + PAD, TEXT_HDR, false);

        if (hasChips()) {
            int x = panelX + PAD;
            int right = panelX + panelW - PAD;
            // Chips sit 16 px below the title. drawChip returns x unchanged when a chip does not
            // fit, so a later, shorter chip can still take the space.
            int chipY = panelY + PAD + 16;
            if (!header.breedName().isEmpty())
                x = drawChip(g, x, right, chipY, "Летит:", header.breedName(), TEXT_ACCENT);
            if (header.cargoSlots() > 0) {
                // plural picks the noun form from the count, for example 3 → "слота" and 5 →
                // "слотов".
                String v = header.cargoSlots() + " " + plural(header.cargoSlots(),
                        "слот", "слота", "слотов");
                x = drawChip(g, x, right, chipY, "Груз:", v, MARKER_OTHER);
            }
            if (!header.originName().isEmpty())
                drawChip(g, x, right, chipY, "Отсюда:", header.originName(), MARKER_PUBLIC);
        }
        // A divider just above the frame, 5 px up from the bottom of the header.
        g.method_25294(panelX + PAD, panelY + headerH - 5, panelX + panelW - PAD, panelY + headerH - 4,
                ROW_DIVIDER);
    }

    /**
     * Chip width is 6 + label + 4 + value + 6. A label of 30 and a value of 40 give 86, and the
     * next chip starts at x + 90.
     */
    private int drawChip(class_332 g, int x, int right, int y,
                         String label, String value, int accent) {
        class_327 f = field_22793;
        int lw = f.method_1727(label);
        int vw = f.method_1727(value);
        int w = 6 + lw + 4 + vw + 6;
        // A chip that would cross the right edge is skipped whole, not clipped.
        if (x + w > right) return x;
        g.method_25294(x, y, x + w, y + CHIP_H, CHIP_BG);
        g.method_25294(x, y, x + 2, y + CHIP_H, accent);
        g.method_51433(f, label, x + 6, y + 3, TEXT_DIM, false);
        g.method_51433(f, value, x + 6 + lw + 4, y + 3, TEXT_LIGHT, false);
        return x + w + 4;
    }

    // ---- map: canvas tiles ----

    private void centerViewOnce() {
        // The centre point is chosen in this order: the player's position, then addresses.get(0),
        // which is the nearest because the list is sorted, then the configured world centre. Y is
        // fixed at 64 except for the player.
        if (viewCentered || !MapClientState.configLoaded) return;
        class_746 player = this.field_22787 != null
                ? this.field_22787.field_1724 : null;
        double wx, wz;
        if (player != null) {
            wx = player.method_23317(); wz = player.method_23321();
        } else if (!addresses.isEmpty()) {
            wx = addresses.get(0).x(); wz = addresses.get(0).z();
        } else {
            wx = MapClientState.worldCenterX;
            wz = MapClientState.worldCenterZ;
        }
        double scale = Math.pow(2, zoomLevel);
        double[] target = MapClientState.worldToPixel(wx, 64, wz);
        // Choosing offset = (centerPx - target) * scale makes viewX = centerPx - offset/scale
        // equal to target, so the target lands at the stage centre at any zoom.
        offsetX = (centerPx - target[0]) * scale;
        offsetY = (centerPy - target[1]) * scale;
        viewCentered = true;
    }

    /**
     * Without map config only the frame and a two-line message are drawn; tiles, markers, the
     * player dot and the legend are all skipped.
     */
    private void renderMap(class_332 g) {
        class_327 f = field_22793;
        g.method_25294(mapX, mapY, mapX + mapW, mapY + mapH,
                MapClientState.configLoaded
                        ? MapClientState.mapBackgroundArgb : LIST_BG);
        if (!MapClientState.configLoaded) {
            drawFrame(g);
            String s1 = "Карта недоступна", s2 = "Выберите адрес из списка слева";
            g.method_51433(f, s1, mapX + (mapW - f.method_1727(s1)) / 2, mapY + mapH / 2 - 10,
                    TEXT_LIGHT, false);
            g.method_51433(f, s2, mapX + (mapW - f.method_1727(s2)) / 2, mapY + mapH / 2 + 2,
                    TEXT_DIM, false);
            return;
        }

        // glScissor wants framebuffer pixels: GUI coordinates times the GUI scale, Y from the bottom.
        class_1041 win = class_310.method_1551().method_22683();
        // GUI scale 2, mapY 50, mapH 200 and a height value of 720 give a scissor bottom of 720 -
        // 500 = 220.
        double sc = win.method_4495();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(
                (int) (mapX * sc),
                (int) (win.method_4507() - (mapY + mapH) * sc),
                (int) (mapW * sc), (int) (mapH * sc));

        double scale = Math.pow(2, zoomLevel);
        double viewX = viewX(scale);
        double viewY = viewY(scale);
        // Half of the visible area in map pixels. A stage 296 wide at scale 0.5 shows 296 map
        // pixels on each side of viewX.
        double halfW = mapW / 2.0 / scale;
        double halfH = mapH / 2.0 / scale;
        // floor and ceil make the inclusive tile range also cover tiles that are only partly
        // visible at each edge.
        int tL = (int) Math.floor((viewX - halfW) / TILE_NATIVE_W);
        int tR = (int) Math.ceil((viewX + halfW) / TILE_NATIVE_W);
        int tT = (int) Math.floor((viewY - halfH) / TILE_NATIVE_W);
        int tB = (int) Math.ceil((viewY + halfH) / TILE_NATIVE_W);
        // Cap the tile grid: when zoomed far out, draw coarser tiles instead of thousands of native ones.
        int step = 1;
        long visible = (long) (tR - tL + 1) * (tB - tT + 1);
        while (visible / ((long) step * step) > 2000 && step < MAX_TILE_STEP) step *= 2;
        // numberOfTrailingZeros turns step 1, 2, 4 into 0, 1, 2, and this value is passed to
        // getTile as the tile level.
        int zoomLevel = Integer.numberOfTrailingZeros(step);
        // Bounds snap outward to multiples of step so coarse tiles line up: tL = -5 with step 4
        // becomes floorDiv(-5, 4)*4 = -8.
        if (step > 1) {
            tL = Math.floorDiv(tL, step) * step;
            tT = Math.floorDiv(tT, step) * step;
            tR = (int) (Math.ceil(tR / (double) step) * step);
            tB = (int) (Math.ceil(tB / (double) step) * step);
        }

        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The pose is shifted to the stage centre, scaled, then shifted by minus the view, so map
        // pixel (viewX, viewY) lands at the centre and tiles can be placed in map pixels.
        g.method_51448().method_22903();
        g.method_51448().method_46416(mapX + mapW / 2.0f, mapY + mapH / 2.0f, 0);
        g.method_51448().method_22905((float) scale, (float) scale, 1);
        g.method_51448().method_46416(-(float) viewX, -(float) viewY, 0);
        int centerTx = (int) Math.floor(viewX / TILE_NATIVE_W);
        int centerTz = (int) Math.floor(viewY / TILE_NATIVE_W);
        for (int tx = tL; tx <= tR; tx += step) {
            for (int tz = tT; tz <= tB; tz += step) {
                // Manhattan distance in tiles from the tile under the view centre, passed to the
                // cache as the priority.
                int prio = Math.abs(tx - centerTx) + Math.abs(tz - centerTz);
                class_2960 id = MapTileCache.getTile(tx, tz, zoomLevel, prio);
                // A null id draws nothing for that cell this frame. Otherwise the full 128×128
                // texture is stretched over 128*step map pixels.
                if (id != null)
                    g.method_25293(id, tx * TILE_NATIVE_W, tz * TILE_NATIVE_W,
                            TILE_NATIVE_W * step, TILE_NATIVE_W * step,
                            0, 0, 128, 128, 128, 128);
            }
        }
        g.method_51448().method_22909();
        g.method_51452();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // The frame is drawn after the tiles, outside the scissor, so its border covers the tile
        // edges.
        drawFrame(g);

        // Markers and player dot are clipped to the stage so they don't bleed onto the side panel.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(
                (int) (mapX * sc),
                (int) (win.method_4507() - (mapY + mapH) * sc),
                (int) (mapW * sc), (int) (mapH * sc));
        // The player dot is drawn first, then the markers, then the off-screen arrow, so the arrow
        // for the hovered address ends up on top.
        drawPlayerDot(g, scale);
        drawMarkers(g, scale);
        drawOffscreenHint(g, scale);
        g.method_51452();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // The legend is drawn after the scissor is off, at the stage's bottom-left corner.
        drawLegend(g);
    }

    /**
     * The atlas region is stretched over the frame rectangle; the atlas is 512×512.
     */
    private void drawFrame(class_332 g) {
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.method_25293(FRAME_TEX, frameX, frameY, frameW, frameH,
                FRAME_U, FRAME_V, FRAME_W, FRAME_H, 512, 512);
        g.method_51452();
        RenderSystem.disableBlend();
    }

    private void drawMarkers(class_332 g, double scale) {
        double viewX = viewX(scale), viewY = viewY(scale);
        // All but the hovered first, hovered — last (on top). Diamonds instead of points
        // so the mark reads on any tile.
        for (int i = 0; i < addresses.size(); i++) {
            if (i == hovered) continue;
            drawMarker(g, i, false, viewX, viewY, scale);
        }
        // The hovered marker is drawn last and one size larger, so it stays visible where markers
        // overlap.
        if (hovered >= 0) drawMarker(g, hovered, true, viewX, viewY, scale);
    }

    private void drawMarker(class_332 g, int i, boolean hot,
                            double viewX, double viewY, double scale) {
        // Same transform as the tile pose: a map pixel minus the view, times scale, plus the stage
        // centre.
        double sx = (projX[i] - viewX) * scale + mapX + mapW / 2.0;
        double sy = (projY[i] - viewY) * scale + mapY + mapH / 2.0;
        // Markers more than 12 px outside the stage are skipped. Ones just outside are still drawn
        // so their edges can show inside the scissor.
        if (sx < mapX - 12 || sx > mapX + mapW + 12 || sy < mapY - 12 || sy > mapY + mapH + 12)
            return;
        int cx = (int) Math.round(sx), cy = (int) Math.round(sy);
        // A filtered-out address is a 3×3 dark square with a 1 px light centre instead of a
        // diamond.
        if (!shown[i]) {
            // Filtered out: dim ghost dot, so the layout of places stays visible.
            g.method_25294(cx - 1, cy - 1, cx + 2, cy + 2, 0x99000000);
            g.method_25294(cx, cy, cx + 1, cy + 1, MARKER_GHOST);
            return;
        }
        int color = markerColor(addresses.get(i));
        int half = hot ? 5 : 4;
        // With half 4, the dark edge row at dy = 0 spans cx-5..cx+5 (11 px) and the fill row spans
        // cx-3..cx+3 (7 px), leaving a 2 px outline.
        for (int dy = -half; dy <= half; dy++) {
            int w = half - Math.abs(dy);
            g.method_25294(cx - w - 1, cy + dy, cx + w + 2, cy + dy + 1, MARKER_EDGE);
        }
        for (int dy = -half + 1; dy <= half - 1; dy++) {
            int w = half - 1 - Math.abs(dy);
            g.method_25294(cx - w, cy + dy, cx + w + 1, cy + dy + 1,
                    hot ? lighten(color, 0.45f) : color);
        }
    }

    /** Arrow at the map edge pointing to a hovered address that is off-screen. */
    private void drawOffscreenHint(class_332 g, double scale) {
        // Only the hovered address that passes the filter gets an arrow, and only when its point
        // is outside a 10 px inset of the stage.
        if (hovered < 0 || !shown[hovered]) return;
        Address a = addresses.get(hovered);
        double viewX = viewX(scale), viewY = viewY(scale);
        double sx = (projX[hovered] - viewX) * scale + mapX + mapW / 2.0;
        double sy = (projY[hovered] - viewY) * scale + mapY + mapH / 2.0;
        int inset = 10;
        if (sx >= mapX + inset && sx <= mapX + mapW - inset
                && sy >= mapY + inset && sy <= mapY + mapH - inset) return;
        // The arrow sits at the point clamped into the inset rectangle and points along the larger
        // offset: far right gives dir 0, far below gives dir 3.
        int cx = (int) Math.round(clamp(sx, mapX + inset, mapX + mapW - inset));
        int cy = (int) Math.round(clamp(sy, mapY + inset, mapY + mapH - inset));
        double dx = sx - cx, dy = sy - cy;
        int dir = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 0 : 1) : (dy > 0 ? 3 : 2);
        int color = markerColor(a);
        g.method_25294(cx - 6, cy - 6, cx + 7, cy + 7, 0x66000000);
        drawArrow(g, cx, cy, dir, 5, color);
    }

    private void drawLegend(class_332 g) {
        // If the legend does not fit within the stage minus 12 px, it is left out entirely rather
        // than clipped.
        if (legendW > mapW - 12) return;
        class_327 f = field_22793;
        int x = mapX + 6, y = mapY + mapH - 6 - CHIP_H;
        g.method_25294(x, y, x + legendW, y + CHIP_H, 0xC8141110);
        drawBorder(g, x, y, x + legendW, y + CHIP_H, 0x60756557);
        int cx = x + 8;
        for (int i = 0; i < LEGEND_LABELS.length; i++) {
            drawDiamond(g, cx, y + CHIP_H / 2, 3, LEGEND_COLORS[i]);
            g.method_51433(f, LEGEND_LABELS[i], cx + 6, y + 3, TEXT_DIM, false);
            // Each entry advances by 6 + label + 10, which equals the 8 + label + 8 measured in
            // measureStaticText.
            cx += 6 + legendLabelW[i] + 10;
        }
    }

    /**
     * The player is projected with real Y, unlike the addresses. The dot is hidden as soon as it
     * leaves the stage, with no margin.
     */
    private void drawPlayerDot(class_332 g, double scale) {
        class_746 player = this.field_22787 != null
                ? this.field_22787.field_1724 : null;
        if (player == null) return;
        double viewX = viewX(scale), viewY = viewY(scale);
        double[] p = MapClientState.worldToPixel(
                player.method_23317(), player.method_23318(), player.method_23321());
        double sx = (p[0] - viewX) * scale + mapX + mapW / 2.0;
        double sy = (p[1] - viewY) * scale + mapY + mapH / 2.0;
        if (sx < mapX || sx > mapX + mapW || sy < mapY || sy > mapY + mapH) return;
        // "We are here" — light square with a dark edge.
        int cx = (int) Math.round(sx), cy = (int) Math.round(sy);
        g.method_25294(cx - 3, cy - 3, cx + 3, cy + 3, MARKER_EDGE);
        g.method_25294(cx - 2, cy - 2, cx + 2, cy + 2, 0xFF7FC7FF);
    }

    // ---- list + search ----

    private void renderList(class_332 g) {
        class_327 f = field_22793;
        // An empty filter result shows one of two messages, depending on whether there are no
        // addresses at all or only no matches.
        g.method_25294(listX, listY, listX + listW, listY + listH, LIST_BG);
        if (rows.length == 0) {
            String s1 = addresses.isEmpty() ? "Нет адресов" : "Ничего не найдено";
            String s2 = clip(f, addresses.isEmpty()
                    ? "почта не знает ни одной" : "другое имя или владелец", listW - PAD);
            g.method_51433(f, s1, listX + (listW - f.method_1727(s1)) / 2, listY + listH / 2 - 9,
                    TEXT_LIGHT, false);
            g.method_51433(f, s2, listX + (listW - f.method_1727(s2)) / 2, listY + listH / 2 + 2,
                    TEXT_FAINT, false);
            drawBorder(g, listX, listY, listX + listW, listY + listH, PANEL_BORDER);
            return;
        }

        class_1041 win = class_310.method_1551().method_22683();
        double sc = win.method_4495();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(
                (int) (listX * sc),
                (int) (win.method_4507() - (listY + listH) * sc),
                (int) (listW * sc), (int) (listH * sc));

        // Text is clipped to the column, leaving a gutter for the hover arrow and the scrollbar.
        boolean scrollable = rows.length * ROW_H + 4 > listH;
        int gutter = 9 + (scrollable ? 5 : 0);   // 9px — hover arrow before the list edge
        // Text starts 17 px in, after the diamond, and stops before the gutter.
        int textW = listW - 17 - gutter;
        // Turning the scrollbar on or off changes textW by 5, which discards all cached rows;
        // entries are then rebuilt one by one as rows come into view.
        if (rowText == null || rowTextW != textW) {
            rowText = new RowText[addresses.size()];
            rowTextW = textW;
        }
        for (int r = 0; r < rows.length; r++) {
            int rowY = rowTop(r);
            // Rows wholly outside the list are skipped, so row text is only built for rows that
            // are drawn.
            if (rowY + ROW_H < listY || rowY > listY + listH) continue;
            int i = rows[r];
            Address a = addresses.get(i);
            boolean hot = i == hovered;
            int color = markerColor(a);
            RowText rt = rowText[i];
            if (rt == null) rowText[i] = rt = buildRowText(f, a, textW);

            if (hot) {
                g.method_25294(listX, rowY, listX + listW, rowY + ROW_H, ROW_HOVER);
                // Colored strip on the left edge.
                g.method_25294(listX, rowY, listX + 2, rowY + ROW_H, color);
            }
            // The divider goes above each row except the first.
            if (r > 0) g.method_25294(listX + 3, rowY, listX + listW - 3, rowY + 1, ROW_DIVIDER);

            drawDiamond(g, listX + 10, rowY + 8, 3, color);
            g.method_51433(f, rt.name(), listX + 17, rowY + 4,
                    hot ? TEXT_HDR : TEXT_LIGHT, false);
            g.method_51433(f, rt.meta(), listX + 17, rowY + 15, TEXT_DIM, false);
            // The tag starts right where the meta text ends, using the metaW measured in
            // buildRowText.
            if (!rt.tag().isEmpty())
                g.method_51433(f, rt.tag(), listX + 17 + rt.metaW(), rowY + 15, tagColor(a), false);

            if (hot) drawArrow(g, listX + listW - gutter + 1, rowY + ROW_H / 2, 0, 3, TEXT_ACCENT);
        }
        if (scrollable) drawScrollbar(g);

        g.method_51452();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        drawBorder(g, listX, listY, listX + listW, listY + listH, PANEL_BORDER);
    }

    /** Text of a row for a column width — computed once until the width changes. */
    private static RowText buildRowText(class_327 f, Address a, int textW) {
        // The tag follows the tagText priority. If "distance · ETA · tag" is wider than the
        // column, the ETA is dropped. Only the name is clipped; meta is never clipped.
        String tag = tagText(a);
        String meta = formatDistance(a.dist()) + " · " + formatEta(a.etaSeconds());
        if (!tag.isEmpty() && f.method_1727(meta + " · " + tag) > textW)
            meta = formatDistance(a.dist());   // narrow panel: drop the ETA to fit the tag
        return new RowText(clip(f, a.name(), textW), meta, f.method_1727(meta),
                tag.isEmpty() ? "" : " · " + tag);
    }

    private void drawScrollbar(class_332 g) {
        // maxScroll is at least 1, so the division is defined. For total 266 and listH 180, the
        // thumb is 32400/266 = 121 px, and scroll 43 of 86 puts it 59*43/86 = 29 px down.
        int total = rows.length * ROW_H + 4;
        int maxScroll = Math.max(1, total - listH);
        int trackX = listX + listW - 5;
        int thumbH = Math.max(14, listH * listH / total);
        int thumbY = listY + (listH - thumbH) * Math.min(listScroll, maxScroll) / maxScroll;
        g.method_25294(trackX, listY + 2, trackX + 3, listY + listH - 2, 0x30000000);
        g.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbH, 0x80DED4C8);
    }

    private void renderSearch(class_332 g, int mouseX, int mouseY) {
        class_327 f = field_22793;
        // Any non-empty query counts as active, even one made only of spaces, which the filter
        // itself trims away.
        boolean active = !query.isEmpty();
        g.method_25294(searchX, searchY, searchX + searchW, searchY + SEARCH_H, SEARCH_BG);
        // Border lights up while a filter is active.
        drawBorder(g, searchX, searchY, searchX + searchW, searchY + SEARCH_H,
                active ? 0xFF8A7040 : PANEL_BORDER);
        drawMagnifier(g, searchX + 4, searchY + 4, active ? TEXT_ACCENT : TEXT_DIM);

        int textX = searchX + 15;
        // An active field keeps 14 px on the right for the clear cross.
        int textW = searchW - 15 - (active ? 14 : 4);
        if (query.isEmpty()) {
            g.method_51433(f, clip(f, "Поиск голубятни", textW), textX, searchY + 3,
                    TEXT_FAINT, false);
            return;
        }

        class_1041 win = class_310.method_1551().method_22683();
        double sc = win.method_4495();
        g.method_51452();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(
                (int) (textX * sc),
                (int) (win.method_4507() - (searchY + SEARCH_H - 1) * sc),
                (int) (textW * sc), (int) (12 * sc));
        // Pixel width of the text before the caret; the min keeps the substring within bounds.
        int caretPx = f.method_1727(query.substring(0, Math.min(queryCursor, query.length())));
        // With textW 139 and the caret at 150 px, the text slides left by 15 so the caret stays 4
        // px inside the right edge.
        int shift = Math.max(0, caretPx - textW + 4); // if longer than the field — follow the cursor
        g.method_51433(f, query, textX - shift, searchY + 3, TEXT_HDR, false);
        // The caret blinks on wall-clock time, on for 500 ms and off for 500 ms.
        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            g.method_25294(textX + caretPx - shift, searchY + 2,
                    textX + caretPx - shift + 1, searchY + SEARCH_H - 2, TEXT_HDR);
        }
        g.method_51452();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        // The cross is drawn at searchW-11, inside the 11 px hit area that starts at searchW-13.
        boolean overCross = inClearButton(mouseX, mouseY);
        drawCross(g, searchX + searchW - 11, searchY + 4,
                overCross ? TEXT_HDR : TEXT_DIM);
    }

    private void renderFooterGame(class_332 g, int mouseX, int mouseY) {
        class_327 gf = field_22793;
        int y = panelY + panelH - FOOTER_H;
        g.method_25294(panelX + PAD, y + 3, panelX + panelW - PAD, y + 4, ROW_DIVIDER);
        g.method_51433(gf, footerHint, panelX + PAD, y + 11,
                TEXT_FAINT, false);
        // The cancel button lights up on the same rectangle inCancelButton uses for clicks.
        boolean hot = inCancelButton(mouseX, mouseY);
        g.method_25294(btnX, btnY, btnX + BTN_W, btnY + BTN_H, hot ? 0xFF3A2D20 : CHIP_BG);
        drawBorder(g, btnX, btnY, btnX + BTN_W, btnY + BTN_H, hot ? TEXT_ACCENT : PANEL_BORDER);
        String s = "Отмена";
        g.method_51433(gf, s, btnX + (BTN_W - gf.method_1727(s)) / 2, btnY + 4,
                hot ? TEXT_HDR : TEXT_LIGHT, false);
    }

    // ---- hover card with state badges ----

    private void renderHoverCard(class_332 g, class_327 f, int index, int mouseX, int mouseY) {
        // The card is placed 12 px below and right of the cursor. It flips to the left side if it
        // would cross the right edge, moves up to fit above the bottom edge, and finally stays at
        // least 2 px from the top and left.
        Address a = addresses.get(index);
        Card card = cardOf(index, f, a);
        int color = markerColor(a);
        int lineH = f.field_2000 + 1;
        int bw = card.bw(), bh = card.bh();
        int bx = mouseX + 12, by = mouseY + 12;
        if (bx + bw > this.field_22789 - 2) bx = mouseX - bw - 12;
        if (by + bh > this.field_22790 - 2) by = this.field_22790 - bh - 2;
        if (bx < 2) bx = 2;
        if (by < 2) by = 2;

        // A shadow offset 1 px left and down, drawn before the panel.
        g.method_25294(bx - 1, by + 1, bx + bw + 1, by + bh + 2, 0x80000000);
        g.method_25294(bx, by, bx + bw, by + bh, PANEL_BG);
        drawBorder(g, bx, by, bx + bw, by + bh, color);
        g.method_25294(bx + 1, by + 1, bx + bw - 1, by + 2, PANEL_GLOSS);

        int cy = by + CARD_PAD_Y;
        g.method_51433(f, a.name(), bx + CARD_PAD_X, cy, TEXT_HDR, false);
        cy += lineH;

        // Each badge is its text width plus 8, with 3 px between badges. The badge row takes 13
        // px, as counted in cardOf's height.
        if (card.badges().length > 0) {
            int chipX = bx + CARD_PAD_X;
            for (int i = 0; i < card.badges().length; i++) {
                int c = card.badgeColors()[i];
                int w = card.badgeW()[i] + 8;
                g.method_25294(chipX, cy, chipX + w, cy + 10, withAlpha(c, 48));
                g.method_51433(f, card.badges()[i], chipX + 4, cy + 1, c, false);
                chipX += w + 3;
            }
            cy += 13;
        }

        for (String s : card.lines()) {
            g.method_51433(f, s, bx + CARD_PAD_X, cy, TEXT_LIGHT, false);
            cy += lineH;
        }
        if (a.full()) {
            g.method_51433(f, WARN_FULL, bx + CARD_PAD_X, cy, MARKER_FULL, false);
            cy += lineH;
        }
        // The hint sits 2 px lower than the normal line step; cardOf adds the same 2 px to the
        // height.
        g.method_51433(f, HINT_PICK, bx + CARD_PAD_X, cy + 2, TEXT_FAINT, false);
    }

    /**
     * Built once per address and cached until the layout method clears the cache. The width is the
     * widest of name, badge row, lines, warning and hint, plus both paddings. The height follows
     * the same steps renderHoverCard uses to move down.
     */
    private Card cardOf(int index, class_327 f, Address a) {
        if (cards == null) cards = new Card[addresses.size()];
        Card cached = cards[index];
        if (cached != null) return cached;

        List<String> badges = new ArrayList<>(4);
        List<Integer> colors = new ArrayList<>(4);
        if (a.own()) { badges.add("своя"); colors.add(MARKER_OWN); }
        if (a.shared()) { badges.add("публичная"); colors.add(MARKER_PUBLIC); }
        if (a.access()) { badges.add("приват"); colors.add(TAG_ACCESS); }
        if (a.full()) { badges.add("нет места"); colors.add(MARKER_FULL); }

        List<String> lines = new ArrayList<>(5);
        lines.add("Владелец: " + (a.owner() == null || a.owner().isEmpty() ? "—" : a.owner()));
        lines.add("Расстояние: " + formatDistance(a.dist()));
        lines.add("В пути: " + formatEta(a.etaSeconds()));
        // A negative freeSlots leaves the free-slot line out, and the card is one line shorter.
        if (a.freeSlots() >= 0)
            lines.add("Свободно: " + a.freeSlots() + " " + plural(a.freeSlots(), "слот", "слота", "слотов"));
        lines.add("X " + a.x() + "  Z " + a.z());

        int lineH = f.field_2000 + 1;
        int[] badgeW = new int[badges.size()];
        int[] badgeColors = new int[badges.size()];
        int badgeRowW = 0;
        for (int i = 0; i < badges.size(); i++) {
            badgeW[i] = f.method_1727(badges.get(i));
            badgeColors[i] = colors.get(i);
            // Each badge adds its text, 8 px of padding and the 3 px gap, so the row width also
            // counts a trailing gap.
            badgeRowW += badgeW[i] + 8 + 3;
        }
        int bw = Math.max(f.method_1727(a.name()), badgeRowW);
        for (String s : lines) bw = Math.max(bw, f.method_1727(s));
        if (a.full()) bw = Math.max(bw, f.method_1727(WARN_FULL));
        bw = Math.max(bw, f.method_1727(HINT_PICK)) + CARD_PAD_X * 2;
        int bh = CARD_PAD_Y * 2 + lineH + (badges.isEmpty() ? 0 : 13)
                + lines.size() * lineH + (a.full() ? lineH : 0) + lineH + 2;

        cached = new Card(lines.toArray(new String[0]), badges.toArray(new String[0]),
                badgeColors, badgeW, bw, bh);
        cards[index] = cached;
        return cached;
    }

    // ---- input ----

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A left press is handled in this order: cancel, clear, marker, row, then the start of a
        // drag on empty map. Other buttons, and presses that hit none of these, go to super.
        if (button == 0) {
            int mx = (int) mouseX, my = (int) mouseY;
            // Closing through this path sends the cancel, unless something was already answered.
            if (inCancelButton(mx, my)) { method_25419(); return true; }
            if (inClearButton(mx, my)) { setQuery(""); return true; }
            int hit = pickMarker(mx, my);
            if (hit < 0) hit = pickRow(mx, my);
            // Here hit is the index into addresses, not a row number.
            if (hit >= 0) { pick(addresses.get(hit)); return true; }
            if (inMap(mx, my)) {
                dragging = true;
                dragStartX = mouseX;
                dragStartY = mouseY;
                dragStartOX = offsetX;
                dragStartOY = offsetY;
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        // Absolute from the press point: a press at 100 with offset 20, dragged to 130, sets
        // offset 50 at any zoom.
        if (dragging && button == 0) {
            offsetX = dragStartOX + (mouseX - dragStartX);
            offsetY = dragStartOY + (mouseY - dragStartY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any button release ends the drag.
        dragging = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY,
                                double horizontalAmount, double verticalAmount) {
        // Over the list, one wheel unit scrolls 14 px, and positive amounts move toward the top.
        // Over the map it zooms; elsewhere it returns false without calling super.
        int mx = (int) mouseX, my = (int) mouseY;
        if (inList(mx, my)) {
            listScroll -= (int) (verticalAmount * 14);
            clampScroll();
            return true;
        }
        if (inMap(mx, my) && MapClientState.configLoaded) {
            // If the clamp leaves the zoom unchanged, the event is still consumed.
            double newZoom = clampZoom(zoomLevel + verticalAmount * ZOOM_STEP);
            if (newZoom == zoomLevel) return true;
            ensureProjection();
            double oldScale = Math.pow(2, zoomLevel);
            double newScale = Math.pow(2, newZoom);
            double mapCx = mapX + mapW / 2.0, mapCy = mapY + mapH / 2.0;
            double oldViewX = viewX(oldScale), oldViewY = viewY(oldScale);
            // The map pixel under the cursor is kept fixed. With the cursor 40 px right of centre
            // and old scale 0.5, that pixel is oldView+80. At the new scale 0.5946, the new view
            // is that pixel minus 67.3.
            double underX = oldViewX + (mouseX - mapCx) / oldScale;
            double underY = oldViewY + (mouseY - mapCy) / oldScale;
            double newViewX = underX - (mouseX - mapCx) / newScale;
            double newViewY = underY - (mouseY - mapCy) / newScale;
            // The new view is turned back into an offset using the new scale, the inverse of
            // viewX/viewY.
            offsetX = (centerPx - newViewX) * newScale;
            offsetY = (centerPy - newViewY) * newScale;
            zoomLevel = newZoom;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The filter can only be non-empty when search exists, so this check does not need
        // hasSearch.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && !query.isEmpty()) {
            setQuery("");           // the first Esc exits the filter, not the screen
            return true;
        }
        if (hasSearch) {
            // Backspace removes the character before the caret and moves it back; Delete removes
            // the character at the caret and leaves it where it is.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && queryCursor > 0) {
                setQuery(query.substring(0, queryCursor - 1) + query.substring(queryCursor),
                        queryCursor - 1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DELETE && queryCursor < query.length()) {
                setQuery(query.substring(0, queryCursor) + query.substring(queryCursor + 1),
                        queryCursor);
                return true;
            }
            // Caret keys are consumed whenever search exists, even with an empty query.
            if (keyCode == GLFW.GLFW_KEY_LEFT) { queryCursor = Math.max(0, queryCursor - 1); return true; }
            if (keyCode == GLFW.GLFW_KEY_RIGHT) { queryCursor = Math.min(query.length(), queryCursor + 1); return true; }
            if (keyCode == GLFW.GLFW_KEY_HOME) { queryCursor = 0; return true; }
            if (keyCode == GLFW.GLFW_KEY_END) { queryCursor = query.length(); return true; }
            if (method_25441() && keyCode == GLFW.GLFW_KEY_V) {
                String clipboard = class_310.method_1551().field_1774.method_1460();
                if (clipboard != null && !clipboard.isEmpty()) {
                    // CR, LF and tab become spaces and the text is inserted at the caret. setQuery
                    // then truncates to 32, so pasting 40 characters after "ab" leaves 32
                    // characters and the caret at 32.
                    clipboard = clipboard.replaceAll("[\\r\\n\\t]", " ");
                    setQuery(query.substring(0, queryCursor) + clipboard + query.substring(queryCursor),
                            queryCursor + clipboard.length());
                }
                return true;
            }
            // Enter needs a non-empty filter with at least one match; it picks rows[0], the
            // nearest match.
            if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                    && !query.isEmpty() && rows.length > 0) {
                // First in the filtered list — at the top, it is the nearest among candidates.
                pick(addresses.get(rows[0]));
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Any printable character, Cyrillic included.
        if (hasSearch && chr >= 32 && chr != 127 && query.length() < QUERY_MAX) {
            // Inserts at the caret, for codes 32 and up except 127, while the query is under 32
            // characters.
            setQuery(query.substring(0, queryCursor) + chr + query.substring(queryCursor),
                    queryCursor + 1);
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    // ---- contract: one answer, Esc = cancel ----

    @Override
    public void method_25419() {
        // The cancel is sent before super; if a pick was already sent, answered blocks it.
        answerCancel();
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // Also covers the screen going away without passing through the close override, and stops
        // the fetcher started in the layout method.
        answerCancel();
        MapDataFetcher.stop();
        super.method_25432();
    }

    @Override
    public boolean method_25421() { return false; }

    // ---- actions ----

    private void pick(Address a) {
        // answered is set before sending, so a cancel from the teardown overrides that run
        // afterwards is skipped.
        if (answered) return;
        answered = true;
        PigeonPostNet.sendPickAddress(sessionId, a.id());
        if (this.field_22787 != null) this.field_22787.method_1507(null);
    }

    private void answerCancel() {
        if (answered) return;
        answered = true;
        PigeonPostNet.sendCancel(sessionId);
    }

    /**
     * Moves the caret to the end; used when the filter is cleared.
     */
    private void setQuery(String next) { setQuery(next, next.length()); }

    private void setQuery(String next, int cursor) {
        // Truncates to QUERY_MAX, clamps the caret, refilters and jumps the list back to the top.
        if (next.length() > QUERY_MAX) next = next.substring(0, QUERY_MAX);
        query = next;
        queryCursor = Math.max(0, Math.min(cursor, query.length()));
        applyFilter();
        listScroll = 0;
        clampScroll();
    }

    /** Filter by name and by owner — case-insensitive substring match. */
    private void applyFilter() {
        int n = addresses.size();
        shown = new boolean[n];
        // Only matching trims; the stored query keeps its spaces. Lowercasing uses Locale.ROOT on
        // both sides, so matching does not depend on the system locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        int count = 0;
        for (int i = 0; i < n; i++) {
            Address a = addresses.get(i);
            // Matches if the query is empty, or if either the name or the owner contains it. A
            // null owner is treated as not matching.
            shown[i] = q.isEmpty() || a.name().toLowerCase(Locale.ROOT).contains(q)
                    || a.owner() != null && a.owner().toLowerCase(Locale.ROOT).contains(q);
            if (shown[i]) count++;
        }
        rows = new int[count];
        int r = 0;
        for (int i = 0; i < n; i++) if (shown[i]) rows[r++] = i;

        // "N адресов" when unfiltered, otherwise "найдено c из n". The colour is dim when
        // unfiltered, the full-marker colour when nothing matches, and accent when something does.
        counterText = query.isEmpty()
                ? n + " " + plural(n, "адрес", "адреса", "адресов")
                : "найдено " + count + " из " + n;
        counterColor = query.isEmpty() ? TEXT_DIM : count == 0 ? MARKER_FULL : TEXT_ACCENT;
    }

    // ---- projection: computed once per map matrix, then reused every frame ----

    private void ensureProjection() {
        double[] m = MapClientState.worldToMap;
        // The check compares identity, so only a new worldToMap array instance triggers
        // recomputation.
        if (projX != null && m == projMatrix) return; // same matrix instance — projection still valid
        projMatrix = m;
        // The centre uses the configured world centre Y, while addresses are projected at Y 64.
        double[] center = MapClientState.worldToPixel(
                MapClientState.worldCenterX,
                MapClientState.worldCenterY,
                MapClientState.worldCenterZ);
        centerPx = center[0];
        centerPy = center[1];
        int n = addresses.size();
        projX = new double[n];
        projY = new double[n];
        for (int i = 0; i < n; i++) {
            Address a = addresses.get(i);
            double[] p = MapClientState.worldToPixel(a.x(), 64, a.z());
            projX[i] = p[0];
            projY[i] = p[1];
        }
    }

    /**
     * Map pixel at the stage centre. With centerPx 1000, offsetX 50 and scale 0.5, the result is
     * 900.
     */
    private double viewX(double scale) { return centerPx - offsetX / scale; }

    private double viewY(double scale) { return centerPy - offsetY / scale; }

    // ---- hit-test ----

    private boolean inMap(int mx, int my) {
        // The hit tests are half-open, so the right and bottom edges are outside.
        return mx >= mapX && mx < mapX + mapW && my >= mapY && my < mapY + mapH;
    }

    private boolean inList(int mx, int my) {
        return mx >= listX && mx < listX + listW && my >= listY && my < listY + listH;
    }

    private boolean inCancelButton(int mx, int my) {
        return mx >= btnX && mx < btnX + BTN_W && my >= btnY && my < btnY + BTN_H;
    }

    private boolean inClearButton(int mx, int my) {
        // Returns false while the cross is hidden, so clicks there fall through to the other
        // checks.
        if (!hasSearch || query.isEmpty()) return false;
        int x = searchX + searchW - 13;
        return mx >= x && mx < x + 11 && my >= searchY && my < searchY + SEARCH_H;
    }

    private int rowTop(int row) {
        // 2 px top padding, matching the +4 in the content height.
        return listY + 2 + row * ROW_H - listScroll;
    }

    private void clampScroll() {
        // rows may be null, in which case it counts as empty. When the content fits, max is 0 and
        // the scroll resets to 0.
        int total = (rows == null ? 0 : rows.length) * ROW_H + 4;
        int max = Math.max(0, total - listH);
        if (listScroll > max) listScroll = max;
        if (listScroll < 0) listScroll = 0;
    }

    private static double clampZoom(double z) {
        return z < ZOOM_MIN ? ZOOM_MIN : z > ZOOM_MAX ? ZOOM_MAX : z;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    /** Marker under cursor — the nearest within 7 px. -1 if none. */
    private int pickMarker(int mx, int my) {
        // Only addresses that pass the filter count, within 7 px (49 squared). Strict < means the
        // lower index, the nearer address, wins an exact tie.
        if (!MapClientState.configLoaded || !inMap(mx, my)) return -1;
        ensureProjection();
        double scale = Math.pow(2, zoomLevel);
        double viewX = viewX(scale), viewY = viewY(scale);
        double mapCx = mapX + mapW / 2.0, mapCy = mapY + mapH / 2.0;
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < addresses.size(); i++) {
            if (!shown[i]) continue;
            double sx = (projX[i] - viewX) * scale + mapCx;
            double sy = (projY[i] - viewY) * scale + mapCy;
            double dx = mx - sx, dy = my - sy;
            double d = dx * dx + dy * dy;
            if (d <= 49 && d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    private int pickRow(int mx, int my) {
        // Returns an index into addresses, not a row number; the space below the last row gives
        // -1.
        if (!inList(mx, my)) return -1;
        for (int r = 0; r < rows.length; r++) {
            int top = rowTop(r);
            if (my >= top && my < top + ROW_H) return rows[r];
        }
        return -1;
    }

    // ---- per-address semantics — stated once ----

    private static int markerColor(Address a) {
        // Priority is full, then own, then public. A private-access address with none of those
        // uses the generic colour.
        if (a.full()) return MARKER_FULL;
        if (a.own()) return MARKER_OWN;
        if (a.shared()) return MARKER_PUBLIC;
        return MARKER_OTHER;
    }

    private static String tagText(Address a) {
        // Same priority as markerColor, with access as the fourth option. An address with no flags
        // gets no tag.
        if (a.full()) return "нет места";
        if (a.own()) return "своя";
        if (a.shared()) return "публичная";
        if (a.access()) return "приват";
        return "";
    }

    private static int tagColor(Address a) {
        // The access colour is used only when "приват" is the tag actually shown.
        if (!a.full() && !a.own() && !a.shared() && a.access()) return TAG_ACCESS;
        return markerColor(a);
    }

    // ---- formatting and drawing ----

    private static String plural(int n, String one, String few, String many) {
        // Uses the last two digits: 1 and 21 give one, 3 and 104 give few, 11 through 14 and 112
        // give many, and so do 5 and 0.
        int m100 = Math.abs(n) % 100;
        int m10 = m100 % 10;
        if (m100 >= 11 && m100 <= 14) return many;
        if (m10 == 1) return one;
        if (m10 >= 2 && m10 <= 4) return few;
        return many;
    }

    private static String formatDistance(int blocks) {
        // Negative means unknown. 1500 gives "1.5 км"; Locale.ROOT makes the decimal separator
        // always a dot.
        if (blocks < 0) return "—";
        if (blocks < 1000) return blocks + " м";
        return String.format(Locale.ROOT, "%.1f км", blocks / 1000.0);
    }

    private static String formatEta(int seconds) {
        // 125 gives "2 мин 5 с", 120 gives "2 мин", and zero or negative gives a dash.
        if (seconds <= 0) return "—";
        if (seconds < 60) return seconds + " с";
        int min = seconds / 60, sec = seconds % 60;
        return sec == 0 ? min + " мин" : min + " мин " + sec + " с";
    }

    private static String clip(class_327 f, String s, int maxW) {
        // Text that fits is returned as is. If even the ellipsis does not fit, only it is
        // returned. Otherwise the prefix from method_27523 for maxW minus the ellipsis width gets
        // "…" appended.
        if (s == null) return "";
        if (f.method_1727(s) <= maxW) return s;
        int ellipsisW = f.method_1727("…");
        if (maxW <= ellipsisW) return "…";
        return f.method_27523(s, maxW - ellipsisW) + "…";
    }

    private static int lighten(int argb, float k) {
        // Each colour channel moves toward 255 by fraction k, with truncation, and alpha is kept:
        // channel 0xE8 at 0.45 becomes 232 + 10 = 242.
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        r += (int) ((255 - r) * k);
        g += (int) ((255 - g) * k);
        b += (int) ((255 - b) * k);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int withAlpha(int argb, int alpha) {
        // Replaces alpha only: 48 gives 0x30 over the same RGB.
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    // ---- drawing primitives, made of fills ----

    private static void drawBorder(class_332 g, int x1, int y1, int x2, int y2, int color) {
        // A 1 px outline inside the rectangle, with x2/y2 exclusive, drawn as four fills.
        g.method_25294(x1, y1, x2, y1 + 1, color);
        g.method_25294(x1, y2 - 1, x2, y2, color);
        g.method_25294(x1, y1, x1 + 1, y2, color);
        g.method_25294(x2 - 1, y1, x2, y2, color);
    }

    private static void drawDiamond(class_332 g, int cx, int cy, int half, int color) {
        // Same shape as drawMarker's diamond: a dark outline of width 2w+3 around a fill of width
        // 2w+1.
        for (int dy = -half; dy <= half; dy++) {
            int w = half - Math.abs(dy);
            g.method_25294(cx - w - 1, cy + dy, cx + w + 2, cy + dy + 1, MARKER_EDGE);
        }
        for (int dy = -half + 1; dy <= half - 1; dy++) {
            int w = half - 1 - Math.abs(dy);
            g.method_25294(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
        }
    }

    /** dir: 0 right, 1 left, 2 up, 3 down; direction = where the arrow tip looks. */
    private static void drawArrow(class_332 g, int cx, int cy, int dir, int size, int color) {
        // Columns or rows shrink by one per step. Size 3 pointing right gives columns of height 6,
        // 4, 2 starting at cx.
        for (int j = 0; j < size; j++) {
            int half = size - j;
            switch (dir) {
                case 0 -> g.method_25294(cx + j, cy - half, cx + j + 1, cy + half, color);
                case 1 -> g.method_25294(cx - j - 1, cy - half, cx - j, cy + half, color);
                case 2 -> g.method_25294(cx - half, cy - j - 1, cx + half, cy - j, color);
                default -> g.method_25294(cx - half, cy + j, cx + half, cy + j + 1, color);
            }
        }
    }

    /** Envelope icon: outline with the flap drawn as a V. */
    private static void drawEnvelope(class_332 g, int x, int y, int color) {
        // An 11×8 outline with two 5-step diagonals from the top corners, meeting near the middle
        // as the flap.
        drawBorder(g, x, y, x + 11, y + 8, color);
        for (int i = 0; i < 5; i++) {
            g.method_25294(x + 1 + i, y + 1 + i, x + 2 + i, y + 2 + i, color);
            g.method_25294(x + 9 - i, y + 1 + i, x + 10 - i, y + 2 + i, color);
        }
    }

    private static void drawMagnifier(class_332 g, int x, int y, int color) {
        // Four fills form a 5×5 ring with the corners left out, plus a 2×2 handle at the
        // bottom-right.
        g.method_25294(x + 1, y, x + 4, y + 1, color);
        g.method_25294(x + 1, y + 4, x + 4, y + 5, color);
        g.method_25294(x, y + 1, x + 1, y + 4, color);
        g.method_25294(x + 4, y + 1, x + 5, y + 4, color);
        g.method_25294(x + 5, y + 5, x + 7, y + 7, color);
    }

    /** 5×5 cross ("erase query") — fill squares stacked diagonally. */
    private static void drawCross(class_332 g, int x, int y, int color) {
        // Two diagonals of five 1×1 fills cross at the middle square.
        for (int i = 0; i < 5; i++) {
            g.method_25294(x + i, y + i, x + i + 1, y + i + 1, color);
            g.method_25294(x + 4 - i, y + i, x + 5 - i, y + i + 1, color);
        }
    }
}
