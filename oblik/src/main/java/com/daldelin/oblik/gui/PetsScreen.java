/*
 * Draws a fixed-size companions window and turns clicks, drags, double clicks, the wheel and
 * typing into calls on CompanionsNet. refresh() sorts the pets and mounts in CompanionsNet.State
 * into party slots, one mount slot and titled home-grid rows. layout() turns those rows into y
 * positions that the grid drawing, entryAt() hit testing and the scroll bar all read. Each frame
 * is drawn in layout pixels under one translate-and-scale, and input is mapped back through
 * lx()/ly() before hit testing, so both sides depend on the same ox, oy and ui set in
 * method_25426. The public demo methods reach the same selection, drop, press, scroll and rename
 * paths from outside.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.network.CompanionsNet;

import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * Companions screen on a fixed 392×180 layout: party column with the mount slot,
 * the selected critter's portrait, the scrolling homes grid and the action buttons.
 * All coordinates are layout pixels, scaled as a whole by an integer physical factor.
 */
public final class PetsScreen extends class_437 {

    /**
     * Layout size in layout pixels. The window texture is drawn at exactly this size, and every
     * hit rectangle below is measured in the same space.
     */
    private static final int W = 392;
    private static final int H = 180;

    // ── party column — slots x=14, y=32/57/82 ──
    private static final int[] PARTY_Y = {32, 57, 82};
    /**
     * Top of the mount slot. It sits below the third party slot (82 + 22 = 104), and the separator
     * is drawn 5 pixels above it.
     */
    private static final int MOUNT_Y = 113;
    // ── selected — x=144 y=12 104×80 ──
    private static final int BIG_X = 144, BIG_Y = 12;
    /**
     * Frame of the selected entry. The texture is drawn at this size, while the portrait itself
     * uses the smaller BIG_P* rectangle inside it.
     */
    private static final int BIG_W = 104, BIG_H = 80;
    // ── homes — x=258, slots 23px apart, rows 23px apart ──
    private static final int HOME_X = 258, HOME_R = 372;   // scroll track starts at 372
    /**
     * A cell is 22 pixels wide, and cells are placed one CELL_STEP apart, which leaves a 1-pixel
     * gap. Five cells from HOME_X end at 258 + 4·23 + 22 = 372, which is exactly HOME_R.
     */
    private static final int CELL = 22;
    private static final int CELL_STEP = 23;
    /**
     * Unscrolled y of the first grid row. layout() starts from here, and the scroll track begins
     * one pixel above it.
     */
    private static final int HOME_TOP = 32;
    /**
     * Lower edge of the visible grid. maxScroll() measures overflow against it, and the thumb's
     * travel ends here (31 + 98 + 9 = 138).
     */
    private static final int HOME_BOTTOM = 138;
    /**
     * Upper edge of the clip and of grid hit testing. It is two pixels above HOME_TOP so that a
     * separator scrolled just above the first row still shows.
     */
    private static final int HOME_CLIP_TOP = 30;

    /**
     * y of the bottom button strip. Buttons are 18 tall, and glyphs and labels are drawn at y 155.
     */
    private static final int BTN_Y = 150;
    /**
     * Opaque ARGB text colours. The alpha byte is FF, so the colours are never blended.
     */
    private static final int INK_BONE = 0xFFE0D2C2;
    private static final int INK_TEXT = 0xFFCDBFAE;
    private static final int INK_ASH = 0xFF8D7E72;
    private static final int COPPER = 0xFFE39224;
    private static final int COPPER_T = 0xFFF0B45E;

    /**
     * Every GUI texture lives in the "votiveoblik" namespace under textures/gui/.
     */
    private static class_2960 tex(String n) {
        return class_2960.method_60655("votiveoblik", "textures/gui/" + n);
    }

    /**
     * Drawn as a 392×180 source at scale 1, so the texture must have exactly the layout's size.
     */
    private static final class_2960 WINDOW = tex("pets/window.png");
    private static final class_2960 SLOT22 = tex("pets/slot22.png");
    private static final class_2960 SLOT_BIG = tex("pets/slot_big.png");
    private static final class_2960 THUMB = tex("pets/thumb.png");
    /**
     * 32×32 source texture. ghost() draws it faintly in empty party slots and as the fallback pet
     * portrait.
     */
    private static final class_2960 PAW = tex("pets_icon.png");

    // 8×8 pixel glyphs, x = on, . = off, one string per row.
    private static final String[][] MARKS = {
            // 0 paw
            {"........", "..x..x..", "x.x..x.x", "x......x", "..xxxx..",
                    ".xxxxxx.", ".xxxxxx.", "..xxxx.."},
            // 1 home
            {"...xx...", "..xxxx..", ".xxxxxx.", "xxxxxxxx", ".xx..xx.",
                    ".xx..xx.", ".xx..xx.", ".xxxxxx."},
            // 2 wait
            {"xxxxxxxx", ".x....x.", "..x..x..", "...xx...", "...xx...",
                    "..x..x..", ".x.xx.x.", "xxxxxxxx"},
            // 3 pin
            {"..xx....", "..xxxx..", "..xxxxxx", "..xxxx..", "..x.....",
                    "..x.....", "..x.....", ".xxx...."},
            // 4 shoe
            {"..xxxx..", ".xx..xx.", "xx....xx", "x......x", "x......x",
                    "x......x", "xx....xx", "xx....xx"},
            // 5 wheel
            {"..xxxx..", ".xx..xx.", "x.x..x.x", "x..xx..x", "x..xx..x",
                    "x.x..x.x", ".xx..xx.", "..xxxx.."},
            // 6 key
            {"..xxx...", ".x...x..", ".x...x..", "..xxx...", "...x....",
                    "...xxx..", "...x....", "...xx..."},
            // 7 feather
            {"......xx", "....xxx.", "...xxx..", "..xxx...", ".xxx....",
                    ".xx.....", "x.......", "x......."},
            // 8 cross — close
            {"xx....xx", "xxx..xxx", ".xxxxxx.", "..xxxx..", "..xxxx..",
                    ".xxxxxx.", "xxx..xxx", "xx....xx"},
    };
    /**
     * Indices into MARKS. Btn records and the grid row headers refer to glyphs by these numbers.
     */
    private static final int M_PAW = 0, M_HOME = 1, M_WAIT = 2,
            M_PIN = 3, M_SHOE = 4, M_WHEEL = 5, M_KEY = 6, M_FEATHER = 7,
            M_CROSS = 8;

    /**
     * The close button is an 18×18 plate. drawClose() and method_25402 use the same rectangle.
     */
    private static final int CLOSE_X = 362, CLOSE_Y = 10;

    /**
     * Screen shown again by method_25419 and callMount. It may be null.
     */
    private final class_437 parent;
    /**
     * Factor from layout pixels to the coordinates that mouse events and the outer translate use.
     * It is set in method_25426.
     */
    private float ui = 1f;
    /**
     * ox/oy are the top-left corner of the centred layout in screen coordinates. phys is the whole
     * number of framebuffer pixels per layout pixel.
     */
    private int phys = 1, ox, oy;
    /**
     * Entry key of the selection: "p:" or "m:" followed by the id, as built by Entry.key().
     */
    private String selected;
    /**
     * Rows as built by refresh(). Only demoDrag reads this directly; drawing and hit testing go
     * through placed.
     */
    private List<Row> rows = List.of();
    // party slots — pets and active companions, slots may be empty
    private Entry[] party = new Entry[3];
    /**
     * First active non-companion mount. It is shown in the mount slot instead of in a grid group.
     */
    private CompanionsNet.Mount activeMount;
    // drag — grab a cell, carry, drop on the party strip or the home grid
    private Entry pressed;
    /**
     * Layout coordinates of the press. method_25403 measures the drag threshold from here.
     */
    private double pressX, pressY;
    /**
     * Becomes true only after the press has moved more than 3 layout pixels. Until then, releasing
     * the button is just a select.
     */
    private boolean dragging;
    /**
     * Time and key of the last single click, in milliseconds, used to detect a double click on the
     * same entry.
     */
    private long lastClickAt;
    private String lastClickKey;

    /**
     * Caches whether each portrait resource exists, so the resource manager is asked at most once
     * per texture for the life of this screen.
     */
    private final java.util.Map<class_2960, Boolean> texExists = new java.util.HashMap<>();
    private StringBuilder editing; // inline rename text
    /**
     * Id of the pet being renamed, kept apart from the selection so that the rename commits to
     * that pet even if the selection changes.
     */
    private String editingId;

    /**
     * Cells per grid row. addRows splits groups at this size and the draw and hit loops stop at
     * it.
     */
    private static final int ROW_MAX = 5;

    /** A grid row; only the first sub-row of a group has a mark and title. */
    private record Row(int mark, String title, int count, List<Entry> entries) {
        /**
         * Sub-rows created by addRows carry mark -1, so a mark of 0 or more marks the first row of
         * a group.
         */
        boolean head() {
            return mark >= 0;
        }
    }

    /** Layout placement of a row: slot, header and separator line y (-1 when absent). */
    private record Placed(Row row, int slotY, int headY, int lineY) {
    }

    /**
     * Every Entry built here has exactly one of pet and mount set. Entries are rebuilt on each
     * find() call, so they are compared by key(), not by identity.
     */
    private record Entry(CompanionsNet.Pet pet, CompanionsNet.Mount mount) {
        String key() {
            // Prefixes keep pet and mount ids apart, so a pet and a mount with the same id never
            // collide.
            return pet != null ? "p:" + pet.id() : "m:" + mount.id();
        }
    }

