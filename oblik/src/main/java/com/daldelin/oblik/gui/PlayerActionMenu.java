/*
 * Shows a small action card for one other player beside the screen centre, and runs the chosen
 * action. On setup it drops cached inspect data that belongs to someone else, asks the server for
 * the target's inspect and pickpocket state, and captures the movement key bindings. Each tick it
 * copies the physical key state into those bindings and closes the card when the local player is
 * gone, or the target is removed, dead, in another world or beyond CLOSE_DISTANCE. The rows are
 * rebuilt from InspectClientState, PickpocketClientState and PlayerCardActions on every render and
 * every click. Hit tests reuse the card geometry stored by the last render. Picking an enabled row
 * closes the card, then runs the row's callback or falls back to PlayerActions.rob or carry.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.api.PlayerCardActions;
import com.daldelin.oblik.network.OblikPackets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Small action card shown next to the crosshair for another player: rob, carry,
 * and any actions contributed through {@link PlayerCardActions}. Movement keys
 * stay live while the card is open, and it closes when the target is gone or
 * out of range.
 */
public class PlayerActionMenu extends class_437 {

    // Close when the target gets farther away than this.
    private static final double CLOSE_DISTANCE = 4.0;

    /**
     * ARGB colours: the top byte is alpha, so TT_BG at 0xF0 is slightly translucent and the others
     * are opaque.
     */
    private static final int    TT_BG      = 0xF0201510;
    private static final int    TT_BORDER  = 0xFF533B2A;
    private static final int    TT_TITLE   = 0xFFD4AA70;
    private static final int    TT_TEXT    = 0xFFBBAA88;
    private static final int    TT_GRAY    = 0xFF8A7A60;
    private static final int    TT_RED     = 0xFFC06060;
    private static final int    TT_GREEN   = 0xFF6AAA40;
    private static final int    TT_DIM     = 0xFF6B5B4B;
    private static final int    OOC_GRAY   = 0xFFAAAAAA;

    /**
     * Layout sizes in GUI pixels. With the two built-in rows and no contributed actions, cardH is
     * 19 + 2 * 21 + 2 = 63.
     */
    private static final int    HEAD_H = 19;
    private static final int    ROW_H  = 21;
    private static final int    MIN_W  = 118;
    // Reach for the thief rob action.
    private static final double THIEF_DISTANCE = 3.0;

    // Reach for the regular rob action.
    private static final double ROB_DISTANCE = 2.5;

    /**
     * Fixed for the card's lifetime; isOpenFor compares it by identity, so another entity instance
     * for the same player does not count as open.
     */
    private final class_742 target;
    /**
     * Written by each render pass and read by overClose and the click handler. They stay 0 until
     * the first render, so an earlier click hits neither the close box nor any row and falls
     * through.
     */
    private int cardX, cardY, cardW, cardH;

    /**
     * When run is null, rob picks the fallback action. off blocks hover and clicks, alpha dims the
     * icon while it is not hovered, and an empty hint draws nothing.
     */
    private record Row(boolean rob, class_2960 icon, ActionIcons.Pal pal,
                       float alpha, String label, String hint, int hintColor, boolean off, Runnable run) {
        /**
         * Built-in rows have no callback, so a click falls back to rob or carry according to the
         * rob flag.
         */
        Row(boolean rob, class_2960 icon, ActionIcons.Pal pal, float alpha,
                       String label, String hint, int hintColor, boolean off) {
            this(rob, icon, pal, alpha, label, hint, hintColor, off, null);
        }
    }

    public PlayerActionMenu(class_742 target) {
        super(class_2561.method_43470("Действия"));
        this.target = target;
    }

