package com.daldelin.oblik.sense;

import com.daldelin.oblik.DaldelinOblikClient;
import com.daldelin.oblik.api.NearbyPlayers;
import com.daldelin.oblik.gui.InspectScreen;
import com.daldelin.oblik.gui.OblikTooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * SENSE player HUD: a list panel of nearby players in the bottom-right corner,
 * plus an optional overlay of names above players in the world.
 */
public final class SenseHud {
    private SenseHud() {}

    private static final class_310 client = class_310.method_1551();

    // ========== HUD constants ==========

    private static final int GUI_WIDTH = 200;
    private static final int ITEM_HEIGHT = 26;
    private static final int PADDING = 4;

    /** Gap between the HUD panel and the bottom of the screen. */
    private static final int BOTTOM_GAP = 30;
    private static final int RIGHT_GAP = 20;
    /** Maximum number of visible rows; beyond this the list scrolls. */
    private static final int MAX_VISIBLE_ITEMS = 8;

    private static final int HEAD_SIZE = 20;
    private static final int CLOSE_BTN_SIZE = 11;
    private static final int CLOSE_OFFSET_X = 2;
    private static final int CLOSE_OFFSET_Y = 15;

    /** Scrollbar geometry — shown only when the list overflows (more rows than fit). */
    private static final int SCROLLBAR_WIDTH = 2;
    /** Gap between the scrollbar and the panel's right border. */
    private static final int SCROLLBAR_INSET = 1;
    /** Width kept free on the right of the rows while the scrollbar is shown. */
    private static final int SCROLLBAR_RESERVE = 5;
    private static final int SCROLL_THUMB_MIN_H = 8;

    // ---- Palette ----

    private static final int PANEL_BG = 0xF0201510;
    private static final int PANEL_BORDER = 0xFF533B2A;
    private static final int ROW_NAME = 0xFFE8C896;
    private static final int ROW_NAME_HOVER = 0xFFF2DCAE;
    private static final int ROW_OOS = 0xFF8A7A66;
    private static final int ROW_DIST = 0xFFBBAA88;
    private static final int ROW_DIR = 0xFF6B5B4B;
    private static final int ROW_HOVER_FILL = 0x22D4AA70;
    private static final int ROW_ISOLATED_FILL = 0x26B8502F;
    private static final int ROW_ISOLATED_STRIPE = 0xFFCC6633;
    private static final int CLOSE_BG = 0xE0201510;
    private static final int CLOSE_BG_HOVER = 0xFF533B2A;
    private static final int CLOSE_BORDER = 0xFF533B2A;
    private static final int CLOSE_FG = 0xFFBBAA88;
    private static final int CLOSE_FG_HOVER = 0xFFD4AA70;

    private static final int SCROLL_TRACK = 0x40533B2A;
    private static final int SCROLL_THUMB = 0xFF8A6A3A;

    /** Head frame colors for {@link SensePlayerRenderer#hudMarker} values 1 and 2. */
    private static final int HEAD_FRAME_WALL = 0x59FF4040;
    private static final int HEAD_FRAME_FAR = 0x594D99FF;

    private static float scrollPx = 0f;          // rendered scroll offset
    private static float targetScrollPx = 0f;    // wheel-driven target
    /** Scroll smoothing speed, fraction per 20 Hz client tick. */
    private static final float SCROLL_LERP_PER_TICK = 0.55f;
    private static final float SCROLL_SNAP_EPS = 0.5f;
    /** One wheel notch moves this many pixels of list (one row). */
    private static final float SCROLL_STEP_PX = ITEM_HEIGHT;
    /** Client-tick stamp of the previous frame, for the frame-rate-independent lerp. */
    private static float lastFrameTicks = Float.NaN;

    private static boolean mouseOverGui = false;
    private static boolean mouseOverClose = false;
    private static int hoveredIndex = -1;
    private static int lastGuiX;
    private static int lastGuiY;
    private static int lastGuiHeight;

    private static final List<Row> lastRows = new ArrayList<>();

    /** Lightweight viewmodel for one HUD row. */
    private static final class Row {
        UUID uuid;
        /** Display name, cleaned before drawing. */
        String orpName;
        /** Name shown in (( )). */
        String sysName;
        double distance;
        /** Live entity, may be null when the player isn't loaded. */
        class_742 entity;
        /** Position used for the direction text. */
        class_243 pos;
    }

    private static final Comparator<Row> BY_DISTANCE = Comparator.comparingDouble(row -> row.distance);

