/*
 * Runs a full-screen editor for the player's height and per-part body proportions. The left stage
 * shows a live model of the local player against a centimetre ruler, and the right panel holds
 * preset arrows, a height slider and collapsible sections of scale sliders. All edited numbers
 * live in static fields of BodyEditorState: drawing only reads them, and the mouse and key
 * handlers write them, wrapping each edit between pushUndo and dropUndoIfSame. Each frame rebuilds
 * the list of clickable Hot regions while drawing, and the input handlers hit-test against the
 * regions from the last frame. Apply sends a copy of the values through OblikPackets and marks the
 * state pending until a result arrives or six seconds pass.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.body.BodyEditorState;
import com.daldelin.oblik.body.BodyPreview;
import com.daldelin.oblik.network.OblikPackets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.joml.Quaternionf;

/**
 * The values array holds height in centimetres at index 0, then three axis scales per part at 1 +
 * part * 3 + axis. As the section and symmetry code indexes them, part 0 is the head, 1 the torso,
 * 2 and 3 the right and left arm, and 4 and 5 the right and left leg.
 */
public class BodyEditorScreen extends class_437 {

    private static final int C_PANEL = -233237231;
    private static final int C_EDGE_L = -12041410;
    private static final int C_EDGE_D = -13817048;
    private static final int C_GOLD = -2839952;
    private static final int C_PARCH = -3884376;
    private static final int C_MUTED = -7700626;
    private static final int C_DIM = -10595257;
    private static final int C_OK = -5913990;
    private static final int C_ERR = -2262430;
    private static final int C_FILL = -8758733;
    private static final int C_INSET = -266067424;

    /**
     * Number of blocks that 170 cm spans in pxPerCm; the shadow radius also scales from the same
     * 170 cm reference.
     */
    private static final float MODEL_BLOCKS = 1.875f;

    /**
     * Axis labels are indexed by axis 0..2; the head's middle axis is labelled as height while the
     * other parts call it length, matching axisTip.
     */
    private static final String[] AXES_HEAD = {"Ширина", "Высота", "Глубина"};
    private static final String[] AXES_BODY = {"Ширина", "Длина", "Глубина"};
    /**
     * Titles of the four panel sections: indexes 0 and 1 map to single parts, 2 and 3 to the arm
     * and leg pairs.
     */
    private static final String[] SECTION_NAMES = {"Голова", "Торс", "Руки", "Ноги"};

    private final class_437 parent;

    /**
     * Left edge and width of the right panel, set by layout; everything left of pX is the stage.
     */
    private int pX, pW;

    /**
     * Screen y of the feet when the pan is zero, 40 px above the bottom edge.
     */
    private int groundY;

    /**
     * Vertical clip band of the scrollable section list, set each frame by renderPanel; section
     * regions and part-slider hovering only count inside it.
     */
    private int areaTop, areaBottom;

    /**
     * Clickable rectangle recorded while drawing. The meaning of arg depends on kind: the section
     * index for SECTION, 0 for the height slider and 1 for part sliders, and 1 for an enabled
     * button. targets lists the value indices a slider writes, and tip holds tooltip lines or
     * null.
     */
    private record Hot(int x0, int y0, int x1, int y1, Kind kind, int arg, int[] targets, String[] tip) {
        /**
         * Half-open test: the right and bottom edges belong to the next region, so two abutting
         * regions never both match one point.
         */
        boolean contains(double mx, double my) {
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }
    }

    /**
     * DLG_STAY and DLG_LEAVE are the exit dialog's buttons; TIP marks label areas that only show a
     * tooltip and do nothing when clicked.
     */
    private enum Kind {SLIDER, SECTION, SYM_ARMS, SYM_LEGS, PRESET_PREV, PRESET_NEXT, CLOSE, APPLY, COMPARE,
        VIEW_RESET, DLG_STAY, DLG_LEAVE, TIP}

    // Clickable regions, rebuilt on every frame
    private final List<Hot> hots = new ArrayList<>();
    /**
     * Topmost region under the cursor as of the last render; the arrow-key nudge acts on it, so
     * keys move the slider last drawn under the mouse.
     */
    private Hot hovered;

    /**
     * Slider dragged with the left button, set on press and cleared on release; while it is set,
     * dragging moves it instead of the view, and tooltips stay hidden.
     */
    private Hot dragSlider;
    /**
     * Stage drag modes, started by a press left of the panel that hit no region: the left button
     * rotates, any other button pans vertically.
     */
    private boolean rotating;
    private boolean panning;
    /**
     * Cursor position at the previous drag event, so each drag step applies only the movement
     * since then.
     */
    private double lastMX, lastMY;

    /**
     * While true, the exit dialog is drawn over everything and swallows clicks, scrolls and keys.
     */
    private boolean confirmExit;

    /**
     * Height of the section list measured on the previous frame; renderPanel clamps the scroll
     * with it before drawing, so the first frame sees 0 and allows no scroll.
     */
    private float contentH;

    /**
     * HUD-hidden option as it was before the screen opened; null means nothing is saved yet.
     */
    private Boolean hudBefore;

    public BodyEditorScreen(class_437 parent) {
        super(class_2561.method_43470("Настройка пропорций и роста"));
        this.parent = parent;
    }

    /**
     * Does nothing if the editor is already showing. An open OblikScreen becomes the parent to
     * return to; any other screen is dropped, so closing then goes to no screen.
     */
    public static void open() {
        class_310 mc = class_310.method_1551();
        class_437 cur = mc.field_1755;
        if (cur instanceof BodyEditorScreen) return;
        class_437 parent = (cur instanceof OblikScreen) ? cur : null;
        mc.method_1507(new BodyEditorScreen(parent));
    }

    @Override
    protected void method_25426() {
        // The null check matters because init runs again on every window resize. Without it, the
        // second run would record the already forced true, and the HUD would stay hidden after
        // closing.
        if (hudBefore == null && field_22787 != null) {
            hudBefore = field_22787.field_1690.field_1842;
            field_22787.field_1690.field_1842 = true;
        }
        // The preview is flagged open and fed the current values and parts on every init, before
        // layout computes the geometry that renderStage reads.
        BodyPreview.setEditorOpen(true);
        BodyPreview.setPreview(BodyEditorState.values[0], BodyEditorState.parts());
        layout();
    }

    private void layout() {
        // Panel width is 34% of the screen, capped at 300 and never below 232 (205 on screens
        // under 520 wide). For example, width 800 gives 272 and pX 528, and width 400 gives 205
        // and pX 195.
        pW = Math.max(field_22789 < 520 ? 205 : 232, Math.min(300, Math.round(field_22789 * 0.34f)));
        pX = field_22789 - pW;

        groundY = field_22790 - 40;
    }

    @Override
    public void method_25432() {
        // Reverses both changes made in init; clearing hudBefore lets a later init save the option
        // afresh.
        BodyPreview.setEditorOpen(false);
        if (hudBefore != null && field_22787 != null) {
            field_22787.field_1690.field_1842 = hudBefore;
        }
        hudBefore = null;
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running behind the editor.
        return false;
    }

    protected void method_57734(float delta) {
    }