    /**
     * refresh() runs before method_25426 sets phys and the offsets. Nothing it calls reads those
     * fields except scrollOffset(), and scrollOffset() is not reached from here.
     */
    public PetsScreen(class_437 parent) {
        super(class_2561.method_43470("Питомцы"));
        this.parent = parent;
        refresh();
    }

    /** Rebuilds party, mount slot and home rows from the current state; keeps the selection if it still exists. */
    public void refresh() {
        // A party size of zero or less in the state is treated as 1.
        int size = Math.max(1, CompanionsNet.State.partySize);
        // The array always has at least three slots, so indexing it by PARTY_Y positions (0..2)
        // stays in range. Only those three slots are ever drawn or hit tested.
        party = new Entry[Math.max(3, size)]; // at least three slots
        activeMount = null;
        // Active companions are held back here and seated only after every pet has claimed its
        // slot.
        java.util.List<CompanionsNet.Mount> withMe = new java.util.ArrayList<>();
        // A TreeMap, so home groups come out ordered by their name.
        java.util.Map<String, List<Entry>> homes = new java.util.TreeMap<>();
        java.util.List<Entry> waiting = new java.util.ArrayList<>();
        java.util.List<Entry> none = new java.util.ArrayList<>();
        java.util.List<Entry> stable = new java.util.ArrayList<>();
        java.util.List<Entry> road = new java.util.ArrayList<>();
        java.util.List<Entry> carts = new java.util.ArrayList<>();
        java.util.List<Entry> comps = new java.util.ArrayList<>();
        // Pet modes as this method reads them: 1 is in the party, 2 is at a home, 3 is waiting,
        // and anything else goes to the homeless group.
        for (CompanionsNet.Pet p : CompanionsNet.State.pets) {
            switch (p.mode()) {
                case 1 -> {
                    Entry e = new Entry(p, null);
                    // A party pet keeps its own slot when that index is in range and still empty.
                    // Otherwise it takes the lowest empty slot, so a second pet claiming slot 1
                    // lands in slot 0 if that is free.
                    if (p.slot() >= 0 && p.slot() < party.length && party[p.slot()] == null) party[p.slot()] = e;
                    else { for (int i = 0; i < party.length; i++) if (party[i] == null) {
                        party[i] = e;
                        break;
                    } }
                }
                // A home pet with a blank home name is grouped under the default title.
                case 2 -> homes.computeIfAbsent(p.home().isBlank() ? "Дом" : p.home(), k -> new java.util.ArrayList<>()).add(new Entry(p, null));
                case 3 -> waiting.add(new Entry(p, null));
                default -> none.add(new Entry(p, null));
            }
        }
        for (CompanionsNet.Mount m : CompanionsNet.State.mounts) {
            // Companions never take the mount slot. Active ones compete for party slots and
            // resting ones are listed in their own group.
            if (m.companion()) {
                // active companions take a party slot
                if (m.active()) withMe.add(m); else comps.add(new Entry(null, m));
                continue;
            }
            // Only the first active ordinary mount gets the slot. Any later active ones are listed
            // in the "on the road" group, and inactive ones are split by kind 1 into carts or
            // otherwise into the stable.
            if (m.active() && activeMount == null) activeMount = m;
            else if (m.active()) road.add(new Entry(null, m));
            else (m.kind() == 1 ? carts : stable).add(new Entry(null, m));
        }
        // Seats each active companion in the lowest empty slot left after the pets. Example: with
        // two pets seated in three slots, the first companion gets the remaining slot and the next
        // one is listed with the companions.
        for (CompanionsNet.Mount m : withMe) {
            int free = -1;
            for (int i = 0; i < party.length && free < 0; i++) if (party[i] == null) free = i;
            if (free >= 0) party[free] = new Entry(null, m);
            else comps.add(new Entry(null, m)); // no free slot — listed with the companions
        }
        // Group order in the grid: home groups by name first, then the fixed groups in this order.
        // An empty list adds no rows, so its title and separator disappear.
        List<Row> r = new java.util.ArrayList<>();
        homes.forEach((name, list) -> addRows(r, 1, name, list));
        addRows(r, 2, "Ждут", waiting);
        addRows(r, 0, "Без дома", none);
        addRows(r, 4, "Конюшня", stable);
        addRows(r, 5, "Повозки", carts);
        addRows(r, 7, "Спутники", comps);
        addRows(r, 5, "В пути", road);
        // placed must be rebuilt before clampScroll(), because maxScroll() reads it. Otherwise a
        // shorter list would keep a stale scroll limit.
        rows = r;
        placed = layout(r);
        clampScroll();
        // The selection survives a refresh while its entry still exists in the state. Otherwise it
        // falls back, in order, to the first party entry, the first pet, the mount-slot mount and
        // the first mount, and stays null when there is nothing at all.
        if (selected == null || find(selected) == null) {
            selected = null;
            for (Entry e : party) if (e != null) {
                selected = e.key();
                break;
            }
            if (selected == null && !CompanionsNet.State.pets.isEmpty()) selected = "p:" + CompanionsNet.State.pets.get(0).id();
            if (selected == null && activeMount != null) selected = "m:" + activeMount.id();
            if (selected == null && !CompanionsNet.State.mounts.isEmpty()) selected = "m:" + CompanionsNet.State.mounts.get(0).id();
        }
    }

    /** A group wraps every {@link #ROW_MAX}; only its first sub-row carries the title. */
    private static void addRows(List<Row> out, int mark, String title, List<Entry> list) {
        // Example: 12 entries give rows of 5, 5 and 2. Only the first row has the mark and title,
        // and all three carry count 12, so the header shows the group total.
        for (int i = 0; i < list.size(); i += ROW_MAX) {
            out.add(new Row(i == 0 ? mark : -1, i == 0 ? title : "", list.size(),
                    list.subList(i, Math.min(list.size(), i + ROW_MAX))));
        }
    }

    // ── layout + scroll ────────────────────────────────────────────────────
    private List<Placed> placed = List.of();
    /**
     * Scroll in unsnapped layout pixels. It stays in 0..maxScroll() through clampScroll() and
     * dragThumb().
     */
    private float scrollPx;
    /**
     * Layout pixels per wheel notch.
     */
    private static final float SCROLL_STEP = 12f;

    /**
     * Example: a first group with one row gives headY 32 and slotY 44, and y becomes 67. A second
     * group then gets lineY 70, headY 74 and slotY 86. Sub-rows without a header add only
     * CELL_STEP.
     */
    private static List<Placed> layout(List<Row> rows) {
        List<Placed> out = new java.util.ArrayList<>();
        int y = HOME_TOP;
        for (Row row : rows) {
            int lineY = -1, headY = -1;
            if (row.head()) {
                if (!out.isEmpty()) {             // separator before every group except the first
                    lineY = y + 3;
                    y += 7;
                }
                headY = y;
                y += 12;
            }
            // headY and lineY stay -1 when absent. drawHomes uses that sign to decide what to draw
            // and where a placement starts.
            out.add(new Placed(row, y, headY, lineY));
            y += CELL_STEP;
        }
        return out;
    }

    /**
     * Overflow of the last cell's bottom edge past HOME_BOTTOM. Example: last slotY 201 gives 201
     * + 22 − 138 = 85. When the content fits, the result is 0, and the scroll bar and list drag
     * are inactive.
     */
    private float maxScroll() {
        return placed.isEmpty() ? 0 : Math.max(0,
                placed.get(placed.size() - 1).slotY() + CELL - HOME_BOTTOM);
    }

    /**
     * Also pulls scrollPx back when refresh() shortens the list.
     */
    private void clampScroll() {
        scrollPx = Math.max(0, Math.min(scrollPx, maxScroll()));
    }

    /** Scroll offset snapped to whole physical pixels. */
    private float scrollOffset() {
        // Snaps so that content moves in whole framebuffer pixels. Example: phys 2 and scrollPx
        // 5.3 give round(10.6) = 11, then 11 / 2 = 5.5 layout pixels.
        return Math.round(scrollPx * phys) / (float) phys;
    }

    /**
     * Overlap test against the clip band 30..139. A row that is only partly inside is still drawn
     * and gets cut by the scissor.
     */
    private static boolean visible(int top, int bottom) {
        return bottom > HOME_CLIP_TOP && top < HOME_BOTTOM + 1;
    }

    /**
     * Looks the key up in the live state and returns null once the entry is gone. Callers treat
     * null as "nothing selected".
     */
    private Entry find(String key) {
        if (key == null) return null;
        for (CompanionsNet.Pet p : CompanionsNet.State.pets)
            if (key.equals("p:" + p.id())) return new Entry(p, null);
        for (CompanionsNet.Mount m : CompanionsNet.State.mounts)
            if (key.equals("m:" + m.id())) return new Entry(null, m);
        return null;
    }

