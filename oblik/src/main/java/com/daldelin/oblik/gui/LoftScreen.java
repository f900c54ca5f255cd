/*
 * Draws a framed, tabbed window for one pigeon loft from a LoftData snapshot, and turns clicks and
 * keys into PigeonPostNet requests. The layout pass scales a 400×214 frame sprite to the screen
 * and stores every rectangle in fields. Rendering, the hit tests and the click handlers all read
 * those fields, so the layout pass must run before the first frame. Only three tabs are views; the
 * other two, like two of the overview tiles, send a request instead of switching the page. One
 * inline editor, shared by pigeon names and the loft name, keeps its text, caret and target in
 * fields until Enter sends it or Escape, a view switch or an update drops it.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.network.PigeonPostNet;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Screen of a pigeon loft: summary, the pigeon roster, parcel dispatch and the
 * address rules.
 */
public class LoftScreen extends class_437 {

    /**
     * Bits of LoftData.flags, tested by the record's accessors; flags 5, for example, means public
     * and editable, but not owned by the viewer and not locked.
     */
    private static final int FLAG_PUBLIC = 1;
    private static final int FLAG_OWNER = 2;
    private static final int FLAG_CAN_EDIT = 4;
    private static final int FLAG_LOCKED = 8;

    // Palette
    private static final int BG_DIM = 0x99000000;
    /**
     * Colours are ARGB ints with alpha in the top byte; a few hover shades are written inline in
     * the drawing code rather than named here.
     */
    private static final int PANEL_BG = 0xf01a1611;
    private static final int PANEL_BORDER = 0xff76685d;
    private static final int PANEL_GLOSS = 0x28ffffff;
    private static final int LIST_BG = 0xff1b1815;
    private static final int CHIP_BG = 0xff2c251e;
    private static final int SEARCH_BG = 0xff161210;
    private static final int ROW_HOVER = 0x33ded4c8;
    private static final int ROW_DIVIDER = 0x40756557;
    private static final int TEXT_HDR = 0xffded4c8;
    private static final int TEXT_LIGHT = 0xffcdc2b6;
    private static final int TEXT_DIM = 0xff9c8b77;
    private static final int TEXT_FAINT = 0xff7d6e5c;
    private static final int TEXT_ACCENT = 0xffe8c050;
    private static final int MARKER_EDGE = 0xff1a1611;
    private static final int STATE_READY = 0xff8fc08a;
    private static final int STATE_BUSY = 0xffe8c050;
    private static final int STATE_SHOULDER = 0xffbfc6d2;
    private static final int STATE_BAD = 0xffd9705e;

    /**
     * Every pigeon row is this tall; rowTop, the scroll extent and the click hit test all step by
     * it, so changing it moves rows and their buttons together.
     */
    private static final int PIGEON_ROW_H = 30;
    private static final int PAD = 6;
    private static final int CHIP_H = 13;
    private static final int FIELD_H = 14;
    private static final int FOOTER_H = 22;
    private static final int BTN_W = 64;
    private static final int BTN_H = 16;
    private static final int MINI_BTN_H = 12;
    private static final int TAB_H = 15;
    private static final int TILE_H = 40;

    // offsets from the top of the inner area
    private static final int HEAD_DY = 4;
    private static final int HEAD_H = 13;
    /**
     * These are fixed screen pixels below innerY and are not scaled with the frame, so a small
     * frame leaves less room for content rather than drawing smaller tabs.
     */
    private static final int TABS_DY = 17;
    private static final int CONTENT_DY = 33;
    private static final int TILES_DY = CONTENT_DY - 2;
    /**
     * The address field and public toggle are placed this far below contentTop, so they scroll;
     * the fixed 127px extent for the address page in contentTotalH depends on them.
     */
    private static final int ADDR_FIELD_DY = 36;
    private static final int ADDR_TOGGLE_DY = 80;

    /**
     * Character caps for the inline editor, chosen by editMax from the current edit mode; both
     * typed characters and setEditText enforce them.
     */
    private static final int PIGEON_NAME_MAX = 24;
    private static final int LOFT_NAME_MAX = 32;

    /**
     * One pigeon as the screen receives it; state selects the status text and colour in stateText
     * and stateColor, and only state 0 counts as free, which gates the take button and the free
     * counts.
     */
    public record Pigeon(long id, String breed, String name, int slots, int state,
                         int eta, String holder) {
        public boolean free() {
            return state == 0;
        }
    }

    /**
     * Snapshot of one loft; posKey with world identifies it for sameLoft, flags carries the FLAG_
     * bits, and an empty name means the loft has no address yet, which makes the public toggle
     * inert.
     */
    public record LoftData(long posKey, String world, String name, String typeId,
                           String owner, int flags, int slotsTotal, int slotsUsed,
                           int capacity, List<Pigeon> pigeons) {
        public boolean isPublic() {
            return (flags & FLAG_PUBLIC) != 0;
        }

        public boolean viewerIsOwner() {
            return (flags & FLAG_OWNER) != 0;
        }

        public boolean canEdit() {
            return (flags & FLAG_CAN_EDIT) != 0;
        }

        public boolean locked() {
            return (flags & FLAG_LOCKED) != 0;
        }

        public boolean named() {
            return !name.isEmpty();
        }
    }

    /**
     * Pre-elided strings for one pigeon row, built for one text width; stateW holds the pixel
     * width of state so the row can right-align it without measuring every frame.
     */
    private record RowText(String title, String sub, String state, int stateW, int color) {}

    // --- frame texture ---
    private static final class_2960 FRAME_TEX = class_2960.method_60655(
            "votiveoblik", "textures/gui/tab_map.png");
    // where the frame sprite sits inside tab_map.png (512px atlas)
    private static final int FRAME_U = 56, FRAME_V = 165, FRAME_W = 400, FRAME_H = 214;
    // content stage inside the sprite
    private static final int STAGE_DX = 2, STAGE_DY = 3, STAGE_W = 396, STAGE_H = 208;
    // ...and the user area inside the sprite
    private static final int HOLE_DX = 4, HOLE_DY = 5, HOLE_W = 392, HOLE_H = 204;

    /**
     * View indices double as indices into TAB_LABELS, TAB_JUMP and the tab geometry arrays, so all
     * of these must keep the same order.
     */
    private static final int TAB_LOFT = 0, TAB_PARCELS = 1, TAB_PIGEONS = 2,
            TAB_SEND = 3, TAB_ADDRESS = 4;
    private static final String[] TAB_LABELS =
            {"Голубятня", "Посылки", "Голуби", "Отправить", "Адрес"};
    // tabs that send a command instead of switching the view
    private static final boolean[] TAB_JUMP = {false, true, false, true, false};

    /**
     * Current snapshot; it is replaced whole by applyUpdate and never changed in place.
     */
    private LoftData data;

    /**
     * Both perch ids share one label, an empty id falls back to the generic loft label, and any
     * other unknown id is shown raw.
     */
    private static String typeName(String typeId) {
        return switch (typeId) {
            case "pigeon_home" -> "Голубятня";
            case "pigeon_pillar" -> "Башня-голубятня";
            case "perch_1", "perch_2" -> "Насест";
            default -> typeId.isEmpty() ? "Голубятня" : typeId;
        };
    }

    /**
     * Only TAB_LOFT, TAB_PIGEONS or TAB_ADDRESS are ever stored here, because clickTab never
     * assigns the index of a jump tab.
     */
    private int tab = TAB_LOFT;
    /**
     * Content scroll in pixels, shared by every view; clampScroll keeps it between 0 and
     * contentTotalH minus contentH, and a view change resets it to 0.
     */
    private int listScroll = 0;