    public static void render(class_332 context, float tickDelta) {
        mouseOverGui = false;
        mouseOverClose = false;
        hoveredIndex = -1;

        if (!SenseClientState.grantReceived) return;
        // The HUD panel stays hidden while muted.
        if (SenseClientState.muted) return;
        // Hidden together with the rest of the HUD.
        if (client.field_1690.field_1842) return;
        if (client.field_1724 == null || client.field_1687 == null) return;

        // Per-frame text cache (see SenseHudCache).
        if (SenseHudCache.ENABLED) SenseHudCache.beginFrame(client.field_1772);
        // One shared player-entity map for the whole frame.
        releaseFrameEntities();

        // Scratch row buffer reused every frame.
        List<Row> rows = lastRows;
        // lastRows is the same list as rows, so the previous frame's rows must go back to the pool
        // and the list must be cleared before it is refilled. Otherwise rows would pile up across
        // frames.
        releaseRows();
        collectRows(rows, true);
        if (rows.isEmpty()) {
            // The frame entity map may already have been filled by collectRows. Clear it on this
            // early return as well, so the next frame does not reuse stale entities.
            releaseFrameEntities();
            return;
        }

        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        int visibleItems = Math.min(rows.size(), MAX_VISIBLE_ITEMS);
        int guiHeight = visibleItems * ITEM_HEIGHT;
        int guiX = screenWidth - GUI_WIDTH - PADDING - RIGHT_GAP;
        int guiY = screenHeight - guiHeight - PADDING - BOTTOM_GAP;
        lastGuiX = guiX;
        lastGuiY = guiY;
        lastGuiHeight = guiHeight;

        // Fixed panel: 1px border + fill.
        context.method_25294(guiX - 1, guiY - 1, guiX + GUI_WIDTH + 1, guiY + guiHeight + 1, PANEL_BORDER);
        context.method_25294(guiX, guiY, guiX + GUI_WIDTH, guiY + guiHeight, PANEL_BG);

        // ---- Hover ----
        double mouseX = client.field_1729.method_1603() * screenWidth / (double) client.method_22683().method_4480();
        double mouseY = client.field_1729.method_1604() * screenHeight / (double) client.method_22683().method_4507();
        // Hover and clicks only while the cursor is not captured by the game.
        boolean cursorFree = !client.field_1729.method_1613();
        mouseOverGui = cursorFree && mouseX >= guiX && mouseX <= guiX + GUI_WIDTH
                && mouseY >= guiY && mouseY <= guiY + guiHeight;

        // ---- Text renderer + the close "×" button ----
        class_327 tr = client.field_1772;

        // Clamps the close button so it stays at least 1px inside the right screen edge. Without
        // this, RIGHT_GAP smaller than CLOSE_OFFSET_X could push it off screen.
        int closeX = Math.min(screenWidth - CLOSE_BTN_SIZE - 1, guiX + GUI_WIDTH + CLOSE_OFFSET_X - CLOSE_BTN_SIZE);
        // Keeps the button at least 1px below the top edge when the panel is tall enough to reach
        // the top.
        int closeY = Math.max(1, guiY - CLOSE_OFFSET_Y);
        mouseOverClose = cursorFree && mouseX >= closeX && mouseX <= closeX + CLOSE_BTN_SIZE
                && mouseY >= closeY && mouseY <= closeY + CLOSE_BTN_SIZE;

        context.method_25294(closeX - 1, closeY - 1, closeX + CLOSE_BTN_SIZE + 1, closeY + CLOSE_BTN_SIZE + 1, CLOSE_BORDER);
        context.method_25294(closeX, closeY, closeX + CLOSE_BTN_SIZE, closeY + CLOSE_BTN_SIZE,
                mouseOverClose ? CLOSE_BG_HOVER : CLOSE_BG);
        // Cached glyph when the cache is on; CHECK mode compares it with the plain text.
        context.method_51439(tr,
                SenseHudCache.ENABLED ? SenseHudCache.closeGlyph() : class_2561.method_43470("×"), closeX + 3, closeY + 1,
                mouseOverClose ? CLOSE_FG_HOVER : CLOSE_FG, false);
        if (SenseHudCache.CHECK) SenseHudCache.report(
                SenseHudCache.sameText(tr, "×", SenseHudCache.closeGlyph()), "close glyph");

        if (mouseOverClose) {
            String keyName = senseKeyName();
            OblikTooltip.render(context, tr, List.of(
                            class_2561.method_43470("Скрыть список."),
                            class_2561.method_43470("Его можно вновь включить на кнопку " + keyName + ".")),
                    (int) mouseX, (int) mouseY);
        }

        // ---- Scrolling: smooth offset chasing the wheel target ----
        float maxScroll = Math.max(0, (rows.size() - MAX_VISIBLE_ITEMS) * (float) ITEM_HEIGHT);
        // The row count can shrink between frames, so the wheel target is clamped to the current
        // range every frame, not only when the wheel is used.
        targetScrollPx = Math.max(0f, Math.min(targetScrollPx, maxScroll));
        // Only the upper bound matters here: scrollPx only moves toward a target that is already
        // at least 0.
        scrollPx = Math.min(scrollPx, maxScroll); // stay within range as the set shrinks

        float nowTicks = DaldelinOblikClient.getClientTicks() + tickDelta;
        // The first frame counts as one tick. The gap is capped at 5 ticks so a stall does not
        // jump the scroll, and it is floored at 0 in case the tick stamp goes backwards.
        float dt = Float.isNaN(lastFrameTicks) ? 1f
                : Math.max(0f, Math.min(nowTicks - lastFrameTicks, 5f));
        lastFrameTicks = nowTicks;
        // Frame-rate-independent chase of the target, time-corrected per the 20 Hz client tick.
        float k = 1f - (float) Math.pow(1f - SCROLL_LERP_PER_TICK, dt);
        scrollPx += (targetScrollPx - scrollPx) * k;
        // Snaps to the target once within half a pixel, so the lerp does not keep crawling toward
        // it forever.
        if (Math.abs(targetScrollPx - scrollPx) < SCROLL_SNAP_EPS) scrollPx = targetScrollPx;

        boolean scrollbarVisible = maxScroll > 0f;
        int rightReserve = scrollbarVisible ? SCROLLBAR_RESERVE : 0;

        // ---- List rows (scissored to panel bounds, drawn at the smooth offset) ----
        context.method_44379(guiX, guiY, guiX + GUI_WIDTH, guiY + guiHeight);

        // Draws one extra row above and below the visible range, so partly visible rows at the
        // edges still show inside the scissor. For example, scrollPx=30 gives floor(30/26)-1=0.
        int firstIdx = Math.max(0, (int) Math.floor(scrollPx / ITEM_HEIGHT) - 1);
        int lastIdx = Math.min(rows.size() - 1, (int) Math.ceil((scrollPx + guiHeight) / ITEM_HEIGHT) + 1);

        for (int i = firstIdx; i <= lastIdx; i++) {
            // Rounding the offset keeps the row text on whole pixels while scrollPx is fractional.
            int itemY = guiY + i * ITEM_HEIGHT - Math.round(scrollPx);
            Row row = rows.get(i);

            // The close button sits above the panel, but this also stops a row from counting as
            // hovered while the cursor is over the button.
            boolean isHovered = mouseOverGui && !mouseOverClose
                    && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
            if (isHovered) hoveredIndex = i;

            // An isolated row gets its own fill and stripe, which takes precedence over the hover
            // fill.
            boolean isolated = row.uuid.equals(SenseClientState.isolatedUuid);
            if (isolated) {
                context.method_25294(guiX + 1, itemY, guiX + GUI_WIDTH - 1, itemY + ITEM_HEIGHT, ROW_ISOLATED_FILL);
                context.method_25294(guiX, itemY, guiX + 2, itemY + ITEM_HEIGHT, ROW_ISOLATED_STRIPE);
            } else if (isHovered) {
                context.method_25294(guiX + 1, itemY, guiX + GUI_WIDTH - 1, itemY + ITEM_HEIGHT, ROW_HOVER_FILL);
            }

            // Head + marker frame.
            renderHead(context, row, guiX + PADDING, itemY + 3);
            if (SenseClientState.withSense && SenseClientState.senseEnabled) {
                byte marker = SensePlayerRenderer.hudMarker(row.uuid);
                if (marker == 1) drawHeadFrame(context, guiX + PADDING, itemY + 3, HEAD_FRAME_WALL);
                else if (marker == 2) drawHeadFrame(context, guiX + PADDING, itemY + 3, HEAD_FRAME_FAR);
            }

            int nameX = guiX + PADDING + HEAD_SIZE + 6;
            // 132px is the name column budget. It shrinks by the scrollbar reserve so names never
            // run under the scrollbar.
            int maxNameWidth = 132 - rightReserve;

            if (SenseHudCache.ENABLED) {
                SenseHudCache.Entry lay = SenseHudCache.rowLayout(tr, row.uuid, row.orpName, row.sysName, maxNameWidth);
                context.method_51439(tr, lay.isText, nameX, itemY + 4,
                        isHovered ? ROW_NAME_HOVER : ROW_NAME, false);
                context.method_51439(tr, lay.oosText, nameX + lay.oosOffset, itemY + 4, ROW_OOS, false);

                int di = SenseHudCache.distIndex(row.distance);
                class_2561 distText;
                int distW;
                // A negative index means the distance has no precomputed entry in the cache. In
                // that case the text and width are built directly.
                if (di >= 0) {
                    distText = SenseHudCache.distText(di);
                    distW = SenseHudCache.distWidth(tr, di);
                } else {
                    String dist = String.format("%.0fm", row.distance);
                    distText = class_2561.method_43470(dist);
                    distW = tr.method_1727(dist);
                    SenseHudCache.noteDistFallback();
                }
                int distX = guiX + GUI_WIDTH - PADDING - rightReserve - distW;
                context.method_51439(tr, distText, distX, itemY + 4, ROW_DIST, false);

                class_2561 dirText = directionText(row.pos);
                context.method_51439(tr, dirText, nameX, itemY + 14, ROW_DIR, false);
                if (SenseHudCache.CHECK) checkRow(tr, row, maxNameWidth, lay, distText, distW, dirText);
            } else {
                String is = cleanIsName(row.orpName);
                String oos = "(( " + row.sysName + " ))";
                int spaceW = tr.method_1727(" ");
                int oosW = tr.method_1727(oos);
                if (tr.method_1727(is) + spaceW + oosW > maxNameWidth) {
                    // Only the IS name is trimmed. The (( )) part always keeps its full width, and
                    // the budget is floored at 0 for very long system names.
                    int budget = Math.max(0, maxNameWidth - spaceW - oosW);
                    is = trimToWidth(tr, is, budget);
                }

                context.method_51439(tr, class_2561.method_43470(is), nameX, itemY + 4,
                        isHovered ? ROW_NAME_HOVER : ROW_NAME, false);
                // The (( )) text starts one space after the possibly trimmed name, so its width
                // has to be measured again after trimming.
                int oosX = nameX + tr.method_1727(is) + spaceW;
                context.method_51439(tr, class_2561.method_43470(oos), oosX, itemY + 4, ROW_OOS, false);

                String dist = String.format("%.0fm", row.distance);
                int distX = guiX + GUI_WIDTH - PADDING - rightReserve - tr.method_1727(dist);
                context.method_51439(tr, class_2561.method_43470(dist), distX, itemY + 4, ROW_DIST, false);

                String dir = simpleDirection(row.pos);
                context.method_51439(tr, class_2561.method_43470(dir), nameX, itemY + 14, ROW_DIR, false);
            }
        }

        // Ends the scissor started before the rows. The scrollbar and overlay below must be drawn
        // unclipped.
        context.method_44380();

        // ---- Scrollbar (over the panel's right inner edge; only when maxScroll > 0) ----
        if (scrollbarVisible) {
            int trackX2 = guiX + GUI_WIDTH - SCROLLBAR_INSET;
            int trackX1 = trackX2 - SCROLLBAR_WIDTH;
            context.method_25294(trackX1, guiY, trackX2, guiY + guiHeight, SCROLL_TRACK);

            float contentH = rows.size() * (float) ITEM_HEIGHT;
            // The thumb is sized by the visible fraction of the content. With 20 rows,
            // guiHeight=208 and contentH=520, so thumbH=round(208*0.4)=83. It is never smaller
            // than SCROLL_THUMB_MIN_H.
            int thumbH = Math.max(SCROLL_THUMB_MIN_H, Math.round(guiHeight * (guiHeight / contentH)));
            int thumbTravel = guiHeight - thumbH;
            // maxScroll is above 0 inside this branch, so the division is defined.
            int thumbY = guiY + Math.round(thumbTravel * (scrollPx / maxScroll));
            context.method_25294(trackX1, thumbY, trackX2, thumbY + thumbH, SCROLL_THUMB);
        }

        // ---- Optional SENSE name overlay ----
        if (SenseClientState.withSense && SenseClientState.senseEnabled) {
            renderWorldNamesAsHud(context, screenWidth, screenHeight);
        }
        // The map is cleared again at the end so entity references are not kept between frames.
        releaseFrameEntities();
    }