    // Integer physical scale: about one step per 360 framebuffer pixels of height,
    // reduced until the window fits with a small margin.
    @Override
    protected void method_25426() {
        // Example for a 1920×1080 framebuffer: round(1080 / 360) = 3, then 392·3 = 1176 ≤ 1912 and
        // 180·3 = 540 ≤ 1072, so phys stays 3.
        var mc = class_310.method_1551();
        int fbH = mc.method_22683().method_4506();
        int fbW = mc.method_22683().method_4489();
        phys = Math.max(1, Math.round(fbH / 360f));
        while (phys > 1 && (W * phys > fbW - 8 || H * phys > fbH - 8)) phys--;
        // clip() turns a coordinate into framebuffer pixels by multiplying by method_4495, so
        // dividing phys by that value makes each layout pixel exactly phys framebuffer pixels.
        // Example: phys 3 over 2 gives ui 1.5.
        ui = (float) (phys / mc.method_22683().method_4495());
        // Centres the scaled layout. Example: field_22789 640 and W·ui 588 give ox 26.
        ox = Math.round((field_22789 - W * ui) / 2f);
        oy = Math.round((field_22790 - H * ui) / 2f);
    }

    // mouse → layout pixels
    private double lx(double mx) {
        // Inverse of screenX(). Every hit test compares its result against layout rectangles.
        return (mx - ox) / ui;
    }

    private double ly(double my) {
        return (my - oy) / ui;
    }

