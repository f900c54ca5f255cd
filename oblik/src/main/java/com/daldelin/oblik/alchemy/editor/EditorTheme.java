/*
 * Stateless drawing helpers and fixed int colors shared by the editor screens: rectangle frames
 * and panels, width-clipped text, substance rune textures, item stacks built from icon JSON, and a
 * flat button widget. All helpers are static, and colors are passed to the draw calls as plain
 * ints.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

public final class EditorTheme {
    public static final int BACK = -149877238, PANEL = -14607854, FIELD = -15396595, GOLD = -6391485,
            LIGHT = -1983111, TEXT = -2898258, DIM = -6845837, ERROR = -1205883, GREEN = -6570880;
    private EditorTheme() {}

    /**
     * Draws four one-pixel strips along the inner edges of the w by h rectangle, so the border
     * never extends outside it.
     */
    public static void frame(class_332 graphics, int x, int y, int w, int h, int color) {
        graphics.method_25294(x, y, x + w, y + 1, color);
        graphics.method_25294(x, y + h - 1, x + w, y + h, color);
        graphics.method_25294(x, y, x + 1, y + h, color);
        graphics.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    public static void box(class_332 graphics, EditorLayout.Rect rect) {
        graphics.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), PANEL);
        frame(graphics, rect.x(), rect.y(), rect.width(), rect.height(), GOLD);
    }

    /**
     * Text too wide for max is clipped again to max - 6 so the ellipsis fits; max is clamped to at
     * least 1, and null text draws nothing visible.
     */
    public static void text(class_332 graphics, String text, int x, int y, int max, int color) {
        class_327 font = class_310.method_1551().field_1772;
        String shown = font.method_27523(text == null ? "" : text, Math.max(1, max));
        if (text != null && shown.length() < text.length())
            shown = font.method_27523(shown, Math.max(1, max - 6)) + '…';
        graphics.method_51433(font, shown, x, y, color, false);
    }

    /**
     * Ids outside EditorJson.SUBSTANCES draw nothing; the 32 by 32 texture is scaled to size by
     * size.
     */
    public static void rune(class_332 graphics, String id, int x, int y, int size) {
        if (!EditorJson.SUBSTANCES.contains(id)) return;
        graphics.method_25293(class_2960.method_60655("votiveoblik",
                        "textures/gui/alchemy/substances/" + id + ".png"), x, y, size, size,
                0.0F, 0.0F, 32, 32, 32, 32);
    }

    /**
     * A material without a namespace gets "minecraft:", so "Stick" becomes "minecraft:stick". An
     * unparsable id, the field_8162 result or any runtime exception yields a field_8407 stack.
     * Custom model data is set only for values from 0 to Integer.MAX_VALUE, so the default of -1
     * leaves it unset.
     */
    public static class_1799 stack(JsonObject icon) {
        try {
            String raw = EditorJson.text(icon, "material", "minecraft:paper").toLowerCase(Locale.ROOT);
            class_2960 id = class_2960.method_12829(raw.contains(":") ? raw : "minecraft:" + raw);
            class_1792 item = id == null ? class_1802.field_8407 : class_7923.field_41178.method_10223(id);
            if (item == class_1802.field_8162) item = class_1802.field_8407;
            class_1799 stack = new class_1799(item);
            long cmd = EditorJson.number(icon, "customModelData", -1);
            if (cmd >= 0 && cmd <= Integer.MAX_VALUE)
                stack.method_57379(class_9334.field_49637, new class_9280((int) cmd));
            return stack;
        } catch (RuntimeException ignored) {
            return new class_1799(class_1802.field_8407);
        }
    }

    public static final class Button extends class_339 {
        private final Runnable action;
        private final boolean accent;

        public Button(int x, int y, int w, int h, String label, boolean accent, Runnable action) {
            super(x, y, w, h, class_2561.method_43470(label));
            this.action = action;
            this.accent = accent;
        }

        @Override
        protected void method_48579(class_332 c, int mouseX, int mouseY, float delta) {
            // The fill is FIELD while field_22763 is false; otherwise a fixed color while
            // method_49606 is true, then the accent color or PANEL.
            c.method_25294(method_46426(), method_46427(), method_46426() + field_22758,
                    method_46427() + field_22759,
                    !field_22763 ? FIELD : method_49606() ? -12307167 : accent ? -13096424 : PANEL);
            EditorTheme.frame(c, method_46426(), method_46427(), field_22758, field_22759,
                    field_22763 ? GOLD : -11122120);
            class_327 font = class_310.method_1551().field_1772;
            // The label is clipped to the width minus 8 and centered; a height of 20 gives a
            // vertical offset of (20 - 8) / 2 = 6.
            String value = font.method_27523(method_25369().getString(), field_22758 - 8);
            c.method_51433(font, value, method_46426() + (field_22758 - font.method_1727(value)) / 2,
                    method_46427() + (field_22759 - 8) / 2, field_22763 ? LIGHT : DIM, false);
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            // Clicks run the action only while field_22763 is set.
            if (field_22763) action.run();
        }

        @Override
        protected void method_47399(class_6382 builder) {
            method_37021(builder);
        }
    }
}
