/*
 * Lists the injuries of one bandage zone in a HUD panel and turns a right click on the hovered row
 * into a bandage placement. show() stores the zone, target and placement parameters in static
 * fields and frees the cursor. render() lays the panel out every frame and records its frame in
 * panelX, panelY and panelW, which updateHoverFromMouse uses to map the cursor to a row.
 * pickHovered sends the placement with the chosen injury id, and hide() clears every field and
 * recaptures the cursor. Until render has run once panelW is 0, so no row can be hovered.
 */
package com.daldelin.oblik.render;

import com.daldelin.oblik.DaldelinOblikClient;
import com.daldelin.oblik.gui.TabHealth;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Выбор раны на HUD, когда в зоне повязки их две и больше. Это не экран: пока список
 * открыт, курсор отпущен, наведение каждый тик берётся с него
 * ({@link #updateHoverFromMouse}), а выбор делает тот же ПКМ, что подтверждает повязку
 * (DaldelinOblikClient.handleBandageConfirm → {@link #pickHovered}).
 */
public final class WoundPickerOverlay {

    private static final int ROW_H = 12;
    private static final int HEADER_H = 14;
    private static final int PAD = 4;

    private static final int BG_COLOR     = 0xE0120A06;
    private static final int FRAME_COLOR  = 0xFFC8A870;
    private static final int HOVER_COLOR  = 0x60C8A870;
    private static final int TITLE_COLOR  = 0xFFC8A870;
    private static final int VALUE_COLOR  = 0xFFE8D8C8;

    private static boolean active = false;
    private static List<BandagePlacementMode.TargetInjury> injuries = List.of();
    /**
     * Placement parameters captured in show() and passed unchanged to sendBandagePlace when a row
     * is picked.
     */
    private static UUID targetUuid;
    private static BandageClientState.BodyPart part;
    private static String modelGroup;
    private static float boneT;
    private static boolean mirrored;

    /** Индекс строки под курсором, -1 — ни одной. */
    private static int hovered = -1;

    /** Рамка последней отрисовки (масштабированные координаты); ширина 0 — ещё не рисовали. */
    private static int panelX, panelY, panelW;

    private WoundPickerOverlay() {}

    public static boolean isActive() { return active; }

    public static void show(List<BandagePlacementMode.TargetInjury> zoneInjuries, UUID target,
                            BandageClientState.BodyPart bodyPart, String group,
                            float t, boolean mirror) {
        // Copied, so later changes to the caller's list cannot shift row indices between render
        // and pick.
        injuries = List.copyOf(zoneInjuries);
        targetUuid = target;
        part = bodyPart;
        modelGroup = group;
        boneT = t;
        mirrored = mirror;
        // Reset so a row index or frame left from an earlier list cannot be picked before the new
        // panel is drawn.
        hovered = -1;
        panelW = 0;
        active = true;
        releaseCursor();
    }

    /** Закрыть без выбора (сменился предмет в руке). */
    public static void cancel() {
        hide();
    }

    public static void updateHoverFromMouse(double x, double y) {
        // Cleared first, so every early return below leaves no row hovered.
        hovered = -1;
        if (!active || panelW == 0) return;
        if (x < panelX || x >= panelX + panelW) return;
        double rowsTop = panelY + HEADER_H;
        if (y < rowsTop) return;
        // Row index from the offset below the header: with panelY 100, rowsTop is 114, and y 139.5
        // gives (139.5 - 114) / 12 = 2.1, row 2; an index past the last row, such as the bottom
        // padding, is ignored.
        int idx = (int) ((y - rowsTop) / ROW_H);
        if (idx < injuries.size()) hovered = idx;
    }

    /**
     * ПКМ подтверждения: наведённая рана получает повязку так же, как единственная рана в
     * зоне (confirm + bandage_place с её id), и список закрывается. Без наведения — подсказка.
     */
    public static void pickHovered() {
        if (!active) return;
        class_310 mc = class_310.method_1551();
        // The size is checked too, so a stale index can never reach injuries.get.
        if (hovered < 0 || hovered >= injuries.size()) {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470("§cНаведите курсор на рану"), true);
            }
            // The click that got here has locked the cursor again.
            releaseCursor();
            return;
        }
        BandagePlacementMode.TargetInjury injury = injuries.get(hovered);
        BandagePlacementMode.confirm();
        // The values sent are the ones stored by show(), not recomputed at click time.
        DaldelinOblikClient.sendBandagePlace(targetUuid, part, modelGroup, boneT, mirrored, injury.id());
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§e⚕ Накладываю бинт…"), true);
        }
        // hide() must come after the send, because it nulls targetUuid, part and modelGroup that
        // the send reads.
        hide();
    }

    public static void render(class_332 ctx, class_327 tr, int scaledWidth, int scaledHeight) {
        if (!active) return;
        String title = "Выберите рану (ПКМ)";
        int w = tr.method_1727(title);
        // Width is the widest of the title and every label, plus PAD on each side.
        for (int i = 0; i < injuries.size(); i++) w = Math.max(w, tr.method_1727(label(i)));
        w += PAD * 2;
        // Height is the 14-pixel header, 12 per row and 4 at the bottom; three injuries give 14 +
        // 36 + 4 = 54.
        int h = HEADER_H + injuries.size() * ROW_H + PAD;
        // Just right of the crosshair, where the released cursor starts.
        int x = Math.min(scaledWidth / 2 + 12, scaledWidth - w - 2);
        // Vertically centred but never above y 2; on x the min keeps the right edge 2 pixels
        // inside, e.g. width 400 and w 150 give min(212, 248) = 212.
        int y = Math.max(2, scaledHeight / 2 - h / 2);
        // Stored for updateHoverFromMouse, which compares against these scaled coordinates on
        // later ticks.
        panelX = x; panelY = y; panelW = w;

        // Background first, then four one-pixel edges drawn over it.
        ctx.method_25294(x, y, x + w, y + h, BG_COLOR);
        ctx.method_25294(x, y, x + w, y + 1, FRAME_COLOR);
        ctx.method_25294(x, y + h - 1, x + w, y + h, FRAME_COLOR);
        ctx.method_25294(x, y, x + 1, y + h, FRAME_COLOR);
        ctx.method_25294(x + w - 1, y, x + w, y + h, FRAME_COLOR);
        ctx.method_51433(tr, title, x + PAD, y + 4, TITLE_COLOR, false);

        for (int i = 0; i < injuries.size(); i++) {
            int ry = y + HEADER_H + i * ROW_H;
            // The highlight is inset by one pixel so it does not cover the side edges.
            if (i == hovered) ctx.method_25294(x + 1, ry, x + w - 1, ry + ROW_H, HOVER_COLOR);
            ctx.method_51433(tr, label(i), x + PAD, ry + 2, VALUE_COLOR, false);
        }
    }

    private static String label(int i) {
        BandagePlacementMode.TargetInjury inj = injuries.get(i);
        // Rows are numbered from 1, e.g. the second injury reads "2. <simplified type> (тяжесть
        // 3)".
        return (i + 1) + ". " + TabHealth.simplifyType(inj.type()) + " (тяжесть " + inj.severity() + ")";
    }

    private static void hide() {
        // Captured first, so the cursor is recaptured only when a panel was actually open.
        boolean wasActive = active;
        active = false;
        injuries = List.of();
        targetUuid = null;
        part = null;
        modelGroup = null;
        hovered = -1;
        panelW = 0;
        // Back to mouse look, unless a screen has the cursor now.
        class_310 mc = class_310.method_1551();
        if (wasActive && mc.field_1755 == null && !mc.field_1729.method_1613()) {
            mc.field_1729.method_1612();
        }
    }

    /** Отпустить курсор, чтобы им можно было навести на строку. */
    private static void releaseCursor() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1729.method_1613()) mc.field_1729.method_1610();
    }
}