    /** CHECK mode: compares the cached row layout with the plain computation for one row. */
    private static void checkRow(class_327 tr, Row row, int maxNameWidth, SenseHudCache.Entry lay,
                                 class_2561 distText, int distW, class_2561 dirText) {
        String is = cleanIsNameUncached(row.orpName);
        String oos = "(( " + row.sysName + " ))";
        int spaceW = tr.method_1727(" ");
        int oosW = tr.method_1727(oos);
        if (tr.method_1727(is) + spaceW + oosW > maxNameWidth) {
            int budget = Math.max(0, maxNameWidth - spaceW - oosW);
            is = trimToWidth(tr, is, budget);
        }
        int oosOffset = tr.method_1727(is) + spaceW;
        String dist = String.format("%.0fm", row.distance);
        int distWFresh = tr.method_1727(dist);
        String dir = simpleDirection(row.pos);
        boolean ok = SenseHudCache.sameText(tr, is, lay.isText)
                && SenseHudCache.sameText(tr, oos, lay.oosText)
                && oosOffset == lay.oosOffset
                && SenseHudCache.sameText(tr, dist, distText) && distWFresh == distW
                && SenseHudCache.sameText(tr, dir, dirText);
        SenseHudCache.report(ok, ok ? null :
                "row " + row.uuid + ": is '" + is + "' vs '" + lay.isText.getString()
                        + "', oos '" + oos + "' vs '" + lay.oosText.getString()
                        + "', oosOffset " + oosOffset + " vs " + lay.oosOffset
                        + ", dist '" + dist + "'/" + distWFresh + " vs '" + distText.getString() + "'/" + distW
                        + ", dir '" + dir + "' vs '" + dirText.getString() + "'");
    }

