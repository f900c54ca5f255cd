/*
 * Shows a companion's action card near the screen centre and turns a click into a
 * CompanionsNet.act request. rows() rebuilds the row list from the card's flags and mode on every
 * frame and click. render stores the computed layout in cardX, cardY, cardW and cardH, and mouse
 * clicks, overClose and demoRow hit-test against that stored layout. Each tick copies the live
 * state of the movement keys into their bindings and closes the card when the player is gone or
 * too far away.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.network.CompanionsNet;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_746;

/**
 * Open-world pet menu: a card with the companion's name as title, then one row
 * per action with an icon and a short hint on the right. Disabled rows are dimmed
 * and ignore clicks. The card closes once the player is more than four blocks
 * from where it was opened.
 */
public class PetActionMenu extends class_437 {
    /**
     * Closing needs a distance strictly greater than this, so exactly 4.0 keeps the card open.
     */
    private static final double CLOSE_DISTANCE = 4.0;

    /**
     * The panel colours match OblikTooltip's values, so the card looks like the tooltips; TT_DIM
     * marks disabled labels and BREED_GRAY the title suffix in the header.
     */
    private static final int TT_BG     = 0xF0201510;
    private static final int TT_BORDER = 0xFF533B2A;
    private static final int TT_TITLE  = 0xFFD4AA70;
    private static final int TT_TEXT   = 0xFFBBAA88;
    private static final int TT_GRAY   = 0xFF8A7A60;
    private static final int TT_RED    = 0xFFC06060;
    private static final int TT_DIM    = 0xFF6B5B4B;
    private static final int BREED_GRAY = 0xFFAAAAAA;

    /**
     * Example: four rows give cardH = 19 + 4*21 + 2 = 105.
     */
    private static final int HEAD_H = 19, ROW_H = 21, MIN_W = 118;

    /**
     * Rows with off set are drawn dim, never highlight, and swallow clicks. action is the byte
     * passed to CompanionsNet.act.
     */
    private record Row(class_2960 icon, String label, String hint, int hintColor, boolean off, byte action) {}

    private static final class_2960 PAW = class_2960.method_60655("votiveoblik", "textures/gui/pets_icon.png");
    private static final class_2960 WAIT = class_2960.method_60655("votiveoblik", "textures/gui/pets/card_wait.png");
    private static final class_2960 HOME = class_2960.method_60655("votiveoblik", "textures/gui/pets/card_home.png");
    private static final class_2960 HEART = class_2960.method_60655("votiveoblik", "textures/gui/pets/card_heart.png");
    private static final class_2960 SHOULDER = class_2960.method_60655("votiveoblik", "textures/gui/pets/card_cat.png");

    // Forced cursor position for demos; -1 means the real mouse is used.
    public static int demoMouseX = -1, demoMouseY = -1;

    private final CompanionsNet.Card card;
    /**
     * Fixed at construction from the card's coordinates; the tick distance check measures from
     * here, not from the companion's later position.
     */
    private final class_243 at;
    /**
     * Written by each render and read by clicks and demoRow, so hit tests always use the last
     * frame's layout.
     */
    private int cardX, cardY, cardW, cardH;

    public PetActionMenu(CompanionsNet.Card card) {
        super(class_2561.method_43470("Питомец"));
        this.card = card;
        this.at = new class_243(card.x(), card.y(), card.z());
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Seven option key bindings are captured at init for the tick to poll.
        class_315 o = field_22787.field_1690;
        movementKeys = new class_304[] { o.field_1894, o.field_1881, o.field_1913, o.field_1849,
                o.field_1903, o.field_1832, o.field_1867 };
    }