    /**
     * Empty so the base class paints no background; renderStage fills the stage with its own
     * gradient instead.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25393() {
        // Gives up on a pending apply after six seconds without a server reply and reports the
        // failure through applyResult.
        if (BodyEditorState.pending && System.currentTimeMillis() - BodyEditorState.pendingSince > 6000L) {
            BodyEditorState.applyResult(false, "Сервер не ответил — попробуй ещё раз");
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Regions are rebuilt from scratch by the draw calls below, in draw order, so later
        // regions lie on top and win the reverse search.
        hots.clear();
        class_327 tr = field_22793;

        renderStage(ctx, tr, mouseX, mouseY);

        renderPanel(ctx, tr, mouseX, mouseY);

        hovered = null;
        if (!confirmExit) {
            // Searches in reverse so the region drawn last, which is visually on top, becomes
            // hovered. The search is skipped while the dialog is open, because renderConfirm
            // replaces the list with its own buttons.
            for (int i = hots.size() - 1; i >= 0; i--) {
                if (hots.get(i).contains(mouseX, mouseY)) {
                    hovered = hots.get(i);
                    break;
                }
            }
        }
        if (confirmExit) {
            renderConfirm(ctx, tr, mouseX, mouseY);
        } else if (hovered != null && hovered.tip() != null && dragSlider == null && !rotating && !panning) {

            // Tooltips show only when nothing is being dragged. The z shift of 3000 lifts them
            // above the models and above the stage overlays drawn at 2000.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 3000);
            OblikTooltip.renderStrings(ctx, tr, List.of(hovered.tip()), mouseX, mouseY);
            ctx.method_51448().method_22909();
        }
    }

    private float blockPx() {
        // Pixels per block: the space from 34 px below the top down to the ground line is shared
        // as 2.85 blocks, never under 20 px, then multiplied by zoom. For example, groundY 440 at
        // zoom 1 gives (440 − 34) / 2.85 ≈ 142.5.
        return Math.max(20f, (groundY - 34f) / 2.85f) * BodyEditorState.zoom;
    }

    private float pxPerCm() {
        // Pixels per centimetre, chosen so that 170 cm spans MODEL_BLOCKS blocks; with 142.5 px
        // per block this is 142.5 × 1.875 / 170 ≈ 1.57.
        return blockPx() * MODEL_BLOCKS / 170f;
    }

    private float yOfCm(float cm) {
        // Screen y of a height above the feet. Y grows downward, so larger heights give smaller y,
        // and panPx shifts the whole scale.
        return groundY + BodyEditorState.panPx - cm * pxPerCm();
    }

    // Top of the head in cm, from the height and the leg, torso and head length scales
    private static float topCm(float[] v) {
        // Leg length is the mean of both legs' middle axes, weighted 12 : 12 : 8 with torso length
        // and head height out of 32. With all scales at 1 and height 170, the top is 170 × 32 / 32
        // = 170 cm.
        float legs = (v[14] + v[17]) * 0.5f;
        return v[0] * (12f * legs + 12f * v[5] + 8f * v[2]) / 32f;
    }

    private void renderStage(class_332 ctx, class_327 tr, int mx, int my) {
        int x1 = pX;
        // The gradient and the scissor cover only the stage left of pX, so models and lines that
        // reach further right are cut at the panel edge; the scissor ends after the height labels.
        ctx.method_25296(0, 0, x1, field_22790, -1340994038, -536410876);
        ctx.method_44379(0, 0, x1, field_22790);

        float foot = groundY + BodyEditorState.panPx;

        int rulerX = 30;
        float step = pxPerCm();
        // Ticks every 10 cm up to 400 cm, skipping rows more than 10 px off screen. Every 50 cm is
        // a major tick, with a faint guide line across the stage and a number.
        for (int cm = 0; cm <= 400; cm += 10) {
            float y = yOfCm(cm);
            if (y < -10 || y > field_22790 + 10) continue;
            boolean major = (cm % 50 == 0);
            int yi = Math.round(y);
            if (major && cm > 0) ctx.method_25294(rulerX + 6, yi, x1, yi + 1, 349883845);
            // Minor ticks draw only when 10 cm spans at least 3 px, so the ruler does not become a
            // solid bar at small scales; major ticks always draw.
            if (step * 10 >= 3 || major) {
                ctx.method_25294(rulerX - (major ? 6 : 3), yi, rulerX, yi + 1,
                        major ? -1866155352 : 1355070120);
            }
            if (major && cm > 0) {
                String s = String.valueOf(cm);
                ctx.method_51433(tr, s, rulerX - 9 - tr.method_1727(s), yi - 4, C_MUTED, false);
            }
        }
        ctx.method_25294(rulerX, 0, rulerX + 1, field_22790, 1086634664);

        int fy = Math.round(foot);
        ctx.method_25294(rulerX + 6, fy, x1, fy + 1, 1355070120);

        class_1657 player = field_22787 == null ? null : field_22787.field_1724;
        float[] now = BodyEditorState.values;
        float[] was = BodyEditorState.original;
        boolean compare = BodyEditorState.compare;
        // Figure centre of the stage; in compare mode the new look moves right by a sixth of the
        // stage width, and the old look sits the same distance to the left.
        int center = (rulerX + x1) / 2 + 6;

        int afterX = compare ? (center + (x1 - rulerX) / 6) : center;
        int beforeX = center - (x1 - rulerX) / 6;

        if (player != null) {

            // A 180° base yaw plus the user's rotation makes the model face the viewer when
            // viewYaw is 0.
            float yaw = 180f + BodyEditorState.viewYaw;
            drawShadow(ctx, afterX, fy, now[0]);
            if (compare) drawShadow(ctx, beforeX, fy, was[0]);
            if (compare) {
                // The earlier figure is drawn first, and suppressNext is called just ahead of it;
                // the current figure always draws last.
                BodyPreview.suppressNext();
                drawPlayer(ctx, beforeX, foot, blockPx(), yaw, player);
            }
            drawPlayer(ctx, afterX, foot, blockPx(), yaw, player);
        }

        // Overlays move to z 2000 so the height lines and labels sit in front of the rendered
        // models.
        class_4587 m = ctx.method_51448();
        m.method_22903();
        m.method_46416(0, 0, 2000);

        // Both head tops come from topCm; the old line and its label appear only when the two
        // differ by at least half a centimetre.
        float wasTop = topCm(was), nowTop = topCm(now);
        int ny = Math.round(yOfCm(nowTop));
        if (Math.abs(wasTop - nowTop) >= 0.5f) {
            int wy = Math.round(yOfCm(wasTop));
            // Dashes 3 px long every 6 px run from the ruler to 30 px short of the nearest figure:
            // the earlier figure in compare mode, otherwise the single one.
            for (int x = rulerX + 2; x < (compare ? beforeX + 30 : afterX - 30); x += 6) {
                ctx.method_25294(x, wy, x + 3, wy + 1, -1868523900);
            }
            String s = "было " + Math.round(wasTop);

            // When the old top lies less than 13 px below the new one, its label goes under its
            // own line so it does not overlap the current-height label above the gold line.
            boolean below = (wy > ny && wy - ny < 13);
            ctx.method_51433(tr, s, rulerX + 4, below ? wy + 3 : wy - 10, -6252924, true);
        }
        ctx.method_25294(rulerX + 1, ny, afterX - 18, ny + 1, -1059804560);
        ctx.method_25294(rulerX - 2, ny - 1, rulerX + 3, ny + 2, C_GOLD);
        String label = Math.round(nowTop) + " см";

        // The label is right-aligned 22 px left of the figure but kept 8 px inside the stage edge,
        // and the max below keeps it from starting left of the ruler.
        int lx = Math.min(afterX - 22 - tr.method_1727(label), x1 - 8 - tr.method_1727(label));
        ctx.method_51433(tr, label, Math.max(rulerX + 6, lx), ny - 10, C_GOLD, true);

        if (compare) {
            drawCentered(ctx, tr, "БЫЛО", beforeX, fy + 6, C_MUTED);
            drawCentered(ctx, tr, "СТАЛО", afterX, fy + 6, C_GOLD);
        }
        m.method_22909();
        ctx.method_44380();

        // Shorter chip texts are used when the stage is under 280 px wide; chip returns its right
        // edge, so the second chip starts 4 px after the first.
        boolean narrow = (x1 - rulerX) < 280;
        int bx = rulerX + 14, by = 8;
        bx = chip(ctx, tr, bx, by, narrow ? "Сравнить" : "Было / стало", compare, mx, my,
                Kind.COMPARE, new String[]{"Показать рядом прежний облик и новый"});
        chip(ctx, tr, bx + 4, by, narrow ? "Вид" : "Сбросить вид", false, mx, my,
                Kind.VIEW_RESET, new String[]{"Повернуть лицом и вернуть масштаб"});
    }

    private void drawShadow(class_332 ctx, int cx, int fy, float cm) {
        // The shadow radius is 0.42 block for a 170 cm figure and scales with the given height.
        // Five flat rectangles shrink by 18% each, down to 28% for the last, and their translucent
        // fills stack so the centre is darkest.
        float r = blockPx() * 0.42f * (cm / 170f);
        for (int i = 0; i < 5; i++) {
            float k = 1f - i * 0.18f;
            int hw = Math.round(r * k), hh = Math.max(1, Math.round(r * 0.16f * k));
            ctx.method_25294(cx - hw, fy - hh, cx + hw, fy + hh, 369098752);
        }
    }

    /**
     * Draws the player model with its feet at (x, footY), scaled to size pixels per block and
     * turned to yaw, whatever direction the player really faces.
     */
    private void drawPlayer(class_332 ctx, float x, float footY, float size, float yaw, class_1657 entity) {
        class_4587 m = ctx.method_51448();
        m.method_22903();

        // Z moves forward with size so larger models stay in front of the stage. The negative z
        // scale and the 180° turn about Z bring the model's y-up space into screen space, where y
        // grows downward.
        m.method_22904(x, footY, 100 + size * 1.5);
        m.method_22905(size, size, -size);

        m.method_22907(new Quaternionf().rotateZ(3.1415927f));

        // Current and previous rotations are both saved, since the renderer blends between them.
        // All are set to the same value so no blend turns the model, and the finally block
        // restores them even if rendering throws.
        float bodyYaw = entity.field_6283, prevBodyYaw = entity.field_6220;
        float eYaw = entity.method_36454(), prevYaw = entity.field_5982;
        float pitch = entity.method_36455(), prevPitch = entity.field_6004;
        float headYaw = entity.field_6241, prevHeadYaw = entity.field_6259;

        // Temporarily face the entity towards the camera; restored below
        entity.field_6283 = yaw; entity.field_6220 = yaw;
        entity.method_36456(yaw);   entity.field_5982 = yaw;
        entity.method_36457(0f);    entity.field_6004 = 0f;
        entity.field_6241 = yaw; entity.field_6259 = yaw;

        class_308.method_34742();
        class_898 dispatcher = class_310.method_1551().method_1561();
        // Entity shadows are off for this draw and turned back on in finally. The buffered
        // geometry is flushed with method_22993 before the rotations are restored, so it renders
        // with the temporary pose.
        dispatcher.method_3948(false);
        class_4597.class_4598 immediate =
                class_310.method_1551().method_22940().method_23000();
        // beginRender and endRender bracket the draw; applyHeight works on this pose stack, so it
        // must run after the translation and scale above.
        BodyPreview.beginRender(entity);
        BodyPreview.applyHeight(entity, m);
        try {
            dispatcher.method_3954(entity, 0, 0, 0, 0, 1f, m, immediate, 0xF000F0);
            immediate.method_22993();
        } finally {
            BodyPreview.endRender(entity);
            dispatcher.method_3948(true);
            entity.field_6283 = bodyYaw; entity.field_6220 = prevBodyYaw;
            entity.method_36456(eYaw);      entity.field_5982 = prevYaw;
            entity.method_36457(pitch);     entity.field_6004 = prevPitch;
            entity.field_6241 = headYaw; entity.field_6259 = prevHeadYaw;
            m.method_22909();
            class_308.method_24211();
        }
    }