    // ── inline text editor (pigeon and loft names) ───────────────────────────
    private static final int EDIT_NONE = 0;
    private static final int EDIT_PIGEON = 1;
    private static final int EDIT_LOFT = 2;
    /**
     * Which name the editor targets; while it is EDIT_NONE, key and character events go straight
     * to the base screen.
     */
    private int editMode = EDIT_NONE;
    // tooltip requested while drawing, shown at the end of render()
    private List<class_2561> hoverTip = null;
    /**
     * Id of the pigeon being renamed; meaningful only while editMode is EDIT_PIGEON, and 0
     * otherwise.
     */
    private long editPigeon = 0;
    private String editText = "";
    /**
     * Caret as a char index into editText; setEditText and the arrow keys keep it within
     * 0..length.
     */
    private int editCursor = 0;

    // frame geometry: the sprite scaled to the screen, with the stage and the
    // inner area scaled by the same factors
    private int frameX, frameY, frameW, frameH;
    /**
     * Filled by the layout pass: the stage is painted behind the sprite, and the inner area is the
     * sprite's opening that holds the header, tabs, content and footer.
     */
    private int stageX, stageY, stageW, stageH; // content stage in screen px
    private int innerX, innerY, innerW, innerH;
    private int contentX, contentY, contentW, contentH;
    private int tabsY, footerY;
    /**
     * Per-tab x, width and possibly shortened label from layoutTabs, indexed like TAB_LABELS and
     * read by both the drawing code and inTab.
     */
    private final int[] tabX = new int[TAB_LABELS.length];
    private final int[] tabW = new int[TAB_LABELS.length];
    private final String[] tabLabel = new String[TAB_LABELS.length]; // elided to fit
    private int btnX, btnY;
    /**
     * Widths of the two row buttons and the address controls are measured from their label text,
     * so the hit tests in the click handlers match what is drawn.
     */
    private int takeW, nameW, addrFieldX, addrFieldW, toggleX, toggleW;

    // row texts are cached per row; rebuilt when the data or the width changes
    private RowText[] rowText;
    /**
     * Width the row cache was built for; -1 never equals a real width, so the next pigeon render
     * rebuilds the cache.
     */
    private int rowTextW = -1;

    /**
     * Only stores the snapshot; all geometry is computed later by the layout pass.
     */
    public LoftScreen(LoftData data) {
        super(class_2561.method_43470("Голубятня"));
        this.data = data;
    }

    /** True when an update is about the loft this screen shows. */
    public boolean sameLoft(LoftData other) {
        // Identity is the pair of position key and world name; every other field may change
        // between updates of the same loft.
        return data.posKey() == other.posKey() && data.world().equals(other.world());
    }

    /** Replaces the data in place — the tab and the scroll position survive. */
    public void applyUpdate(LoftData next) {
        data = next;
        // The pigeon being renamed may have left the loft; dropping the edit keeps commitEdit from
        // sending a name for an id that is no longer listed.
        if (editMode == EDIT_PIGEON && findPigeon(editPigeon) == null) {
            cancelEdit();
        }
        // Row indexes may now point at different pigeons, so the whole row cache is discarded
        // rather than resized.
        rowText = null;
        // A shorter list shrinks the scroll range; clamping keeps the view from sitting past the
        // last row.
        clampScroll();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Recomputes all geometry from the current screen size; drawing and hit tests read only
        // these fields, so a stale value would misplace both.
        class_327 tr = this.field_22793;
        // the frame shrinks with the screen, down to a minimum size
        frameW = Math.min(FRAME_W, Math.max(220, this.field_22789 - 8));
        frameH = Math.min(FRAME_H, Math.max(120, this.field_22790 - 8));
        frameX = Math.max(2, (this.field_22789 - frameW) / 2);
        frameY = Math.max(2, (this.field_22790 - frameH) / 2);
        // sprite px -> screen px
        double kx = frameW / (double) FRAME_W;
        double ky = frameH / (double) FRAME_H;
        stageX = frameX + (int) Math.round(STAGE_DX * kx);
        stageY = frameY + (int) Math.round(STAGE_DY * ky);
        // The floors keep the stage and inner area usable when the frame is very small.
        stageW = Math.max(60, (int) Math.round(STAGE_W * kx));
        stageH = Math.max(60, (int) Math.round(STAGE_H * ky));
        innerX = frameX + (int) Math.round(HOLE_DX * kx);
        innerY = frameY + (int) Math.round(HOLE_DY * ky);
        innerW = Math.max(56, (int) Math.round(HOLE_W * kx));
        innerH = Math.max(56, (int) Math.round(HOLE_H * ky));

        tabsY = innerY + TABS_DY;
        // The footer takes the last FOOTER_H of the inner area; content fills the gap under the
        // tabs down to one pixel above the footer, but is never less than 24px.
        footerY = innerY + innerH - FOOTER_H;
        contentX = innerX;
        contentW = innerW;
        contentY = innerY + CONTENT_DY;
        contentH = Math.max(24, footerY - contentY - 1);

        // Must run after innerX and innerW are set, since tab positions derive from them.
        layoutTabs(tr);

        // The close button is right-aligned in the content width and centred vertically in the
        // footer.
        btnX = contentX + contentW - PAD - BTN_W;
        btnY = footerY + (FOOTER_H - BTN_H) / 2;

        // Row button widths are label width plus 10px of padding; buildRowText and clickPigeons
        // reserve exactly these widths.
        takeW = tr.method_1727("Взять на плечо") + 10;
        nameW = tr.method_1727("Назвать") + 10;
        addrFieldX = contentX + PAD;
        addrFieldW = contentW - PAD * 2;
        toggleX = contentX + PAD;
        // Fits whichever of the two toggle labels is wider, plus 18px for the checkbox and an 8px
        // margin, so flipping the state does not resize the control.
        toggleW = 18 + Math.max(tr.method_1727("Публичный адрес"),
                tr.method_1727("Частный адрес")) + 8;
        // New widths make every cached row text stale.
        rowText = null;
        rowTextW = -1;

        // A smaller content area shrinks the scroll range.
        clampScroll();
    }