    /**
     * Starts empty, so a tick before init loops over nothing.
     */
    private class_304[] movementKeys = new class_304[0];

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The inventory key closes the card as well as Escape.
        if (field_22787.field_1690.field_1822.method_1417(keyCode, scanCode)) {
            // Returning true consumes the key so super does not act on it too; every other key,
            // Escape included, goes to super.
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    // No background and no blur: the world stays visible behind the card.
    @Override
    protected void method_57734(float delta) {}

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {}

    // Movement keys stay live while the card is open, so the player can walk away from it.
    @Override
    public void method_25393() {
        super.method_25393();
        // Window handle used to poll physical key state directly.
        long handle = field_22787.method_22683().method_4490();
        for (class_304 k : movementKeys) {
            class_3675.class_306 key = KeyBindingHelper.getBoundKeyOf(k);
            // Only bindings passing both checks are polled. Their pressed state is set each tick
            // from whether the key is physically held in the window.
            if (key.method_1442() != class_3675.class_307.field_1672
                    && key.method_1444() != class_3675.field_16237.method_1444())
                k.method_23481(class_3675.method_15987(handle, key.method_1444()));
        }
        class_746 me = field_22787.field_1724;
        // A missing player also closes the card.
        if (me == null || me.method_19538().method_1022(at) > CLOSE_DISTANCE) method_25419();
    }

    /** Rows for the current card, built from the companion's flags and mode. */
    private List<Row> rows() {
        // Row order is follow, wait, home, settle, then carry/shoulder or drop, then pet last.
        List<Row> out = new ArrayList<>(6);
        int f = card.flags();
        // Only the owner sees the follow, wait and home rows; other players get just the carry
        // rows and pet.
        if ((f & CompanionsNet.CARD_OWNER) != 0) {
            // Follow is disabled with a grey hint in mode 1 and with a red hint when the party is
            // full; otherwise it is enabled without a hint.
            if (card.mode() == 1) {
                out.add(new Row(PAW, "За мной", "рядом", TT_GRAY, true, CompanionsNet.ACT_WITH));
            } else if ((f & CompanionsNet.CARD_PARTY_FULL) != 0) {
                out.add(new Row(PAW, "За мной", "свита полна", TT_RED, true, CompanionsNet.ACT_WITH));
            } else {
                out.add(new Row(PAW, "За мной", "", TT_GRAY, false, CompanionsNet.ACT_WITH));
            }
            // Wait is disabled, with a hint, only while the mode is 3.
            out.add(new Row(WAIT, "Ждать здесь",
                    card.mode() == 3 ? "ждёт" : "", TT_GRAY,
                    card.mode() == 3,
                    CompanionsNet.ACT_WAIT));
            // "Settle here" is offered only where it differs from the current home.
            boolean hasHome = (f & CompanionsNet.CARD_HOME) != 0;
            // The home row exists only with CARD_HOME; it is disabled in mode 2 and otherwise
            // shows the home name as its hint.
            if (hasHome) {
                out.add(new Row(HOME, "Домой",
                        card.mode() == 2 ? "дома" : card.home(), TT_GRAY,
                        card.mode() == 2,
                        CompanionsNet.ACT_HOME));
            }
            boolean canHere = (f & CompanionsNet.CARD_SETHOME) != 0;
            // Cases: with CARD_SETHOME set and no home, or here differing from home, settling is
            // enabled. With CARD_SETHOME clear and no home, a red disabled row appears. With a
            // home and either CARD_SETHOME clear or here equal to home, the row is omitted.
            if (canHere && (!hasHome || !card.here().equals(card.home()))) {
                out.add(new Row(HOME, "Поселить здесь",
                        card.here().isEmpty()?"":card.here(), TT_GRAY,
                         false, CompanionsNet.ACT_SETHOME));
            } else if (!hasHome) {
                out.add(new Row(HOME, "Поселить здесь",
                        "не свой приват", TT_RED, true, CompanionsNet.ACT_SETHOME));
            }
        }
        boolean onMe = (f & CompanionsNet.CARD_ON_ME) != 0;
        boolean onOther = (f & CompanionsNet.CARD_ON_OTHER) != 0;
        boolean busy = (f & CompanionsNet.CARD_HANDS_BUSY) != 0;
        if (onMe) {
            // While the companion is on this player, only the drop row is offered and the carry
            // and shoulder rows are hidden.
            out.add(new Row(ActionIcons.CARRY, "Опустить", "", TT_GRAY, false, CompanionsNet.ACT_DROP));
        } else {
            // Being on another player takes priority over busy hands; a row is disabled exactly
            // when a reason is shown.
            String why = onOther?"у другого":busy?"руки заняты":"";
            if ((f & CompanionsNet.CARD_ARMS) != 0)
                out.add(new Row(ActionIcons.CARRY, "Взять на руки",
                        why, TT_RED, !why.isEmpty(), CompanionsNet.ACT_ARMS));
            if ((f & CompanionsNet.CARD_SHOULDER) != 0)
                out.add(new Row(SHOULDER, "На плечо",
                        why, TT_RED, !why.isEmpty(), CompanionsNet.ACT_SHOULDER));
        }
        // Pet is always enabled and always last.
        out.add(new Row(HEART, "Погладить", "", TT_GRAY, false, CompanionsNet.ACT_PET));
        return out;
    }

    private class_2561 header() {
        // A blank name shows the title alone. A distinct name gets the title appended in grey
        // after two spaces, for example "Rex  Wolf"; a name equal to the title shows once.
        String name = card.name().isBlank() ? card.title() : card.name();
        class_2561 head = class_2561.method_43470(name).method_54663(TT_TITLE);
        if (!card.name().isBlank() && !card.name().equals(card.title()))
            head = head.method_27661().method_10852(class_2561.method_43470("  " + card.title()).method_54663(BREED_GRAY));
        return head;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // A demo position replaces both coordinates, so hover and the close mark follow the forced
        // cursor.
        if (demoMouseX >= 0) { mouseX = demoMouseX; mouseY = demoMouseY; }
        class_327 tr = this.field_22793;
        List<Row> rows = rows();
        class_2561 head = header();
        // Header width plus 6 for the left margin and 14 for the close mark.
        int w = tr.method_27525(head) + 6 + 14;
        for (Row r : rows)
            w = Math.max(w, 9 + 18 + tr.method_1727(r.label)
                    + (r.hint.isEmpty() ? 0 : 10 + tr.method_1727(r.hint)) + 6);
        cardW = Math.max(w, MIN_W);
        cardH = HEAD_H + rows.size() * ROW_H + 2;
        // The card is anchored to the screen centre, not the mouse: 12 pixels right of it, or
        // flipped to the left when it would pass the right margin. Vertically it is centred with
        // no clamp.
        int cx = this.field_22789 / 2, cy = this.field_22790 / 2;
        cardX = cx + 12;
        if (cardX + cardW > this.field_22789 - 4) cardX = cx - 12 - cardW;
        cardY = cy - cardH / 2;

        int x = cardX, y = cardY;
        ctx.method_25294(x - 1, y - 1, x + cardW + 1, y + cardH + 1, TT_BORDER);
        ctx.method_25294(x, y, x + cardW, y + cardH, TT_BG);
        ctx.method_51439(tr, head, x + 6, y + 5, TT_TITLE, false);
        boolean closeHover = overClose(mouseX, mouseY);
        ctx.method_51439(tr, class_2561.method_43470("×"), x + cardW - 10, y + 4, closeHover ? 0xFFE08888 : TT_GRAY, false);
        // A one-pixel divider three pixels above the first row separates the header.
        ctx.method_25294(x + 3, y + HEAD_H - 3, x + cardW - 3, y + HEAD_H - 2, 0xFF3A2A1E);

        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int ry = y + HEAD_H + i * ROW_H;
            // Disabled rows never highlight; the hover area spans the full card width.
            boolean hover = !r.off && mouseX >= x && mouseX < x + cardW && mouseY >= ry && mouseY < ry + ROW_H;
            if (hover) ctx.method_25294(x + 1, ry, x + cardW - 1, ry + ROW_H, 0x22D4AA70);
            ActionIcons.button(ctx, x + 3, ry + 1, ActionIcons.Pal.NEUTRAL, hover, r.icon,
                    r.off ? 0.35f : hover ? 1.0f : 0.85f);
            ctx.method_51433(tr, r.label, x + 27, ry + 7, r.off ? TT_DIM : hover ? TT_TITLE : TT_TEXT, false);
            if (!r.hint.isEmpty())
                ctx.method_51433(tr, r.hint, x + cardW - 5 - tr.method_1727(r.hint), ry + 7, r.hintColor, false);
        }
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private boolean overClose(double mx, double my) {
        // An 11x12 hit box around the × drawn near the top-right corner.
        return mx >= cardX + cardW - 13 && mx < cardX + cardW - 2 && my >= cardY + 2 && my < cardY + 14;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to super.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        if (overClose(mouseX, mouseY)) { method_25419(); return true; }
        // The click is tested against the layout stored by the last render, so rows must come out
        // in the same order as there.
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            int ry = cardY + HEAD_H + i * ROW_H;
            if (mouseX >= cardX && mouseX < cardX + cardW && mouseY >= ry && mouseY < ry + ROW_H) {
                Row r = rows.get(i);
                if (r.off) return true; // dim means "no"
                // The card closes before the request is sent, with -1 as the third argument.
                method_25419();
                CompanionsNet.act(card.id(), r.action, -1);
                return true;
            }
        }
        // Clicks outside the card fall through to super and do not close it.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25421() { return false; }

    /** Centre of a row, for the demo's forced cursor. */
    public int[] demoRow(String label) {
        // Before the first render the stored layout is all zeros; an unmatched label returns null.
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).label.equals(label))
                return new int[] { cardX + cardW / 2, cardY + HEAD_H + i * ROW_H + ROW_H / 2 };
        return null;
    }

    public static boolean isOpen() {
        return class_310.method_1551().field_1755 instanceof PetActionMenu;
    }
}