    /** Reused world projection matrix. */
    private static final Matrix4f worldProjection = new Matrix4f();
    private static boolean worldProjectionCaptured = false;

    /** Stores the projection matrix used to place world names on the HUD. */
    public static void captureWorldProjection(Matrix4f proj) {
        // The matrix is copied into the reused instance. Later changes to the caller's matrix do
        // not affect it.
        worldProjection.set(proj);
        worldProjectionCaptured = true;
    }

    /** Minimum client ticks between handshake retries triggered by the key. */
    private static final long KEY_HANDSHAKE_COOLDOWN_TICKS = 40L;

    /**
     * Draws each SENSE player's names as a HUD overlay at the projected screen
     * position above the player, using the captured world projection.
     */
    private static void renderWorldNamesAsHud(class_332 context, int screenWidth, int screenHeight) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        // No world projection has been captured yet, so names cannot be placed on screen.
        if (!worldProjectionCaptured) return;

        Map<UUID, SenseClientState.SensePlayerData> data = SenseClientState.getSensePlayers();
        if (data.isEmpty()) return;

        class_4184 cam = client.field_1773.method_19418();
        class_243 camPos = cam.method_19326();

        Matrix4f proj = worldProjection;

        // View rotation from the camera's pitch and yaw.
        Matrix4f view = new Matrix4f()
                .rotate(class_7833.field_40714.rotationDegrees(cam.method_19329()))
                .rotate(class_7833.field_40716.rotationDegrees(cam.method_19330() + 180f));
        // Positions are passed relative to the camera, so only rotation is needed in the view
        // matrix, with no translation.
        Matrix4f mvp = new Matrix4f(proj).mul(view);

        class_327 tr = client.field_1772;
        UUID selfUuid = client.field_1724.method_5667();

