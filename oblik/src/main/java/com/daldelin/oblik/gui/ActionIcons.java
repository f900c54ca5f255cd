/*
 * Draws small square action buttons: a frame in palette colours with a one-pixel border and a
 * two-tone fill, and a centred icon texture drawn with blending at a given alpha. button combines
 * frame and icon at the fixed SIZE, and frame and icon can also be called on their own. The class
 * also builds styled hint text and maps a carry mode from CarryClientState to a palette: GREEN for
 * ALLOW, RED for DENY and AMBER for anything else.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_5250;

public final class ActionIcons {

    public static final class_2960 GLOVE =
            class_2960.method_60655("votiveoblik", "textures/gui/pickpocket_icon.png");

    public static final class_2960 THIEF_GLOVE =
            class_2960.method_60655("votiveoblik", "textures/gui/thief_glove.png");

    public static final class_2960 CARRY =
            class_2960.method_60655("votiveoblik", "textures/gui/carry_icon.png");

    public static final int ICON_DRAW = 17;

    public static final int SIZE = 19;

    /**
     * Each palette holds a border colour and top and bottom fill colours, each paired with a
     * variant used while hovered. THIEF also gets corner marks in frame.
     */
    public enum Pal {
        GREEN(  -11892150, -8728710, -534099416, -533042632, -535482347, -534757344),
        RED(    -7714230,  -3179910, -532010456, -529909192, -533719787, -532668384),
        AMBER(  -5728714,  -2506166, -532661732, -531609564, -534108656, -533451244),

        NEUTRAL(-8756926, -4613526, -533058016, -533058016, -534373100, -534373100),
        THIEF(  -4684242, -1523110, -533061068, -532009916, -534900192, -534111700 );

        final int border, borderHover, top, topHover, bottom, bottomHover;
        Pal(int b, int bh, int t, int th, int bo, int boh) {
            border = b; borderHover = bh; top = t; topHover = th; bottom = bo; bottomHover = boh;
        }
    }

    private ActionIcons() {}

    public static void frame(class_332 ctx, int x, int y, int w, int h, Pal p, boolean hover) {

        int b = hover ? p.borderHover : p.border;
        ctx.method_25294(x, y,         x + w, y + 1,     b);
        ctx.method_25294(x, y + h - 1, x + w, y + h,     b);
        ctx.method_25294(x, y,         x + 1, y + h,     b);
        ctx.method_25294(x + w - 1, y, x + w, y + h,     b);

        // The fill splits at h / 2. For a 19-pixel button, the top part covers rows 1 to 8 and the
        // bottom part rows 9 to 17, inside border rows 0 and 18.
        ctx.method_25294(x + 1, y + 1,         x + w - 1, y + h / 2,     hover ? p.topHover    : p.top);
        ctx.method_25294(x + 1, y + h / 2,     x + w - 1, y + h - 1,     hover ? p.bottomHover : p.bottom);

        if (p == Pal.THIEF) {
            int c = hover ? 0xFFFFF4CC : 0xFFFFE9A0;
            // Each corner gets three pixels in an L shape: the corner itself plus one neighbour
            // along each edge. dx and dy point inward, so the marks stay on the frame.
            corner(ctx, x,         y,         1,  1, c);
            corner(ctx, x + w - 1, y,        -1,  1, c);
            corner(ctx, x,         y + h - 1, 1, -1, c);
            corner(ctx, x + w - 1, y + h - 1,-1, -1, c);
        }
    }

    private static void corner(class_332 ctx, int cx, int cy, int dx, int dy, int c) {
        ctx.method_25294(cx,      cy,      cx + 1,      cy + 1,      c);
        ctx.method_25294(cx + dx, cy,      cx + dx + 1, cy + 1,      c);
        ctx.method_25294(cx,      cy + dy, cx + 1,      cy + dy + 1, c);
    }

    public static void icon(class_332 ctx, class_2960 tex, int cx, int cy, float alpha) {
        // Centres a 17-pixel square. Since 17 / 2 is 8, inside button the icon spans x + 1 to x +
        // 17 of the 19-pixel frame and stays clear of its border.
        int x = cx - ICON_DRAW / 2, y = cy - ICON_DRAW / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);

        ctx.method_25293(tex, x, y, ICON_DRAW, ICON_DRAW, 0, 0, 32, 32, 32, 32);
        // The shader colour is reset to opaque white afterwards, so the alpha does not carry over
        // into later drawing.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    public static void button(class_332 ctx, int x, int y, Pal p, boolean hover, class_2960 tex, float alpha) {
        frame(ctx, x, y, SIZE, SIZE, p, hover);
        icon(ctx, tex, x + SIZE / 2, y + SIZE / 2, alpha);
    }

    /**
     * The tail is appended straight after the closing bracket with no separator, so callers must
     * supply any leading space.
     */
    public static class_5250 combo(String tail) {
        class_2583 bracket = class_2583.field_24360.method_36139(0x6B5B4B);
        class_2583 key     = class_2583.field_24360.method_36139(0xD4AA70).method_10982(true);
        class_2583 muted   = class_2583.field_24360.method_36139(0xBBAA88);

        return class_2561.method_43470("[").method_10862(bracket)
                .method_10852(class_2561.method_43470("Shift").method_10862(key))
                .method_10852(class_2561.method_43470("]").method_10862(bracket))
                .method_10852(class_2561.method_43470(" + ").method_10862(muted))
                .method_10852(class_2561.method_43470("[").method_10862(bracket))
                .method_10852(class_2561.method_43470("ПКМ").method_10862(key))
                .method_10852(class_2561.method_43470("]").method_10862(bracket))

                .method_10852(class_2561.method_43470(tail).method_10862(muted));
    }

    public static class_5250 colored(String s, int rgb) {
        return class_2561.method_43470(s).method_10862(class_2583.field_24360.method_36139(rgb));
    }

    public static Pal carryPal(byte mode) {
        return mode == CarryClientState.ALLOW ? Pal.GREEN
                : mode == CarryClientState.DENY  ? Pal.RED : Pal.AMBER;
    }
}