    private void renderPanel(class_332 ctx, class_327 tr, int mx, int my) {
        int x = pX, w = pW;
        // Panel background and a two-pixel edge; ix and iw below give a 12 px inner margin on each
        // side.
        ctx.method_25294(x, 0, x + w, field_22790, C_PANEL);
        ctx.method_25294(x, 0, x + 1, field_22790, C_EDGE_L);
        ctx.method_25294(x + 1, 0, x + 2, field_22790, C_EDGE_D);

        int ix = x + 12, iw = w - 24;
        int y = 10;

        // The full title is used only if it leaves 18 px for the close cross; otherwise the
        // shorter title is shown.
        String title = tr.method_1727("НАСТРОЙКА ПРОПОРЦИЙ И РОСТА") <= iw - 18 ?
                "НАСТРОЙКА ПРОПОРЦИЙ И РОСТА" : "ПРОПОРЦИИ И РОСТ";
        ctx.method_51433(tr, title, ix, y, C_GOLD, true);
        int cx = x + w - 20;
        boolean closeHover = in(mx, my, cx, y - 3, cx + 14, y + 11);
        ctx.method_51433(tr, "×", cx + 4, y, closeHover ? C_GOLD : C_MUTED, false);
        // The close region spans 14 px around the cross, so it is easier to hit than the glyph
        // itself.
        hot(cx, y - 3, cx + 14, y + 11, Kind.CLOSE, 0, null, new String[]{"Закрыть (Esc)"});

        // Under 330 px of screen height, the subtitle and the base caption are left out and the
        // gaps shrink, leaving room for the sliders.
        boolean compact = field_22790 < 330;
        y += 12;
        if (!compact) {
            ctx.method_51433(tr, "Превью видишь только ты", ix, y, C_MUTED, false);
            y += 15;
        }
        divider(ctx, ix, y, iw);
        y += compact ? 5 : 7;

        if (!compact) {
            ctx.method_51433(tr, "Основа", ix, y, C_MUTED, false);
            y += 11;
        }
        int selH = 16;
        ctx.method_25294(ix, y, ix + iw, y + selH, C_INSET);
        border(ctx, ix, y, iw, selH, C_EDGE_D, C_EDGE_L);
        boolean prevH = in(mx, my, ix, y, ix + 16, y + selH);
        boolean nextH = in(mx, my, ix + iw - 16, y, ix + iw, y + selH);
        ctx.method_51433(tr, "<", ix + 5, y + 4, prevH ? C_GOLD : C_PARCH, false);
        ctx.method_51433(tr, ">", ix + iw - 10, y + 4, nextH ? C_GOLD : C_PARCH, false);
        // Names the matching preset, or else says whether the values differ from the original; the
        // text is ellipsized to leave 18 px for each arrow.
        String pl = ellipsize(tr, presetLabel(), iw - 36);
        ctx.method_51433(tr, pl, ix + (iw - tr.method_1727(pl)) / 2, y + 4, C_PARCH, false);
        String[] presetTip = {"Готовые пропорции рас и возрастов.",
                "Берутся как отправная точка — дальше правь ползунками."};
        hot(ix, y, ix + 16, y + selH, Kind.PRESET_PREV, 0, null, presetTip);
        hot(ix + iw - 16, y, ix + iw, y + selH, Kind.PRESET_NEXT, 0, null, presetTip);
        y += selH + (compact ? 6 : 9);

        float[] v = BodyEditorState.values, o = BodyEditorState.original;
        String hv = Math.round(v[0]) + " см";
        ctx.method_51433(tr, "Рост", ix, y, C_PARCH, false);
        hot(ix, y - 2, ix + tr.method_1727("Рост") + 4, y + 10, Kind.TIP, 0, null, new String[]{
                "Общий масштаб тела. Вместе с ним растут",
                "хитбокс, шаг и высота глаз.",
                "Колесо или ←/→ над ползунком — по 1 см, Shift — по 5."});
        // The height value turns gold once it differs from the original by more than 0.05 cm.
        ctx.method_51433(tr, hv, ix + iw - tr.method_1727(hv), y,
                Math.abs(v[0] - o[0]) > 0.05f ? C_GOLD : C_PARCH, false);
        y += 12;
        // Height slider: kind 0, targets {0}, range minCm..maxCm, and a NaN neutral so the fill
        // starts at the left edge.
        slider(ctx, ix, y, iw, 0, new int[]{0}, BodyEditorState.minCm, BodyEditorState.maxCm,
                Float.NaN, mx, my);
        y += 12;
        String was = "было " + Math.round(o[0]) + " см";
        ctx.method_51433(tr, was, ix, y, C_DIM, false);
        y += compact ? 11 : 13;
        divider(ctx, ix, y, iw);
        y += 4;

        // The footer with status and Apply takes the bottom 50 px (44 in compact mode), and the
        // scrollable list ends 4 px above it.
        int bottomTop = field_22790 - (compact ? 44 : 50);
        areaTop = y;
        areaBottom = bottomTop - 4;

        // partsLocked replaces the whole section list with a notice, while the height slider above
        // stays usable.
        if (BodyEditorState.partsLocked) {
            ctx.method_51433(tr, "Пропорции недоступны:", ix, y + 6, C_MUTED, false);
            ctx.method_51433(tr, "нет мода bodyresizer.", ix, y + 17, C_MUTED, false);
        } else {
            // Scroll is clamped to the range given by the list height from the previous frame, so
            // after a section closes the offset pulls back within range.
            float maxScroll = Math.max(0, contentH - (areaBottom - areaTop));
            BodyEditorState.panelScroll = Math.max(0, Math.min(maxScroll, BodyEditorState.panelScroll));
            ctx.method_44379(x + 2, areaTop, x + w, areaBottom);
            int sy = Math.round(areaTop - BodyEditorState.panelScroll);
            int start = sy;
            // Each section returns the y just below itself, so the running total becomes contentH
            // for the next frame.
            for (int s = 0; s < 4; s++) sy = section(ctx, tr, s, ix, sy, iw, mx, my);
            contentH = sy - start;
            ctx.method_44380();
            if (maxScroll > 0) {
                int trackH = areaBottom - areaTop;
                // Thumb height is the visible share of the track, at least 12 px. For example, a
                // 200 px track over 400 px of content gives 100 px, placed by scroll / maxScroll
                // along the remaining 100 px.
                int thumbH = Math.max(12, Math.round(trackH * trackH / contentH));
                int thumbY = areaTop + Math.round((trackH - thumbH) * (BodyEditorState.panelScroll / maxScroll));
                ctx.method_25294(x + w - 5, areaTop, x + w - 4, areaBottom, 818199208);
                ctx.method_25294(x + w - 6, thumbY, x + w - 3, thumbY + thumbH, -1597719896);
            }
        }

        divider(ctx, ix, bottomTop, iw);
        String st; int sc;
        // Status priority: a pending apply comes first, then a result message younger than 8 s,
        // then a count of changed values with the matching Russian plural.
        if (BodyEditorState.pending) {
            st = "Применяю…"; sc = C_MUTED;
        } else if (!BodyEditorState.status.isEmpty() &&
                System.currentTimeMillis() - BodyEditorState.statusMs < 8000) {
            st = BodyEditorState.status; sc = BodyEditorState.statusOk ? C_OK : C_ERR;
        } else {
            int n = BodyEditorState.changedCount();
            st = n == 0 ? "Без изменений" : "Изменено: " + n + " " + plural(n, "значение", "значения", "значений");
            sc = n == 0 ? C_DIM : C_PARCH;
        }
        ctx.method_51433(tr, ellipsize(tr, st, iw), ix, bottomTop + 7, sc, false);

        // Apply is enabled only when there are changes and no apply is pending. button records arg
        // 1 only when enabled, and the click handler checks that arg.
        boolean canApply = BodyEditorState.isDirty() && !BodyEditorState.pending;
        button(ctx, tr, ix, bottomTop + 20, iw, compact ? 18 : 22,
                BodyEditorState.pending ? "Применяю…" : "Применить",
                canApply, true, mx, my, Kind.APPLY,
                new String[]{"Новый облик увидят все.", "Менять можно сколько угодно. Ctrl+Z — отменить правку."});
    }