    // tabs at natural width; when they don't fit, they shrink proportionally
    // and their labels get elided
    private void layoutTabs(class_327 tr) {
        // PAD on each side and 2px gaps between the n tabs come off the inner width before the
        // tabs are sized.
        int n = TAB_LABELS.length;
        int x = innerX + PAD;
        int avail = innerW - PAD * 2 - 2 * (n - 1);
        int[] natural = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            // Natural width is the label plus 12px of padding, plus 6px for the arrow on jump
            // tabs.
            natural[i] = tr.method_1727(TAB_LABELS[i]) + 12 + (TAB_JUMP[i] ? 6 : 0);
            total += natural[i];
        }
        for (int i = 0; i < n; i++) {
            // When the natural total overflows, each tab keeps its proportional share of avail but
            // never less than 14px; with total 300 and avail 250, a 60px tab becomes 60 × 250 /
            // 300 = 50.
            int w = total <= avail ? natural[i]
                    : Math.max(14, natural[i] * avail / Math.max(1, total));
            tabX[i] = x;
            tabW[i] = w;
            // The label is elided to the width left after padding and the arrow, but at least 4px.
            tabLabel[i] = clip(tr, TAB_LABELS[i], Math.max(4, w - 12 - (TAB_JUMP[i] ? 6 : 0)));
            x += w + 2;
        }
    }

    protected void method_57734(float delta) {
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // no default background: render() dims the screen itself
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: dim, stage fill, sprite, header, then the clipped content, then the
        // footer, and the tooltip last so it paints over everything else.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, BG_DIM);
        // stage fill behind the frame sprite
        graphics.method_25294(stageX, stageY, stageX + stageW, stageY + stageH, LIST_BG);
        drawFrame(graphics);
        renderHeader(graphics, mouseX, mouseY);
        // content is clipped to its area
        beginClip(contentX, contentY, contentW, contentH);
        // Only the three view tabs can reach this switch; any value other than the two named cases
        // draws the overview.
        switch (tab) {
            case TAB_PIGEONS -> renderPigeons(graphics, mouseX, mouseY);
            case TAB_ADDRESS -> renderAddress(graphics, mouseX, mouseY);
            default -> renderOverview(graphics, mouseX, mouseY);  // TAB_LOFT
        }
        // The scrollbar is drawn while the content scissor is still active, at the content's right
        // edge.
        if (contentScrollable()) {
            drawScrollbar(graphics);
        }
        endClip(graphics);
        renderFooter(graphics, mouseX, mouseY);
        // renderAddress sets the tooltip during this same frame and it is cleared after drawing,
        // so it shows only while the toggle is still hovered.
        if (hoverTip != null) {
            graphics.method_51434(this.field_22793, hoverTip, mouseX, mouseY);
            hoverTip = null;
        }
        // The base screen's drawing comes after all the custom layers.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private void renderHeader(class_332 graphics, int mouseX, int mouseY) {
        class_327 tr = this.field_22793;
        // The right-hand text is measured first so that the title can be elided to stop 8px before
        // it.
        int y = innerY + HEAD_DY;
        int right = innerX + innerW - PAD;

        // envelope icon carrying the loft title
        drawEnvelope(graphics, innerX + PAD, y + 1, TEXT_ACCENT);
        // A locked loft replaces the type name with the locked label in STATE_BAD.
        String rightText = data.locked() ? "заперта" : typeName(data.typeId());
        int rightW = tr.method_1727(rightText);
        graphics.method_51433(tr, rightText, right - rightW, y,
                data.locked() ? STATE_BAD : TEXT_DIM, false);
        // The title starts 15px right of the envelope icon; an unnamed loft shows a fixed
        // placeholder in TEXT_DIM.
        String title = data.named() ? data.name() : "Голубятня без адреса";
        int titleX = innerX + PAD + 15;
        graphics.method_51433(tr, clip(tr, title, right - rightW - 8 - titleX), titleX, y,
                data.named() ? TEXT_HDR : TEXT_DIM, false);

        // tab row
        for (int i = 0; i < TAB_LABELS.length; i++) {
            // Jump tabs never look active, because they never become the current view.
            boolean active = i == tab && !TAB_JUMP[i];
            boolean hot = inTab(i, mouseX, mouseY);
            graphics.method_25294(tabX[i], tabsY, tabX[i] + tabW[i], tabsY + TAB_H,
                    active ? LIST_BG : (hot ? ROW_HOVER : CHIP_BG));
            if (active) {
                // The active tab gets a 2px accent strip along its bottom edge.
                graphics.method_25294(tabX[i], tabsY + TAB_H - 2, tabX[i] + tabW[i],
                        tabsY + TAB_H, TEXT_ACCENT);
            }
            graphics.method_51433(tr, tabLabel[i], tabX[i] + 6, tabsY + 4,
                    active ? TEXT_ACCENT : (hot ? TEXT_HDR : TEXT_DIM), false);
            if (TAB_JUMP[i]) {
                // The arrow on jump tabs sits in the 6px of extra width that layoutTabs added for
                // them.
                drawArrow(graphics, tabX[i] + tabW[i] - 8, tabsY + 7, 0, 3,
                        hot ? TEXT_HDR : TEXT_FAINT);
            }
        }
    }

    // raw GL scissor in framebuffer pixels, converted from GUI coordinates
    private void beginClip(int x, int y, int w, int h) {
        // OpenGL scissor coordinates are framebuffer pixels with the origin at the bottom, so the
        // GUI rectangle is multiplied by the window scale and its y is flipped; at scale 2 on a
        // 480px-high framebuffer, y 100 and h 50 give a bottom edge of 480 − 150 × 2 = 180.
        class_310 mc = class_310.method_1551();
        class_1041 win = mc.method_22683();
        double sc = win.method_4495();
        // The scissor is a single GL state, not a stack: a second beginClip replaces the first,
        // and endClip turns clipping off entirely.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor((int) (x * sc), (int) (win.method_4507() - (y + h) * sc),
                (int) (w * sc), (int) (h * sc));
    }

    private void endClip(class_332 graphics) {
        // flush the buffered quads while the scissor is still up
        graphics.method_51452();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    // the frame sprite is one piece of an atlas, addressed by its sprite
    // rectangle and the atlas extent
    private void drawFrame(class_332 graphics) {
        // White shader colour and standard blending are set so the sprite's alpha blends over the
        // stage fill.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Draws the 400×214 source rectangle at FRAME_U, FRAME_V of the 512×512 atlas, stretched
        // to frameW × frameH; the layout pass scales the stage and hole rectangles by the same
        // factors, so they stay aligned with the sprite.
        graphics.method_25293(FRAME_TEX, frameX, frameY, frameW, frameH,
                (float) FRAME_U, (float) FRAME_V, FRAME_W, FRAME_H, 512, 512);
        // Flushed before blending is turned off, the same order endClip uses for the scissor.
        graphics.method_51452();
        RenderSystem.disableBlend();
    }

    // ── overview tab ─────────────────────────────────────────────────────────

    private void renderOverview(class_332 graphics, int mouseX, int mouseY) {
        class_327 tr = this.field_22793;
        // Every overview position hangs off contentTop, so the page scrolls as a whole within the
        // 137px extent set in contentTotalH.
        int x = contentX + PAD;
        int w = contentW - PAD * 2;
        int y = contentTop() + PAD;

        // info chips
        int right = x + w;
        int cx = x;
        // Chips are laid out left to right; each call returns the next x, and a chip that does not
        // fit is skipped without moving x.
        cx = drawChip(graphics, cx, right, y, "Тип:", typeName(data.typeId()), STATE_SHOULDER);
        cx = drawChip(graphics, cx, right, y, "Владелец:",
                data.owner().isEmpty() ? "—" : data.owner(),
                data.viewerIsOwner() ? TEXT_ACCENT : TEXT_DIM);
        // The address chip shows the none label in STATE_BAD for an unnamed loft; otherwise it
        // shows public or private according to the FLAG_PUBLIC bit.
        drawChip(graphics, cx, right, y, "Адрес:",
                data.named() ? (data.isPublic() ? "публичный" : "частный") : "нет",
                data.named() ? (data.isPublic() ? STATE_READY : TEXT_DIM) : STATE_BAD);

        y += CHIP_H + 6;
        graphics.method_25294(x, y, right, y + 1, ROW_DIVIDER);

        // four tiles: parcels, pigeons, send, address
        y = tilesY();
        // Tile positions come from tilesY and tileW, the same helpers inTile uses, so drawing and
        // clicking agree.
        int tileW = tileW();
        // Counted once per frame and used by both the pigeon tile subtitle and the send tile.
        int free = freePigeons();
        drawTile(graphics, x, y, tileW, "Посылки",
                data.slotsUsed() + " из " + data.slotsTotal(),
                "занято слотов", STATE_SHOULDER, inTile(0, mouseX, mouseY));
        drawTile(graphics, x + tileW + PAD, y, tileW, "Голуби",
                data.pigeons().size() + " из " + data.capacity(),
                free + " " + plural(free, "свободен", "свободны", "свободных"),
                STATE_READY, inTile(1, mouseX, mouseY));
        // With no free pigeon, the send tile switches its value, subtitle and accent to the busy
        // wording and STATE_BAD; clicking it still sends the request.
        drawTile(graphics, x, y + TILE_H + PAD, tileW, "Отправка",
                free == 0 ? "некому" : String.valueOf(free),
                free == 0 ? "все птицы заняты" : "готовы лететь",
                free == 0 ? STATE_BAD : TEXT_ACCENT, inTile(2, mouseX, mouseY));
        drawTile(graphics, x + tileW + PAD, y + TILE_H + PAD, tileW, "Адрес",
                data.named() ? (data.isPublic() ? "публичный" : "частный") : "нет адреса",
                data.named() ? clip(tr, data.name(), tileW - 10) : "по нему вас находят",
                data.named() ? (data.isPublic() ? STATE_READY : STATE_SHOULDER) : STATE_BAD,
                inTile(3, mouseX, mouseY));

        // Goes below the two tile rows with an 8px gap.
        y += TILE_H * 2 + PAD + 8;
        graphics.method_51433(tr, clip(tr,
                        "Посылки и отправка открывают привычные окна почты — механика та же",
                        w),
                x, y, TEXT_FAINT, false);
    }

    private void drawTile(class_332 graphics, int x, int y, int w, String label,
                          String value, String sub, int accent, boolean hot) {
        class_327 tr = this.field_22793;
        // Hovered tiles get a lighter fill and an accent border; a 2px strip in the tile's accent
        // colour marks the left edge.
        graphics.method_25294(x, y, x + w, y + TILE_H, hot ? 0xff2e2721 : CHIP_BG);
        drawBorder(graphics, x, y, x + w, y + TILE_H, hot ? TEXT_ACCENT : PANEL_BORDER);
        graphics.method_25294(x, y, x + 2, y + TILE_H, accent);
        // Label, value and subtitle sit 4, 15 and 27px down the 40px tile, each elided to the tile
        // width less 10px.
        graphics.method_51433(tr, clip(tr, label, w - 10), x + 6, y + 4, TEXT_DIM, false);
        graphics.method_51433(tr, clip(tr, value, w - 10), x + 6, y + 15,
                hot ? TEXT_HDR : TEXT_LIGHT, false);
        graphics.method_51433(tr, clip(tr, sub, w - 10), x + 6, y + 27, TEXT_FAINT, false);
    }

    // label/value chip; returns the x for the next chip
    private int drawChip(class_332 graphics, int x, int right, int y, String label,
                         String value, int accent) {
        class_327 tr = this.field_22793;
        // Width is padding, label, a 4px gap, value, then padding; a 20px label and a 30px value
        // make a 66px chip, and the next chip starts at x + 70.
        int lw = tr.method_1727(label);
        int vw = tr.method_1727(value);
        int w = PAD + lw + 4 + vw + PAD;
        // Skipping instead of eliding keeps a chip either whole or absent; a later, narrower chip
        // may still fit.
        if (x + w > right) {
            return x; // no room: the chip is skipped
        }
        graphics.method_25294(x, y, x + w, y + CHIP_H, CHIP_BG);
        graphics.method_25294(x, y, x + 2, y + CHIP_H, accent);
        graphics.method_51433(tr, label, x + PAD, y + 3, TEXT_DIM, false);
        graphics.method_51433(tr, value, x + PAD + lw + 4, y + 3, TEXT_LIGHT, false);
        return x + w + 4;
    }

    // ── pigeons tab ──────────────────────────────────────────────────────────

    private void renderPigeons(class_332 graphics, int mouseX, int mouseY) {
        class_327 tr = this.field_22793;
        List<Pigeon> list = data.pigeons();
        // An empty list draws two centred lines and nothing else; contentTotalH returns 0 for it,
        // so no scrollbar appears.
        if (list.isEmpty()) {
            String title = "Здесь никто не живёт";
            String subtitle = clip(tr,
                    "Возьмите голубя в руку и щёлкните по голубятне", contentW - PAD * 2);
            graphics.method_51433(tr, title, contentX + (contentW - tr.method_1727(title)) / 2,
                    contentY + contentH / 2 - 10, TEXT_LIGHT, false);
            graphics.method_51433(tr, subtitle, contentX + (contentW - tr.method_1727(subtitle)) / 2,
                    contentY + contentH / 2 + 2, TEXT_FAINT, false);
            return;
        }

        boolean scrollable = contentScrollable();
        // The right edge leaves 5px for the scrollbar only when the list overflows, which also
        // changes textW and so triggers a cache rebuild.
        int right = listRight(scrollable);
        // textW is the space between the text start (PAD plus 11px for the diamond) and the right
        // padding.
        int textW = right - (contentX + PAD + 11) - PAD;
        // row texts are elided per pixel width: redo them only when the
        // data or the usable width changes, not once a frame
        if (rowText == null || rowTextW != textW) {
            // The array is sized to the current list; applyUpdate nulls it whenever the list may
            // have changed, so indexes stay in step.
            rowText = new RowText[list.size()];
            rowTextW = textW;
        }
        for (int i = 0; i < list.size(); i++) {
            int rowY = rowTop(i);
            // Rows wholly above or below the content area are skipped, and their text is built
            // only once they scroll into view.
            if (rowY + PIGEON_ROW_H < contentY || rowY > contentY + contentH) {
                continue;
            }
            Pigeon p = list.get(i);
            RowText rt = rowText[i];
            if (rt == null) {
                rt = rowText[i] = buildRowText(tr, p, textW, takeW, nameW);
            }
            // Hover also requires the pointer inside the content box, so a row scrolled under the
            // tabs is not highlighted.
            boolean hot = inContent(mouseX, mouseY) && mouseY >= rowY
                    && mouseY < rowY + PIGEON_ROW_H;
            if (hot) {
                graphics.method_25294(contentX, rowY, contentX + contentW, rowY + PIGEON_ROW_H, ROW_HOVER);
                graphics.method_25294(contentX, rowY, contentX + 2, rowY + PIGEON_ROW_H, rt.color());
            }
            // A divider goes above every row except the first.
            if (i > 0) {
                graphics.method_25294(contentX + 3, rowY, contentX + contentW - 3, rowY + 1, ROW_DIVIDER);
            }
            // status diamond
            drawDiamond(graphics, contentX + PAD + 4, rowY + 10, 3, rt.color());
            graphics.method_51433(tr, rt.title(), contentX + PAD + 11, rowY + 4,
                    hot ? TEXT_HDR : TEXT_LIGHT, false);
            graphics.method_51433(tr, rt.state(), right - rt.stateW(), rowY + 4, rt.color(), false);

            // The row being renamed swaps its subtitle and buttons for the text field, placed
            // where clickPigeons tests for the clear cross.
            boolean editing = editMode == EDIT_PIGEON && editPigeon == p.id();
            if (editing) {
                drawField(graphics, contentX + PAD + 11, rowY + 14, right - (contentX + PAD + 11),
                        "Имя голубя", mouseX, mouseY, true);
            } else {
                graphics.method_51433(tr, rt.sub(), contentX + PAD + 11, rowY + 17, TEXT_DIM, false);
                int by = rowY + PIGEON_ROW_H - 3 - MINI_BTN_H;
                // Buttons are right-aligned: rename at the right edge and, for a free pigeon, take
                // 4px to its left; clickPigeons repeats these exact rectangles.
                drawMiniButton(graphics, right - nameW, by, nameW, "Назвать",
                        inRect(mouseX, mouseY, right - nameW, by, nameW, MINI_BTN_H));
                if (p.free()) {
                    int tx = right - nameW - 4 - takeW;
                    drawMiniButton(graphics, tx, by, takeW, "Взять на плечо",
                            inRect(mouseX, mouseY, tx, by, takeW, MINI_BTN_H));
                }
            }
        }
    }

    private static RowText buildRowText(class_327 tr, Pigeon p, int textW, int takeW, int nameW) {
        // State text is capped at half of textW, but never below 20px; at textW 300, a 170px state
        // is elided to 150px.
        String state = stateText(p);
        int stateW = tr.method_1727(state);
        if (stateW > textW / 2) {
            state = clip(tr, state, Math.max(20, textW / 2));
            stateW = tr.method_1727(state);
        }
        // An unnamed pigeon shows its breed as the title, elided to leave the state width plus PAD
        // free.
        String title = p.name().isEmpty() ? p.breed() : p.name();
        String sub = "Порода: " + p.breed() + " · поднимает " + p.slots() + " "
                + plural(p.slots(), "предмет", "предмета", "предметов");
        // The subtitle leaves room for the rename button and, for a free pigeon, the take button,
        // each with a 4px gap; it is never narrower than 10px.
        int subW = textW - nameW - 4 - (p.free() ? takeW + 4 : 0);
        return new RowText(clip(tr, title, textW - stateW - PAD),
                clip(tr, sub, Math.max(10, subW)), state, stateW, stateColor(p));
    }

    // slim scrollbar at the right edge of the content
    private void drawScrollbar(class_332 graphics) {
        // Thumb height is the visible share of the content, at least 14px, and its position is the
        // scroll share of the travel; with 154px of content in 100px, the thumb is 64px and at
        // scroll 27 of 54 it sits 18px down.
        int total = Math.max(1, contentTotalH());
        // The floors of 1 keep both divisions away from zero.
        int maxScroll = Math.max(1, total - contentH);
        int trackX = contentX + contentW - 5;
        int thumbH = Math.max(14, contentH * contentH / total);
        int thumbY = contentY + (contentH - thumbH) * Math.min(listScroll, maxScroll) / maxScroll;
        graphics.method_25294(trackX, contentY + 2, trackX + 3, contentY + contentH - 2, 0x30000000);
        graphics.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbH, 0x80ded4c8);
    }

    // ── address tab ──────────────────────────────────────────────────────────

    private void renderAddress(class_332 graphics, int mouseX, int mouseY) {
        class_327 tr = this.field_22793;
        // Everything below depends on canEdit; without it the field shows a notice and the toggle
        // is drawn faint and ignores clicks.
        boolean editable = data.canEdit();
        int x = contentX + PAD;
        int w = contentW - PAD * 2;
        int top = contentTop();
        // Field and toggle rows come from the same helpers clickAddress uses, so the click areas
        // scroll along with the drawing.
        int fieldY = addrFieldY();
        int toggleY = toggleY();

        graphics.method_51433(tr, "Адрес голубятни", x, top + PAD, TEXT_HDR, false);
        graphics.method_51433(tr, clip(tr,
                        data.named() ? "Сейчас: «" + data.name() + "»" : "Сейчас: без адреса", w),
                x, top + 20, data.named() ? TEXT_LIGHT : STATE_BAD, false);

        // address name field
        drawField(graphics, addrFieldX, fieldY, addrFieldW,
                !editable ? "Правка адреса недоступна"
                        : (data.named() ? "Новое имя голубятни" : "Дайте голубятне адрес"),
                mouseX, mouseY, editable && editMode == EDIT_LOFT);
        graphics.method_51433(tr, clip(tr,
                        editable
                                ? "Enter — сохранить · 3–32 символа: буквы, цифры, пробел или дефис"
                                : "По адресу голубятню находят на карте",
                        w),
                x, fieldY + FIELD_H + 4, TEXT_FAINT, false);

        // public / private toggle
        boolean canToggle = editable && data.named();
        // The toggle works only for an editable, named loft; its hover test also requires the
        // pointer inside the content box, so it cannot react while scrolled out of view.
        boolean hot = canToggle && inContent(mouseX, mouseY)
                && inRect(mouseX, mouseY, toggleX, toggleY, toggleW, BTN_H);
        // Fill and border react to hover only when toggling is possible.
        graphics.method_25294(toggleX, toggleY, toggleX + toggleW, toggleY + BTN_H,
                hot ? 0xff3a2d20 : CHIP_BG);
        drawBorder(graphics, toggleX, toggleY, toggleX + toggleW, toggleY + BTN_H,
                hot ? TEXT_ACCENT : PANEL_BORDER);
        // The checkbox is filled when the address is public, and the label names the current state
        // rather than the action.
        drawCheck(graphics, toggleX + 5, toggleY + 4, data.isPublic(),
                canToggle ? (data.isPublic() ? STATE_READY : TEXT_DIM) : TEXT_FAINT);
        graphics.method_51433(tr, data.isPublic() ? "Публичный адрес" : "Частный адрес",
                toggleX + 18, toggleY + 4, canToggle ? (hot ? TEXT_HDR : TEXT_LIGHT) : TEXT_FAINT, false);
        if (hot) {
            // Tooltip lines are rebuilt each frame while the toggle is hovered; their colours are
            // plain RGB without an alpha byte, unlike the ARGB constants.
            hoverTip = List.of(
                    class_2561.method_43470("Частный адрес видят:").method_27694(s -> s.method_36139(0xded4c8)),
                    class_2561.method_43470(" · вы сами").method_27694(s -> s.method_36139(0xcdc2b6)),
                    class_2561.method_43470(" · кто состоит в привате этой земли").method_27694(s -> s.method_36139(0xcdc2b6)),
                    class_2561.method_43470(" · кому отсюда уже доставили посылку").method_27694(s -> s.method_36139(0xcdc2b6)),
                    class_2561.method_43470("Добавить человека — впустить его в приват").method_27694(s -> s.method_36139(0x827261)),
                    class_2561.method_43470("или отправить ему посылку: адрес появится сам").method_27694(s -> s.method_36139(0x827261)),
                    class_2561.method_43470("Публичный видит весь сервер — так ставят").method_27694(s -> s.method_36139(0x827261)),
                    class_2561.method_43470("городские и фракционные голубятни").method_27694(s -> s.method_36139(0x827261)));
        }

        int y = toggleY + BTN_H + 5;
        graphics.method_51433(tr, clip(tr,
                        data.isPublic()
                                ? "Голубятню видят все на карте отправки"
                                : "Голубятню видят только свои — наведите, чтобы узнать кто",
                        w),
                x, y, TEXT_FAINT, false);
        y += 14;
        // A non-editable loft explains why, locked or not owned; an editable but unnamed loft
        // explains why the toggle is inert.
        if (!editable) {
            graphics.method_51433(tr,
                    clip(tr, data.locked()
                            ? "Голубятня заперта: её разбирает администрация"
                            : "Менять адрес может только владелец", w),
                    x, y, STATE_BAD, false);
        } else if (!data.named()) {
            graphics.method_51433(tr, clip(tr, "Сначала дайте голубятне адрес — публиковать нечего", w),
                    x, y, TEXT_DIM, false);
        }
    }

    // ── footer ───────────────────────────────────────────────────────────────

    private void renderFooter(class_332 graphics, int mouseX, int mouseY) {
        class_327 tr = this.field_22793;
        // The hint depends on the view and on whether an edit is open, and is elided to stop 8px
        // left of the close button.
        int y = footerY;
        graphics.method_25294(contentX + PAD, y, contentX + contentW - PAD, y + 1, ROW_DIVIDER);

        String hint = switch (tab) {
            case TAB_PIGEONS -> editMode == EDIT_PIGEON
                    ? "Enter — сохранить имя · Esc — отмена"
                    : "ЛКМ — кнопка строки · колесо — прокрутка · Esc — закрыть";
            case TAB_ADDRESS -> editMode == EDIT_LOFT
                    ? "Enter — сохранить имя · Esc — отмена"
                    : "ЛКМ по полю — править · Esc — закрыть";
            default -> "Плитки и вкладки открывают остальное · Esc — закрыть";
        };
        graphics.method_51433(tr, clip(tr, hint, btnX - (contentX + PAD) - 8),
                contentX + PAD, y + 7, TEXT_FAINT, false);

        // Uses the same rectangle that the mouse handler tests first.
        boolean hot = inRect(mouseX, mouseY, btnX, btnY, BTN_W, BTN_H);
        graphics.method_25294(btnX, btnY, btnX + BTN_W, btnY + BTN_H, hot ? 0xff3a2d20 : CHIP_BG);
        drawBorder(graphics, btnX, btnY, btnX + BTN_W, btnY + BTN_H,
                hot ? TEXT_ACCENT : PANEL_BORDER);
        String closeLabel = "Закрыть";
        graphics.method_51433(tr, closeLabel, btnX + (BTN_W - tr.method_1727(closeLabel)) / 2,
                btnY + 4, hot ? TEXT_HDR : TEXT_LIGHT, false);
    }

    // ── reusable blocks ──────────────────────────────────────────────────────

    private void drawField(class_332 graphics, int x, int y, int w, String placeholder,
                           int mouseX, int mouseY, boolean active) {
        class_327 tr = this.field_22793;
        // An active field gets a warmer border and 12px less text width, leaving room for the
        // clear cross.
        graphics.method_25294(x, y, x + w, y + FIELD_H, SEARCH_BG);
        drawBorder(graphics, x, y, x + w, y + FIELD_H, active ? 0xff8a7040 : PANEL_BORDER);
        int textX = x + 5;
        int textW = w - 10 - (active ? 12 : 0);
        if (!active) {
            graphics.method_51433(tr, clip(tr, placeholder, textW), textX, y + 3, TEXT_FAINT, false);
            return;
        }
        // the text gets its own scissor so a long name stays inside the field
        int cy0 = Math.max(y + 1, contentY);
        int cy1 = Math.min(y + FIELD_H - 1, contentY + contentH);
        if (cy1 > cy0) {
            beginClip(textX, cy0, textW, cy1 - cy0);
            int before = editCursor;
            int caretPx = tr.method_1727(editText.substring(0, Math.min(before, editText.length())));
            // The text slides left once the caret passes the right edge, keeping the caret 4px
            // inside; with textW 100 and the caret at 120px, the shift is 24px.
            int shift = Math.max(0, caretPx - textW + 4);
            graphics.method_51433(tr, editText, textX - shift, y + 3, TEXT_HDR, false);
            // The caret blinks with a one-second period, shown during even half-seconds of
            // wall-clock time.
            if ((System.currentTimeMillis() / 500) % 2 == 0) {
                graphics.method_25294(textX + caretPx - shift, y + 2, textX + caretPx - shift + 1,
                        y + FIELD_H - 2, TEXT_HDR);
            }
            // endClip switches scissoring off altogether, so the content clip is set again right
            // after; without that, the rest of the tab would draw unclipped.
            endClip(graphics);
        }
        // back to the content clip
        beginClip(contentX, contentY, contentW, contentH);
        // the cross after the text clears the field
        boolean overCross = inRect(mouseX, mouseY, x + w - 12, y, 11, FIELD_H);
        // The cross is drawn inside the 11px rectangle that clickPigeons and clickAddress test,
        // which ends 1px short of the field's right edge.
        drawCross(graphics, x + w - 10, y + 4, overCross ? TEXT_HDR : TEXT_DIM);
    }

    private void drawMiniButton(class_332 graphics, int x, int y, int w, String label,
                                boolean hot) {
        class_327 tr = this.field_22793;
        // Same hover styling as the footer button, at MINI_BTN_H height, with the label centred.
        graphics.method_25294(x, y, x + w, y + MINI_BTN_H, hot ? 0xff3a2d20 : CHIP_BG);
        drawBorder(graphics, x, y, x + w, y + MINI_BTN_H, hot ? TEXT_ACCENT : PANEL_BORDER);
        graphics.method_51433(tr, label, x + (w - tr.method_1727(label)) / 2, y + 2,
                hot ? TEXT_HDR : TEXT_LIGHT, false);
    }

    // ── input ────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to the base screen.
        if (button != 0) {
            return super.method_25402(mouseX, mouseY, button);
        }
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Close button, then tabs, then the current view: the first hit wins and returns true.
        if (inRect(mx, my, btnX, btnY, BTN_W, BTN_H)) {
            method_25419();
            return true;
        }
        for (int i = 0; i < TAB_LABELS.length; i++) {
            if (inTab(i, mx, my)) {
                clickTab(i);
                return true;
            }
        }
        // Each view handler returns false for clicks it does not use, so the base screen still
        // gets them.
        boolean handled = switch (tab) {
            case TAB_PIGEONS -> clickPigeons(mx, my);
            case TAB_ADDRESS -> clickAddress(mx, my);
            default -> clickOverview(mx, my);
        };
        if (handled) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void clickTab(int i) {
        // Jump tabs only send their request and leave the view, scroll and edit untouched.
        switch (i) {
            case TAB_PARCELS -> PigeonPostNet.sendLoftOpenParcels();
            case TAB_SEND -> PigeonPostNet.sendLoftSend();
            default -> {
                // view tabs switch the page, the screen stays open
                if (tab != i) {
                    tab = i;
                    listScroll = 0;
                    cancelEdit();
                }
            }
        }
    }

    private boolean clickOverview(int mx, int my) {
        // Tiles 0 and 2 send the same requests as the matching jump tabs; tiles 1 and 3 switch the
        // view.
        if (!inContent(mx, my)) {
            return false;
        }
        if (inTile(0, mx, my)) {
            PigeonPostNet.sendLoftOpenParcels();
            return true;
        }
        if (inTile(1, mx, my)) {
            tab = TAB_PIGEONS;
            listScroll = 0;
            return true;
        }
        if (inTile(2, mx, my)) {
            PigeonPostNet.sendLoftSend();
            return true;
        }
        if (inTile(3, mx, my)) {
            tab = TAB_ADDRESS;
            listScroll = 0;
            cancelEdit();
            return true;
        }
        return false;
    }

    private boolean clickPigeons(int mx, int my) {
        if (!inContent(mx, my)) {
            return false;
        }
        List<Pigeon> list = data.pigeons();
        int right = listRight(contentScrollable());
        // Rows are tested by their scrolled top; the first row under the pointer consumes the
        // click even when it misses every button.
        for (int i = 0; i < list.size(); i++) {
            int rowY = rowTop(i);
            if (my < rowY || my >= rowY + PIGEON_ROW_H) {
                continue;
            }
            Pigeon p = list.get(i);
            // While this row is being edited, a click only clears the text via the cross; the
            // rename and take buttons are not drawn, so they are not tested.
            if (editMode == EDIT_PIGEON && editPigeon == p.id()) {
                // cross in the field clears it
                if (inRect(mx, my, right - 12, rowY + 14, 11, FIELD_H)) {
                    setEditText("", 0);
                }
                return true;
            }
            int by = rowY + PIGEON_ROW_H - 3 - MINI_BTN_H;
            if (inRect(mx, my, right - nameW, by, nameW, MINI_BTN_H)) {
                // Starting an edit replaces any edit already open, even on another pigeon, without
                // sending it.
                startEdit(EDIT_PIGEON, p.id(), p.name());
                return true;
            }
            // Take is tested only for free pigeons, mirroring the drawing.
            if (p.free() && inRect(mx, my, right - nameW - 4 - takeW, by, takeW, MINI_BTN_H)) {
                PigeonPostNet.sendLoftTake(p.id());
                return true;
            }
            return true;
        }
        return false;
    }

    private boolean clickAddress(int mx, int my) {
        // A read-only loft ignores every click on this page.
        if (!data.canEdit() || !inContent(mx, my)) {
            return false;
        }
        int fieldY = addrFieldY();
        int toggleY = toggleY();
        if (inRect(mx, my, addrFieldX, fieldY, addrFieldW, FIELD_H)) {
            // Inside an open field only the cross acts; other clicks there are consumed without
            // moving the caret.
            if (editMode == EDIT_LOFT
                    && inRect(mx, my, addrFieldX + addrFieldW - 12, fieldY, 11, FIELD_H)) {
                setEditText("", 0);
            } else if (editMode != EDIT_LOFT) {
                // The first click opens the editor pre-filled with the current name, with the
                // caret at the end.
                startEdit(EDIT_LOFT, 0, data.name());
            }
            return true;
        }
        // Only a request is sent; the checkbox follows data.isPublic(), so it changes only once a
        // new snapshot is applied.
        if (data.named() && inRect(mx, my, toggleX, toggleY, toggleW, BTN_H)) {
            PigeonPostNet.sendLoftTogglePublic();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel scrolls only over a scrollable content area, 14px per notch; one notch up (+1)
        // lowers listScroll by 14, and clampScroll keeps it in range.
        if (inContent((int) mouseX, (int) mouseY) && contentScrollable()) {
            listScroll -= (int) (verticalAmount * 14);
            clampScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // With no edit open, every key goes to the base screen; while editing, Escape cancels the
        // edit instead of reaching it.
        if (editMode == EDIT_NONE) {
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            cancelEdit();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            commitEdit();
            return true;
        }
        // Backspace at the start and Delete at the end fall through to the base screen instead of
        // being consumed.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && editCursor > 0) {
            setEditText(editText.substring(0, editCursor - 1) + editText.substring(editCursor),
                    editCursor - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE && editCursor < editText.length()) {
            setEditText(editText.substring(0, editCursor) + editText.substring(editCursor + 1),
                    editCursor);
            return true;
        }
        // Caret moves need no setEditText because the text is unchanged; each move clamps at the
        // ends on its own.
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            editCursor = Math.max(0, editCursor - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            editCursor = Math.min(editText.length(), editCursor + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            editCursor = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            editCursor = editText.length();
            return true;
        }
        // Paste inserts at the caret and moves the caret past the pasted text; setEditText then
        // cuts the result to editMax from the end, so any overflow loses trailing characters.
        if (method_25441() && keyCode == GLFW.GLFW_KEY_V) {
            // paste (Ctrl+V): line breaks and tabs become spaces
            String clipboard = class_310.method_1551().field_1774.method_1460();
            if (clipboard != null && !clipboard.isEmpty()) {
                // Line breaks and tabs are each replaced one for one, so the length used to place
                // the caret stays right.
                clipboard = clipboard.replaceAll("[\\r\\n\\t]", " ");
                setEditText(editText.substring(0, editCursor) + clipboard
                        + editText.substring(editCursor), editCursor + clipboard.length());
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Inserts one character at the caret; control characters below space and DEL are rejected,
        // and a full field ignores the key.
        if (editMode != EDIT_NONE && chr >= ' ' && chr != '\u007f'
                && editText.length() < editMax()) {
            setEditText(editText.substring(0, editCursor) + chr
                    + editText.substring(editCursor), editCursor + 1);
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    public boolean method_25421() {
        return false;
    }

    /**
     * editMode is set before setEditText because editMax reads it; in the other order, a loft name
     * would be cut to the pigeon limit of 24.
     */
    private void startEdit(int mode, long pigeonId, String initial) {
        editMode = mode;
        editPigeon = pigeonId;
        setEditText(initial == null ? "" : initial, initial == null ? 0 : initial.length());
    }

    /**
     * Returns every editor field to idle; calling it with nothing open changes nothing.
     */
    private void cancelEdit() {
        editMode = EDIT_NONE;
        editPigeon = 0;
        editText = "";
        editCursor = 0;
    }

    /** Sends the name and takes the field off the screen. */
    private void commitEdit() {
        // The trimmed text is sent as is, even when empty; the field closes at once rather than
        // waiting, and the name shown only changes with a later snapshot.
        String text = editText.trim();
        if (editMode == EDIT_PIGEON) {
            PigeonPostNet.sendLoftNamePigeon(editPigeon, text);
        } else if (editMode == EDIT_LOFT) {
            PigeonPostNet.sendLoftNameLoft(text);
        }
        cancelEdit();
    }

    /**
     * Every text change goes through here: the text is cut to editMax and the caret clamped into
     * 0..length, so callers may pass an out-of-range caret.
     */
    private void setEditText(String next, int cursor) {
        int max = editMax();
        if (next.length() > max) {
            next = next.substring(0, max);
        }
        editText = next;
        editCursor = Math.max(0, Math.min(cursor, editText.length()));
    }

    /**
     * The pigeon limit is also returned when no edit is open.
     */
    private int editMax() {
        return editMode == EDIT_LOFT ? LOFT_NAME_MAX : PIGEON_NAME_MAX;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private Pigeon findPigeon(long id) {
        // Linear search by id; returns null when the pigeon is no longer listed.
        for (Pigeon p : data.pigeons()) {
            if (p.id() == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * Counts pigeons in state 0, the same test the take button uses.
     */
    private int freePigeons() {
        int n = 0;
        for (Pigeon p : data.pigeons()) {
            if (p.free()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Must match what each view draws: pigeon rows plus 4px (five pigeons give 154px), and fixed
     * heights for the address and overview pages; an empty list gives 0, so nothing scrolls.
     */
    private int contentTotalH() {
        return switch (tab) {
            case TAB_PIGEONS -> data.pigeons().isEmpty()
                    ? 0 : data.pigeons().size() * PIGEON_ROW_H + 4;
            case TAB_ADDRESS -> 127;
            default -> 137;
        };
    }

    private boolean contentScrollable() {
        return contentTotalH() > contentH;
    }

    /** Where the content starts: at the fixed top, shifted up by the scroll. */
    private int contentTop() {
        // Everything placed from here moves up as listScroll grows.
        return contentY - listScroll;
    }

    private boolean inContent(int mx, int my) {
        return inRect(mx, my, contentX, contentY, contentW, contentH);
    }

    // room for the scrollbar only when the content actually scrolls
    private int listRight(boolean scrollable) {
        return contentX + contentW - PAD - (scrollable ? 5 : 0);
    }

    private int rowTop(int row) {
        // Rows start 2px below the scrolled top; with the 4px in contentTotalH, this leaves 2px
        // below the last row.
        return contentTop() + 2 + row * PIGEON_ROW_H;
    }

    private void clampScroll() {
        // When the content fits, max is 0 and the scroll is forced back to the top.
        int max = Math.max(0, contentTotalH() - contentH);
        if (listScroll > max) {
            listScroll = max;
        }
        if (listScroll < 0) {
            listScroll = 0;
        }
    }

    private boolean inTab(int i, int mx, int my) {
        return inRect(mx, my, tabX[i], tabsY, tabW[i], TAB_H);
    }

    // these positions scroll with the content
    private int addrFieldY() {
        return contentTop() + ADDR_FIELD_DY;
    }

    private int toggleY() {
        return contentTop() + ADDR_TOGGLE_DY;
    }

    private int tilesY() {
        return contentTop() + TILES_DY;
    }

    /**
     * Two columns share the content width less side padding and one PAD gap; integer halving may
     * leave a pixel unused.
     */
    private int tileW() {
        return (contentW - PAD * 2 - PAD) / 2;
    }

    // tiles: [0 parcels][1 pigeons], [2 send][3 address]
    private boolean inTile(int i, int mx, int my) {
        // Tiles exist only on the overview and only inside the content box, so a tile scrolled
        // under the tabs cannot be hit.
        if (tab != TAB_LOFT || !inContent(mx, my)) {
            return false;
        }
        int tileW = tileW();
        // Even indexes are the left column, and indexes 0 and 1 form the top row.
        int x = contentX + PAD + (i % 2 == 0 ? 0 : tileW + PAD);
        int y = tilesY() + (i < 2 ? 0 : TILE_H + PAD);
        return inRect(mx, my, x, y, tileW, TILE_H);
    }

    private static boolean inRect(int mx, int my, int x, int y, int w, int h) {
        // Half-open test: the right and bottom edges are outside, matching fills that cover x to x
        // + w − 1.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String stateText(Pigeon p) {
        // An unknown state gets its own text, and STATE_BAD from stateColor, instead of failing.
        return switch (p.state()) {
            case 0 -> "дома, готов лететь";
            case 1 -> p.holder().isEmpty()
                    ? "на плече" : "на плече у " + p.holder();
            case 2 -> "в пути, ещё " + left(p.eta());
            case 3 -> "отдыхает у адресата";
            case 4 -> "возвращается, ещё " + left(p.eta());
            default -> "состояние неизвестно";
        };
    }

    private static int stateColor(Pigeon p) {
        return switch (p.state()) {
            case 0 -> STATE_READY;
            case 1 -> STATE_SHOULDER;
            // States 2 to 4 share STATE_BUSY; only state 0 gets STATE_READY.
            case 2, 3, 4 -> STATE_BUSY;
            default -> STATE_BAD;
        };
    }

    private static String left(int seconds) {
        // Up to a full minute shows the under-a-minute text; above that, minutes round to the
        // nearest, so 61s gives 1 and 90s gives 2.
        if (seconds <= 60) {
            return "меньше минуты";
        }
        int min = (seconds + 30) / 60;
        return min + " " + plural(min, "минута", "минуты", "минут");
    }

    /**
     * Chooses the Russian plural form from the last two digits: 11 to 14 take the many form;
     * otherwise a last digit of 1 takes one and 2 to 4 take few. So 21 gives one, 12 many, 3 few
     * and 0 many, and negative counts use their absolute value.
     */
    private static String plural(int n, String one, String few, String many) {
        int m100 = Math.abs(n) % 100;
        int m10 = m100 % 10;
        if (m100 >= 11 && m100 <= 14) {
            return many;
        }
        if (m10 == 1) {
            return one;
        }
        if (m10 >= 2 && m10 <= 4) {
            return few;
        }
        return many;
    }

    private static String clip(class_327 tr, String s, int maxW) {
        // Null becomes empty, text that fits is returned unchanged, and if not even the ellipsis
        // fits, only the ellipsis is returned.
        if (s == null) {
            return "";
        }
        if (tr.method_1727(s) <= maxW) {
            return s;
        }
        int ellipsisW = tr.method_1727("…");
        if (maxW <= ellipsisW) {
            return "…";
        }
        // The prefix is trimmed to the width left after the ellipsis, so the two together fit in
        // maxW.
        return tr.method_27523(s, maxW - ellipsisW) + "…";
    }

    private static void drawBorder(class_332 graphics, int x1, int y1, int x2, int y2, int color) {
        // Four 1px edges are drawn inside the rectangle, so the border does not enlarge it.
        graphics.method_25294(x1, y1, x2, y1 + 1, color);
        graphics.method_25294(x1, y2 - 1, x2, y2, color);
        graphics.method_25294(x1, y1, x1 + 1, y2, color);
        graphics.method_25294(x2 - 1, y1, x2, y2, color);
    }

    private static void drawDiamond(class_332 graphics, int cx, int cy, int half, int color) {
        // The first pass paints a radius-half diamond in MARKER_EDGE, one pixel wider on each
        // side; the second paints a radius half−1 diamond in the colour on top, leaving a 1px
        // outline. With half 3, the middle edge row is 9px wide and the fill row 5px.
        for (int dy = -half; dy <= half; dy++) {
            int w = half - Math.abs(dy);
            graphics.method_25294(cx - w - 1, cy + dy, cx + w + 2, cy + dy + 1, MARKER_EDGE);
        }
        for (int dy = -half + 1; dy <= half - 1; dy++) {
            int w = half - 1 - Math.abs(dy);
            graphics.method_25294(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
        }
    }

    // pixel arrow; dir 0 right, 1 left, 2 up, otherwise down
    private static void drawArrow(class_332 graphics, int cx, int cy, int dir, int size, int color) {
        // Strip j is 2 × (size − j) pixels long, so the arrow narrows to its tip; size 3 gives 6,
        // 4 and 2.
        for (int j = 0; j < size; j++) {
            int half = size - j;
            switch (dir) {
                case 0 -> graphics.method_25294(cx + j, cy - half, cx + j + 1, cy + half, color);
                case 1 -> graphics.method_25294(cx - j - 1, cy - half, cx - j, cy + half, color);
                case 2 -> graphics.method_25294(cx - half, cy - j - 1, cx + half, cy - j, color);
                default -> graphics.method_25294(cx - half, cy + j, cx + half, cy + j + 1, color);
            }
        }
    }

    // envelope: outline and the flap
    private static void drawEnvelope(class_332 graphics, int x, int y, int color) {
        // An 11×8 outline, with two 5-pixel diagonals from the top corners that meet in the middle
        // to form the flap.
        drawBorder(graphics, x, y, x + 11, y + 8, color);
        for (int i = 0; i < 5; i++) {
            graphics.method_25294(x + 1 + i, y + 1 + i, x + 2 + i, y + 2 + i, color);
            graphics.method_25294(x + 9 - i, y + 1 + i, x + 10 - i, y + 2 + i, color);
        }
    }

    // 8px checkbox, filled when on
    private static void drawCheck(class_332 graphics, int x, int y, boolean on, int color) {
        drawBorder(graphics, x, y, x + 8, y + 8, color);
        if (on) {
            // The filled state is a 4×4 square inset 2px from the border.
            graphics.method_25294(x + 2, y + 2, x + 6, y + 6, color);
        }
    }

    // 5px cross that clears a field
    private static void drawCross(class_332 graphics, int x, int y, int color) {
        // Two crossing 5-pixel diagonals make the X.
        for (int i = 0; i < 5; i++) {
            graphics.method_25294(x + i, y + i, x + i + 1, y + i + 1, color);
            graphics.method_25294(x + 4 - i, y + i, x + 5 - i, y + i + 1, color);
        }
    }
}
