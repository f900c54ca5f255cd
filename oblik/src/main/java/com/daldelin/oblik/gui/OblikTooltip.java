/*
 * Draws every tooltip in the mod's own panel style. The panel is sized from its widest line,
 * placed right of and above the cursor, and kept on screen. It is then drawn as a border, a
 * background and the lines, on a raised depth. renderWithBar follows the same steps but draws one
 * line as a progress bar, using drawBar and blend. renderStrings wraps plain strings and hands
 * them to render. The cursor checks are separate static queries that read the client's current
 * screen and player.
 */
package com.daldelin.oblik.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * One tooltip style for the mod's screens: a dark panel with a thin border, the
 * first line as a gold title when there are several.
 *
 * Also a shared answer to "is something on the cursor?" — a vanilla stack, or
 * ours ({@code CraftingClientState.craftCursor}) while an OblikScreen is open.
 */
public final class OblikTooltip {
    /**
     * PAD is the inner margin on every side and LINE_H the step between lines. Height is lines *
     * 11 + 10 - 2, so three lines give a 41-pixel-tall panel.
     */
    private static final int PAD = 5, LINE_H = 11;
    private static final int TT_BG     = 0xF0201510;
    private static final int TT_BORDER = 0xFF533B2A;
    private static final int TT_TITLE  = 0xFFD4AA70;
    private static final int TT_TEXT   = 0xFFBBAA88;
    private static final int TT_GREEN  = 0xFF6AAA40;
    private static final int TT_RED    = 0xFFC06060;
    private static final int TT_GRAY   = 0xFF8A7A60;

    private OblikTooltip() {}

    /** Something on the cursor: the vanilla cursor stack, or our crafting cursor
     *  while an OblikScreen is open. */
    public static boolean cursorBusy() {
        // The vanilla stack is checked first, so the crafting cursor only matters when the vanilla
        // one is empty.
        if (cursorBusyVanilla()) return true;
        class_1799 craft = CraftingClientState.craftCursor;
        // A non-empty craftCursor counts only while the current screen is an OblikScreen; under
        // any other screen, or none, it is ignored.
        return craft != null && !craft.method_7960()
                && (class_310.method_1551().field_1755 instanceof OblikScreen);
    }

    /** Only the vanilla cursor stack. */
    public static boolean cursorBusyVanilla() {
        class_310 mc = class_310.method_1551();
        // When field_1724 is null the answer is false instead of a failed dereference.
        return mc.field_1724 != null && !mc.field_1724.field_7498.method_34255().method_7960();
    }

    public static void render(class_332 ctx, class_327 tr, class_2561 line, int mouseX, int mouseY) {
        render(ctx, tr, List.of(line), mouseX, mouseY);
    }