    private int section(class_332 ctx, class_327 tr, int s, int x, int y, int w, int mx, int my) {
        // openSection holds at most one open index, or -1 for none, so opening one section closes
        // the other.
        boolean open = BodyEditorState.openSection == s;
        int h = 17;
        // Hover and the hit region count only inside the scroll band, because a header scrolled
        // under the fixed parts is clipped but still laid out.
        boolean hover = in(mx, my, x, y, x + w, y + h) && my >= areaTop && my < areaBottom;
        ctx.method_25294(x, y, x + w, y + h, hover ? -802280923 : -1608244704);
        ctx.method_25294(x, y + h - 1, x + w, y + h, 1610612736);

        // Open/closed arrow
        int tx = x + 6, ty = y + 6;
        if (open) {
            for (int i = 0; i < 4; i++) ctx.method_25294(tx + i, ty + i, tx + 7 - i, ty + i + 1, C_GOLD);
        } else {
            for (int i = 0; i < 4; i++) ctx.method_25294(tx + i, ty - 1 + i, tx + i + 1, ty + 6 - i, C_PARCH);
        }
        boolean changed = sectionChanged(s);
        ctx.method_51433(tr, SECTION_NAMES[s], x + 17, y + 5, open ? C_GOLD : C_PARCH, false);
        // A small gold dot follows the title when any of the section's values differs from the
        // original.
        if (changed) ctx.method_25294(x + 19 + tr.method_1727(SECTION_NAMES[s]), y + 7,
                x + 22 + tr.method_1727(SECTION_NAMES[s]), y + 10, C_GOLD);
        String sum = summary(s);
        ctx.method_51433(tr, sum, x + w - 6 - tr.method_1727(sum), y + 5, C_DIM, false);
        if (my >= areaTop && my < areaBottom) {
            // The region is cut to the band, so a half-visible header is clickable only on its
            // visible part; hot discards it if nothing remains.
            hot(x, Math.max(y, areaTop), x + w, Math.min(y + h, areaBottom), Kind.SECTION, s, null, null);
        }
        y += h + 2;

        if (!open) return y;
        y += 3;

        // Head and torso each cover one part, so they get no symmetry toggle.
        if (s <= 1) {

            y = rows(ctx, tr, x, y, w, s == 0 ? AXES_HEAD : AXES_BODY, new int[]{s}, mx, my);
            return y + 4;
        }

        boolean sym = s == 2 ? BodyEditorState.symArms : BodyEditorState.symLegs;
        // right is the part index of the right limb and left the next index: 2 and 3 for arms, 4
        // and 5 for legs.
        int right = s == 2 ? 2 : 4;
        int left = right + 1;
        ctx.method_51433(tr, "Одинаково справа и слева", x + 4, y + 2, C_MUTED, false);
        toggle(ctx, x + w - 28, y, sym);
        if (my >= areaTop && my < areaBottom) {
            hot(x, y - 2, x + w, y + 12, (s == 2 ? Kind.SYM_ARMS : Kind.SYM_LEGS), 0, null,
                    new String[]{"Выключи, чтобы настроить правую",
                            "и левую сторону по отдельности."});
        }
        y += 15;
        // With symmetry on, one set of rows drives both sides at once through a two-element target
        // list; with it off, each side gets its own titled rows.
        if (sym) {
            y = rows(ctx, tr, x, y, w, AXES_BODY, new int[]{right, left}, mx, my);
        } else {

            ctx.method_51433(tr, s == 2 ? "Правая рука" : "Правая нога", x + 4, y + 1, C_PARCH, false);
            y += 12;
            y = rows(ctx, tr, x, y, w, AXES_BODY, new int[]{right}, mx, my);
            ctx.method_51433(tr, s == 2 ? "Левая рука" : "Левая нога", x + 4, y + 1, C_PARCH, false);
            y += 12;
            y = rows(ctx, tr, x, y, w, AXES_BODY, new int[]{left}, mx, my);
        }
        return y + 4;
    }