        // Live entity position when loaded, SENSE snapshot coords otherwise.
        Map<UUID, class_742> entities = SenseHudCache.ENABLED ? frameEntities() : new HashMap<>();
        // Without the cache, a fresh map is built here instead of filling the shared frame map.
        if (!SenseHudCache.ENABLED) {
            for (class_742 p : client.field_1687.method_18456()) {
                entities.put(p.method_5667(), p);
            }
        }
        for (SenseClientState.SensePlayerData d : data.values()) {
            if (d.uuid().equals(selfUuid)) continue;
            // When a player is isolated, only that player's name is drawn in the world.
            if (SenseClientState.isolatedUuid != null && !d.uuid().equals(SenseClientState.isolatedUuid)) continue;
            class_742 ent = entities.get(d.uuid());
            double wx, wy, wz;
            if (ent != null) {
                wx = ent.method_23317();
                // Places the name 0.5 blocks above the top of the entity's bounding box.
                wy = ent.method_23318() + ent.method_17682() + 0.5;
                wz = ent.method_23321();
            } else {
                wx = d.x();
                // A snapshot has no entity height, so a fixed 2.3-block offset above the reported
                // position is used instead.
                wy = d.y() + 2.3;
                wz = d.z();
            }

            Vector4f v = new Vector4f(
                    (float) (wx - camPos.field_1352),
                    (float) (wy - camPos.field_1351),
                    (float) (wz - camPos.field_1350),
                    1f);
            v.mul(mvp);
            // A w at or near zero means the point is behind the camera or on the camera plane.
            // Dividing by it would mirror or blow up the position.
            if (v.w() <= 0.0001f) continue;
            float ndcX = v.x() / v.w();
            float ndcY = v.y() / v.w();
            // Skip points outside the view, with a small margin.
            if (Math.abs(ndcX) > 1.2f || Math.abs(ndcY) > 1.2f) continue;

            // Maps NDC in [-1,1] to screen pixels. Y is flipped because NDC Y points up and screen
            // Y points down. For example, ndcY=0.5 on a 480px screen gives sy=120.
            int sx = Math.round((ndcX + 1f) * 0.5f * screenWidth);
            int sy = Math.round((1f - ndcY) * 0.5f * screenHeight);

            // Strings and widths come from the per-frame cache when enabled;
            // CHECK mode re-derives and compares them.
            String is; String oos; int isW; int oosW;
            if (SenseHudCache.ENABLED) {
                SenseHudCache.Entry wn = SenseHudCache.worldName(tr, d.uuid(), d.orpName(), d.systemName());
                is = wn.wIs; oos = wn.wOos; isW = wn.wIsW; oosW = wn.wOosW;
                if (SenseHudCache.CHECK) {
                    String isF = cleanIsNameUncached(d.orpName());
                    String oosF = "(( " + d.systemName() + " ))";
                    int isWF = tr.method_1727(isF);
                    int oosWF = tr.method_1727(oosF);
                    boolean ok = isF.equals(is) && oosF.equals(oos) && isWF == isW && oosWF == oosW;
                    SenseHudCache.report(ok, ok ? null :
                            "world name " + d.uuid() + ": '" + isF + "'/" + isWF + " vs '" + is + "'/" + isW
                                    + ", '" + oosF + "'/" + oosWF + " vs '" + oos + "'/" + oosW);
                }
            } else {
                is = cleanIsName(d.orpName());
                oos = "(( " + d.systemName() + " ))";
                isW = tr.method_1727(is);
                oosW = tr.method_1727(oos);
            }
            // Half-transparent black boxes sit behind each line, 2px wider than the text on each
            // side. The (( )) line sits 11px below the name.
            context.method_25294(sx - isW / 2 - 2, sy - 2, sx + isW / 2 + 2, sy + 9, 0x80000000);
            context.method_51433(tr, is, sx - isW / 2, sy, IS_COLOR, false);
            context.method_25294(sx - oosW / 2 - 2, sy + 10, sx + oosW / 2 + 2, sy + 19, 0x80000000);
            context.method_51433(tr, oos, sx - oosW / 2, sy + 11, OOS_COLOR, false);
        }
    }

    /**
     * Per-frame shared UUID → player entity map, filled lazily by the first
     * consumer during {@link #render}.
     */
    private static final Map<UUID, class_742> frameEntities = new HashMap<>();
    private static boolean frameEntitiesFilled = false;

    private static Map<UUID, class_742> frameEntities() {
        if (!frameEntitiesFilled) {
            // The flag is set before filling, so with no world loaded the empty map is kept until
            // the next release.
            frameEntitiesFilled = true;
            if (client.field_1687 != null) {
                for (class_742 p : client.field_1687.method_18456()) {
                    frameEntities.put(p.method_5667(), p);
                }
            }
        }
        return frameEntities;
    }

    /** Clears the shared frame entity map. */
    private static void releaseFrameEntities() {
        frameEntities.clear();
        frameEntitiesFilled = false;
    }

    /** Free-list of Row objects shared by collectRows and its consumers. */
    private static final List<Row> rowPool = new ArrayList<>();

    private static Row acquireRow() {
        // Pops from the end of the list so no elements have to shift.
        return rowPool.isEmpty() ? new Row() : rowPool.remove(rowPool.size() - 1);
    }

    /** Returns previous-frame rows to the pool (called at the start of {@link #render}). */
    private static void releaseRows() {
        // Entity and position references are dropped so pooled rows do not keep world objects
        // alive.
        rowPool.addAll(lastRows);
        for (Row r : lastRows) {
            r.entity = null;
            r.pos = null;
        }
        lastRows.clear();
    }

    // =========================================================
    // IN-WORLD NAME OVERLAY COLORS
    // =========================================================

    private static final int IS_COLOR = 0xFFFFFF55;
    private static final int OOS_COLOR = 0xFFAAAAAA;

    // =========================================================
    // MOUSE HANDLING
    // =========================================================

    /**
     * Handles a click on the HUD. Returns {@code true} if consumed.
     * {@code button}: 0 = left, 1 = right.
     */
    public static boolean handleClick(double mouseX, double mouseY, int button) {
        if (!SenseClientState.grantReceived) return false;
        if (SenseClientState.muted) return false;
        if (client.field_1690.field_1842) return false;

        // Close "×" — hide the panel (muted).
        if (mouseOverClose && button == 0) {
            hidePanel();
            return true;
        }

        // hoveredIndex and lastRows come from the last rendered frame. The bounds check guards
        // against the list having changed since then.
        if (!mouseOverGui || hoveredIndex < 0 || hoveredIndex >= lastRows.size()) return false;
        Row row = lastRows.get(hoveredIndex);

        if (button == 0) {
            openInspect(row);
            return true;
        }
        if (button == 1) {
            // Right click → isolate toggle, only while SENSE is on.
            if (!SenseClientState.withSense || !SenseClientState.senseEnabled) return false;
            UUID prev = SenseClientState.isolatedUuid;
            // Clicking the already isolated row clears the isolation. Clicking any other row
            // isolates that row instead.
            if (row.uuid.equals(prev)) {
                SenseClientState.isolatedUuid = null;
                actionbar("Взгляд рассеян");
            } else {
                SenseClientState.isolatedUuid = row.uuid;
                actionbar("✦ Взгляд прикован: " + cleanIsName(row.orpName));
            }
            return true;
        }
        return false;
    }

    /** Mouse-wheel scroll over the SENSE list → move the smooth-scroll target. Returns {@code true} to consume. */
    public static boolean handleScroll(double scrollDelta) {
        if (!mouseOverGui) return false;
        float maxScroll = Math.max(0, (lastRows.size() - MAX_VISIBLE_ITEMS) * (float) ITEM_HEIGHT);
        // When the list fits there is nothing to scroll. Returning false lets the wheel event pass
        // through.
        if (maxScroll <= 0) return false; // list fits → let the wheel do its default thing
        targetScrollPx -= (float) scrollDelta * SCROLL_STEP_PX;
        targetScrollPx = Math.max(0f, Math.min(targetScrollPx, maxScroll));
        return true;
    }

    /** Client tick of the last key-triggered handshake retry. */
    private static long lastKeyHandshakeTick = -KEY_HANDSHAKE_COOLDOWN_TICKS;

    /**
     * Key action: without a grant retries the handshake (with a cooldown);
     * without sense un-mutes the panel; otherwise toggles SENSE on/off.
     */
    public static void toggle() {
        if (!SenseClientState.grantReceived) {
            long now = DaldelinOblikClient.getClientTicks();
            // Presses within 40 ticks (2 s at 20 Hz) of the last retry are ignored.
            if (now - lastKeyHandshakeTick >= KEY_HANDSHAKE_COOLDOWN_TICKS) {
                lastKeyHandshakeTick = now;
                SenseClientNet.handshakeRetry();
            }
            return;
        }
        if (!SenseClientState.withSense) { SenseClientState.setMuted(false); return; }

        if (SenseClientState.senseEnabled) {
            SenseClientState.senseEnabled = false;
            SenseClientNet.requestSense(false);
            SenseClientState.isolatedUuid = null;
            // Turning SENSE off also drops the SENSE player data and the isolation, so the panel
            // falls back to the line-of-sight list.
            SenseClientState.setSensePlayers(Collections.emptyMap());
            actionbar("Чутьё угасло");
        } else {
            SenseClientState.senseEnabled = true;
            // Turning SENSE on also shows the panel again if it was hidden.
            SenseClientState.setMuted(false);
            SenseClientNet.requestSense(true);
            actionbar("✦ Чутьё обострено");
        }
    }

    /** Hides the panel (muted) — also called from the close "×" button. */
    public static void hidePanel() {
        SenseClientState.setMuted(true);
        SenseClientState.mutedHintShownThisSession = true;
        actionbar("Панель чутья скрыта — [" + senseKeyName() + "] вернуть");
    }

    /**
     * Shows the "panel hidden" hint once per session while the panel is muted
     * (the flag is shared with {@link #hidePanel}).
     */
    public static void maybeShowMutedHint() {
        // The hint is shown only while the panel is muted.
        if (!SenseClientState.muted) return;          // panel visible — nothing to say
        // The flag is shared with hidePanel, so hiding the panel by hand also suppresses this
        // hint.
        if (SenseClientState.mutedHintShownThisSession) return;
        SenseClientState.mutedHintShownThisSession = true;
        actionbar("Панель чутья скрыта — [" + senseKeyName() + "] вернуть");
    }

    /** The HUD SENSE keybind; same as {@link #toggle()}. */
    public static void toggleViaKey() {
        toggle();
    }

    /** Human-readable name of the SENSE keybind, for hints. */
    private static String senseKeyName() {
        class_304 key = DaldelinOblikClient.getSenseToggleKey();
        return key != null ? key.method_16007().getString() : "?";
    }

    private static void actionbar(String msg) {
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(msg), true);
    }

    /**
     * Returns the nearby players as {@link NearbyPlayers.Player} records,
     * without the panel's isolation filter.
     */
    public static List<NearbyPlayers.Player> nearby() {
        List<Row> rows = new ArrayList<>();
        // Unlike the panel, this list ignores the isolation filter and never uses the shared frame
        // map.
        collectRows(rows, false);
        List<NearbyPlayers.Player> out = new ArrayList<>(rows.size());
        for (Row r : rows) {
            // Names are exposed with formatting codes and [...] groups stripped.
            out.add(new NearbyPlayers.Player(
                    r.uuid, r.sysName, cleanIsName(r.orpName), r.distance));
            r.entity = null; // break entity/pos refs before pooling
            r.pos = null;
        }
        // These rows never enter lastRows, so they are returned to the pool here.
        rowPool.addAll(rows);
        return out;
    }

    /**
     * Collects players around the local player into {@code out}, sorted by distance.
     * <ul>
     *   <li>{@code withSense && senseEnabled} → all players from the SENSE data.</li>
     *   <li>otherwise → loaded, non-spectator, non-invisible players within
     *       {@code radiusNormal} that are in line of sight.</li>
     * </ul>
     *
     * @param panel {@code true} when called from the HUD render path — applies
     *              the isolation filter and uses the shared frame entity map.
     */
    private static void collectRows(List<Row> out, boolean panel) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        class_243 origin = client.field_1724.method_19538();

        if (SenseClientState.withSense && SenseClientState.senseEnabled) {
            Map<UUID, SenseClientState.SensePlayerData> data = SenseClientState.getSensePlayers();
            Map<UUID, class_742> entityByUuid =
                    panel && SenseHudCache.ENABLED ? frameEntities() : buildEntityMap();
            for (SenseClientState.SensePlayerData d : data.values()) {
                if (d.uuid().equals(client.field_1724.method_5667())) continue;
                if (panel && SenseClientState.isolatedUuid != null
                        && !d.uuid().equals(SenseClientState.isolatedUuid)) continue;
                double dx = d.x() - origin.field_1352;
                double dy = d.y() - origin.field_1351;
                double dz = d.z() - origin.field_1350;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                Row r = acquireRow();
                r.uuid = d.uuid();
                r.orpName = d.orpName();
                r.sysName = d.systemName();
                r.distance = dist;
                r.entity = entityByUuid.get(d.uuid());
                r.pos = new class_243(d.x(), d.y(), d.z());
                out.add(r);
            }
        } else {
            int rNormal = SenseClientState.radiusNormal;
            // Widened to double before squaring, so large radii cannot overflow int.
            double rSq = (double) rNormal * rNormal;
            for (class_742 p : client.field_1687.method_18456()) {
                if (p.method_5667().equals(client.field_1724.method_5667())) continue;
                if (p.method_7325()) continue;
                if (p.method_5767()) continue;
                double dx = p.method_23317() - origin.field_1352;
                double dy = p.method_23318() - origin.field_1351;
                double dz = p.method_23321() - origin.field_1350;
                // Compares squared distances so the square root is taken only for players that
                // pass the radius check.
                double distSq = dx * dx + dy * dy + dz * dz;
                if (distSq > rSq) continue;
                // Runs after the cheaper filters, so a raycast is done only for players already
                // within range.
                if (!isVisibleCached(client.field_1724, p)) continue;

                Row r = acquireRow();
                r.uuid = p.method_5667();
                r.orpName = resolveOrpName(p);
                r.sysName = p.method_7334().getName();
                r.distance = Math.sqrt(distSq);
                r.entity = p;
                r.pos = p.method_19538();
                out.add(r);
            }
        }

        // The sort is stable, so players at equal distance keep their collection order.
        out.sort(BY_DISTANCE);
    }

    /** Entity UUID → loaded player entity map, from a single walk over the world's players. */
    private static Map<UUID, class_742> buildEntityMap() {
        Map<UUID, class_742> m = new HashMap<>();
        if (client.field_1687 == null) return m;
        for (class_742 p : client.field_1687.method_18456()) {
            m.put(p.method_5667(), p);
        }
        return m;
    }

    /**
     * Result cache for {@link #isVisible}, keyed by target UUID, with a
     * {@link #RAYCAST_TTL_MS} TTL.
     */
    private static final Map<UUID, Long> raycastCheckedAt = new HashMap<>();
    private static final Map<UUID, Boolean> raycastVisible = new HashMap<>();
    private static final long RAYCAST_TTL_MS = 100;

    /** {@link #isVisible} behind a TTL cache keyed by target UUID. */
    private static boolean isVisibleCached(class_742 viewer, class_742 target) {
        long now = System.currentTimeMillis();
        UUID uuid = target.method_5667();
        Long last = raycastCheckedAt.get(uuid);
        // Results are reused for 100 ms. A missing visibility entry forces a fresh raycast even
        // when a timestamp exists.
        if (last != null && now - last < RAYCAST_TTL_MS) {
            Boolean v = raycastVisible.get(uuid);
            if (v != null) return v;
        }
        boolean vis = isVisible(viewer, target);
        raycastCheckedAt.put(uuid, now);
        raycastVisible.put(uuid, vis);
        // Once more than 64 targets are tracked, entries older than 1 s are pruned from both maps.
        if (raycastCheckedAt.size() > 64) {
            raycastCheckedAt.entrySet().removeIf(e -> now - e.getValue() > 1000);
            // The visibility map is pruned to the same key set as the timestamp map.
            raycastVisible.keySet().retainAll(raycastCheckedAt.keySet());
        }
        return vis;
    }

    /**
     * Resolves a player's display name from the player-list entry, falling
     * back to the profile name when it is missing or blank.
     */
    private static String resolveOrpName(class_742 p) {
        if (client.method_1562() != null) {
            class_640 e = client.method_1562().method_2871(p.method_5667());
            if (e != null && e.method_2971() != null) {
                String s = SenseHudCache.ENABLED
                        ? SenseHudCache.displayNameString(p.method_5667(), e.method_2971())
                        : e.method_2971().getString();
                if (SenseHudCache.ENABLED && SenseHudCache.CHECK) {
                    String fresh = e.method_2971().getString();
                    boolean ok = fresh.equals(s);
                    SenseHudCache.report(ok, ok ? null :
                            "tab name " + p.method_5667() + ": '" + fresh + "' vs '" + s + "'");
                }
                // A null or blank display name falls back to the profile name.
                if (s != null && !s.isBlank()) return s;
            }
        }
        return p.method_7334().getName();
    }

    // =========================================================
    // LINE-OF-SIGHT CHECK (client-side only)
    // =========================================================

    /**
     * Returns {@code true} if a ray from the viewer's eye to the target's eye
     * hits nothing, or hits within a squared distance of 0.5 of the target's
     * eye, and {@link FurnitureSight} does not block the line.
     */
    private static boolean isVisible(class_742 viewer, class_742 target) {
        if (client.field_1687 == null) return false;
        class_243 eye = viewer.method_5836(1.0f);
        class_243 targetEye = target.method_5836(1.0f);
        class_239 hit = client.field_1687.method_17742(new class_3959(
                eye, targetEye, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, viewer));
        // A hit within sqrt(0.5) ≈ 0.71 blocks of the target's eye counts as clear. This way a
        // block right at the target's head does not hide them.
        boolean clear = hit.method_17783() == class_239.class_240.field_1333
                || hit.method_17784().method_1025(targetEye) < 0.5;
        return clear && !FurnitureSight.blocked(eye, targetEye);
    }

    // =========================================================
    // HEAD FRAME
    // =========================================================

    /** 1px frame around the head (see {@link SensePlayerRenderer#hudMarker}). */
    private static void drawHeadFrame(class_332 ctx, int x, int y, int color) {
        int x2 = x + HEAD_SIZE;
        int y2 = y + HEAD_SIZE;
        ctx.method_25294(x - 1, y - 1, x2 + 1, y, color);   // top
        ctx.method_25294(x - 1, y2, x2 + 1, y2 + 1, color); // bottom
        ctx.method_25294(x - 1, y, x, y2, color);           // left
        ctx.method_25294(x2, y, x2 + 1, y2, color);         // right
    }

    // =========================================================
    // HEAD RENDERING
    // =========================================================

    private static void renderHead(class_332 ctx, Row row, int x, int y) {
        if (row.entity != null) {
            try {
                class_2960 skin = row.entity.method_52814().comp_1626();
                // Face layer, then the hat layer on top.
                ctx.method_25293(skin, x, y, HEAD_SIZE, HEAD_SIZE,
                        8.0f, 8.0f, 8, 8, 64, 64);
                ctx.method_25293(skin, x, y, HEAD_SIZE, HEAD_SIZE,
                        40.0f, 8.0f, 8, 8, 64, 64);
                // Returning here skips the player-list fallback once the entity skin has been
                // drawn.
                return;
            } catch (Exception ignored) {
                // fall back to the player-list skin
            }
        }
        if (client.method_1562() != null) {
            class_640 e = client.method_1562().method_2871(row.uuid);
            if (e != null) {
                try {
                    class_2960 skin = e.method_52810().comp_1626();
                    ctx.method_25293(skin, x, y, HEAD_SIZE, HEAD_SIZE,
                            8.0f, 8.0f, 8, 8, 64, 64);
                    ctx.method_25293(skin, x, y, HEAD_SIZE, HEAD_SIZE,
                            40.0f, 8.0f, 8, 8, 64, 64);
                    return;
                } catch (Exception ignored) {
                    // fall through to placeholder
                }
            }
        }
        // Fallback placeholder square.
        ctx.method_25294(x, y, x + HEAD_SIZE, y + HEAD_SIZE, 0xFF444444);
        ctx.method_25294(x + 2, y + 2, x + HEAD_SIZE - 2, y + HEAD_SIZE - 2, 0xFF6688BB);
    }

    // =========================================================
    // DIRECTION
    // =========================================================

    private static String simpleDirection(class_243 targetPos) {
        if (client.field_1724 == null) return "";
        class_243 origin = client.field_1724.method_19538();
        double dx = targetPos.field_1352 - origin.field_1352;
        double dy = targetPos.field_1351 - origin.field_1351;
        double dz = targetPos.field_1350 - origin.field_1350;
        // The bearing to the target is in the same degree convention as the player's yaw.
        double angleToTarget = Math.atan2(-dx, dz) * 180.0 / Math.PI;
        double playerYaw = client.field_1724.method_36454();
        // Normalizes rel into (-180,180]. For example, yaw 350 and bearing 10 give 340, which
        // becomes -20, so the target counts as "Впереди".
        double rel = ((playerYaw - angleToTarget) % 360 + 360) % 360;
        if (rel > 180) rel -= 360;

        StringBuilder sb = new StringBuilder();
        // A vertical arrow is added only for height differences greater than 3 blocks.
        if (Math.abs(dy) > 3.0) sb.append(dy > 0 ? "▲ " : "▼ ");
        if (Math.abs(rel) <= 22.5) sb.append("⬆ Впереди");
        else if (Math.abs(rel) >= 157.5) sb.append("⬇ Сзади");
        else if (rel > 22.5 && rel <= 67.5) sb.append("↖ Впереди-слева");
        else if (rel > 67.5 && rel <= 112.5) sb.append("⬅ Слева");
        else if (rel > 112.5 && rel < 157.5) sb.append("↙ Сзади-слева");
        else if (rel < -22.5 && rel >= -67.5) sb.append("↗ Впереди-справа");
        else if (rel < -67.5 && rel >= -112.5) sb.append("➡ Справа");
        else if (rel < -112.5 && rel > -157.5) sb.append("↘ Сзади-справа");
        return sb.toString();
    }

    /**
     * The panel's direction text from the cache's fixed set, using the same
     * thresholds as {@link #simpleDirection}; index 8 is the empty name.
     */
    private static class_2561 directionText(class_243 targetPos) {
        // Index 0 is the no-vertical-arrow prefix, and index 8 is the empty name.
        if (client.field_1724 == null) return SenseHudCache.dirText(0, 8);
        class_243 origin = client.field_1724.method_19538();
        double dx = targetPos.field_1352 - origin.field_1352;
        double dy = targetPos.field_1351 - origin.field_1351;
        double dz = targetPos.field_1350 - origin.field_1350;
        double angleToTarget = Math.atan2(-dx, dz) * 180.0 / Math.PI;
        double playerYaw = client.field_1724.method_36454();
        double rel = ((playerYaw - angleToTarget) % 360 + 360) % 360;
        if (rel > 180) rel -= 360;
        int prefix = 0;
        if (Math.abs(dy) > 3.0) prefix = dy > 0 ? 1 : 2;
        int name;
        if (Math.abs(rel) <= 22.5) name = 0;
        else if (Math.abs(rel) >= 157.5) name = 1;
        else if (rel > 22.5 && rel <= 67.5) name = 2;
        else if (rel > 67.5 && rel <= 112.5) name = 3;
        else if (rel > 112.5 && rel < 157.5) name = 4;
        else if (rel < -22.5 && rel >= -67.5) name = 5;
        else if (rel < -67.5 && rel >= -112.5) name = 6;
        else if (rel < -112.5 && rel > -157.5) name = 7;
        else name = 8;
        return SenseHudCache.dirText(prefix, name);
    }

    // =========================================================
    // INSPECT SCREEN
    // =========================================================

    private static void openInspect(Row row) {
        if (row.entity != null) {
            client.method_1507(new InspectScreen(row.entity));
        } else {
            client.method_1507(new InspectScreen(row.uuid));
        }
    }

    // =========================================================
    // HELPERS
    // =========================================================

    /** Strips Minecraft formatting codes; {@code null} gives an empty string. */
    private static String stripFormatting(String s) {
        if (s == null) return "";
        // Removes § formatting codes from the string.
        return class_124.method_539(s);
    }

    /**
     * Like {@link #stripFormatting} but also removes any bracketed
     * {@code [...]} groups and collapses whitespace.
     */
    private static String cleanIsName(String raw) {
        // Served by the per-frame cache when enabled.
        if (SenseHudCache.ENABLED) return SenseHudCache.cleanIsName(raw);
        return cleanIsNameUncached(raw);
    }

    /** Uncached body of {@link #cleanIsName} — the cache's miss path and the CHECK reference. */
    static String cleanIsNameUncached(String raw) {
        String s = stripFormatting(raw);
        // After stripping, empty input returns early without running the regexes.
        if (s == null || s.isEmpty()) return "";
        // Strip [...] groups; the class excludes ']' so `[A] [B]` strips both.
        s = s.replaceAll("\\[[^\\]]*\\]", "");
        // Collapse whitespace left over from removed groups.
        s = s.replaceAll("\\s+", " ");
        return s.trim();
    }

    /** Trims {@code text} from the right until {@code text + "..."} fits {@code maxWidth}. */
    static String trimToWidth(class_327 tr, String text, int maxWidth) {
        String ellipsis = "...";
        if (tr.method_1727(text) <= maxWidth) return text;
        // Removes one character at a time, trying longer prefixes first. The loop stops at i=1, so
        // at least one character is kept before "..." is returned on its own.
        for (int i = text.length() - 1; i > 0; i--) {
            String trimmed = text.substring(0, i) + ellipsis;
            if (tr.method_1727(trimmed) <= maxWidth) return trimmed;
        }
        // Returned when even a single character plus "..." does not fit. This result may still be
        // wider than maxWidth.
        return ellipsis;
    }
}