    /** True while a player-card menu for {@code entity} is the open screen. */
    public static boolean isOpenFor(class_1297 entity) {
        return class_310.method_1551().field_1755 instanceof PlayerActionMenu m && m.target == entity;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Drop cached inspect data that belongs to a different player.
        if (!target.method_5667().equals(InspectClientState.targetUuid))
            InspectClientState.reset(target.method_5667());
        // The request is two modified-UTF strings, an action name and then the target UUID, sent
        // as one payload. IO and runtime exceptions are swallowed, so the card still opens without
        // inspect data.
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(buf);
            d.writeUTF("request_inspect_character");
            d.writeUTF(target.method_5667().toString());
            ClientPlayNetworking.send(new OblikPackets.OblikPayload(buf.toByteArray()));
        } catch (IOException | RuntimeException ignored) {}
        // rows reads PickpocketClientState.thief on every frame, so a change to it shows in the
        // rob row on the next frame.
        OblikPackets.requestPickpocketState();
        class_315 opts = this.field_22787.field_1690;
        // The seven bindings below are mirrored from the physical keyboard each tick.
        movementKeys = new class_304[]{
            opts.field_1894,     // forward
            opts.field_1881,     // back
            opts.field_1913,     // left
            opts.field_1849,     // right
            opts.field_1903,     // jump
            opts.field_1832,     // sneak
            opts.field_1867      // sprint
        };
    }

    /**
     * Empty until setup fills it, so passMovementKeys does nothing before then.
     */
    private class_304[] movementKeys = new class_304[0];

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // A key matching the binding at field_1822 closes the card and is reported handled. Any
        // other key goes to the default handling.
        if (this.field_22787.field_1690.field_1822.method_1417(keyCode, scanCode)) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * These three hooks are overridden to return false or do nothing, so their default behaviour
     * does not apply to this card.
     */
    @Override public boolean method_25421() { return false; }
    @Override protected void method_57734(float delta) {}
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25393() {
        super.method_25393();

        // Keep the player able to walk while the card is open.
        passMovementKeys();

        // The card stays open between the rob reaches (2.5, or 3.0 for a thief) and the close
        // distance of 4.0. In that band the rob row is only shown as disabled.
        class_746 me = this.field_22787.field_1724;
        if (me == null
                || target.method_31481()
                || !target.method_5805()
                || target.method_37908() != me.method_37908()
                || me.method_5739(target) > CLOSE_DISTANCE) {
            method_25419();
        }
    }

    private void passMovementKeys() {
        // Each usable binding's pressed state is set by polling its key code directly on the
        // window behind this handle.
        long handle = this.field_22787.method_22683().method_4490();
        for (class_304 kb : movementKeys) {
            class_3675.class_306 key = KeyBindingHelper.getBoundKeyOf(kb);
            // Bindings whose key type is field_1672 are left alone, and only the rest are polled
            // by key code.
            if (key.method_1442() == class_3675.class_307.field_1672)
                continue;
            // Skip unbound keys.
            if (key.method_1444() == class_3675.field_16237.method_1444())
                continue;
            kb.method_23481(class_3675.method_15987(handle, key.method_1444()));
        }
    }

    /** Rows in display order: rob, carry, then contributed actions. */
    private List<Row> rows() {
        // Sized for the two built-in rows; contributed actions grow the list.
        List<Row> out = new ArrayList<>(2);
        class_746 me = this.field_22787.field_1724;
        // With no local player the distance counts as 0, so range checks pass. The tick handler
        // closes the card in that case anyway.
        double distance = me == null ? 0.0 : me.method_5739(target);

        // The rob cases go in priority order: thief status first, even over pockets known to be
        // closed, then closed pockets, then range, and otherwise enabled. For example, a thief at
        // 3.2 gets a disabled row with a gray hint. A non-thief at 2.4 with known open pockets
        // gets an enabled row with a green hint.
        if (PickpocketClientState.thief) {
            boolean offTarget = distance > THIEF_DISTANCE;
            out.add(new Row(true, ActionIcons.THIEF_GLOVE, ActionIcons.Pal.THIEF,
                    offTarget ? 0.35f : 1.0f, "Ограбить",
                    offTarget ? "ближе" : "кража", offTarget ? TT_GRAY : 0xFFE8C25A, offTarget));
        } else if (InspectClientState.pocketsKnown && !InspectClientState.pocketsOpen) {
            // Pockets are known to be closed.
            out.add(new Row(true, ActionIcons.GLOVE, ActionIcons.Pal.RED, 0.35f,
                    "Ограбить", "закрыты", TT_RED, true));
        } else if (distance > ROB_DISTANCE) {
            out.add(new Row(true, ActionIcons.GLOVE, ActionIcons.Pal.NEUTRAL, 0.35f,
                    "Ограбить", "ближе", TT_GRAY, true));
        } else {
            // The "open" hint is only shown once the pocket state is known.
            boolean verified = InspectClientState.pocketsKnown;
            // An unknown pocket state still enables robbing, with an empty hint that draws
            // nothing.
            out.add(new Row(true, ActionIcons.GLOVE, ActionIcons.Pal.NEUTRAL, 0.85f,
                    "Ограбить", verified ? "открыты" : "", TT_GREEN, false));
        }

        // Carrying is blocked while riding a player or carrying one as a passenger.
        boolean carrying = me != null && (me.method_5854() instanceof class_1657
                || me.method_5685().stream().anyMatch(p -> p instanceof class_1657));
        // A busy carry beats the mode. Mode 2 disables the row, 1 gives a green hint and 0 a gray
        // one. Any other value leaves the hint empty but keeps the row enabled.
        byte carry = InspectClientState.carryMode;
        if (carrying) {
            out.add(new Row(false, ActionIcons.CARRY, ActionIcons.Pal.RED, 0.35f,
                    "Взять на руки", "руки заняты", TT_RED, true));
        } else if (carry == 2) {
            out.add(new Row(false, ActionIcons.CARRY, ActionIcons.Pal.RED, 0.35f,
                    "Взять на руки", "не даётся", TT_RED, true));
        } else {
            String hint = carry == 1 ? "можно"
                         : carry == 0 ? "спросит" : "";
            out.add(new Row(false, ActionIcons.CARRY, ActionIcons.Pal.NEUTRAL, 0.85f,
                    "Взять на руки", hint, carry == 1 ? TT_GREEN : TT_GRAY, false));
        }

        // Contributed actions come after the built-in rows, in the order collect returns them. A
        // null hint becomes empty, and their run callback replaces the rob/carry fallback on
        // click.
        for (PlayerCardActions.Action action : PlayerCardActions.collect(target)) {
            out.add(new Row(false, action.icon(), ActionIcons.Pal.NEUTRAL,
                    action.off() ? 0.35f : 0.85f, action.label(),
                    action.hint() == null ? "" : action.hint(), action.hintColor(), action.off(), action.run()));
        }

        return out;
    }

    private class_2561 header() {
        // The profile name always appears in the gray (( )) form. The character name is used only
        // when InspectClientState holds a character for this same target.
        String charName = target.method_7334().getName();
        String surname = InspectClientState.hasCharacter
                && target.method_5667().equals(InspectClientState.targetUuid)
                ? InspectClientState.name : "";
        // A null, blank or "-" name leaves only the gray profile name.
        if (surname == null || surname.isBlank() || "-".equals(surname.trim()))
            return class_2561.method_43470("(( " + charName + " ))").method_54663(OOC_GRAY);
        return class_2561.method_43470(surname).method_54663(TT_TITLE)
                .method_10852(class_2561.method_43470(" (( " + charName + " ))").method_54663(OOC_GRAY));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        class_327 tr = this.field_22793;
        List<Row> rows = rows();
        class_2561 head = header();

        // Header text plus room for the close button.
        int w = tr.method_27525(head) + 6 + 14;
        // Row width is 27 for the icon column, plus the label, plus 10 and the hint when there is
        // a hint, plus 6 of padding. A 60 px label with a 30 px hint gives 133, which beats MIN_W
        // of 118.
        for (Row r : rows)
            w = Math.max(w, 27 + tr.method_1727(r.label) + (r.hint.isEmpty() ? 0 : 10 + tr.method_1727(r.hint)) + 6);
        cardW = Math.max(w, MIN_W);
        cardH = HEAD_H + rows.size() * ROW_H + 2;

        // The card sits 12 px right of the centre, and flips to the left side when it would come
        // within 4 px of the right edge. With a screen width of 400 and a card of 133, cardX is
        // 212 and its right edge 345 stays under 396.
        int cx = this.field_22789 / 2, cy = this.field_22790 / 2;
        cardX = cx + 12;
        if (cardX + cardW > this.field_22789 - 4) cardX = cx - 12 - cardW;
        cardY = cy - cardH / 2;
        int x = cardX, y = cardY;

        // The border is a filled rectangle 1 px larger on each side, painted under the background.
        ctx.method_25294(x - 1, y - 1, x + cardW + 1, y + cardH + 1, TT_BORDER);
        ctx.method_25294(x, y, x + cardW, y + cardH, TT_BG);

        ctx.method_51439(tr, head, x + 6, y + 5, TT_TITLE, false);

        // The × glyph sits in the box overClose tests and is highlighted while the mouse is over
        // it.
        boolean hoverX = overClose(mouseX, mouseY);
        ctx.method_51439(tr, class_2561.method_43470("\u00D7"), x + cardW - 10, y + 4,
                hoverX ? 0xFFE08888 : TT_GRAY, false);
        ctx.method_25294(x + 3, y + HEAD_H - 3, x + cardW - 3, y + HEAD_H - 2, 0xFF3A2A1E);

        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int ry = y + HEAD_H + i * ROW_H;
            // Uses the same row bounds as the click handler, and disabled rows never highlight.
            boolean hov = !r.off && mouseX >= x && mouseX < x + cardW
                    && mouseY >= ry && mouseY < ry + ROW_H;
            if (hov) ctx.method_25294(x + 1, ry, x + cardW - 1, ry + ROW_H, 0x22D4AA70);
            // Hovered icons draw at full alpha; the rest use the row's alpha.
            ActionIcons.button(ctx, x + 3, ry + 1, r.pal, hov, r.icon, hov ? 1.0f : r.alpha);
            ctx.method_51433(tr, r.label, x + 27, ry + 7,
                    r.off ? TT_DIM : (hov ? TT_TITLE : TT_TEXT), false);
            // The hint is right-aligned 5 px in from the card's right edge.
            if (!r.hint.isEmpty())
                ctx.method_51433(tr, r.hint, x + cardW - 5 - tr.method_1727(r.hint),
                        ry + 7, r.hintColor, false);
        }

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /** The header close button only. */
    private boolean overClose(double mx, double my) {
        // An 11 by 12 px box in the header's top-right corner, over the × glyph.
        return mx >= cardX + cardW - 13 && mx < cardX + cardW - 2
                && my >= cardY + 2 && my < cardY + 14;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons go to the default handling.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        if (overClose(mouseX, mouseY)) { this.method_25419(); return true; }
        // Rows are rebuilt, so the clicked row reflects current state, while positions come from
        // the last render.
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            int ry = cardY + HEAD_H + i * ROW_H;
            if (mouseX >= cardX && mouseX < cardX + cardW && mouseY >= ry && mouseY < ry + ROW_H) {
                Row row = rows.get(i);
                // A click on a disabled row is consumed without closing the card.
                if (row.off) return true;
                // The card closes first, then the row's callback or the rob/carry fallback runs.
                this.method_25419();
                if (row.run != null) row.run.run();
                else if (row.rob) PlayerActions.rob(target);
                else PlayerActions.carry(target);
                return true;
            }
        }
        // Clicks outside the card fall through to the default handling.
        return super.method_25402(mouseX, mouseY, button);
    }
}