    /**
     * For each of the three axes, builds value indices 1 + part * 3 + axis for every listed part;
     * for example, symmetric arms, parts {2, 3} and axis 1 give targets {8, 11}. The label, value
     * text and change colour follow the first target only, and the y below the last row is
     * returned.
     */
    private int rows(class_332 ctx, class_327 tr, int x, int y, int w, String[] axes, int[] parts,
                     int mx, int my) {
        float[] v = BodyEditorState.values, o = BodyEditorState.original;
        int labelW = 50, valW = 30;
        for (int a = 0; a < 3; a++) {
            int[] targets = new int[parts.length];
            for (int i = 0; i < parts.length; i++) targets[i] = 1 + parts[i] * 3 + a;
            int idx = targets[0];
            boolean changed = Math.abs(v[idx] - o[idx]) > 0.0005f;
            ctx.method_51433(tr, axes[a], x + 4, y + 3, changed ? C_PARCH : C_MUTED, false);
            if (my >= areaTop && my < areaBottom) {
                hot(x, y, x + labelW, y + 13, Kind.TIP, 0, null, axisTip(a, parts[0]));
            }
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
            String val = String.format(Locale.ROOT, "%.2f", v[idx]);
            ctx.method_51433(tr, val, x + w - tr.method_1727(val), y + 3,
                    changed ? C_GOLD : C_PARCH, false);
            // Part slider: kind 1, range partMin..partMax, and a neutral of 1.0, so the fill grows
            // left or right from the unchanged scale.
            slider(ctx, x + labelW, y + 3, w - labelW - valW - 4, 1, targets,
                    BodyEditorState.partMin, BodyEditorState.partMax, 1.0f, mx, my);
            y += 15;
        }
        return y;
    }

    private static String[] axisTip(int axis, int part) {
        // The middle axis gets a head-specific tip only for part 0; all other parts share the
        // length tip.
        return switch (axis) {
            case 0 -> new String[]{"Ширина — влево-вправо."};
            case 1 -> part == 0
                    ? new String[]{"Высота головы — растёт вверх."}
                    : new String[]{"Длина — вдоль части.", "Длиннее ноги и торс — выше макушка."};
            default -> new String[]{"Глубина — вперёд-назад."};
        };
    }

    /**
     * Draws one slider track and records its hit region and position. The knob x is 1 px in from
     * the left plus the value's fraction of the range over w − 3 px; with w 100 and a value
     * halfway, that gives x + 1 + round(97 × 0.5) = x + 50. Values outside lo..hi are pinned to
     * the ends.
     */
    private void slider(class_332 ctx, int x, int y, int w, int kind, int[] targets,
                        float lo, float hi, float neutral, int mx, int my) {
        float[] v = BodyEditorState.values, o = BodyEditorState.original;
        float val = v[targets[0]];
        final int th = 7;
        // Sliders are matched by the contents of targets, because each frame builds new arrays;
        // this keeps the dragged knob highlighted even when the cursor leaves it.
        boolean active = dragSlider != null && Arrays.equals(dragSlider.targets(), targets);
        // The height slider (kind 0) sits above the scroll band and is always active; part sliders
        // react only while the cursor is inside the band.
        boolean inArea = kind == 0 || (my >= areaTop && my < areaBottom);
        boolean hover = inArea && in(mx, my, x - 3, y - 4, x + w + 3, y + th + 4);

        ctx.method_25294(x, y, x + w, y + th, C_INSET);
        border(ctx, x, y, w, th, C_EDGE_D, C_EDGE_L);

        // Fill from the neutral point (or the left edge) to the current value
        int px = x + 1 + Math.round((w - 3) * clamp01((val - lo) / (hi - lo)));
        int from = Float.isNaN(neutral) ? x + 1
                : x + 1 + Math.round((w - 3) * clamp01((neutral - lo) / (hi - lo)));
        // Nothing is filled when value and neutral round to the same pixel; the neutral tick below
        // is drawn only for part sliders.
        if (px != from) {
            int a = Math.min(px, from), b = Math.max(px, from);
            ctx.method_25294(a, y + 1, b + 1, y + th - 1, C_FILL);
            ctx.method_25294(a, y + 1, b + 1, y + 2, 819645893);
        }
        if (!Float.isNaN(neutral)) {
            ctx.method_25294(from, y - 2, from + 1, y + th + 2, 1891941032);
        }

        // Marker of the original value
        {
            int ox = x + 1 + Math.round((w - 3) * clamp01((o[targets[0]] - lo) / (hi - lo)));
            // A small mark above the track shows the original value, and only when the current
            // value differs from it.
            if (Math.abs(o[targets[0]] - val) > 0.0001f) {
                ctx.method_25294(ox - 1, y - 3, ox + 2, y - 2, -6260152);
                ctx.method_25294(ox, y - 2, ox + 1, y - 1, -6260152);
            }
        }

        int knob = (hover || active) ? C_GOLD : C_PARCH;
        ctx.method_25294(px - 2, y - 2, px + 3, y + th + 2, -14015456);
        ctx.method_25294(px - 1, y - 1, px + 2, y + th + 1, knob);
        ctx.method_25294(px - 1, y - 1, px + 2, y, 1627389951);

        if (inArea) hot(x - 3, y - 4, x + w + 3, y + th + 4, Kind.SLIDER, kind == 0 ? 0 : 1, targets, null);

        // The track's x and width are stored under the targets' key, so setFromMouse can map a
        // later cursor x back to a value. The map is never cleared, so an entry stays after its
        // slider stops being drawn.
        lastTrack.put(key(targets), new int[]{x, w});
    }