    public static void render(class_332 ctx, class_327 tr, List<class_2561> lines, int mouseX, int mouseY) {
        // A null or empty list draws nothing at all, not even an empty panel.
        if (lines == null || lines.isEmpty()) return;
        int tw = 0;
        for (class_2561 l : lines) tw = Math.max(tw, tr.method_27525(l));
        tw += PAD * 2;
        int th = lines.size() * LINE_H + PAD * 2 - 2;
        class_1041 win = class_310.method_1551().method_22683();
        int sw = win.method_4486(), sh = win.method_4502();
        // Example: mouse at x=300, tw=80, screen width 320 gives tx=312; 312+80 exceeds 316, so
        // the panel flips to tx=300-80-4=216, left of the cursor.
        int tx = mouseX + 12, ty = mouseY - 12;
        if (tx + tw > sw - 4) tx = mouseX - tw - 4;
        // The bottom is clamped before the top, so a panel taller than the screen ends pinned 4
        // pixels from the top.
        if (ty + th > sh - 4) ty = sh - th - 4;
        if (ty < 4) ty = 4;
        if (tx < 4) tx = 4;
        ctx.method_51452();
        ctx.method_51448().method_22903();
        // The 700 z offset lifts the panel above content drawn at lower depth; the paired calls at
        // the end restore the previous transform.
        ctx.method_51448().method_46416(0.0F, 0.0F, 700.0F);
        // The border rectangle is one pixel larger on each side and is drawn first, so the
        // background covers all but a one-pixel frame.
        ctx.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, TT_BORDER);
        ctx.method_25294(tx, ty, tx + tw, ty + th, TT_BG);
        for (int i = 0; i < lines.size(); i++) {
            // A lone line is drawn in body colour; the gold title colour applies only when there
            // are two or more lines.
            int color = (i == 0 && lines.size() > 1) ? TT_TITLE : TT_TEXT;
            ctx.method_51439(tr, lines.get(i), tx + PAD, ty + PAD + i * LINE_H, color, false);
        }
        ctx.method_51452();
        ctx.method_51448().method_22909();
    }

    /** render() with one line drawn as a progress bar instead of its text. */
    public static void renderWithBar(class_332 ctx, class_327 tr, List<class_2561> lines,
                                      int barIndex, float fraction, int fillColor, int mouseX, int mouseY) {
        if (lines == null || lines.isEmpty()) return;
        int textW = 0;
        for (class_2561 l : lines) textW = Math.max(textW, tr.method_27525(l));
        // The bar gets a sane width even when its text is short — a thin sliver
        // reads worse than padding.
        int innerW = Math.max(textW, 70);
        // Example: widest text 40 gives innerW 70 and tw 80; text wider than 70 sets the width
        // itself.
        int tw = innerW + PAD * 2;
        int th = lines.size() * LINE_H + PAD * 2 - 2;
        class_1041 win = class_310.method_1551().method_22683();
        int sw = win.method_4486(), sh = win.method_4502();
        int tx = mouseX + 12, ty = mouseY - 12;
        if (tx + tw > sw - 4) tx = mouseX - tw - 4;
        if (ty + th > sh - 4) ty = sh - th - 4;
        if (ty < 4) ty = 4;
        if (tx < 4) tx = 4;
        ctx.method_51452();
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0F, 0.0F, 700.0F);
        ctx.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + th + 1, TT_BORDER);
        ctx.method_25294(tx, ty, tx + tw, ty + th, TT_BG);
        for (int i = 0; i < lines.size(); i++) {
            int ly = ty + PAD + i * LINE_H;
            // The bar line's text still counts toward the width above but is not drawn. A barIndex
            // outside the list draws every line as text and no bar.
            if (i == barIndex) {
                // The bar spans the full inner width and sits 2 pixels into its 11-pixel line, 6
                // pixels tall.
                drawBar(ctx, tx + PAD, ly + 2, innerW, 6, fraction, fillColor);
            } else {
                int color = (i == 0 && lines.size() > 1) ? TT_TITLE : TT_TEXT;
                ctx.method_51439(tr, lines.get(i), tx + PAD, ly, color, false);
            }
        }
        ctx.method_51452();
        ctx.method_51448().method_22909();
    }

    private static void drawBar(class_332 ctx, int x, int y, int w, int h, float frac, int color) {
        // Out-of-range fractions are clamped, so the fill never leaves the track or goes negative.
        if (frac < 0f) frac = 0f;
        if (frac > 1f) frac = 1f;
        // The bar is layered as a one-pixel dark outline, then the empty track, then the fill on
        // top.
        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF120C07);
        ctx.method_25294(x, y, x + w, y + h, 0xFF38291C);
        // Example: w=70, frac 0.5 gives 35 pixels; frac 0.004 rounds 0.28 down to 0, so no fill is
        // drawn.
        int fw = Math.round(w * frac);
        if (fw > 0) {
            ctx.method_25294(x, y, x + fw, y + h, color);
            // A one-pixel top edge 35% toward white and a bottom edge 30% toward black give the
            // fill a bevel.
            ctx.method_25294(x, y, x + fw, y + 1, blend(color, 0xFFFFFFFF, 0.35f));
            ctx.method_25294(x, y + h - 1, x + fw, y + h, blend(color, 0xFF000000, 0.3f));
        }
    }

    private static int blend(int c, int to, float f) {
        // Each channel moves linearly from c toward to by f and is truncated. Example: 64 toward
        // 255 at 0.35 gives 64 + 191*0.35 = 130.85, so 130. The input alpha is dropped and the
        // result is always opaque.
        int r = (int) (((c >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((c >> 16) & 0xFF)) * f);
        int g = (int) (((c >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((c >> 8) & 0xFF)) * f);
        int b = (int) ((c & 0xFF) + ((to & 0xFF) - (c & 0xFF)) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static void renderStrings(class_332 ctx, class_327 tr, List<String> lines, int mouseX, int mouseY) {
        if (lines == null || lines.isEmpty()) return;
        // Each string goes through method_43470 and then through render, so plain strings get the
        // same placement and colours.
        List<class_2561> texts = new ArrayList<>(lines.size());
        for (String s : lines) texts.add(class_2561.method_43470(s));
        render(ctx, tr, texts, mouseX, mouseY);
    }
}