    /** The game keeps running while the screen is open. */
    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float pt) {
        // Translucent black wash over the whole screen, drawn beneath the window.
        g.method_25294(0, 0, field_22789, field_22790, 0x99000000);
    }

    /** Forced cursor position for scripted demos; -1 uses the real mouse. */
    public static int demoMouseX = -1, demoMouseY = -1;

    /**
     * True while the scroll thumb is being dragged. It is set by a press on the bar and cleared in
     * method_25406.
     */
    private boolean draggingThumb;
    private float thumbGrab; // cursor offset from the thumb top while dragging it

    /**
     * Draw order matters: background, then the window and its sections inside the scaled frame,
     * then the dragged portrait above them. The tooltip is drawn last, outside the scale, in
     * screen coordinates.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float pt) {
        // The demo cursor replaces the real one for both hover effects and the tooltip position.
        if (demoMouseX >= 0) {
            mouseX = demoMouseX;
            mouseY = demoMouseY;
        }
        method_25420(g, mouseX, mouseY, pt);
        double mx = lx(mouseX), my = ly(mouseY);

        // One push, translate and scale maps every later draw from layout pixels to the screen. It
        // is popped only after the dragged portrait is drawn.
        g.method_51448().method_22903();
        g.method_51448().method_46416(ox, oy, 0);
        g.method_51448().method_22905(ui, ui, 1);
        g.method_25290(WINDOW, 0, 0, 0, 0, W, H, W, H);

        drawParty(g, mx, my);
        drawSelected(g);
        drawHomes(g, mx, my);
        drawButtons(g, mx, my);
        drawClose(g, mx, my);

        // dragged portrait follows the cursor, above everything else
        if (dragging && pressed != null) {
            g.method_51448().method_22903();
            // Z 400 lifts the dragged portrait above the portraits and items drawn in the
            // sections.
            g.method_51448().method_46416(0, 0, 400);
            RenderSystem.enableBlend();
            g.method_51422(1, 1, 1, 0.85f);
            // The −11 offset centres the 22-pixel portrait on the cursor. Alpha 0.85 is reset to 1
            // right after.
            drawPortrait(g, pressed, (int) mx - 11, (int) my - 11, CELL);
            g.method_51422(1, 1, 1, 1);
            g.method_51448().method_22909();
        }
        g.method_51448().method_22909();
        // Receives both the raw mouse position, for placing the tooltip, and the layout position,
        // for hit tests.
        drawTooltip(g, mouseX, mouseY, mx, my);
    }

    // ── party column ───────────────────────────────────────────────────────

    private void drawParty(class_332 g, double mx, double my) {
        // The count covers every slot in the array, so it can include entries beyond the three
        // drawn slots.
        int count = 0;
        for (Entry e : party) if (e != null) count++;
        // plaque() returns its right edge, so the "n of m" text always follows the caption's
        // width.
        var end = plaque(g, 12, 10, "Свита");
        text(g, count + " из " + Math.max(1, CompanionsNet.State.partySize), end + 6, 10 + 5, INK_TEXT);
        // Only as many slots as PARTY_Y has are drawn, even when the party array is longer.
        for (int i = 0; i < PARTY_Y.length; i++) {
            int y = PARTY_Y[i];
            Entry e = party[i];
            g.method_25290(SLOT22, 14, y, 0, 0, 22, 22, 22, 22);
            if (e != null) {
                drawPortrait(g, e, 14 + 3, y + 3, 16);
                boolean sel = e.key().equals(selected);
                if (sel) cellOutline(g, 14, y, 22, COPPER);
                String name = e.pet() != null ? e.pet().name() : e.mount().title();
                String state = e.pet() != null ? e.pet().state() : mountState(e.mount());
                text(g, trim(name, 78), 14 + 27, y + 3, sel ? COPPER_T : INK_BONE);
                text(g, state, 14 + 27, y + 3 + 10, INK_ASH);
            } else {
                ghost(g, PAW, 14 + 3, y + 3, 16);
            }
            // A valid drop target gets the dashed outline while the cursor is over the whole
            // 106-pixel row, not just the cell.
            if (dragging && pressed != null && dropsParty(pressed, i) && inRect(mx, my, 14, y, 106, 22)) {
                dashed(g, 14, y, 22, 22);
            }
        }
        // separator, then the mount slot
        g.method_25294(14, MOUNT_Y - 5, 14 + 106, MOUNT_Y - 4, 0x608D7E72);
        drawMountSlot(g, mx, my, MOUNT_Y, activeMount, class_1802.field_8175, "Ездовой");
    }

    /** Pets drop on any party slot; a resting companion only on an empty one. */
    private boolean dropsParty(Entry e, int slot) {
        // Pets are accepted on any slot, including occupied ones; the drop sends the slot index to
        // CompanionsNet. Ordinary mounts are never accepted here.
        if (e.pet() != null) return true;
        return e.mount().companion() && !e.mount().active() && party[slot] == null;
    }

    /**
     * The ghost item and label fill the slot when it is empty. The drop highlight appears only for
     * a dragged ordinary mount that callsMount() says would change something.
     */
    private void drawMountSlot(class_332 g, double mx, double my, int y, CompanionsNet.Mount m,
                                class_1792 ghost, String label) {
        g.method_25290(SLOT22, 14, y, 0, 0, 22, 22, 22, 22);
        if (m != null) {
            Entry e = new Entry(null, m);
            drawPortrait(g, e, 14 + 3, y + 3, 16);
            boolean sel = e.key().equals(selected);
            if (sel) cellOutline(g, 14, y, 22, COPPER);
            text(g, trim(m.title(), 78), 14 + 27, y + 3, sel ? COPPER_T : INK_BONE);
            text(g, mountState(m), 14 + 27, y + 3 + 10, INK_ASH);
        } else {
            // The empty slot shows the given item at 25% alpha, then resets the colour so later
            // draws are opaque.
            g.method_51448().method_22903();
            g.method_51448().method_46416(14 + 3, y + 3, 0);
            RenderSystem.enableBlend();
            g.method_51422(1, 1, 1, 0.25f);
            g.method_51427(new class_1799(ghost), 0, 0);
            g.method_51422(1, 1, 1, 1);
            g.method_51448().method_22909();
            text(g, label, 14 + 27, y + 3 + 5, INK_ASH);
        }
        if (dragging && pressed != null && pressed.mount() != null && !pressed.mount().companion()
                && callsMount(pressed.mount()) && inRect(mx, my, 14, y, 106, 22)) {
            dashed(g, 14, y, 22, 22);
        }
    }

    // ── selected entry ─────────────────────────────────────────────────────

    private void drawSelected(class_332 g) {
        // The frame is always drawn. The hint text appears only when no entry is selected and
        // there are no pets at all.
        g.method_25290(SLOT_BIG, BIG_X, BIG_Y, 0, 0, BIG_W, BIG_H, BIG_W, BIG_H);
        Entry e = find(selected);
        if (e == null) {
            if (CompanionsNet.State.pets.isEmpty()) {
                center(g, "Питомцев пока нет", BIG_X + BIG_W / 2, 38, INK_BONE);
                center(g, "Кошек и собак", BIG_X + BIG_W / 2, 38 + 16, INK_ASH);
                center(g, "заводят в лавке", BIG_X + BIG_W / 2, 38 + 26, INK_ASH);
                center(g, "на сайте", BIG_X + BIG_W / 2, 38 + 36, INK_ASH);
            }
            return;
        }
        drawBig(g, e);
        String name = e.pet() != null ? e.pet().name() : e.mount().title();
        String sub = e.pet() != null ? e.pet().title() : mountKind(e.mount());
        // Pets show their home, or the homeless text when the home name is blank. Mounts show
        // mountState() instead.
        String home = e.pet() == null ? mountState(e.mount())
                : e.pet().home().isBlank() ? "без дома"
                : "дом: " + e.pet().home();
        // nameplate; clicking it starts the rename
        if (editing != null && e.pet() != null && e.pet().id().equals(editingId)) {
            // The caret alternates every 500 ms, using the wall clock rather than frame count.
            boolean caret = (System.currentTimeMillis() / 500) % 2 == 0;
            String label = editing + (caret ? "_" : " ");
            // The edit plate grows with the text and is never narrower than 70 pixels.
            int w = Math.max(70, field_22793.method_1727(label) + 14);
            int x = BIG_X + BIG_W / 2 - w / 2, y = BIG_Y + BIG_H + 4;
            profile(g, x, y, w, 18, true, false);
            g.method_51433(field_22793, label, x + (w - field_22793.method_1727(label)) / 2, y + 5, COPPER_T, true);
        } else {
            // The plate is centred under the portrait frame, 4 pixels below it. The click
            // rectangle for starting a rename covers this area.
            nameplate(g, BIG_X + BIG_W / 2, BIG_Y + BIG_H + 4, name);
        }
        center(g, trim(sub, 120), BIG_X + BIG_W / 2, BIG_Y + BIG_H + 4 + 22, INK_TEXT);
        // home line, highlighted while hovered (clicking toggles roaming)
        var homeC = roamHover ? COPPER_T : INK_ASH;
        // roamHover is updated in drawTooltip(), which runs after this method, so the highlight
        // uses the value from the previous frame.
        center(g, trim(home, 120), BIG_X + BIG_W / 2, BIG_Y + BIG_H + 4 + 33, homeC);
    }

    // ── home grid ──────────────────────────────────────────────────────────

    private void drawHomes(class_332 g, double mx, double my) {
        // The caption plaque sits outside the clip, so scrolling never moves it.
        plaque(g, 256, 10, "Дома");
        // Uses the snapped offset so that drawing and entryAt() agree on where each cell is.
        float off = scrollOffset();
        // Clip band from x 256 to 374 and y 30 to 139, slightly wider than the cells so that cell
        // edges are not cut.
        clip(g, HOME_X - 2, HOME_CLIP_TOP, HOME_R + 2, HOME_BOTTOM + 1);
        // Content is shifted up by the offset while the clip stays fixed.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -off, 0);

        for (Placed p : placed) {
            Row row = p.row();
            // Highest drawn y of the placement: its separator if present, else its header, else
            // the cell row.
            int top = p.lineY() >= 0 ? p.lineY() : p.headY() >= 0 ? p.headY() : p.slotY();
            // Skips placements entirely outside the band. Example: offset 20 and slotY 44 with no
            // header give top 24 and bottom 46, which overlaps 30..139, so the row is drawn and
            // clipped.
            if (!visible(Math.round(top - off), Math.round(p.slotY() + CELL - off))) continue;
            if (p.lineY() >= 0) {
                g.method_25294(HOME_X, p.lineY(), HOME_R, p.lineY() + 1, 0x708D7E72);
            }
            if (p.headY() >= 0) {
                // Right-aligns the group count at HOME_R. The title is trimmed to fit between the
                // 11-pixel mark column and the count with a 4-pixel gap.
                String n = String.valueOf(row.count());
                int nw = field_22793.method_1727(n);
                mark(g, row.mark(), HOME_X, p.headY() + 1, INK_ASH);
                text(g, trim(row.title(), 101 - nw - 4), HOME_X + 11, p.headY() + 1, INK_BONE);
                text(g, n, HOME_R - nw, p.headY() + 1, INK_ASH);
            }
            // The j < ROW_MAX bound matches entryAt(), so hit cells and drawn cells line up.
            for (int j = 0; j < row.entries().size() && j < ROW_MAX; j++) {
                Entry e = row.entries().get(j);
                int x = HOME_X + j * CELL_STEP;
                g.method_25290(SLOT22, x, p.slotY(), 0, 0, 22, 22, 22, 22);
                // the dragged entry leaves its cell empty
                boolean lifted = dragging && pressed != null && pressed.key().equals(e.key());
                // The lifted cell still shows its slot frame and selection outline; only the
                // portrait moves to the cursor.
                if (!lifted) drawPortrait(g, e, x + 3, p.slotY() + 3, 16);
                if (e.key().equals(selected)) cellOutline(g, x, p.slotY(), CELL, COPPER);
            }
        }
        // Pop before unclip, so the scissor still covers every scrolled draw.
        g.method_51448().method_22909();
        unclip(g);

        // The drop outline covers the whole homes panel from x 254 to 376 and y 28 to 140, not a
        // single cell.
        boolean dropHome = dragging && pressed != null && dropsHome(pressed, mx, my);
        if (dropHome) {
            outline(g, 254, 28, 122, 112, 0x80E39224);
        }
        // scroll track and thumb
        g.method_25294(HOME_R + 6, HOME_TOP - 1, HOME_R + 7, HOME_BOTTOM, 0xFF2A2522);
        // Three 1-pixel columns form a bevelled track from y 31 to 138, one pixel above HOME_TOP.
        g.method_25294(HOME_R + 5, HOME_TOP - 1, HOME_R + 6, HOME_BOTTOM, 0xFF1A1211);
        g.method_25294(HOME_R + 7, HOME_TOP - 1, HOME_R + 8, HOME_BOTTOM, 0xFF3C322B);
        // The 9×9 thumb is centred on the track, which is 13 pixels wide starting at HOME_R.
        g.method_25290(THUMB, HOME_R + 2, thumbY(), 0, 0, 9, 9, 9, 9);
    }

    private int thumbY() {
        float max = maxScroll();
        // The thumb travels 98 pixels, the track height 107 minus the thumb's 9. Example: scrollPx
        // half of maxScroll puts its top at 31 + 49 = 80. With nothing to scroll it rests at the
        // top.
        return HOME_TOP - 1 + (max <= 0 ? 0 : Math.round(98 * Math.min(1f, scrollPx / max)));
    }

    /** Moves the thumb with the cursor; clamps to the ends. */
    private void dragThumb(double my) {
        // thumbGrab keeps the cursor at the same point on the thumb. Example: grab 4.5 and cursor
        // y 84.5 give (84.5 − 31 − 4.5) / 98 = 0.5, which is half of maxScroll().
        float f = (float) ((my - (HOME_TOP - 1) - thumbGrab) / 98.0);
        scrollPx = Math.max(0f, Math.min(1f, f)) * maxScroll();
    }

    /**
     * The hover test uses the same rectangle as the press handler, so the highlight shows exactly
     * where a click closes.
     */
    private void drawClose(class_332 g, double mx, double my) {
        boolean hover = inRect(mx, my, CLOSE_X, CLOSE_Y, 18, 18);
        profile(g, CLOSE_X, CLOSE_Y, 18, 18, hover, false);
        mark(g, M_CROSS, CLOSE_X + 5, CLOSE_Y + 5, hover ? COPPER_T : INK_ASH);
    }

    // ── bottom buttons ─────────────────────────────────────────────────────

    private record Btn(String label, int mark, int act) {
    }

    // act ids: 0 party, 1 home, 2 wait, 3 set home here, 4 call, 5 stable/release, 6 carriage access
    private static final List<Btn> PET_BTNS = List.of(new Btn("Рядом", M_PAW, 0), new Btn("Домой", M_HOME, 1),
            new Btn("Ждать", M_WAIT, 2), new Btn("Дом здесь", M_PIN, 3));
    /**
     * Ordinary mounts get only call and send back. Act 6 is added for carriages.
     */
    private static final List<Btn> MOUNT_BTNS = List.of(new Btn("Подать", M_WHEEL, 4),
            new Btn("В конюшню", M_SHOE, 5));

    /**
     * Carriages reuse the two mount buttons and add access.
     */
    private static final List<Btn> CARRIAGE_BTNS = List.of(MOUNT_BTNS.get(0), MOUNT_BTNS.get(1),
            new Btn("Доступ", M_KEY, 6));
    /**
     * Companions reuse act ids 4 and 5, so press() calls or dismisses them through the mount path.
     */
    private static final List<Btn> COMP_BTNS = List.of(new Btn("Рядом", M_PAW, 4),
            new Btn("Отпустить", M_HOME, 5));
    /**
     * Written by drawTooltip() every frame and read by drawSelected().
     */
    private boolean roamHover;
    /** Large portrait area. */
    private static final int BIG_PX = 151, BIG_PY = 18, BIG_PW = 90, BIG_PH = 68;

    /** Button set for the selected entry: pet, companion, carriage or plain mount. */
    private List<Btn> buttons() {
        // With nothing selected, or with a pet selected, the pet set is shown; buttonEnabled()
        // then greys it out when the selection is empty.
        Entry e = find(selected);
        if (e != null && e.pet() == null) {
            if (e.mount().companion()) return COMP_BTNS;
            return carriage(e.mount()) ? CARRIAGE_BTNS : MOUNT_BTNS;
        }
        return PET_BTNS;
    }

    /**
     * Splits 366 pixels between n buttons with 6-pixel gaps. Example: four buttons are 87 wide at
     * x 12, 105, 198 and 291, and the last ends at 378.
     */
    private static int btnW(int n) {
        return (366 - 6 * (n - 1)) / n;
    }

    /**
     * Shared by drawing, clicking, tooltips and demo hover, so all four agree on button positions.
     */
    private static int btnX(int i, int n) {
        return 12 + i * (btnW(n) + 6);
    }

    private void drawButtons(class_332 g, double mx, double my) {
        List<Btn> bs = buttons();
        int w = btnW(bs.size());
        for (int i = 0; i < bs.size(); i++) {
            Btn b = bs.get(i);
            int x = btnX(i, bs.size());
            boolean enabled = buttonEnabled(b);
            boolean active = buttonActive(b);
            // Disabled buttons never show hover.
            boolean hover = enabled && inRect(mx, my, x, BTN_Y, w, 18);
            profile(g, x, BTN_Y, w, 18, active, hover);
            // glyph and label centred as one group
            int tw = field_22793.method_1727(b.label());
            // Glyph and label are centred as one unit: 8 pixels of glyph plus a 5-pixel gap makes
            // the 13.
            int gx = x + (w - (13 + tw)) / 2;
            int color = active ? COPPER_T : enabled ? INK_TEXT : 0xFF6B5B4B;
            mark(g, b.mark(), gx, 155, active ? COPPER_T : enabled ? INK_ASH : 0xFF4A4038);
            g.method_51433(field_22793, b.label(), gx + 13, 155, color, enabled);
        }
    }

    /**
     * Counts every non-null slot against the party size, with the same floor of 1 used in
     * refresh().
     */
    private boolean partyFull() {
        int n = 0;
        for (Entry e : party) if (e != null) n++;
        return n >= Math.max(1, CompanionsNet.State.partySize);
    }

    /**
     * Companion acts: act 4 is enabled for an active companion only when shoulder() is true, and
     * for a resting one only when the party has room. Any other act needs the companion to be
     * active.
     */
    private boolean buttonEnabled(Btn b) {
        Entry e = find(selected);
        if (e == null) return false;
        if (e.mount() != null) {
            CompanionsNet.Mount m = e.mount();
            if (m.companion()) {
                return switch (b.act()) {
                    case 4 -> m.active() ? m.shoulder() : !partyFull();
                    default -> m.active();   // release only an active companion
                    };
                }
            boolean carr = carriage(m);
            return switch (b.act()) {
                // Ordinary mounts: call is enabled for any carriage or for any inactive mount,
                // send back only when active, and access always.
                case 4 -> carr || !m.active();
                case 5 -> m.active();
                default -> true;
                };
        }
        CompanionsNet.Pet p = e.pet();
        return switch (b.act()) {
            // Pets: joining needs a pet that is not in the party and a party with room; waiting
            // needs a pet in the party. Act 3 depends only on canHomeHere from the state.
            case 0 -> p.mode() != 1 && !partyFull();
            // A pet in mode 0 can be sent home only when it has a home name; a pet already in mode
            // 2 cannot.
            case 1 -> p.mode() != 2
                    && (p.mode() != 0 || !p.home().isBlank());
            case 2 -> p.mode() == 1;
            default -> CompanionsNet.State.canHomeHere;
            };
    }

    /** Lit when the entry is already in the state the button asks for. */
    private boolean buttonActive(Btn b) {
        // Pet buttons 0, 1 and 2 light when the mode is already 1, 2 or 3. For mounts, only the
        // call button lights, when the mount is active and not on the shoulder.
        Entry e = find(selected);
        if (e == null) return false;
        if (e.mount() != null) {
            return b.act() == 4 && e.mount().active() && !e.mount().shoulder();
        }
        int m = e.pet().mode();
        return (b.act() == 0 && m == 1)
                || (b.act() == 1 && m == 2)
                || (b.act() == 2 && m == 3);
    }

    /** Carriages are mounts whose id carries a "carriage:" prefix and a model. */
    private static boolean carriage(CompanionsNet.Mount m) {
        // Only the prefix is checked; carriageModel() reads the part after it.
        return m.id().startsWith("carriage:");
    }

    /**
     * Example: "carriage:cart_small" gives "cart_small", and a bare "carriage:" gives an empty
     * string.
     */
    private static String carriageModel(CompanionsNet.Mount m) {
        String[] s = m.id().split(":");
        return s.length > 1 ? s[1] : "";
    }

    /**
     * A carriage model equal to "dilizhans" or containing "cart" picks a specific name; any other
     * model gets the generic carriage name.
     */
    private static String mountKind(CompanionsNet.Mount m) {
        if (m.companion()) return "Спутник";
        if (!carriage(m)) return m.kind() == 1 ? "Повозка" : "Ездовой";
        String model = carriageModel(m);
        if (model.equals("dilizhans")) return "Карета";
        return model.contains("cart") ? "Телега" : "Повозка";
    }

    /**
     * Returns a non-empty literal on every path, which drawTooltip() relies on when it capitalises
     * the first character.
     */
    private static String mountState(CompanionsNet.Mount m) {
        if (m.companion()) return m.shoulder() ? "на плече" : m.active() ? "рядом" : "отдыхает";
        return !m.active() ? "в конюшне" : m.kind() == 1 ? "на дороге" : "под седлом";
    }

    /** Calls the mount; calling a carriage also closes this screen. */
    private void callMount(CompanionsNet.Mount m) {
        // Sends the call first. For a carriage it then leaves this screen, going to the parent
        // when there is one.
        CompanionsNet.mount(m.id(), true);
        if (carriage(m) && field_22787 != null) {
            if (parent != null) {
                field_22787.method_1507(parent);
                parent.method_25419();
            } else field_22787.method_1507(null);
        }
    }

    /** Whether calling this mount would change anything. */
    private boolean callsMount(CompanionsNet.Mount m) {
        // The companion rule mirrors buttonEnabled() for act 4. A non-companion mount counts when
        // it is inactive, or when it is a carriage other than the one in the mount slot.
        if (m.companion()) return m.active() ? m.shoulder() : !partyFull();
        // a carriage can be called again unless it is the one in the mount slot
        return !m.active() || (carriage(m) && (activeMount == null || !activeMount.id().equals(m.id())));
    }

    /** Whether dropping the entry over the homes area sends it home (or to the stable). */
    private boolean dropsHome(Entry e, double mx, double my) {
        // Accepts a slightly larger box than the cells: x 254..383 and y 28..139, which reaches
        // the scroll bar.
        if (mx < HOME_X - 4 || mx >= HOME_R + 12 || my < HOME_TOP - 4 || my >= HOME_BOTTOM + 2) return false;
        Entry at = entryAt(mx, my);
        // Releasing over the entry's own cell does nothing, so a short drag inside the grid never
        // sends a pet home again.
        if (at != null && at.key().equals(e.key())) return false;               // dropped on itself
        // Only an active mount can be sent back. For pets, one in the party always qualifies, and
        // a waiting or homeless pet qualifies only when it has a home name.
        if (e.mount() != null) return e.mount().active();
        int mode = e.pet().mode();
        return mode == 1
                || ((mode == 3 || mode == 0)
                && !e.pet().home().isBlank());
    }

    /** Whether the cursor is over the selected pet's home line. */
    private boolean overHomeLine(Entry sel, double mx, double my) {
        // Matches the home text drawn at y 129 under the portrait: x 134..258 and y 127..137.
        return sel != null && sel.pet() != null && !sel.pet().home().isBlank()
                && inRect(mx, my, 134, 127, 124, 10);
    }

    private void drawTooltip(class_332 g, int mouseX, int mouseY, double mx, double my) {
        // Computed before the drag check, so the home-line highlight still updates during a drag.
        roamHover = overHomeLine(find(selected), mx, my);
        // No tooltips while dragging.
        if (dragging) return;
        // explain why "Дом здесь" is disabled
        List<Btn> bs = buttons();
        for (int i = 0; i < bs.size(); i++) {
            Btn b = bs.get(i);
            // Shows the reason only when the button is actually disabled and the cursor is over
            // it, then stops so that no other tooltip is drawn.
            if (b.act() == 3 && find(selected) != null && !buttonEnabled(b)
                    && inRect(mx, my, btnX(i, bs.size()), BTN_Y, btnW(bs.size()), 18)) {
                OblikTooltip.render(g, field_22793, List.of(class_2561.method_43470("Дом здесь"),
                        class_2561.method_43470("Только в своём привате")), mouseX, mouseY);
                return;
            }
        }
        // Entries take priority. Without one under the cursor, the nameplate and home-line hints
        // are tried instead.
        Entry e = entryAt(mx, my);
        if (e == null) {
            Entry sel = find(selected);
            // The rename hint is hidden while a rename is already open. The rectangle matches the
            // click area in method_25402.
            if (editing == null && sel != null && sel.pet() != null && inRect(mx, my, BIG_X - 6, BIG_Y + BIG_H + 4, BIG_PW + 26, 18)) {
                OblikTooltip.render(g, field_22793, List.of(class_2561.method_43470("Кличка"),
                        class_2561.method_43470("Щёлкни, чтобы переименовать")), mouseX, mouseY);
            } else if (overHomeLine(sel, mx, my)) {
                boolean roam = sel.pet().roam();
                OblikTooltip.render(g, field_22793, List.of(
                                class_2561.method_43470(roam ? "Бродит по всей земле" : "Бродит рядом с домом"),
                                class_2561.method_43470(roam ? "Щёлкни — держаться у дома" : "Щёлкни — бродить по всей земле")),
                        mouseX, mouseY);
            }
            return;
        }
        // Pet tooltips show the hint text in place of the state whenever the hint is not blank.
        List<class_2561> lines = new java.util.ArrayList<>();
        if (e.pet() != null) {
            CompanionsNet.Pet p = e.pet();
            lines.add(class_2561.method_43470(p.name()));
            lines.add(class_2561.method_43470(p.title()));
            lines.add(class_2561.method_43470(p.hint().isBlank() ? p.state() : p.hint()));
        } else {
            String state = mountState(e.mount());
            lines.add(class_2561.method_43470(e.mount().title()));
            // Capitalises the first letter; mountState() never returns an empty string, so the
            // character access is valid.
            lines.add(class_2561.method_43470(Character.toUpperCase(state.charAt(0)) + state.substring(1)));
        }
        OblikTooltip.render(g, field_22793, lines, mouseX, mouseY);
    }

    /**
     * Checks areas in order: the three drawn party slots, the mount slot, then the visible grid
     * band.
     */
    private Entry entryAt(double mx, double my) {
        for (int i = 0; i < PARTY_Y.length; i++) if (party[i] != null && inRect(mx, my, 14, PARTY_Y[i], 106, 22)) return party[i];
        if (activeMount != null && inRect(mx, my, 14, MOUNT_Y, 106, 22)) return new Entry(null, activeMount);
        // Cells scrolled outside the clip band cannot be hit even though placed still holds them.
        if (my < HOME_CLIP_TOP || my >= HOME_BOTTOM + 1) return null;
        // Adds the snapped offset back to get the unscrolled layout y, the same value drawHomes
        // subtracts.
        double sy = my + scrollOffset();
        for (Placed p : placed) for (int j = 0; j < p.row().entries().size() && j < ROW_MAX; j++)
            if (inRect(mx, sy, HOME_X + j * CELL_STEP, p.slotY(), CELL, CELL)) return p.row().entries().get(j);
        return null;
    }

    // ── input ──────────────────────────────────────────────────────────────
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go to the superclass.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        double mx = lx(mouseX), my = ly(mouseY);

        // Handlers are tried in a fixed order: close, scroll bar, buttons, home line, nameplate,
        // entries, then list drag. The first match consumes the press.
        if (inRect(mx, my, CLOSE_X, CLOSE_Y, 18, 18)) {
            click();
            method_25419();
            return true;
        }
        // The bar rectangle spans x 372..384 and y 31..137 and only reacts when there is something
        // to scroll.
        if (maxScroll() > 0 && inRect(mx, my, HOME_R, HOME_TOP - 1, 13, HOME_BOTTOM - HOME_TOP + 1)) {
            // clicking the bar jumps the thumb under the cursor and starts dragging it
            int ty = thumbY();
            // A press on the thumb keeps its grab point; a press elsewhere on the track uses 4.5,
            // which centres the thumb under the cursor.
            thumbGrab = (my >= ty && my < ty + 9) ? (float) (my - ty) : 4.5f;
            draggingThumb = true;
            dragThumb(my);
            return true;
        }
        List<Btn> bs = buttons();
        for (int i = 0; i < bs.size(); i++) {
            // A disabled button does not consume the press, so it falls through to the later
            // handlers.
            if (inRect(mx, my, btnX(i, bs.size()), BTN_Y, btnW(bs.size()), 18) && buttonEnabled(bs.get(i))) {
                press(bs.get(i));
                return true;
            }
        }

        Entry sel = find(selected);
        // home line toggles roaming
        if (overHomeLine(sel, mx, my)) {
            // Sends a toggle; the flag flips only when the state comes back from CompanionsNet.
            CompanionsNet.act(sel.pet().id(), CompanionsNet.ACT_ROAM, -1);
            click();
            return true;
        }
        // Clicking the nameplate opens the rename with the current name; clicking it again
        // commits.
        if (sel != null && sel.pet() != null && inRect(mx, my, BIG_X - 6, BIG_Y + BIG_H + 4, BIG_PW + 26, 18)) {
            if (editing == null) {
                editing = new StringBuilder(sel.pet().name());
                editingId = sel.pet().id();
            } else commitRename();
            click();
            return true;
        }
        // a click elsewhere commits a pending rename
        if (editing != null) commitRename();

        // A press on an entry selects it and arms both double click and drag.
        Entry e = entryAt(mx, my);
        if (e != null) {
            // double click toggles party / home
            long now = System.currentTimeMillis();
            // A second press on the same key within 320 ms toggles. Clearing lastClickKey stops a
            // third quick click from toggling again.
            if (e.key().equals(lastClickKey) && now - lastClickAt < 320) {
                toggle(e);
                lastClickKey = null;
                return true;
            }
            lastClickKey = e.key();
            lastClickAt = now;
            selected = e.key();
            pressed = e;
            pressX = mx;
            pressY = my;
            dragging = false;
            click();
            return true;
        }
        // anywhere else in the homes area drags the list
        if (maxScroll() > 0 && inRect(mx, my, HOME_X - 2, HOME_CLIP_TOP, 118, 109)) {
            // The list drag area covers the whole homes panel outside the cells, x 256..373 and y
            // 30..138.
            draggingList = true;
            listDragY = my;
            listDragStart = scrollPx;
            return true;
        }
        // Presses on nothing reach the superclass.
        return super.method_25402(mouseX, mouseY, button);
    }

    /** A pressed entry becomes a drag after moving more than 3 layout pixels. */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        // The thumb and list drags take priority over entry drags.
        if (draggingThumb) {
            dragThumb(ly(mouseY));
            return true;
        }
        if (draggingList) {
            // Moving the cursor up scrolls the content down. Example: start 10 and cursor 15
            // pixels higher give 25, before clamping.
            scrollPx = listDragStart + (float) (listDragY - ly(mouseY));
            clampScroll();
            return true;
        }
        // The drag threshold is a Manhattan distance. Example: moving 2 pixels right and 2 down
        // gives 4, which starts the drag.
        if (pressed != null && !dragging) {
            double mx = lx(mouseX), my = ly(mouseY);
            if (Math.abs(mx - pressX) + Math.abs(my - pressY) > 3) dragging = true;
        }
        // Drag events are swallowed while an entry is held.
        return pressed != null || super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // A press that never crossed the threshold only selected; it drops nothing.
        if (pressed != null && dragging) drop(pressed, lx(mouseX), ly(mouseY));
        // All drag state is cleared on any button release.
        pressed = null;
        dragging = false;
        draggingThumb = false;
        draggingList = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Scroll position and cursor y at the start of a list drag.
     */
    private boolean draggingList;
    private double listDragY;
    private float listDragStart;

    /**
     * Drop rules: a pet on a party slot joins the party at that slot, on the homes area goes home;
     * a companion on a free party slot is called; a mount on the mount slot is called,
     * on the homes area is sent to the stable.
     */
    private void drop(Entry e, double mx, double my) {
        // A pet over any drawn party slot joins at that slot index, even when the slot is
        // occupied.
        if (e.pet() != null) {
            for (int i = 0; i < PARTY_Y.length; i++) {
                if (inRect(mx, my, 14, PARTY_Y[i], 106, 22)) {
                    CompanionsNet.act(e.pet().id(), CompanionsNet.ACT_WITH, i);
                    click();
                    return;
                }
            }
            if (dropsHome(e, mx, my)) {
                CompanionsNet.act(e.pet().id(), CompanionsNet.ACT_HOME, -1);
                click();
            }
        } else if (e.mount() != null) {
            if (e.mount().companion()) {
                for (int i = 0; i < PARTY_Y.length; i++) {
                    if (inRect(mx, my, 14, PARTY_Y[i], 106, 22)) {
                        // A companion over a party slot stops here whether or not the slot accepts
                        // it, so it never falls through to the home drop.
                        if (dropsParty(e, i)) callMount(e.mount());
                        return;
                    }
                }
            } else if (inRect(mx, my, 14, MOUNT_Y, 106, 22) && callsMount(e.mount())) {
                // An ordinary mount over the mount slot is called only when callsMount() allows
                // it.
                callMount(e.mount());
                return;
            }
            // Reached for ordinary mounts not dropped on the mount slot, and for companions not
            // dropped on a party slot. Active ones released over the homes panel are sent back.
            if (dropsHome(e, mx, my)) CompanionsNet.mount(e.mount().id(), false);
        }
    }

    /** Double-click action: joins or leaves the party, calls or dismisses a mount. */
    private void toggle(Entry e) {
        // With a full party, double clicks that would add a pet or a resting companion are ignored
        // without the click sound.
        if (e.pet() != null && e.pet().mode() != 1 && partyFull()) return;
        if (e.mount() != null && e.mount().companion() && !e.mount().active() && partyFull()) return;
        click();
        // A pet in the party goes home; any other pet joins with slot −1, leaving slot choice to
        // the receiver.
        if (e.pet() != null) {
            if (e.pet().mode() == 1) CompanionsNet.act(e.pet().id(), CompanionsNet.ACT_HOME, -1);
            else CompanionsNet.act(e.pet().id(), CompanionsNet.ACT_WITH, -1);
        } else if (e.mount().companion()) {
            // Companions toggle between dismissed and called. Ordinary mounts are called if
            // callsMount() allows it and sent back otherwise.
            if (e.mount().active()) CompanionsNet.mount(e.mount().id(), false);
            else callMount(e.mount());
        } else if (callsMount(e.mount())) callMount(e.mount());
        else CompanionsNet.mount(e.mount().id(), false);
    }

    /**
     * Only reached for enabled buttons, from method_25402 and demoPress().
     */
    private void press(Btn b) {
        Entry e = find(selected);
        if (e == null) return;
        click();
        // Mount acts: 4 calls, 5 sends back, and anything else, meaning act 6, requests carriage
        // access. Pet acts 0 to 3 are sent as bytes 1 to 4, matching modes 1, 2 and 3 for the
        // first three.
        if (e.mount() != null) switch (b.act()) {
            case 4 -> callMount(e.mount());
            case 5 -> CompanionsNet.mount(e.mount().id(), false);
            default -> CompanionsNet.carriageAccess(e.mount().id());
        } else CompanionsNet.act(e.pet().id(), (byte) (
                b.act() == 0 ? 1 : b.act() == 1 ? 2 : b.act() == 2 ? 3 : 4), -1);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double h, double v) {
        // wheel scrolls the homes list only over its side of the window
        double mx = lx(mouseX);
        // The wheel scrolls only when the cursor is at or right of x 254, the homes side.
        if (mx >= HOME_X - 4) {
            // A positive v scrolls up. Example: one notch of v 1 moves 12 layout pixels toward the
            // top.
            scrollPx -= (float) v * SCROLL_STEP;
            clampScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, h, v);
    }

    /**
     * Blank text after stripping is discarded without a rename. Either way, editing mode ends.
     */
    private void commitRename() {
        String name = editing == null ? "" : editing.toString().strip();
        if (!name.isEmpty() && editingId != null) CompanionsNet.rename(editingId, name);
        editing = null;
        editingId = null;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (editing == null) return super.method_25400(chr, modifiers);
        // Accepts printable characters only, skipping DEL and §, which the game's text uses for
        // formatting codes. The name is capped at 24 characters.
        if (chr >= ' ' && chr != 127 && chr != '§' && editing.length() < 24) editing.append(chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While editing, every key is consumed, so Escape cancels the rename instead of closing
        // the screen.
        if (editing != null) {
            // By GLFW key codes: Escape drops the text unsent, Enter and keypad Enter commit, and
            // Backspace removes the last character.
            if (keyCode == 256) {
                editing = null;
                editingId = null;
            } // esc — cancel
            else if (keyCode == 257 || keyCode == 335) commitRename();
            else if (keyCode == 259 && editing.length() > 0) editing.setLength(editing.length() - 1);
            return true;
        }
        // Esc or the inventory key closes the screen
        if (keyCode == 256 || (field_22787 != null && field_22787.field_1690.field_1822.method_1417(keyCode, scanCode))) {
            // Closing goes through method_25419, which returns to the parent screen.
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // return to the screen this one was opened from
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    private void click() {
        // Plays the UI sound at volume 0.6 and does nothing when field_22787 is null.
        if (field_22787 != null) field_22787.method_1483()
                .method_4873(class_1109.method_47978(class_3417.field_15015, 0.6f));
    }

    // ── scripted demo hooks ────────────────────────────────────────────────

    /** Points the demo cursor at the selected pet's home line. */
    public void demoHoverHome() {
        // Layout point (196, 132) lies inside the overHomeLine() rectangle at x 134..258 and y
        // 127..137.
        demoMouseX = (int) (ox + 196 * ui);
        demoMouseY = (int) (oy + 132 * ui);
    }

    /** Toggles roaming of the selected pet, if it has a home. */
    public boolean demoRoam() {
        // Same rule as the home-line click: only a selected pet with a home name can toggle.
        Entry sel = find(selected);
        if (sel == null || sel.pet() == null || sel.pet().home().isBlank()) return false;
        CompanionsNet.act(sel.pet().id(), CompanionsNet.ACT_ROAM, -1);
        return true;
    }

    /** Selects a pet by name. */
    public boolean selectByName(String name) {
        // Selects the first pet whose name matches exactly.
        for (CompanionsNet.Pet p : CompanionsNet.State.pets)
            if (p.name().equals(name)) {
                selected = "p:" + p.id();
                return true;
            }
        return false;
    }

    /** Selects the first mount whose id starts with the prefix. */
    public boolean selectMount(String idPrefix) {
        for (CompanionsNet.Mount m : CompanionsNet.State.mounts)
            if (m.id().startsWith(idPrefix)) {
                selected = "m:" + m.id();
                return true;
            }
        return false;
    }

    /** Drops a mount on the mount slot, or a companion on the first free party slot, through the normal drop rules. */
    public boolean demoDropMount(String idPrefix) {
        // Uses the first mount whose id starts with the prefix.
        for (CompanionsNet.Mount m : CompanionsNet.State.mounts)
            if (m.id().startsWith(idPrefix)) {
                int y = MOUNT_Y;
                // Scanning from the last slot to the first leaves y at the lowest empty slot. If
                // every slot is taken, y stays MOUNT_Y.
                if (m.companion()) for (int i = PARTY_Y.length - 1; i >= 0; i--) if (party[i] == null) y = PARTY_Y[i];
                // x 20 and y + 8 fall inside the 106×22 row, so drop() applies its usual rules.
                drop(new Entry(null, m), 20, y + 8);
                return true;
            }
        return false;
    }

    /** Presses an enabled button by label. */
    public boolean demoPress(String label) {
        // Only the current button set is searched, so a label must belong to the selection's kind.
        for (Btn b : buttons())
            if (b.label().equals(label) && buttonEnabled(b)) {
                press(b);
                return true;
            }
        return false;
    }

    /** Points the demo cursor at the centre of a button. */
    public void demoHoverButton(String label) {
        List<Btn> bs = buttons();
        for (int i = 0; i < bs.size(); i++)
            if (bs.get(i).label().equals(label)) {
                // If labels repeat, the last matching button sets the cursor.
                demoMouseX = screenX(btnX(i, bs.size()) + btnW(bs.size()) / 2);
                demoMouseY = screenY(BTN_Y + 9);
            }
    }

    /** Picks up a pet from the homes grid as if dragged; {@link #demoDrop} finishes it. */
    public boolean demoDrag(String name, int partySlot) {
        // Searches only grid rows, so party pets cannot be picked. Selection and drag state are
        // set as a real press past the threshold would set them.
        for (Row row : rows)
            for (Entry e : row.entries()) if (e.pet() != null && e.pet().name().equals(name)) {
                pressed = e;
                dragging = true;
                selected = e.key();
                return true;
            }
        return false;
    }

    /** Layout coordinates → window pixels. */
    public int screenX(int layoutX) {
        // Inverse of lx()/ly(); it rounds to whole screen coordinates.
        return Math.round(ox + layoutX * ui);
    }

    public int screenY(int layoutY) {
        return Math.round(oy + layoutY * ui);
    }

    /** Opens the rename field of the selected pet with the given text. */
    public void demoRename(String text) {
        Entry sel = find(selected);
        if (sel == null || sel.pet() == null) return;
        editing = new StringBuilder(text);
        editingId = sel.pet().id();
    }

    public void demoCommit() {
        commitRename();
    }

    /** Scrolls the homes list down by whole rows. */
    public void demoScroll(int rowsDown) {
        // Whole CELL_STEPs ignore header and separator heights, so this lands on a row only when
        // no groups start above it.
        scrollPx = rowsDown * CELL_STEP;
        clampScroll();
    }

    /** Drops the held entry on a party slot (clamped to 0..2). */
    public void demoDrop(int partySlot) {
        // Drops at the same in-slot point that demoDropMount uses, then clears the held entry the
        // way a release would.
        if (pressed != null) drop(pressed, 20, PARTY_Y[Math.max(0, Math.min(2, partySlot))] + 8);
        pressed = null;
        dragging = false;
    }

    // ── clip — scissor rect in framebuffer pixels ──
    private void clip(class_332 g, int x1, int y1, int x2, int y2) {
        // Example: ox 26, ui 1.5 and method_4495 of 2 map layout x 256 to (26 + 384) · 2 = 820
        // framebuffer pixels.
        g.method_51452();
        var win = class_310.method_1551().method_22683();
        double sf = win.method_4495();
        int px1 = (int) Math.round((ox + x1 * ui) * sf), py1 = (int) Math.round((oy + y1 * ui) * sf);
        int px2 = (int) Math.round((ox + x2 * ui) * sf), py2 = (int) Math.round((oy + y2 * ui) * sf);
        // The scissor's y is measured up from the bottom of the framebuffer, so the rectangle's
        // bottom edge is subtracted from the framebuffer height.
        RenderSystem.enableScissor(px1, win.method_4506() - py2, px2 - px1, py2 - py1);
    }

    private void unclip(class_332 g) {
        g.method_51452();
        RenderSystem.disableScissor();
    }

    // ── portraits ──────────────────────────────────────────────────────────
    private void drawPortrait(class_332 g, Entry e, int x, int y, int size) {
        // Small portraits use the "_s" variant. Without that texture, mounts fall back to a saddle
        // and pets to the faint paw.
        class_2960 id = portrait(e, "_s");
        if (id != null && exists(id)) {
            RenderSystem.enableBlend();
            // The 48×48 source is scaled to the requested size, 16 pixels in slots and 22 under
            // the cursor.
            g.method_25293(id, x, y, size, size, 0, 0, 48, 48, 48, 48);
        } else if (e.mount() != null) {
            saddle(g, x, y, size);       // no portrait — saddle icon
        } else {
            ghost(g, PAW, x, y, size);
        }
    }

    private void drawBig(class_332 g, Entry e) {
        class_2960 id = portrait(e, "");
        if (id != null && exists(id)) {
            RenderSystem.enableBlend();
            // The 180×136 source is drawn at exactly half size, 90×68.
            g.method_25293(id, BIG_PX, BIG_PY, BIG_PW, BIG_PH, 0, 0, 180, 136, 180, 136);
        } else if (e.mount() != null) {
            // The saddle fallback is centred in the frame at 48 pixels, three times the size of an
            // item. Pets without a portrait show nothing.
            saddle(g, BIG_X + (BIG_W - 48) / 2, BIG_Y + (BIG_H - 48) / 2, 48);
        }
    }

    /** Portrait texture: by breed for pets, by mount id (or carriage model) for mounts. */
    private class_2960 portrait(Entry e, String suffix) {
        // Pets use their breed. Mounts use mountKey(), which returns null for a carriage id with
        // no model.
        String key = e.pet() != null ? e.pet().breed() : mountKey(e.mount().id());
        return key == null ? null : tex("pets/p/" + key + suffix + ".png");
    }

    /**
     * Examples: "Horse:Brown 1" becomes "mcpet_horse_brown_1", and "carriage:cart" becomes
     * "carriage_cart". Lowercasing runs first, so the character filter only has to allow lowercase
     * letters.
     */
    private static String mountKey(String id) {
        String s = id.toLowerCase(java.util.Locale.ROOT);
        if (s.startsWith("carriage:")) { // carriages share portraits per model
            String[] p = s.split(":");
            return p.length > 1 ? "carriage_" + p[1] : null;
        }
        return "mcpet_" + s.replaceAll("[^a-z0-9_.-]", "_");
    }

    /** Saddle item drawn scaled to the given size. */
    private static void saddle(class_332 g, int x, int y, int size) {
        // Scales a 16-pixel item by size/16, so 16 draws it at 1× and 48 at 3×.
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        float k = size / 16f;
        g.method_51448().method_22905(k, k, 1);
        g.method_51427(new class_1799(class_1802.field_8175), 0, 0);
        g.method_51448().method_22909();
    }

    private boolean exists(class_2960 id) {
        // Caches negative results too, so a missing portrait is not looked up again each frame.
        return texExists.computeIfAbsent(id,
                        k -> class_310.method_1551().method_1478().method_14486(k).isPresent())
                .booleanValue();
    }

    /**
     * Draws the icon at 16% alpha, then restores opaque white so later draws are not tinted.
     */
    private void ghost(class_332 g, class_2960 icon, int x, int y, int size) {
        RenderSystem.enableBlend();
        g.method_51422(1, 1, 1, 0.16f);
        g.method_25293(icon, x, y, size, size, 0, 0, 32, 32, 32, 32);
        g.method_51422(1, 1, 1, 1);
    }

    // ── text helpers ───────────────────────────────────────────────────────
    private void text(class_332 g, String s, int x, int y, int color) {
        g.method_51433(field_22793, s, x, y, color, false);
    }

    private void center(class_332 g, String s, int cx, int y, int color) {
        // Halving the width centres the text on cx, shifted by the rounding of an odd width.
        g.method_51433(field_22793, s, cx - field_22793.method_1727(s) / 2, y, color, false);
    }

    /**
     * Cuts to the width left after the "..." and appends it, so the result never exceeds max. A
     * null string becomes empty.
     */
    private String trim(String s, int max) {
        if (s == null) return "";
        if (field_22793.method_1727(s) <= max) return s;
        return field_22793.method_27523(s, max - field_22793.method_1727("...")) + "...";
    }

    /**
     * Half-open bounds: the right and bottom edges are outside the rectangle, so adjacent
     * rectangles never both match.
     */
    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static void outline(class_332 g, int x, int y, int w, int h, int c) {
        g.method_25294(x, y, x + w, y + 1, c);
        g.method_25294(x, y + h - 1, x + w, y + h, c);
        g.method_25294(x, y, x + 1, y + h, c);
        g.method_25294(x + w - 1, y, x + w, y + h, c);
    }

    /**
     * Stepped ring: straight edges trimmed 3px at every corner, with two
     * diagonal dots filling each corner.
     */
    private static void cellOutline(class_332 g, int x, int y, int size, int c) {
        // The bottom edge sits at size − 2. Example: size 22 at x 14 gives horizontal runs from 17
        // to 33 and vertical runs 3 pixels in from each corner.
        int l = x, r = x + size - 1, t = y, b = y + size - 2;
        g.method_25294(l + 3, t, r - 2, t + 1, c);
        g.method_25294(l + 3, b, r - 2, b + 1, c);
        g.method_25294(l, t + 3, l + 1, b - 2, c);
        g.method_25294(r, t + 3, r + 1, b - 2, c);
        int[][] steps = {{l + 2, t + 1}, {l + 1, t + 2}, {r - 2, t + 1}, {r - 1, t + 2},
                {l + 1, b - 2}, {l + 2, b - 1}, {r - 1, b - 2}, {r - 2, b - 1}};
        for (int[] p : steps) g.method_25294(p[0], p[1], p[0] + 1, p[1] + 1, c);
    }

    /**
     * Adds 2-pixel dashes every 4 pixels, inset 2 from the edges, over the copper outline.
     * Example: for x 14 and w 22, dashes start at 16, 20, 24, 28 and 32.
     */
    private static void dashed(class_332 g, int x, int y, int w, int h) {
        cellOutline(g, x, y, w, COPPER);
        for (int i = x + 2; i < x + w - 2; i += 4) {
            g.method_25294(i, y + 2, i + 2, y + 3, 0xC0F0B45E);
            g.method_25294(i, y + h - 3, i + 2, y + h - 2, 0xC0F0B45E);
        }
        for (int j = y + 2; j < y + h - 2; j += 4) {
            g.method_25294(x + 2, j, x + 3, j + 2, 0xC0F0B45E);
            g.method_25294(x + w - 3, j, x + w - 2, j + 2, 0xC0F0B45E);
        }
    }

    /**
     * Each 'x' is one 1×1 fill, placed at column q and row r from the origin.
     */
    private static void mark(class_332 g, int which, int x, int y, int color) {
        String[] m = MARKS[which];
        for (int r = 0; r < m.length; r++)
            for (int q = 0; q < m[r].length(); q++)
                if (m[r].charAt(q) == 'x') g.method_25294(x + q, y + r, x + q + 1, y + r + 1, color);
    }

    /** Caption plaque; returns its right edge. */
    private int plaque(class_332 g, int x, int y, String label) {
        // The plate is 11 pixels wider than the text, with the text 6 in from the left.
        int w = field_22793.method_1727(label) + 11;
        profile(g, x, y, w, 18, false, false);
        g.method_51433(field_22793, label, x + 6, y + 5, 0xFFA3917D, false);
        return x + w;
    }

    /** Name plate centred on cx, at least 50 wide. */
    private void nameplate(class_332 g, int cx, int y, String name) {
        // Names are trimmed to 104 pixels, and the plate is never narrower than 50.
        String label = trim(name, 104);
        int w = Math.max(50, field_22793.method_1727(label) + 12);
        int x = cx - w / 2;
        profile(g, x, y, w, 18, false, false);
        g.method_51433(field_22793, label, x + (w - field_22793.method_1727(label)) / 2, y + 5, INK_BONE, true);
    }

    /**
     * Plate with chamfered corners: dark rim, state-coloured border, inner bevel and face.
     */
    private static void profile(class_332 g, int x, int y, int w, int h, boolean active, boolean hover) {
        // Corners are cut 3 pixels deep. Rim, border, bevel and face are drawn outside in, and
        // only the border and face change with the active and hover state.
        int D = 0xFF1A1211;                                                  // outer rim
        int B = active ? COPPER : hover ? INK_ASH : 0xFF65605E;             // border, follows state
        int V = active ? 0xFF9A451B : 0xFF433831;                           // inner bevel
        int P = active ? 0xFF4A3520 : hover ? 0xFF453A32 : 0xFF3C322B;      // face

        // rim
        g.method_25294(x + 3, y, x + w - 3, y + 1, D);
        g.method_25294(x + 3, y + h - 1, x + w - 3, y + h, D);
        px(g, x + 2, y + 1, D);
        px(g, x + w - 3, y + 1, D);
        px(g, x + 2, y + h - 2, D);
        px(g, x + w - 3, y + h - 2, D);
        px(g, x + 1, y + 2, D);
        px(g, x + w - 2, y + 2, D);
        px(g, x + 1, y + h - 3, D);
        px(g, x + w - 2, y + h - 3, D);
        g.method_25294(x, y + 3, x + 1, y + h - 3, D);
        g.method_25294(x + w - 1, y + 3, x + w, y + h - 3, D);

        // border
        g.method_25294(x + 3, y + 1, x + w - 3, y + 2, B);
        g.method_25294(x + 3, y + h - 2, x + w - 3, y + h - 1, B);
        px(g, x + 2, y + 2, B);
        px(g, x + w - 3, y + 2, B);
        px(g, x + 2, y + h - 3, B);
        px(g, x + w - 3, y + h - 3, B);
        g.method_25294(x + 1, y + 3, x + 2, y + h - 3, B);
        g.method_25294(x + w - 2, y + 3, x + w - 1, y + h - 3, B);

        // bevel and face
        g.method_25294(x + 3, y + 2, x + w - 3, y + 3, V);
        g.method_25294(x + 2, y + 3, x + 3, y + h - 3, V);
        g.method_25294(x + 3, y + 3, x + w - 3, y + h - 3, P);
        g.method_25294(x + 3, y + h - 3, x + w - 3, y + h - 2, V);
        g.method_25294(x + w - 3, y + 3, x + w - 2, y + h - 3, V);
    }

    /**
     * Single-pixel fill used for the corner steps in profile().
     */
    private static void px(class_332 g, int x, int y, int c) {
        g.method_25294(x, y, x + 1, y + 1, c);
    }
}