    // Last drawn track position and width per slider, used for mouse dragging
    private final Map<String, int[]> lastTrack = new HashMap<>();

    /**
     * The key is the array's text, so {8, 11} gives "[8, 11]" and two arrays with the same indices
     * share one entry.
     */
    private static String key(int[] t) {
        return Arrays.toString(t);
    }

    /**
     * When on, the track is filled and the knob sits at the right; when off, only a knob at the
     * left is drawn.
     */
    private void toggle(class_332 ctx, int x, int y, boolean on) {
        int w = 24, h = 10;
        ctx.method_25294(x, y, x + w, y + h, C_INSET);
        border(ctx, x, y, w, h, C_EDGE_D, C_EDGE_L);
        if (on) {
            ctx.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 1079011376);
            ctx.method_25294(x + w - 9, y + 1, x + w - 2, y + h - 1, C_PARCH);
        } else {
            ctx.method_25294(x + 2, y + 1, x + 9, y + h - 1, -8751506);
        }
    }

    private void button(class_332 ctx, class_327 tr, int x, int y, int w, int h, String text,
                        boolean enabled, boolean primary, int mx, int my, Kind kind, String[] tip) {
        // Disabled buttons never show hover, yet the region is still recorded with arg 0, so
        // clicks on them are caught and ignored.
        boolean hover = enabled && in(mx, my, x, y, x + w, y + h);
        int bg = !enabled ? -2145379304
                : primary ? (hover ? -10862298 : -12176867)
                : (hover ? -533714396 : -802938336);
        ctx.method_25294(x, y, x + w, y + h, bg);
        int edge = primary && enabled ? -7574978 : C_EDGE_L;
        ctx.method_25294(x, y, x + w, y + 1, edge);
        ctx.method_25294(x, y, x + 1, y + h, edge);
        ctx.method_25294(x + w - 1, y, x + w, y + h, C_EDGE_D);
        ctx.method_25294(x, y + h - 1, x + w, y + h, C_EDGE_D);
        if (hover) ctx.method_25294(x + 1, y + 1, x + w - 1, y + 2, 819645893);
        int color = !enabled ? C_DIM : primary ? (hover ? -994662 : C_GOLD) : (hover ? C_GOLD : C_PARCH);
        String t = ellipsize(tr, text, w - 6);
        ctx.method_51433(tr, t, x + (w - tr.method_1727(t)) / 2, y + (h - 8) / 2, color, primary && enabled);
        hot(x, y, x + w, y + h, kind, enabled ? 1 : 0, null, tip);
    }

    private int chip(class_332 ctx, class_327 tr, int x, int y, String text, boolean on,
                     int mx, int my, Kind kind, String[] tip) {
        // Width is the text width plus 12; in the on state the text stays gold whether or not the
        // chip is hovered.
        int w = tr.method_1727(text) + 12, h = 15;
        boolean hover = in(mx, my, x, y, x + w, y + h);
        ctx.method_25294(x, y, x + w, y + h, on ? -800706016 : (hover ? -802149852 : -1340072936));
        border(ctx, x, y, w, h, on ? -7574978 : C_EDGE_L, C_EDGE_D);
        ctx.method_51433(tr, text, x + 6, y + 4, on ? C_GOLD : (hover ? C_GOLD : C_PARCH), false);
        hot(x, y, x + w, y + h, kind, 1, null, tip);
        return x + w;
    }

    private void renderConfirm(class_332 ctx, class_327 tr, int mx, int my) {

        class_4587 m = ctx.method_51448();
        m.method_22903();
        m.method_46416(0, 0, 3000);
        ctx.method_25294(0, 0, field_22789, field_22790, -1879048192);
        String l1 = "Выйти без применения?";
        String l2 = "Примерка пропадёт, облик останется прежним.";
        // The dialog is at least 220 px wide, and 30 px wider than its longer line, centred over a
        // dimming layer that covers the whole screen.
        int w = Math.max(tr.method_1727(l2) + 30, 220), h = 74;
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        ctx.method_25294(x, y, x + w, y + h, -132573935);
        border(ctx, x, y, w, h, -7574978, C_EDGE_D);
        drawCentered(ctx, tr, l1, x + w / 2, y + 10, C_GOLD);
        drawCentered(ctx, tr, l2, x + w / 2, y + 24, C_PARCH);
        int bw = (w - 30) / 2;
        // Only the dialog buttons stay clickable
        hots.clear();
        button(ctx, tr, x + 10, y + h - 28, bw, 18, "Остаться", true, true, mx, my, Kind.DLG_STAY, null);
        button(ctx, tr, x + 20 + bw, y + h - 28, bw, 18, "Выйти", true, false, mx, my, Kind.DLG_LEAVE, null);
        m.method_22909();
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While the dialog is up, every click is consumed. Only its two buttons act and play the
        // click sound: Leave closes without applying, and Stay dismisses the dialog.
        if (confirmExit) {
            Hot h = hit(mx, my);
            if (h != null && (h.kind() == Kind.DLG_LEAVE || h.kind() == Kind.DLG_STAY)) click();
            if (h != null && h.kind() == Kind.DLG_LEAVE) finishClose();
            else if (h != null && h.kind() == Kind.DLG_STAY) confirmExit = false;
            return true;
        }
        Hot h = hit(mx, my);
        if (h != null) {

            // The left-click sound on a slider is deferred to release; TIP areas and a disabled
            // Apply stay silent.
            boolean silent = h.kind() == Kind.TIP
                    || (h.kind() == Kind.SLIDER && button == 0)
                    || (h.kind() == Kind.APPLY && h.arg() != 1);
            if (!silent) click();
            switch (h.kind()) {
                case SLIDER -> {
                    if (button == 0) {
                        // The undo point is pushed on press and checked on release, so a whole
                        // drag forms one undo step.
                        BodyEditorState.pushUndo();
                        dragSlider = h;
                        setFromMouse(h, mx);
                    } else if (button == 1) {
                        // Right click resets to the original value
                        BodyEditorState.pushUndo();
                        // A right click resets every linked target to its original value.
                        for (int t : h.targets()) BodyEditorState.set(t, BodyEditorState.original[t]);
                        BodyEditorState.dropUndoIfSame();
                    }
                    return true;
                }
                case SECTION -> {
                    // Clicking the open section closes it; clicking another section opens that
                    // one.
                    BodyEditorState.openSection = (BodyEditorState.openSection == h.arg()) ? -1 : h.arg();
                    return true;
                }
                case SYM_ARMS, SYM_LEGS -> {
                    boolean arms = h.kind() == Kind.SYM_ARMS;
                    boolean now = arms ? !BodyEditorState.symArms : !BodyEditorState.symLegs;
                    if (arms) BodyEditorState.symArms = now; else BodyEditorState.symLegs = now;

                    // Turning symmetry on copies the right side onto the left
                    if (now) {
                        int right = arms ? 2 : 4;
                        BodyEditorState.pushUndo();
                        for (int a = 0; a < 3; a++)
                            BodyEditorState.set(1 + (right + 1) * 3 + a, BodyEditorState.values[1 + right * 3 + a]);
                        BodyEditorState.dropUndoIfSame();
                    }
                    return true;
                }
                case PRESET_PREV, PRESET_NEXT -> {
                    // Next moves forward through the preset list and previous moves back.
                    cyclePreset(h.kind() == Kind.PRESET_NEXT ? 1 : -1);
                    return true;
                }
                case CLOSE -> {
                    // Goes through the close hook, so unapplied changes raise the dialog instead
                    // of closing.
                    method_25419();
                    return true;
                }
                case APPLY -> {
                    if (h.arg() == 1) applyCurrent();
                    return true;
                }
                case COMPARE -> {
                    BodyEditorState.compare = !BodyEditorState.compare;
                    return true;
                }
                case VIEW_RESET -> {
                    BodyEditorState.viewYaw = -20f;
                    BodyEditorState.zoom = 1.0f;
                    BodyEditorState.panPx = 0f;
                    return true;
                }
                default -> {
                }
            }
        }

        // A press left of the panel that hit no region starts a stage drag. Chips on the stage are
        // handled above and return first, so they take priority.
        if (mx < pX) {
            if (button == 0) rotating = true; else panning = true;
            lastMX = mx; lastMY = my;
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (dragSlider != null) {
            setFromMouse(dragSlider, mx);
            return true;
        }
        if (rotating) {

            // Turns the view 0.9° per pixel of horizontal motion; moving right lowers viewYaw, and
            // wrap keeps it within −180..180.
            BodyEditorState.viewYaw = wrap(BodyEditorState.viewYaw - (float) (mx - lastMX) * 0.9f);
            lastMX = mx;
            return true;
        }
        if (panning) {

            // Vertical motion pans one pixel per pixel, limited by clampPan.
            BodyEditorState.panPx = clampPan(BodyEditorState.panPx + (float) (my - lastMY));
            lastMY = my;
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (dragSlider != null) {

            // Ends a drag: the undo check opened on press is closed, and the click sound deferred
            // from the press plays now. The stage drag flags are cleared on any button release.
            BodyEditorState.dropUndoIfSame();
            dragSlider = null;
            click();
        }
        rotating = false;
        panning = false;
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // Always returns true so scrolling never reaches the base class; zero vertical motion and
        // an open dialog do nothing.
        if (confirmExit || v == 0) return true;
        Hot hit = hit(mx, my);
        // Over a slider, each notch nudges it one step up or down as a single undo step.
        if (hit != null && hit.kind() == Kind.SLIDER) {
            BodyEditorState.pushUndo();
            nudge(hit, v > 0 ? 1 : -1);
            BodyEditorState.dropUndoIfSame();
            return true;
        }
        if (mx < pX) {
            // Zoom around the cursor: keep the height under the mouse in place
            float before = pxPerCm();
            // cmAt is the height under the cursor, found by inverting yOfCm; after the zoom change
            // the pan is chosen so that yOfCm(cmAt) equals my again. Zoom stays in 1..4 and steps
            // by 1.15, and 0.86956525 ≈ 1 / 1.15, so one notch in and one out return to the same
            // zoom.
            float cmAt = (groundY + BodyEditorState.panPx - (float) my) / before;
            BodyEditorState.zoom = Math.max(1.0f, Math.min(4.0f, BodyEditorState.zoom * (v > 0 ? 1.15f : 0.86956525f)));
            float after = pxPerCm();
            BodyEditorState.panPx = clampPan((float) my - groundY + cmAt * after);
            // At minimum zoom the pan is reset, so the ground line returns to its default place.
            if (BodyEditorState.zoom <= 1.001f) BodyEditorState.panPx = 0f;
            return true;
        }
        if (my >= areaTop && my < areaBottom) {
            // Over the list, a notch scrolls 18 px, and upward scrolling (positive v) reduces the
            // offset; the clamping happens in the next renderPanel.
            BodyEditorState.panelScroll -= (float) v * 18f;
            return true;
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (confirmExit) {
            // In the dialog, Escape, Enter or keypad Enter (GLFW codes 256, 257, 335) dismiss it
            // just like Stay; other keys are swallowed.
            if (keyCode == 256 || keyCode == 257 || keyCode == 335) confirmExit = false;
            return true;
        }
        // GLFW modifier bits are 2 for Control and 1 for Shift. Ctrl+Z undoes, while Ctrl+Shift+Z
        // and Ctrl+Y redo.
        boolean ctrl = (modifiers & 2) != 0, shift = (modifiers & 1) != 0;
        if (ctrl && keyCode == 90) { if (shift) BodyEditorState.redo(); else BodyEditorState.undo(); return true; }
        if (ctrl && keyCode == 89) { BodyEditorState.redo(); return true; }

        // The left and right arrows (263 and 262) nudge the slider hovered in the last frame.
        if ((keyCode == 263 || keyCode == 262) && hovered != null && hovered.kind() == Kind.SLIDER) {
            BodyEditorState.pushUndo();
            nudge(hovered, keyCode == 262 ? 1 : -1);
            BodyEditorState.dropUndoIfSame();
            return true;
        }
        // Other keys go to the base handler, which routes Escape into method_25419.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // With unapplied changes and no pending apply, the dialog opens instead of closing; during
        // a pending apply, the screen closes at once.
        if (BodyEditorState.isDirty() && !BodyEditorState.pending) {
            confirmExit = true;
            return;
        }
        finishClose();
    }

    private void finishClose() {
        confirmExit = false;

        // end runs before the screen switch, and it still runs when there is no client to switch
        // screens with.
        BodyEditorState.end();
        if (field_22787 == null) return;
        field_22787.method_1507(parent);
        // Returning to an OblikScreen also calls reopenCustomization on it.
        if (parent instanceof OblikScreen oblik) oblik.reopenCustomization();
    }

    /**
     * Marks the state pending, with a timestamp for the six-second timeout in method_25393, clears
     * the old status, and sends a clone of the values. The clone keeps sent fixed while the user
     * goes on editing.
     */
    public static void applyCurrent() {
        BodyEditorState.pending = true;
        BodyEditorState.pendingSince = System.currentTimeMillis();
        BodyEditorState.status = "";
        BodyEditorState.sent = BodyEditorState.values.clone();
        OblikPackets.sendBodyEditorApply(BodyEditorState.sent);
    }

    private void setFromMouse(Hot h, double mx) {
        // Does nothing if the slider has not been drawn yet. Otherwise it inverts the slider
        // formula: f = (mx − x − 1) / (w − 3), clamped to 0..1.
        int[] track = lastTrack.get(key(h.targets()));
        if (track == null) return;
        boolean height = h.targets()[0] == 0;
        float lo = height ? BodyEditorState.minCm : BodyEditorState.partMin;
        float hi = height ? BodyEditorState.maxCm : BodyEditorState.partMax;
        float f = clamp01((float) (mx - track[0] - 1.0) / (track[1] - 3));
        // If the part range is 1.5 wide, the snap band below is 1.5 × 0.012 = 0.018 on each side
        // of 1.0.
        float val = lo + f * (hi - lo);

        // Snap part scales to 1.0 near the middle
        if (!height && Math.abs(val - 1.0f) < (hi - lo) * 0.012f) val = 1.0f;
        // Every linked target gets the same value, so a symmetric pair moves together.
        for (int t : h.targets()) BodyEditorState.set(t, val);
    }

    private void nudge(Hot h, int dir) {
        boolean height = h.targets()[0] == 0;
        // Each step is 1 cm for height or 0.01 for parts, and five times that with Shift held. The
        // new value comes from the first target and is written to all targets, so linked sides
        // stay equal.
        float step = height ? (method_25442() ? 5f : 1f) : (method_25442() ? 0.05f : 0.01f);
        float base = BodyEditorState.values[h.targets()[0]];
        for (int t : h.targets()) BodyEditorState.set(t, base + step * dir);
    }

    private void cyclePreset(int dir) {
        List<BodyEditorState.Preset> list = BodyEditorState.presets;
        // With no presets this is a no-op. When the current values match no preset, next goes to
        // the first and previous to the last; otherwise the index wraps, so next from n − 1 gives
        // floorMod(n, n) = 0.
        if (list.isEmpty()) return;
        int cur = matchingPreset();
        int n = list.size();
        int next = cur < 0
                ? (dir > 0 ? 0 : n - 1)
                : Math.floorMod(cur + dir, n);
        BodyEditorState.pushUndo();
        // Loading a whole preset is a single undo step.
        BodyEditorState.loadAll(list.get(next).values());
        BodyEditorState.dropUndoIfSame();
    }

    /**
     * Returns the index of the first preset, in list order, whose values match according to same,
     * or -1 if none does.
     */
    private int matchingPreset() {
        List<BodyEditorState.Preset> list = BodyEditorState.presets;
        for (int i = 0; i < list.size(); i++) {
            if (same(list.get(i).values(), BodyEditorState.values)) return i;
        }
        return -1;
    }

    private String presetLabel() {
        int i = matchingPreset();
        if (i >= 0) return BodyEditorState.presets.get(i).label();
        // Without a matching preset, the label says whether anything differs from the original.
        return BodyEditorState.isDirty() ? "Свой облик" : "Нынешний облик";
    }

    /**
     * Height is allowed 0.5 cm of difference and scales 0.005. Only the common prefix is compared,
     * so arrays of different length can still match.
     */
    private static boolean same(float[] a, float[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (Math.abs(a[i] - b[i]) > (i == 0 ? 0.5f : 0.005f)) return false;
        }
        return true;
    }

    private boolean sectionChanged(int s) {
        float[] v = BodyEditorState.values, o = BodyEditorState.original;
        // Arms check parts 2 and 3 and legs 4 and 5, using the same 0.0005 threshold as the rows.
        int[] parts = s <= 1 ? new int[]{s} : new int[]{s == 2 ? 2 : 4, s == 2 ? 3 : 5};
        for (int p : parts) for (int a = 0; a < 3; a++)
            if (Math.abs(v[1 + p * 3 + a] - o[1 + p * 3 + a]) > 0.0005f) return true;
        return false;
    }

    private String summary(int s) {
        float[] v = BodyEditorState.values;
        // Limbs with symmetry off show a word, since one triple would hide the other side;
        // otherwise the three axes of the section's first part are shown, which is the right side
        // for limbs.
        if (s >= 2 && !(s == 2 ? BodyEditorState.symArms : BodyEditorState.symLegs))
            return "раздельно";
        int p = s <= 1 ? s : (s == 2 ? 2 : 4);
        return String.format(Locale.ROOT, "%.2f · %.2f · %.2f", v[1 + p * 3], v[2 + p * 3], v[3 + p * 3]);
    }

    private static void click() {
        // Shared click sound for buttons and regions, played at pitch 1.0.
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    private Hot hit(double mx, double my) {
        // Same reverse search as the hover check, run against the regions from the last frame.
        for (int i = hots.size() - 1; i >= 0; i--) if (hots.get(i).contains(mx, my)) return hots.get(i);
        return null;
    }

    private void hot(int x0, int y0, int x1, int y1, Kind kind, int arg, int[] targets, String[] tip) {
        // Empty or inverted rectangles, such as a header clipped entirely out of the band, are not
        // recorded.
        if (x1 > x0 && y1 > y0) hots.add(new Hot(x0, y0, x1, y1, kind, arg, targets, tip));
    }

    private float clampPan(float p) {
        // The pan may go 200 px one way and up to three times groundY, scaled by zoom, the other
        // way, so the top of a zoomed model can be brought into view.
        return Math.max(-200f, Math.min(groundY * 3f * BodyEditorState.zoom, p));
    }

    private static float wrap(float deg) {
        // Java's % keeps the sign, so the value lands in −360..360 before folding; for example,
        // 190 becomes −170 and −370 becomes −10.
        deg %= 360f;
        if (deg > 180f) deg -= 360f;
        if (deg < -180f) deg += 360f;
        return deg;
    }

    private static boolean in(double mx, double my, int x0, int y0, int x1, int y1) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    private static float clamp01(float f) {
        return Math.max(0f, Math.min(1f, f));
    }

    private static void divider(class_332 ctx, int x, int y, int w) {
        ctx.method_25294(x, y, x + w, y + 1, 1610612736);
        ctx.method_25294(x, y + 1, x + w, y + 2, 416992709);
    }

    private static void border(class_332 ctx, int x, int y, int w, int h, int tl, int br) {
        ctx.method_25294(x, y, x + w, y + 1, tl);
        ctx.method_25294(x, y, x + 1, y + h, tl);
        ctx.method_25294(x + w - 1, y, x + w, y + h, br);
        ctx.method_25294(x, y + h - 1, x + w, y + h, br);
    }

    private static void drawCentered(class_332 ctx, class_327 tr, String s, int cx, int y, int color) {
        // Centres the text on cx by half its width and draws it with a shadow.
        ctx.method_51433(tr, s, cx - tr.method_1727(s) / 2, y, color, true);
    }

    private static String ellipsize(class_327 tr, String s, int max) {
        if (tr.method_1727(s) <= max) return s;
        // Trims to the width left after the ellipsis, never below zero, and appends the ellipsis.
        return tr.method_27523(s, Math.max(0, max - tr.method_1727("…"))) + "…";
    }

    // Russian plural form for n
    private static String plural(int n, String one, String few, String many) {
        // 1, 21 and 101 take one, but 11 does not; 2–4 and 22–24 take few, except 12–14;
        // everything else, including 0 and 5–20, takes many.
        int m10 = n % 10, m100 = n % 100;
        if (m10 == 1 && m100 != 11) return one;
        if (m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14)) return few;
        return many;
    }
}
