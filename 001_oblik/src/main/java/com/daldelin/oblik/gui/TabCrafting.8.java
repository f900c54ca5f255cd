package com.daldelin.oblik.gui;
import java.util.Collections;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class TabCrafting implements OblikTabPanel {

    // Decor sub-filter bar — scrollable, horizontal
    private static final DecorFilter[] DECOR_FILTERS;
    private record DecorFilter(String id, String label, String tooltip) {}

    // Pulse animation timer for completed queue slots
    private int pulseTimer = 0;

    private String decorSubFilter = "all";
    // Decor sub-filter scroll animation
    private float decorSubScrollTarget = 0f, decorSubScrollDisplay = 0f;
    private int decorSubBarY = -1, decorSubBarH = 0;
    /**
     * Both arrays are sized from DECOR_FILTERS, so they stay parallel to it; index i holds the
     * on-screen x and width of filter i as of the last render.
     */
    private final int[] decorSubSegX = new int[DECOR_FILTERS.length], decorSubSegW = new int[DECOR_FILTERS.length];
    private String hoveredDecorFilter = null;
    private int decorSubArrowLeftX = -1, decorSubArrowRightX = -1;
    private int hoveredDecorNav = 0; // -1=left, 1=right, 0=none

    private int decorSubContentWidth(net.minecraft.class_327 font) {
        int total = 0;
        for (int i = 0; i < DECOR_FILTERS.length; i++) {
            // Each segment is its label width plus 3 px padding per side, and segments are joined
            // by 2 px gaps with no gap after the last one.
            total += font.method_1727(DECOR_FILTERS[i].label()) + 6;
            if (i + 1 < DECOR_FILTERS.length) total += 2;
        }
        return total;
    }

    private static int decorSubViewportWidth(int innerWidth) {
        // Subtracts 4 px of margin and 20 px for the two 10 px arrow zones; floored at 1 so the
        // viewport width is never zero or negative.
        return Math.max(1, innerWidth - 4 - 20);
    }

    private void moveDecorSubfilters(int direction, int innerWidthHint) {
        net.minecraft.class_310 mcClient = net.minecraft.class_310.method_1551();
        int contentWidth = decorSubContentWidth(mcClient.field_1772);
        // maxScroll is how far the content overflows the viewport, floored at 0, so a bar that
        // already fits never scrolls.
        int maxScroll = Math.max(0, contentWidth - decorSubViewportWidth(innerWidthHint));
        // Each arrow press moves about 62% of the viewport but never less than 32 px; with a 100
        // px viewport that is 62 px.
        float step = Math.max(32f, decorSubViewportWidth(innerWidthHint) * 0.62f);
        // The target is clamped to [0, maxScroll]; only the target jumps, and the display value
        // eases toward it during render.
        decorSubScrollTarget = Math.max(0f, Math.min(maxScroll, decorSubScrollTarget + direction * step));
    }

    private void renderDecorSubfilters(net.minecraft.class_332 graphics,
                                       net.minecraft.class_327 font,
                                       int ix, int fy, int iw,
                                       int mouseX, int mouseY) {
        decorSubBarY = fy; decorSubBarH = 12;
        hoveredDecorFilter = null; hoveredDecorNav = 0;

        int contentWidth = decorSubContentWidth(font);
        int visibleWidth = decorSubViewportWidth(iw);
        int maxScroll = Math.max(0, contentWidth - visibleWidth);
        // The target is clamped again here because the width hint used by moveDecorSubfilters may
        // differ from the current iw.
        decorSubScrollTarget = Math.max(0f, Math.min(maxScroll, decorSubScrollTarget));
        // Eases 22% of the remaining distance per frame; the snap below ends the tail once the gap
        // drops under 0.05 px.
        decorSubScrollDisplay += (decorSubScrollTarget - decorSubScrollDisplay) * 0.22f;
        if (Math.abs(decorSubScrollTarget - decorSubScrollDisplay) < 0.05f) {
            decorSubScrollDisplay = decorSubScrollTarget;
        }

        // Arrow hit zones
        decorSubArrowLeftX = ix + 2; // "<" on the left
        int contentX = decorSubArrowLeftX + 10;
        decorSubArrowRightX = contentX + visibleWidth; // ">" on the right
        boolean hoverL = mouseX >= decorSubArrowLeftX && mouseX < decorSubArrowLeftX + 10 && mouseY >= fy && mouseY < fy + 12;
        boolean hoverR = mouseX >= decorSubArrowRightX && mouseX < decorSubArrowRightX + 10 && mouseY >= fy && mouseY < fy + 12;
        if (hoverL) hoveredDecorNav = -1;
        if (hoverR) hoveredDecorNav = 1;

        // An arrow is drawn dimmed once there is no room left to scroll that way; the 0.5 margin
        // absorbs float rounding near the ends.
        int leftColor = decorSubScrollTarget > 0.5f
            ? (hoverL ? 0xFFCDC2B6 : 0xFF9C8A70) : 0xFF4E443A;
        int rightColor = decorSubScrollTarget < maxScroll - 0.5f
            ? (hoverR ? 0xFFCDC2B6 : 0xFF9C8A70) : 0xFF4E443A;
        graphics.method_51433(font, "<", decorSubArrowLeftX + 2, fy + 2, leftColor, true);
        graphics.method_51433(font, ">", decorSubArrowRightX + 2, fy + 2, rightColor, true);

        // Clip content area
        graphics.method_51452();
        graphics.method_44379(contentX, fy, contentX + visibleWidth, fy + 12);

        // Segments begin at the left edge of the content area, shifted by the rounded eased offset
        // rather than the target.
        int sx = contentX - Math.round(decorSubScrollDisplay);
        for (int i = 0; i < DECOR_FILTERS.length; i++) {
            DecorFilter df = DECOR_FILTERS[i];
            int lw = font.method_1727(df.label());
            int segW = lw + 6;

            decorSubSegX[i] = sx; decorSubSegW[i] = segW;
            boolean isActive = df.id().equals(decorSubFilter);
            // Only segments that overlap the viewport can be hovered, which keeps clipped segments
            // from catching clicks under the arrows.
            boolean visLeft = sx + segW > ix + 2;
            boolean visRight = sx < ix + 2 + visibleWidth;
            boolean isHover = visLeft && visRight && mouseX >= sx && mouseX < sx + segW && mouseY >= fy && mouseY < fy + 12;
            if (isHover) hoveredDecorFilter = df.id();

            int bgCol = isActive ? 0xFFE8DCC0 : (isHover ? 0xFFCDC2B6 : 0xFF6E6052);
            graphics.method_51433(font, df.label(), sx + 3, fy + 2, bgCol, true);

            // Underline for active
            if (isActive) {
                graphics.method_25294(sx + 2, fy + 10, sx + segW - 2, fy + 11, 0xFFB8902A);
            }
            sx += segW + 2;
        }

        // Flushes the labels while the scissor is still active, then pops it.
        graphics.method_51452();
        graphics.method_44380();
    }

    // ── Render: Queue ──────────────────────────────────────────────

    private int queueSlotsX = -1, queueSlotsY = -1, queueSlotSz = 18, queueSlotGap = 1;
    private int hoveredQueueSlot = -1;

    // ── Crafting Tooltip (custom) ──

    private static final int TT_BG     = 0xF0201510;
    private static final int TT_BORDER = 0xFF533B2A;
    private static final int TT_TITLE  = 0xFFD4AA70;
    private static final int TT_TEXT   = 0xFFBBAA88;
    private static final int TT_GREEN  = 0xFF6AAA40;
    private static final int TT_RED    = 0xFFC06060;
    private static final int TT_GRAY   = 0xFF8A7A60;

    private void renderQueueBar(class_332 graphics, class_327 font, int ix, int qy, int iw, int mouseX, int mouseY) {
        hoveredQueueSlot = -1;
        String qLabel = "Очередь";
        drawOnDark(font, graphics, qLabel, ix + (iw - font.method_1727(qLabel)) / 2, qy, 0xFFDACDC5);

        int slotsY = qy + 10;
        int qsz = queueSlotSz, qgap = queueSlotGap;
        // Five queue slots with 1 px gaps; at the default 18 px size the row is 5*18 + 4*1 = 94 px
        // wide, centred in iw.
        int totalW = 5 * qsz + 4 * qgap;
        int slotsX = ix + (iw - totalW) / 2;
        this.queueSlotsX = slotsX;
        this.queueSlotsY = slotsY;

        List<CraftingClientState.QueueEntry> queue = CraftingClientState.queue;
        // A null queue is treated as empty, so every slot is drawn as a free slot.
        if (queue == null) queue = Collections.emptyList();

        class_310.method_1551().method_1480();

        CraftingClientState.QueueEntry[] entries = new CraftingClientState.QueueEntry[5];
        CraftingClientState.RecipeCatalogEntry[] catalogs = new CraftingClientState.RecipeCatalogEntry[5];
        // Entries are matched to slots by their slot() value rather than by list order; if two
        // entries share a slot, the first one in the list wins, and a recipe with no catalog match
        // gets no icon.
        for (int i = 0; i < 5; i++) {
            for (CraftingClientState.QueueEntry e : queue) {
                if (e.slot() == i) { entries[i] = e; break; }
            }
            if (entries[i] != null) {
                for (CraftingClientState.RecipeCatalogEntry c : CraftingClientState.recipes) {
                    if (c.recipeId().equals(entries[i].recipeId())) { catalogs[i] = c; break; }
                }
            }
        }

        // Drawing runs in three passes (backgrounds and borders, then icons, then progress bars or
        // checkmarks) so each layer sits above the one before.
        for (int i = 0; i < 5; i++) {
            int sx = slotsX + i * (qsz + qgap);
            boolean hov = mouseX >= sx && mouseX < sx + qsz && mouseY >= slotsY && mouseY < slotsY + qsz;
            if (hov) hoveredQueueSlot = i;
            graphics.method_25294(sx, slotsY, sx + qsz, slotsY + qsz, 0xFF1E1A14);
            CraftingClientState.QueueEntry entry = entries[i];
            int borderCol;
            if (entry == null) {
                borderCol = hov ? 0xFF3A3228 : 0xFF2A2418;
            } else if (entry.completed()) {
                // The alpha oscillates between 0.30 and 1.00 of 80, which is roughly 24 to 80,
                // producing the pulse on completed slots.
                float pulseF = (float) (Math.sin(pulseTimer * 0.15) * 0.35 + 0.65);
                int pa = (int) (pulseF * 80);
                graphics.method_25294(sx + 1, slotsY + 1, sx + qsz - 1, slotsY + qsz - 1,
                    (pa << 24) | 0x8AC060);
                borderCol = 0xFF8AC060;
            } else {
                borderCol = hov ? 0xFF6A5A40 : 0xFF4A3E30;
            }
            drawBorder(graphics, sx, slotsY, sx + qsz, slotsY + qsz, borderCol);
        }
        for (int i = 0; i < 5; i++) {
            CraftingClientState.RecipeCatalogEntry catalog = catalogs[i];
            if (catalog == null) continue;
            int sx = slotsX + i * (qsz + qgap);
            graphics.method_51427(getCachedQueueIcon(catalog), sx + 1, slotsY + 1);
        }
        for (int i = 0; i < 5; i++) {
            CraftingClientState.QueueEntry entry = entries[i];
            if (entry == null) continue;
            int sx = slotsX + i * (qsz + qgap);
            if (!entry.completed()) {
                // A non-positive totalTicks gives 0 progress, which avoids dividing by zero; the
                // bar width is also clamped to the inner qsz-2 px.
                float ratio = entry.totalTicks() > 0 ? 1.0f - ((float) entry.remainingTicks() / entry.totalTicks()) : 0;
                int barW = Math.max(0, Math.min(qsz - 2, (int)((qsz - 2) * ratio)));
                graphics.method_25294(sx + 1, slotsY + qsz - 3, sx + 1 + barW, slotsY + qsz - 1, 0xFF8AC060);
                graphics.method_25294(sx + 1 + barW, slotsY + qsz - 3, sx + qsz - 1, slotsY + qsz - 1, 0xFF2A2418);
                // Dim overlay for in-progress
                graphics.method_25294(sx, slotsY, sx + qsz, slotsY + qsz, 0x60000000);
            } else {
                // Green checkmark
                int gx = sx + qsz - 7, gy = slotsY + 2;
                graphics.method_25294(gx - 1, gy - 1, gx + 5, gy + 5, 0xFF1A2A10);
                graphics.method_25294(gx, gy + 2, gx + 2, gy + 4, 0xFFB8E060);
                graphics.method_25294(gx + 2, gy + 1, gx + 4, gy + 3, 0xFFB8E060);
                graphics.method_25294(gx + 3, gy, gx + 4, gy + 2, 0xFFB8E060);
            }
        }
    }

    /**
     * Draw a tooltip popup. A leading § color code picks the line color;
     * the rest of the line is parsed for inline § codes.
     */
    private void renderCustomTooltip(class_332 graphics, class_327 font, List<String> lines, int mouseX, int mouseY) {
        if (lines == null || lines.isEmpty()) return;
        // Nothing is drawn while another tooltip holds the cursor, which avoids two popups
        // stacking.
        if (OblikTooltip.cursorBusy()) return;

        int pad = 5, lh = 11;
        int n = lines.size();
        class_2561[] parsed = new class_2561[n];
        int[] lineColors = new int[n];
        int maxW = 0;
        for (int i = 0; i < n; i++) {
            String line = lines.get(i);
            int color = (i == 0) ? TT_TITLE : TT_TEXT;
            // Only a single leading colour code is removed and turned into the line colour; any
            // later codes are left for parseSectionCodes.
            if      (line.startsWith("\u00a7a")) { color = TT_GREEN; line = line.substring(2); }
            else if (line.startsWith("\u00a7c")) { color = TT_RED;   line = line.substring(2); }
            else if (line.startsWith("\u00a77")) { color = TT_GRAY;  line = line.substring(2); }
            else if (line.startsWith("\u00a78")) { color = 0xFF5A4A38; line = line.substring(2); }
            else if (line.startsWith("\u00a76")) { color = 0xFFF0C060; line = line.substring(2); }
            parsed[i] = parseSectionCodes(line);
            lineColors[i] = color;
            maxW = Math.max(maxW, font.method_27525(parsed[i]));
        }

        int tw = maxW + pad * 2;
        // Height is n lines of 11 px plus padding, less 2 px for the trailing line gap; for 3
        // lines that is 33 + 10 - 2 = 41.
        int th = n * lh + pad * 2 - 2;
        // The tooltip opens to the upper right of the cursor. If it would overflow the right edge
        // it flips to the left side, and it is pushed down when it would go above y = 4.
        int tx = mouseX + 12, ty = mouseY - th - 4;

        class_310 mc = class_310.method_1551();
        if (mc.method_22683() != null) {
            int sw = mc.method_22683().method_4486();
            if (tx + tw > sw - 4) tx = mouseX - tw - 4;
            if (ty < 4) ty = 4;
        }

        graphics.method_51452();
        graphics.method_51448().method_22903();
        // The Z translation lifts the popup above the rest of the panel; the pushed pose is popped
        // at the end of this method.
        graphics.method_51448().method_46416(0.0F, 0.0F, 700.0F);
        graphics.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, TT_BORDER);
        graphics.method_25294(tx, ty, tx + tw, ty + th, TT_BG);
        for (int i = 0; i < n; i++) {
            graphics.method_51439(font, parsed[i],
                    tx + pad, ty + pad + i * lh, lineColors[i], false);
        }
        graphics.method_51452();
        graphics.method_51448().method_22909();
    }

    /**
     * Measures the raw strings, colour codes included, and pops the pose without a closing flush,
     * unlike renderCustomTooltip.
     */
    private void renderCustomTooltipLegacy(class_332 graphics, class_327 font, List<String> lines, int mouseX, int mouseY) {
        if (lines == null || lines.isEmpty()) return;

        int pad = 5, lh = 11;
        int maxW = 0;
        for (String line : lines) {
            maxW = Math.max(maxW, font.method_1727(line));
        }

        int tw = maxW + pad * 2;
        int th = lines.size() * lh + pad * 2 - 2;
        int tx = mouseX + 12, ty = mouseY - th - 4;

        class_310 mc = class_310.method_1551();
        if (mc.method_22683() != null) {
            int sw = mc.method_22683().method_4486();
            mc.method_22683().method_4502();
            if (tx + tw > sw - 4) tx = mouseX - tw - 4;
            if (ty < 4) ty = 4;
        }

        graphics.method_51452();
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0.0F, 0.0F, 800.0F);
        graphics.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, TT_BORDER);
        graphics.method_25294(tx, ty, tx + tw, ty + th, TT_BG);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int color = (i == 0) ? TT_TITLE : TT_TEXT;
            if      (line.startsWith("\u00a7a")) { color = TT_GREEN; line = line.substring(2); }
            else if (line.startsWith("\u00a7c")) { color = TT_RED;   line = line.substring(2); }
            else if (line.startsWith("\u00a77")) { color = TT_GRAY;  line = line.substring(2); }
            else if (line.startsWith("\u00a78")) { color = 0xFF5A4A38; line = line.substring(2); }
            else if (line.startsWith("\u00a76")) { color = 0xFFF0C060; line = line.substring(2); }
            graphics.method_51433(font, line, tx + pad, ty + pad + i * lh, color, false);
        }
        graphics.method_51448().method_22909();
    }

    private List<String> tooltipCache = null;
    private Object tooltipCacheKey = null;
    private boolean tooltipCacheDescribe = false;
    private long tooltipCacheAtMs = 0;
    /**
     * Clicks that land within 250 ms of each other count as a double click.
     */
    private static final long DOUBLE_CLICK_MS = 250;

}
