/*
 * Shows a centred panel that lists a target's body zones with a status for each and lets the
 * player pick one zone. method_25426 sizes the panel from the number of zones and adds a cancel
 * button; method_25394 draws the panel, title and rows on every render. rowAt repeats the drawing
 * geometry to find the row under the mouse. A left click on a row whose status is not 2 sends that
 * zone's name and the target UUID through DaldelinOblikClient, then closes the screen.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.DaldelinOblikClient;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;

public class AmputationScreen extends class_437 {

    private static final class_2960 INJURY_ROW_TEX =
            class_2960.method_60655("votiveoblik", "textures/gui/injury_row.png");
    private static final int ROW_W   = 218;
    private static final int ROW_H   = 25;
    private static final int ROW_GAP = 2;

    private static final int COL_WHITE      = 0xFFDACDC5;
    private static final int COL_YELLOW     = 0xFFE8C050;
    private static final int COL_RED        = 0xFFD04040;
    private static final int COL_GRAY       = 0xFF888070;
    private static final int COL_HOVER      = 0x30FFFFFF;
    private static final int COL_BG         = 0xBF0A0A0A;
    private static final int COL_TITLE_SURGICAL = 0xFF60C8FF;
    private static final int COL_TITLE_SEVERED  = 0xFFFF6060;

    private final UUID targetUuid;
    private final String amputationType;
    private final List<ZoneEntry> zones;

    public record ZoneEntry(String zoneName, int status, int maxSeverity) {}

    /**
     * This is set from rowAt on each render, so it is -1 over status-2 rows and those rows get no
     * hover highlight.
     */
    private int hoveredRow = -1;

    private int panelX, panelY, panelW, panelH;

    public AmputationScreen(UUID targetUuid, String amputationType, List<ZoneEntry> zones) {
        super(class_2561.method_43470("Ампутация"));
        this.targetUuid      = targetUuid;
        this.amputationType  = amputationType;
        this.zones           = zones;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int titleH   = 20;
        int closeH   = 20;
        // Rows are ROW_H tall with ROW_GAP between them but none after the last, so seven zones
        // take 7 * 27 - 2 = 187 pixels.
        int contentH = zones.size() * (ROW_H + ROW_GAP) - ROW_GAP;
        int innerPad = 12;
        panelW = ROW_W + innerPad * 2;
        // The panel stacks padding, the title area, a 10-pixel gap, the rows, another gap, the
        // button and padding. With seven zones, panelH is 12 + 20 + 10 + 187 + 10 + 20 + 12 = 271,
        // and panelW is 218 + 24 = 242.
        panelH = innerPad + titleH + 10 + contentH + 10 + closeH + innerPad;
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        int btnW = 80;
        int btnX = panelX + (panelW - btnW) / 2;
        int btnY = panelY + panelH - innerPad - closeH;
        method_37063(class_4185.method_46430(class_2561.method_43470("Отмена"),
                b -> method_25419())
                .method_46434(btnX, btnY, btnW, closeH).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);

        class_327 tr = field_22793;
        class_4587 matrices = context.method_51448();

        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, COL_BG);
        context.method_25294(panelX,            panelY,             panelX + panelW, panelY + 1, 0x80DACDC5);
        context.method_25294(panelX,            panelY + panelH - 1,panelX + panelW, panelY + panelH, 0x80DACDC5);
        context.method_25294(panelX,            panelY,             panelX + 1,      panelY + panelH, 0x80DACDC5);
        context.method_25294(panelX + panelW-1, panelY,             panelX + panelW, panelY + panelH, 0x80DACDC5);

        // Only the exact type string AMPUTATED gets the first title colour; any other value,
        // including null, gets the second.
        int titleColor = "AMPUTATED".equals(amputationType) ? COL_TITLE_SURGICAL : COL_TITLE_SEVERED;
        String titleStr = "Выберите конечность";
        int titleW = tr.method_1727(titleStr);
        matrices.method_22903();
        matrices.method_46416(0f, 0f, 10f);
        drawOutlined(tr, context, titleStr,
                panelX + (panelW - titleW) / 2, panelY + 12, titleColor);
        matrices.method_22909();

        // Rows start 31 pixels below the panel top. rowAt computes the same start and x position,
        // so any layout change here must also be made there.
        int rowsStartY = panelY + 12 + 9 + 10;
        int rowsX      = panelX + (panelW - ROW_W) / 2;

        hoveredRow = rowAt(mouseX, mouseY);

        for (int i = 0; i < zones.size(); i++) {
            int rowY = rowsStartY + i * (ROW_H + ROW_GAP);
            // All row textures are drawn in their own pass, before the text pass that is
            // translated 10 along z.
            context.method_25290(INJURY_ROW_TEX, rowsX, rowY, 0, 0, ROW_W, ROW_H, ROW_W, ROW_H);
        }

        matrices.method_22903();
        matrices.method_46416(0f, 0f, 10f);
        for (int i = 0; i < zones.size(); i++) {
            ZoneEntry z = zones.get(i);
            int rowY = rowsStartY + i * (ROW_H + ROW_GAP);

            if (i == hoveredRow) {
                context.method_25294(rowsX, rowY, rowsX + ROW_W, rowY + ROW_H, COL_HOVER);
            }

            String zoneLabel = localizeZone(z.zoneName());

            String statusLabel;
            int statusColor;
            switch (z.status()) {
                case 1 -> { statusLabel = "Ранена (тяжесть " + z.maxSeverity() + ")";
                    // Severity 3 and above is shown in red, and lower severities in yellow.
                    statusColor = z.maxSeverity() >= 3 ? COL_RED : COL_YELLOW; }
                case 2 -> { statusLabel = "Ампутировано"; statusColor = COL_GRAY; }
                default -> { statusLabel = "Цела"; statusColor = COL_WHITE; }
            }

            int labelColor = z.status() == 2 ? COL_GRAY : COL_WHITE;

            int textY = rowY + 8;
            drawOutlined(tr, context, zoneLabel, rowsX + 8, textY, labelColor);

            int statusW = tr.method_1727(statusLabel);
            // The status is right-aligned 8 pixels inside the row's right edge by subtracting its
            // measured width.
            drawOutlined(tr, context, statusLabel, rowsX + ROW_W - statusW - 8, textY, statusColor);
        }
        matrices.method_22909();

        // The superclass drawing comes after the panel and rows, so it is layered over them.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    // Index of the selectable row under the cursor, or -1 (amputated rows are not selectable)
    private int rowAt(double mx, double my) {
        // The hit test is half-open on both axes, so the 2-pixel gaps between rows match no row.
        int rowsStartY = panelY + 12 + 9 + 10;
        int rowsX      = panelX + (panelW - ROW_W) / 2;
        for (int i = 0; i < zones.size(); i++) {
            int rowY = rowsStartY + i * (ROW_H + ROW_GAP);
            if (mx >= rowsX && mx < rowsX + ROW_W && my >= rowY && my < rowY + ROW_H) {
                return zones.get(i).status() != 2 ? i : -1;
            }
        }
        return -1;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        // Only button 0 acts here. Any other click, or a click outside a selectable row, goes to
        // the superclass handler.
        if (button == 0 && row >= 0 && row < zones.size()) {
            ZoneEntry z = zones.get(row);
            if (z.status() != 2) {
                DaldelinOblikClient.sendAmputationSelect(targetUuid, z.zoneName());
                method_25419();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override public boolean method_25421() { return false; }

    // The background is drawn once, at the start of method_25394, not again by super.method_25394.
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    private static String localizeZone(String zoneName) {
        return switch (zoneName) {
            case "HEAD"      -> "Голова";
            case "EYES"      -> "Глаза";
            case "LEFT_ARM"  -> "Левая рука";
            case "RIGHT_ARM" -> "Правая рука";
            case "LEFT_LEG"  -> "Левая нога";
            case "RIGHT_LEG" -> "Правая нога";
            case "TORSO"     -> "Торс";
            // Unknown zone names are shown exactly as received.
            default          -> zoneName;
        };
    }

    private static void drawOutlined(class_327 tr, class_332 ctx, String text, int x, int y, int color) {
        int outline = 0xBF101010;
        // The outline is made by drawing the text at all eight one-pixel neighbours in a dark
        // colour, then drawing the real text once on top.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0)
                    ctx.method_51433(tr, text, x + dx, y + dy, outline, false);
        ctx.method_51433(tr, text, x, y, color, false);
    }
}
