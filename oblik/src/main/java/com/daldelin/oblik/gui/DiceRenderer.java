/*
 * Draws a panel of dice bonuses at a fixed offset from the GUI origin, reading DiceData again on
 * every call so it always shows current values; with no bonuses nothing is drawn. Rows beyond
 * MAX_ROWS are left out. While drawing the rows it finds the one under the mouse and highlights
 * it, and after the loop hands that bonus's type, signed value and lines to OblikTooltip, so the
 * tooltip is drawn on top of the whole panel.
 */
package com.daldelin.oblik.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Бонусы к броскам кубиков ({@link DiceData}) на вкладке снаряжения: тип и значение
 * по строке, под курсором — тултип с источниками бонуса.
 * Место — над основным инвентарём (слоты с y 274), правее брони.
 */
public class DiceRenderer {

    /**
     * Offsets added to guiX and guiY, not screen positions.
     */
    private static final int X = 241, Y = 178, W = 208;
    private static final int PAD = 4, ROW_H = 11;
    /** Больше строк над инвентарём не помещается. */
    private static final int MAX_ROWS = 6;

    private static final int COL_PANEL_BG = 0xBF0F0A05;
    private static final int COL_ACCENT   = 0xFFD4AA70;
    private static final int COL_NAME     = 0xFFE8DCC8;
    private static final int COL_PLUS     = 0xFF6AAA40;
    private static final int COL_MINUS    = 0xFFC06060;
    private static final int COL_ZERO     = 0xFF8A7A60;
    private static final int COL_HOVER    = 0x14D4AA70;

    public DiceRenderer() {}

    public void render(class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        Map<String, DiceData.Bonus> bonuses = DiceData.bonuses();
        if (bonuses.isEmpty()) return;
        class_327 tr = class_310.method_1551().field_1772;

        // Example: 8 bonuses give 6 rows; the last two, in map order, are not shown.
        int rows = Math.min(bonuses.size(), MAX_ROWS);
        int x = guiX + X, y = guiY + Y;
        // Title row plus one row per bonus.
        int h = PAD * 2 + ROW_H * (rows + 1);
        // With 6 rows the panel is 4 * 2 + 11 * 7 = 85 pixels tall; the second fill is the 2-pixel
        // accent strip on its left edge.
        context.method_25294(x, y, x + W, y + h, COL_PANEL_BG);
        context.method_25294(x, y, x + 2, y + h, COL_ACCENT);
        context.method_51433(tr, "Бонусы к броскам", x + PAD + 2, y + PAD, COL_ACCENT, false);

        String hoveredType = null;
        DiceData.Bonus hovered = null;
        int i = 0;
        for (Map.Entry<String, DiceData.Bonus> e : bonuses.entrySet()) {
            if (i >= rows) break;
            // Row i sits one ROW_H below the title row: row 0 at y + 4 + 11.
            int ry = y + PAD + ROW_H * (i + 1);
            // The hit box is shifted one pixel up like the highlight, and its bottom is exclusive,
            // so two neighbouring rows never both count as hovered.
            boolean hover = mouseX >= x && mouseX < x + W && mouseY >= ry - 1 && mouseY < ry + ROW_H - 1;
            if (hover) {
                hoveredType = e.getKey();
                hovered = e.getValue();
                context.method_25294(x + 2, ry - 1, x + W, ry + ROW_H - 1, COL_HOVER);
            }
            int value = e.getValue().value();
            String valueText = signed(value);
            // The value is measured first because the name's width budget depends on it: 208 - 8 -
            // 2 - 6 = 192 pixels minus vw.
            int vw = tr.method_1727(valueText);
            // The type name is cut so it never runs into the value on the right.
            String name = tr.method_27523(e.getKey(), W - PAD * 2 - 2 - vw - 6);
            context.method_51433(tr, name, x + PAD + 2, ry, COL_NAME, false);
            // Right-aligned: the value starts vw before x + W - PAD, so it ends PAD pixels inside
            // the right edge.
            context.method_51433(tr, valueText, x + W - PAD - vw, ry,
                    value > 0 ? COL_PLUS : value < 0 ? COL_MINUS : COL_ZERO, false);
            i++;
        }

        // Like the item tooltips of the tab, suppressed while a stack is on the cursor.
        if (hovered != null && !OblikTooltip.cursorBusyVanilla()) {
            List<class_2561> lines = new ArrayList<>();
            lines.add(class_2561.method_43470(hoveredType + " " + signed(hovered.value())));
            for (String entry : hovered.entries()) lines.add(class_2561.method_43470(entry));
            OblikTooltip.render(context, tr, lines, mouseX, mouseY);
        }
    }

    private static String signed(int value) {
        // Examples: 3 gives "+3", -2 gives "-2" and 0 gives "0", so only positive values gain a
        // sign.
        return value > 0 ? "+" + value : Integer.toString(value);
    }
}
