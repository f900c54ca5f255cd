/*
 * Draws a fixed 512×512 inspection panel for another player with a character tab and a health tab,
 * and handles its clicks, wheel scrolling and keys. The screen first resets InspectClientState for
 * the target and sends two custom-payload requests. While the health tab is shown it sends a
 * refresh request every 40 ticks, and each frame draws whatever InspectClientState,
 * BandageClientState and PickpocketClientState hold at that moment. Every position comes from the
 * shared mutable regions table, offset by the centred panel origin guiX/guiY, which each render
 * and input method recomputes from the screen size. Rendering stores per-frame state (mouse
 * position, hover flags, the injury row list, scroll limits) that the tooltips and input handlers
 * read afterwards, so input always acts on the last drawn frame.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.DaldelinOblikClient;
import com.daldelin.oblik.health.IntoxicationSymptoms;
import com.daldelin.oblik.health.SymptomText;
import com.daldelin.oblik.network.OblikPackets;
import com.daldelin.oblik.render.BandageClientState;
import com.daldelin.oblik.sense.SenseHud;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1041;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_898;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

/**
 * Inspection screen for another player (512×512).
 *
 * Tab 1 ("Характер"):         inspect_character.png
 * Tab 2 ("Здоровье"):         inspect_health.png
 */
public class InspectScreen extends class_437 {

    // ── textures ────────────────────────────────────────────────────────────

    private static final int    TEX_SIZE           = 512;
    /**
     * Full-panel backgrounds, one per tab. Each is passed through VerifiedTextures.of with the
     * ageVerified flag before drawing, so the texture shown can differ from the one named here.
     */
    private static final class_2960 TEX_CHARACTER     = class_2960.method_60655("votiveoblik", "textures/gui/inspect_character.png");
    private static final class_2960 TEX_HEALTH        = class_2960.method_60655("votiveoblik", "textures/gui/inspect_health.png");
    /**
     * Portrait frame, drawn at the size given by regions[15] and also routed through
     * VerifiedTextures.of.
     */
    private static final class_2960 FRAME_TEXTURE     = class_2960.method_60655("votiveoblik", "textures/gui/ramka.png");

    // ── injury row: base texture + 3 severity levels ────────────────────────
    private static final class_2960 INJURY_ROW_TEX = class_2960.method_60655("votiveoblik", "textures/gui/injury_row.png");
    /**
     * Rows are stacked with a 2 px gap, so the vertical step is INJURY_ROW_H + 2 = 27. The panel
     * layout, the row hit test and the scrollbar all derive their step from this value.
     */
    private static final int INJURY_ROW_W = 218;   // display 218×25
    private static final int INJURY_ROW_H = 25;
    /**
     * Indexed by injury severity minus one, clamped to 0..2, so severity 1 → light, 2 → medium, 3
     * or more → heavy.
     */
    private static final class_2960[] INJURY_SEV_TEX = {
            class_2960.method_60655("votiveoblik", "textures/gui/injury_sev_light.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/injury_sev_medium.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/injury_sev_heavy.png"),
    };
    /**
     * Severity bar size; the bar is placed inside each row at the dX/dY offset held in
     * regions[14].
     */
    private static final int INJURY_SEV_W = 40;   // display 40×7
    private static final int INJURY_SEV_H = 7;

    // Skull images for disease stages
    private static final class_2960[] SKULL_TEX = {
            class_2960.method_60655("votiveoblik", "textures/gui/skull_1.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skull_2.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skull_3.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skull_4.png"),
            class_2960.method_60655("votiveoblik", "textures/gui/skull_5.png"),
    };
    /**
     * One width per skull texture, indexed by disease stage minus one. Skulls are drawn at native
     * size, so each width must match its image, with a common height of SKULL_H.
     */
    private static final int[] SKULL_W = { 48, 49, 49, 50, 53 };
    private static final int SKULL_H = 14;

    // ── colors ──────────────────────────────────────────────────────────────

    private static final int OUTLINE_COLOR = 0xBF2A2924;  // semi-transparent dark outline
    /**
     * ARGB colours; the outline colour is drawn at eight 1 px offsets behind the text by
     * drawOutlined.
     */
    private static final int TEXT_LIGHT    = 0xFFDACDC5;  // light text (for stats)
    private static final int TEXT_DARK     = 0xFF1D1211;  // dark text (for desc/rumors)
    private static final int BANDAGE_COLOR = 0xFFB8A898;  // bandage text color
           /**
            * Layout table: each row is {X, Y, W, H, unused}, with meanings per row given by
            * PARAM_LABELS at the same index. It is static and not final, so edits made by
            * increaseParam/decreaseParam persist for every later InspectScreen. Row 14 is an
            * offset inside an injury row, not a panel position, and row 11 uses only X and Y.
            */
           static int[][] regions = {
        // [0] Имя
        {  84, 275,  95, 14,  0 },
        // [1] Раса
        {  76, 296, 128, 23,  0 },
        // [2] Возраст
        {  76, 322, 128, 24,  0 },
        // [3] Пол
        {  76, 347, 127, 23,  0 },
        // [4] Описание
        { 214, 203, 211, 59,  0 },
        // [5] Слухи
        { 214, 305, 211, 56,  0 },
        // [6] Сущность          X, Y, Sz
        { 131, 352,  85,  0,  0 },
        // [7] Рамка сущности
        {  74, 178, 112, 100,  0 },
        // [8] Таб 1
        { 212, 131,  33, 36,  0 },
        // [9] Таб 2
        { 248, 131,  35, 36,  0 },
        // [10] Сущность 2 (здоровье) X, Y, Sz
        { 131, 346,  71,  0,  0 },
        // [11] Черепа (здор.)   X, Y (actual size per stage)
        { 300, 232,   0,  0,  0 },
        // [12] Интокс (здор.)
        { 222, 194, 210, 35,  0 },
        // [13] Травмы (здор.)
        { 218, 283, 219, 67,  0 },
        // [14] Полоса тяжести   dX, dY inside an injury row
        { 140,   9,   0,  0,  0 },
        // [15] Портрет (рамка)
        {  65, 172, 132, 114,  0 },
        // [16] Поле имени под портретом
        {  81, 271, 101,  20,  0 },
        // [17] Мед. признаки (здор.)
        { 218, 355, 219,  60,  0 },
        // [18] Печать вердикта  X, Y, Sz
        {  63, 246,  35,  0,  0 },
    };

    // ── global debug element selector ────────────────────────────────────────
    // ELEMENT_NAMES kept separate — regions[][] does NOT change order
    static final String[] ELEM_NAMES = {
        "I_NAME","I_RACE","I_AGE","I_GENDER","I_DESC","I_RUMORS",
        "I_ENT_POS","I_ENT_CLIP",
        "I_TAB1","I_TAB2","I_HP_ENT","I_HP_SKULLS","I_HP_SYMP","I_HP_INJURIES","I_HP_SEV_POS",
        "I_PORTRAIT","I_NAME_PATCH","I_HP_SIGNS","I_SEAL",
    };
    /**
     * Index-aligned with regions and ELEM_NAMES (19 entries each). PARAM_COUNT gives how many
     * leading labels are live; copyJson and renderDebug read only that many values from each
     * region row.
     */
    static final String[][] PARAM_LABELS = {
        {"X","Y","W","H","_"},{"X","Y","W","H","_"},{"X","Y","W","H","_"},
        {"X","Y","W","H","_"},{"X","Y","W","H","_"},{"X","Y","W","H","_"},
        {"X","Y","Sz","_","_"},{"X","Y","W","H","_"},
        {"X","Y","W","H","_"},{"X","Y","W","H","_"},
        {"X","Y","Sz","_","_"},
        {"X","Y","_","_","_"},
        {"X","Y","W","H","_"},{"X","Y","W","H","_"},{"dX","dY","_","_","_"},
        {"X","Y","W","H","_"},{"X","Y","W","H","_"},
        {"X","Y","W","H","_"},{"X","Y","Sz","_","_"},
    };
    // number of active parameters for each ELEMENT_NAMES element
    static final int[] PARAM_COUNT = { 4,4,4,4,4,4, 3,4, 4,4,3, 2, 4,4,2, 4,4, 4,3 };
    /**
     * Static like regions, so the selected debug element is shared across screen instances.
     * renderDebug resets it to 0 if it falls outside regions.
     */
    static int debugElem = 0;
    /**
     * Parameter index drawn in yellow in the debug overlay; the others are grey.
     */
    private int debugParamIdx = 0;
    /**
     * Five parameter-label buttons that renderDebug relabels when the array is non-null.
     */
    private class_4185[] lblBtns;

    // ── debug flags ──────────────────────────────────────────────────────────

    private boolean showDebugOverlay = true;

    // ── data ──────────────────────────────────────────────────────────────

    private enum Tab { CHARACTER, HEALTH }

    /**
     * New screens always open on the character tab; clicks on regions[8]/regions[9] switch it.
     */
    private Tab currentTab = Tab.CHARACTER;

    /**
     * The UUID is kept even when the entity is known, because requests, bandage lookups and
     * tab-list name lookup are all keyed by it.
     */
    private final UUID targetUuid;
    /**
     * Null when the screen is built from a UUID only. Then drawTargetEntity draws nothing and
     * resolveSysName falls back to the tab list.
     */
    private final class_742 targetEntity;

    // scrolling for description and rumors (pixels)
    private float descScroll        = 0;
    /**
     * Written by renderScrollableText every frame and read by the wheel handler, so wheel input is
     * clamped against the limit of the last drawn frame.
     */
    private float maxDescScroll     = 0;
    private float rumorsScroll      = 0;
    private float maxRumorsScroll   = 0;
    // scrolling for injury list
    private float injuryScroll      = 0;
    /**
     * Recomputed in renderInjuryPanel from the row count. It stays at its previous value when the
     * panel has no rows, because that path returns before the computation.
     */
    private float maxInjuryScroll   = 0;
    // system nick "copied" notification timer (0 = not shown)
    private long  sysNameCopiedAtMs = 0;
    /**
     * The "copied" tooltip shows while less than 1500 ms has passed since the click;
     * sysNameCopiedAtMs == 0 means no copy has happened yet.
     */
    private static final long COPIED_TOAST_MS = 1500;
    // verdict seal hover state
    private boolean sealHovered = false;

    // index of hovered row in injuries panel
    private int hoveredRowIdx = -1;
    // last row list for hover and click
    private List<Object[]> lastRows = Collections.emptyList();
    // mouse coordinates + tick counter for periodic data refresh
    private int lastMouseX, lastMouseY;
    /**
     * Counted only while the health tab is shown and not reset on a tab switch, so a partial count
     * carries over when the player returns to that tab.
     */
    private int healthRefreshTicks = 0;

    /**
     * Set by renderSkulls and renderSymptomList during the same frame, then read at the end of
     * renderHealthTab to decide which tooltips to draw.
     */
    private boolean skullsHoveredInspect  = false;
    private boolean symptomsHoveredInspect = false;

    // indicators of target state (right): pickpocketing + carrying
    private static final int IND_X = 461, IND_ROB_Y = 301, IND_CARRY_Y = 322;
    /**
     * Reset and set inside renderTargetIndicators each frame, then read later in the same frame by
     * the tooltip chain in the main render method.
     */
    private int indicatorHover = 0; // 0 none, 1 rob, 2 carry
    /**
     * Line step for description and rumors: total height is lines × 10, so 9 wrapped lines in a 59
     * px box give a scroll limit of 31.
     */
    private static final int LINE_H = 10; // text line step for description/rumors

    // ── constructor ───────────────────────────────────────────────────────

    public InspectScreen(class_742 target) {
        // Both constructors give the screen the same title text.
        super(class_2561.method_43470("Осмотр"));
        // Keeps the live entity as well, so its model can be drawn and its name read directly.
        this.targetUuid   = target.method_5667();
        this.targetEntity = target;
    }

    /**
     * Used when only the UUID is known; the portrait then stays empty.
     */
    public InspectScreen(UUID targetUuid) {
        super(class_2561.method_43470("Осмотр"));
        this.targetUuid   = targetUuid;
        this.targetEntity = null;
    }

    // ── lifecycle ─────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // Resets InspectClientState for this target before the two requests are sent.
        super.method_25426();
        InspectClientState.reset(targetUuid);
        requestData();
        initDebugButtons();
    }

    /**
     * Has an empty body, so lblBtns stays null and renderDebug skips relabelling.
     */
    private void initDebugButtons() {
        // debug buttons are not created
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Periodic server re-request only for HEALTH tab.
        if (currentTab == Tab.HEALTH) {
            healthRefreshTicks++;
            // At 20 ticks per second, 40 ticks is about 2 seconds between refresh requests. The
            // counter restarts at 0 only after a request is sent.
            if (healthRefreshTicks >= 40) { // ~2 sec (tick = 20/sec)
                healthRefreshTicks = 0;
                sendRequest("request_inspect_health_refresh", targetUuid);
            }
        }
    }

    /**
     * Both tabs are requested at once, so switching to health does not wait for a fresh round
     * trip.
     */
    private void requestData() {
        // Request both tabs immediately — CHARACTER (name, descriptions) and HEALTH (injuries)
        sendRequest("request_inspect_character", targetUuid);
        sendRequest("request_inspect_health", targetUuid);
    }

    /**
     * Sends a request to the server via custom payload.
     * Params: type (string), targetUuid (string).
     */
    private static void sendRequest(String type, UUID targetUuid) {
        // Payload layout: two modified-UTF strings, the request type and then the UUID in its text
        // form, wrapped in one OblikPayload. If an IOException occurs, nothing is sent and no
        // error is shown.
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeUTF(type);
            out.writeUTF(targetUuid.toString());
            ClientPlayNetworking
                    .send(new OblikPackets.OblikPayload(bs.toByteArray()));
        } catch (IOException ignored) {}
    }

    /**
     * Its body is empty, so the parent's version of this method never runs for this screen.
     */
    protected void method_57734(float delta) {
        // disable Minecraft blur completely on inspect screen
    }

    /**
     * Override: vanilla background is not rendered.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // do not render vanilla background
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw order below: tint, tab background, entity (clipped on the character tab), portrait
        // frame and name patch, tab content lifted on Z, side indicators, parent widgets, then at
        // most one tooltip and the SenseHud.
        class_4587 matrices = context.method_51448();

        // full fill overlay: semi-transparent dark tint.
        // Darkens the 3D background before the GUI is drawn.
        int fillOverlayColor = 0xC0101010;
        context.method_25294(0, 0, this.field_22789, this.field_22790, fillOverlayColor);

        // Stored so helpers called without mouse arguments (name hover, seal, skulls, injury rows)
        // can hit-test against this frame's cursor.
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        // Centres the panel, e.g. a 854×480 scaled screen gives guiX = 171 and guiY = −16. Screens
        // smaller than 512 produce negative offsets, so the panel overhangs the edges.
        int guiX = (this.field_22789 - TEX_SIZE) / 2;
        int guiY = (this.field_22790 - TEX_SIZE) / 2;
        class_327 font = this.field_22793;

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Base texture
        class_2960 bg = (currentTab == Tab.CHARACTER) ? TEX_CHARACTER : TEX_HEALTH;
        // The tab texture is resolved through VerifiedTextures.of, so an age-verified target can
        // get a different background.
        bg = VerifiedTextures.of(bg, InspectClientState.ageVerified);
        context.method_25290(bg, guiX, guiY, 0f, 0f, TEX_SIZE, TEX_SIZE, TEX_SIZE, TEX_SIZE);
        RenderSystem.disableBlend();

        // Entity in cell — scissor (GL clip) so it never protrudes outside the cell
        int[] entR = (currentTab == Tab.CHARACTER) ? regions[6] : regions[10];
        int[] clipR = regions[7];
        if (currentTab == Tab.CHARACTER) {
            // GL scissor works in framebuffer pixels with Y counted from the bottom. The box is
            // therefore multiplied by the scale factor, and its bottom edge is subtracted from
            // method_4507(). Example: sf 2, sy 162, sh 100 gives a scissor Y of method_4507() −
            // 524.
            class_1041 w = class_310.method_1551().method_22683();
            double sf = w.method_4495();
            int sx = guiX + clipR[0], sy = guiY + clipR[1], sw = clipR[2], sh = clipR[3];
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(
                (int)(sx * sf),
                (int)(w.method_4507() - (sy + sh) * sf),
                (int)(sw * sf),
                (int)(sh * sf));
        }
        // Drawn on both tabs, with each tab's own position and size; the health tab uses no clip.
        drawTargetEntity(guiX + entR[0], guiY + entR[1], entR[2]);
        if (currentTab == Tab.CHARACTER) {
            // Scissor is switched off before the frame so the frame, which is larger than the clip
            // box, is drawn whole.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            // Portrait frame (ramka.png at regions[15] pixel X,Y)
            int[] port = regions[15];
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            context.method_25290(VerifiedTextures.of(FRAME_TEXTURE, InspectClientState.ageVerified), guiX + port[0], guiY + port[1], 0f, 0f,
                    port[2], port[3], port[2], port[3]);
            // "Name" row below portrait: crop from background (same pixels as original background)
            int[] np = regions[16];
            // Redraws the background pixels of regions[16] at the same texture coordinates. The
            // clip box (Y 178..278) overlaps this field (Y 271..291), so the patch covers any part
            // of the model that reached into the name field.
            context.method_25290(VerifiedTextures.of(TEX_CHARACTER, InspectClientState.ageVerified), guiX + np[0], guiY + np[1], np[0], np[1], np[2], np[3], TEX_SIZE, TEX_SIZE);
            RenderSystem.disableBlend();
        }

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth test off and tab content translated +400 on Z, so text and icons draw over the
        // model regardless of depth. The push/pop pair confines the translation to the tab
        // content.
        RenderSystem.disableDepthTest();
        class_308.method_24210();
        matrices.method_22903();
        matrices.method_46416(0, 0, 400);
        if (currentTab == Tab.CHARACTER) {
            renderCharacterTab(context, guiX, guiY, font);
        } else {
            renderHealthTab(context, guiX, guiY, font);
        }
        matrices.method_22909();

        // Indicators of target state (right) — on top of everything (except tooltips).
        renderTargetIndicators(context, guiX, guiY, mouseX, mouseY);

        RenderSystem.enableDepthTest();
        // Depth test is restored before the parent render so the parent draws with its usual
        // state.
        super.method_25394(context, mouseX, mouseY, delta);

        // Tooltips — on top of everything.
        long copiedElapsed = System.currentTimeMillis() - sysNameCopiedAtMs;
        boolean showCopied = sysNameCopiedAtMs > 0 && copiedElapsed < COPIED_TOAST_MS;
        if (showCopied) {
            OblikTooltip.render(context, this.field_22793,
                    class_2561.method_43470("Ник скопирован!"), mouseX, mouseY);
        } else if (sealHovered) {
            OblikTooltip.render(context, this.field_22793,
                    TabCharacter.sealTooltip(InspectClientState.sealVariant), mouseX, mouseY);
        } else if (indicatorHover != 0) {
            renderIndicatorTooltip(context, mouseX, mouseY);
        } else {
            // Same centring formula as above, recomputed locally.
            int gX = (this.field_22789 - TEX_SIZE) / 2;
            int gY = (this.field_22790 - TEX_SIZE) / 2;
            if (isMouseOverNameRegion(gX, gY)) {
                // An empty system name (no entity and no tab-list profile) switches to the generic
                // hint instead of quoting a name.
                String sys = resolveSysName();
                String hint = sys.isEmpty()
                        ? "Кликни чтобы скопировать ООС ник."
                        : "Кликни чтобы скопировать «" + sys + "».";
                OblikTooltip.render(context, this.field_22793, class_2561.method_43470(hint), mouseX, mouseY);
            }
        }

        SenseHud.render(context, delta);
    }

    // ── indicators of target state (right) + tooltip ─────────────────────
    /** Rogue icon (GLOVE): green for open pockets, red for closed, THIEF_GLOVE while the viewer is a thief;
     *  carry icon (CARRY) palette depends on the target's carry mode. Only visuals. */
    private void renderTargetIndicators(class_332 ctx, int guiX, int guiY, int mouseX, int mouseY) {
        // Cleared every frame so the hover state disappears as soon as an icon stops being drawn
        // or the cursor leaves it.
        indicatorHover = 0;
        int x = guiX + IND_X;
        // Hit box edge for both icons: a 19×19 square from the icon's top-left corner, half-open
        // on the right and bottom.
        int s = 19;

        // The glove icon is shown when the viewer is a thief or the pocket state is known. The
        // thief variant wins over the open/closed variants.
        boolean rob = PickpocketClientState.thief;
        if (rob || InspectClientState.pocketsKnown) {
            int y = guiY + IND_ROB_Y;
            if (rob) {
                ActionIcons.button(ctx, x, y, ActionIcons.Pal.THIEF, false, ActionIcons.THIEF_GLOVE, 1f);
            } else if (InspectClientState.pocketsOpen) {
                ActionIcons.button(ctx, x, y, ActionIcons.Pal.GREEN, false, ActionIcons.GLOVE, 0.9f);
            } else {
                ActionIcons.button(ctx, x, y, ActionIcons.Pal.RED, false, ActionIcons.GLOVE, 0.55f);
            }
            if (mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s) indicatorHover = 1;
        }

        // A negative carryMode hides the carry icon. Mode 2 draws with 0.55 as the last argument
        // and other modes with 0.9.
        byte mode = InspectClientState.carryMode;
        if (mode >= 0) {
            int y = guiY + IND_CARRY_Y;
            ActionIcons.button(ctx, x, y, ActionIcons.carryPal(mode), false, ActionIcons.CARRY,
                    mode == 2 ? 0.55f : 0.9f);
            // The two icons are 21 px apart vertically with a 19 px hit box, so both can never be
            // hovered at once.
            if (mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s) indicatorHover = 2;
        }
    }

    private void renderIndicatorTooltip(class_332 ctx, int mouseX, int mouseY) {
        List<class_2561> lines = new ArrayList<>();
        // For the glove, the open/closed line appears only when the state is known, and the thief
        // line appears independently, so a thief with unknown pockets sees only the thief line and
        // the action hint.
        if (indicatorHover == 1) {
            boolean known = InspectClientState.pocketsKnown;
            boolean open = InspectClientState.pocketsOpen;
            if (known) {
                lines.add(ActionIcons.colored(open ? "Карманы открыты" : "Карманы закрыты",
                        open ? 0x88E088 : 0xE08888));
            }
            if (PickpocketClientState.thief) {
                lines.add(ActionIcons.colored("Вору не помеха", 0xE8C25A));
            }
            lines.add(class_2561.method_43470(" "));
            lines.add(ActionIcons.combo(" — ограбить"));
        } else {
            // Mode 1 and mode 2 have their own lines; any other non-negative mode falls to the
            // third line.
            byte mode = InspectClientState.carryMode;
            lines.add(mode == 1 ? ActionIcons.colored("Даётся на руки без спроса", 0x88E088)
                    : mode == 2 ? ActionIcons.colored("Не даётся на руки", 0xE08888)
                            : ActionIcons.colored("Берут на руки — спросит", 0xE0C070));
            lines.add(class_2561.method_43470(" "));
            lines.add(ActionIcons.combo(" — взять на руки"));
        }
        OblikTooltip.render(ctx, this.field_22793, lines, mouseX, mouseY);
    }

    // ── Tab 1: Character ──────────────────────────────────────────────────

    private void renderCharacterTab(class_332 gfx, int guiX, int guiY, class_327 font) {
        // Until hasCharacter is set, only a loading text is drawn, offset 10 px into the
        // description area. The seal and its hover state are then left as they were.
        if (!InspectClientState.hasCharacter) {
            drawOutlined(font, gfx, "Загрузка...",
                    guiX + regions[4][0] + 10, guiY + regions[4][1] + 10, TEXT_LIGHT);
            return;
        }

        // Name: hover shows system nick, otherwise RP name
        String displayedName = isMouseOverNameRegion(guiX, guiY) ? resolveSysName() : InspectClientState.name;
        drawCenteredInRegion(gfx, font, displayedName, regions[0],
                guiX, guiY, TEXT_LIGHT);
        // Label and value share one line and are not wrapped or clipped, so a long value can run
        // past the row box.
        drawPrefixed(gfx, font, "Раса: ",    InspectClientState.race,   regions[1], guiX, guiY);
        drawPrefixed(gfx, font, "Возраст: ", InspectClientState.age,    regions[2], guiX, guiY);
        drawPrefixed(gfx, font, "Пол: ",     InspectClientState.gender, regions[3], guiX, guiY);

        // Description and rumors with scrolling and clipping (SCISSOR)
        descScroll = renderScrollableText(gfx, guiX, guiY, font,
                InspectClientState.description, regions[4], descScroll, true);
        rumorsScroll = renderScrollableText(gfx, guiX, guiY, font,
                InspectClientState.rumors, regions[5], rumorsScroll, false);

        // Verdict seal: only for age-verified targets.
        sealHovered = false;
        if (InspectClientState.ageVerified) {
            sealHovered = TabCharacter.drawSeal(gfx, guiX, guiY, regions[18],
                    lastMouseX - guiX, lastMouseY - guiY, InspectClientState.sealVariant);
        }
    }

    /** True if mouse is over inspect "Имя" row (regions[0] = "I_NAME"). */
    private boolean isMouseOverNameRegion(int guiX, int guiY) {
        // Only the character tab has a name field; on the health tab this returns false, which
        // disables both the hint and the copy click.
        if (currentTab != Tab.CHARACTER) return false;
        int[] r = regions[0];
        int x1 = guiX + r[0], y1 = guiY + r[1];
        // Bounds are inclusive on all sides, so the hit box is one pixel wider and taller than
        // r[2]×r[3].
        return lastMouseX >= x1 && lastMouseX <= x1 + r[2]
                && lastMouseY >= y1 && lastMouseY <= y1 + r[3];
    }

    /** Returns target player's system nick: live entity first, tab-list fallback. */
    private String resolveSysName() {
        // The live entity's profile name is preferred; otherwise the tab-list entry for the UUID
        // is used. An empty string means neither source is available.
        if (targetEntity != null) {
            return targetEntity.method_7334().getName();
        }
        class_634 netHandler =
                class_310.method_1551().method_1562();
        if (netHandler != null) {
            class_640 entry = netHandler.method_2871(targetUuid);
            if (entry != null && entry.method_2966() != null) {
                return entry.method_2966().getName();
            }
        }
        return "";
    }

    /** Draw text centered both horizontally and vertically inside given region. */
    private void drawCenteredInRegion(class_332 gfx, class_327 font,
                                      String text, int[] r, int guiX, int guiY, int color) {
        // Null or empty text draws nothing. Example: text width 60 in a 95 px wide box gives an X
        // offset of 17.5, truncated to 17 when cast.
        if (text == null || text.isEmpty()) return;
        int textW = font.method_1727(text);
        // A fixed 9 px line height is assumed for vertical centring rather than measuring the
        // font.
        int textH = 9; // approximate height of font line
        float drawX = guiX + r[0] + (r[2] - textW) / 2f;
        float drawY = guiY + r[1] + (r[3] - textH) / 2f;
        // Age-verified targets get a different outline colour for the centred name; other outlined
        // text keeps OUTLINE_COLOR.
        int outline = InspectClientState.ageVerified ? 0xD9461626 : OUTLINE_COLOR;
        drawOutlined(font, gfx, text, (int) drawX, (int) drawY, color, outline);
    }

    /** Draw label and value in one line (vertically centered in the row) — outline. */
    private void drawPrefixed(class_332 gfx, class_327 font,
                              String prefix, String value, int[] r, int guiX, int guiY) {
        // If value is null, string concatenation prints "null" after the prefix.
        String text = prefix + value;
        int textH = 9;
        float drawX = guiX + r[0];
        // Centres a 9 px line in the row height: a 23 px row puts the text 7 px below the row top.
        float drawY = guiY + r[1] + (r[3] - textH) / 2f;
        drawOutlined(font, gfx, text, (int) drawX, (int) drawY, TEXT_LIGHT);
    }

    /**
     * Draw text in region [x,y,w,h] with vertical scrolling.
     * Uses GL scissor to clip.
     */
    private float renderScrollableText(class_332 gfx, int guiX, int guiY, class_327 font,
                                        String text, int[] area, float scroll, boolean isDesc) {
        // Skipped for null, empty, a lone "-", or a zero-sized area. In those cases the limit
        // stored for the wheel handler becomes 0.
        float maxScroll = 0;
        if (text != null && !text.isEmpty() && !"-".equals(text) && area[2] > 0 && area[3] > 0) {
            List<String> lines = wrapTextPx(text, area[2], font);
            int totalH = lines.size() * LINE_H;
            // Text shorter than the box yields a limit of 0, so the wheel has no effect.
            maxScroll = Math.max(0, totalH - area[3]);
            scroll = Math.max(0, Math.min(scroll, maxScroll));

            // Clip (scissor) — text does not spill outside the region
            class_1041 w = class_310.method_1551().method_22683();
            double sf = w.method_4495();
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(
                    (int)((guiX + area[0]) * sf),
                    (int)(w.method_4507() - (guiY + area[1] + area[3]) * sf),
                    (int)(area[2] * sf),
                    (int)(area[3] * sf));

            // Lines start above the box by the scroll offset. The condition draws lines up to one
            // line height outside the box, leaving the exact cut to the scissor.
            int y = guiY + area[1] - (int) scroll;
            for (String line : lines) {
                if (y + LINE_H > guiY + area[1] - LINE_H && y < guiY + area[1] + area[3] + LINE_H) {
                    gfx.method_51433(font, line, guiX + area[0], y,
                            TEXT_DARK, false);
                }
                y += LINE_H;
            }

            // Scissor must be switched off before returning, or later draws on the screen would be
            // clipped to this box.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        // Store max scroll for the mouse wheel handler
        if (isDesc) maxDescScroll = maxScroll; else maxRumorsScroll = maxScroll;

        return scroll;
    }

    // ── Tab 2: Health ─────────────────────────────────────────────────────

    private void renderHealthTab(class_332 gfx, int guiX, int guiY, class_327 font) {
        // Skulls and the symptom list run first because they set the hover flags that the tooltips
        // below read. The injury panel can draw its own tooltips, and those are drawn before the
        // two below.
        renderSkulls(gfx, guiX, guiY);
        renderSymptomList(gfx, guiX, guiY, font);
        renderInjuryPanel(gfx, guiX, guiY, font);
        renderTreatmentHint(gfx, guiX, guiY, font);

        // Tooltip above all elements (rendered last)
        if (skullsHoveredInspect && InspectClientState.hasDisease) {
            // The total is shown as at least 1, so a missing stage count shows "/1" rather than
            // "/0".
            String lbl = "Стадия " + InspectClientState.diseaseStage + "/" +
                         Math.max(1, InspectClientState.diseaseTotalStages);
            drawInfoTooltip(gfx, font, List.of(lbl), lastMouseX, lastMouseY);
        }
        // When the hidden-symptom eye is hovered, drawHiddenSymptomTooltip shows its own list and
        // this general tooltip is held back to avoid two overlapping boxes.
        if (symptomsHoveredInspect && !isHiddenSymptomEyeHovered(guiX, guiY)) {
            List<String> lines = buildSymptomTooltipLinesInspect();
            if (!lines.isEmpty()) {
                drawInfoTooltip(gfx, font, lines, lastMouseX, lastMouseY);
            }
        }
    }

    /**
     * Long tooltip (merged disease + intox) in the inspect tab.
     */
    private static List<String> buildSymptomTooltipLinesInspect() {
        // The merged list and the raw disease list are both passed, along with the descriptions,
        // so SymptomText can tell intoxication entries from disease entries.
        return SymptomText.tooltip(
                IntoxicationSymptoms.merge(
                                InspectClientState.diseaseSymptoms,
                                InspectClientState.intoxicationStage),
                InspectClientState.diseaseSymptoms,
                InspectClientState.diseaseSymptomDescriptions);
    }

    /**
     * Shows a treatment hint for the item in the main hand when the viewer
     * has a medic or herbalist rank.
     */
    private void renderTreatmentHint(class_332 gfx, int guiX, int guiY, class_327 font) {
        // Drawn only for viewers with a medic or herbalist rank. Each later guard (no player,
        // empty hand, no custom data, no NBT, no MMOITEMS_ITEM_ID) ends the method without
        // drawing.
        boolean hasAutocraft = InspectClientState.medikRank > 0 || InspectClientState.travnikRank > 0;
        if (!hasAutocraft) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        class_1799 held = mc.field_1724.method_6047();
        if (held == null || held.method_7960()) {
            return;
        }
        class_9279 customData = held.method_57824(class_9334.field_49628);
        if (customData == null) {
            return;
        }
        class_2487 nbt = customData.method_57461();
        if (nbt == null) {
            return;
        }
        String mmoId = nbt.method_10558("MMOITEMS_ITEM_ID");
        if (mmoId == null || mmoId.isEmpty()) {
            return;
        }

        // The id is looked up in treatmentHintFor; ids it does not list return null and show
        // nothing.
        String hint = treatmentHintFor(mmoId);
        if (hint == null) {
            return;
        }

        // Рисуем внизу экрана осмотра одной строкой
        String text = "§6» §e" + hint;
        int tw = font.method_1727(text);
        // The box is centred on the panel with 6 px padding per side. Example: text width 200
        // gives bx = guiX + 150 and bw = 212, placed 40 px above the panel bottom.
        int bx = guiX + (TEX_SIZE - tw) / 2 - 6;
        int by = guiY + TEX_SIZE - 40;
        int bw = tw + 12;
        int bh = 14;
        // Подложка
        gfx.method_25294(bx, by, bx + bw, by + bh, 0xE0120A06);
        gfx.method_25294(bx, by, bx + bw, by + 1, 0xFFC8A870);
        gfx.method_25294(bx, by + bh - 1, bx + bw, by + bh, 0xFFC8A870);
        gfx.method_25294(bx, by, bx + 1, by + bh, 0xFFC8A870);
        gfx.method_25294(bx + bw - 1, by, bx + bw, by + bh, 0xFFC8A870);
        gfx.method_51433(font, text, bx + 6, by + 3, 0xFFFFE8B0, false);
    }

    /**
     * Treatment hint for an MMOItems item id; null if the item has no hint.
     */
    private static String treatmentHintFor(String mmoId) {
        // Several MMOItems ids share one hint. Any id not listed falls to default and returns
        // null, which the caller treats as "no hint".
        return switch (mmoId) {
            case "MAXOVICA", "SOK_MAHOVICI_TWO", "PASTUSHIY_POSOH", "MAHOVITSA", "ANTISEPTIC" ->
                    "Промыть рану — ПКМ по пациенту";
            case "KALIOSTAS", "KALIOSTASA", "BREKYUN", "SMOLA_SORGANA", "SORGAN_SMOLA" ->
                    "Остановить кровь — ПКМ по пациенту";
            case "TRYAPICA" -> "Тряпица — ПКМ: зажать рану, шанс остановить кровь";
            case "DAMAT" -> "Дамат — ПКМ: вправить перелом или вывих";
            case "HOLODOK", "ALCHEMY_CHILL", "MRAZOUST", "MRAZOUST_LISTYA" ->
                    "Охладить ожог — ПКМ; Холодок ускоряет заживление обморожения";
            case "SHINA" -> "Лубок — ПКМ: наложить на сломанную руку или ногу";
            case "BINT", "BANDAGE" -> "Бинт — ПКМ: перевязать обработанную рану";
            case "STERILNY_BINT", "STERILE_BANDAGE" ->
                    "Вываренный бинт — ПКМ: перевязка, заживает быстрее (лекарь)";
            case "SCHIPCY", "SHCHIPTSY" -> "Щипцы — ПКМ: извлечь стрелу";
            case "IGLA_NITKA", "IGLA" -> "Игла с нитью — ПКМ: зашить глубокую рану";
            case "EBETA", "ALCHEMY_PAINKILLERS", "OBEZBOL" ->
                    "Эбета — ПКМ: обезболить, ускоряет заживление сотрясения";
            case "ALCHEMY_SLEEP", "BLAGOSLOVENIE_GREZ", "BLAGOSLOVENIE", "NARKOZ" ->
                    "Наркоз — ПКМ: усыпить перед операцией";
            case "GREZOCVET" -> "Грезоцвет — ПКМ: ускорить заживление ушиба";
            case "BLURG" -> "Блург — ПКМ: ускорить заживление перевязанной раны";
            case "ULCER_SPIRIT", "ULCER_OINTMENT" -> "Язва — ПКМ: обтирание / мазь";
            case "SCALPEL", "SURGICAL_SAW" -> "Нож — ПКМ: кровопускание или прижигание язвы (хирург); Shift+ПКМ: ампутация";
            default -> null;
        };
    }

    /**
     * Draws "Осматривает: <rank title>" for the viewer's highest medic/herbalist rank.
     */
    private void renderMedicRankLabel(class_332 gfx, int guiX, int guiY, class_327 font) {
        // The higher of the two ranks decides whether anything is drawn. On a tie the medic title
        // is used. Example: medic 2 and herbalist 3 show the herbalist rank 3 title.
        int mRank = InspectClientState.medikRank;
        int tRank = InspectClientState.travnikRank;
        int rank  = Math.max(mRank, tRank);
        if (rank <= 0) return;
        // Показываем наивысшую ступень
        String who = (mRank >= tRank) ? medikRankTitle(mRank) : travnikRankTitle(tRank);
        String text = "Осматривает: " + who;
        drawOutlined(font, gfx, text, guiX + 60, guiY + 22, 0xFFB8A070);
    }

    /** Draws a skull image corresponding to disease stage (1-5). */
    private void renderSkulls(class_332 gfx, int guiX, int guiY) {
        // Both early exits clear the hover flag so the stage tooltip cannot linger once the
        // disease is gone.
        if (!InspectClientState.hasDisease) { skullsHoveredInspect = false; return; }
        int stage = InspectClientState.diseaseStage;
        if (stage < 1) { skullsHoveredInspect = false; return; }

        // Clamps the stage to 1..5 before indexing, e.g. stage 7 uses the fifth skull at 53 px
        // wide.
        int idx = Math.max(1, Math.min(5, stage)) - 1;
        int x = guiX + regions[11][0];   // Черепа (здор.)
        int y = guiY + regions[11][1];
        int w = SKULL_W[idx];

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        gfx.method_25290(SKULL_TEX[idx], x, y, 0f, 0f, w, SKULL_H, w, SKULL_H);
        RenderSystem.disableBlend();

        // Hover detection region for disease stage tooltip
        skullsHoveredInspect = lastMouseX >= x && lastMouseX < x + w &&
                               lastMouseY >= y && lastMouseY < y + SKULL_H;
    }

    /**
     * Draws intoxication (+ disease) symptoms in the Здоровье tab Интоксикация region.
     *
     * Для травника (travnikRank > 0), если есть скрытые симптомы, рисует иконку
     * глаза в правом верхнем углу региона.
     */
    private void renderSymptomList(class_332 gfx, int guiX, int guiY, class_327 font) {
        int[] r = regions[12]; // Интоксикация (здор.)
        int x = guiX + r[0];
        int y = guiY + r[1];
        int w = r[2];
        int h = r[3];

        // Hover covers the whole symptom box and is set before drawing, so the tooltip shows even
        // when the box says healthy.
        symptomsHoveredInspect = lastMouseX >= x && lastMouseX < x + w
                               && lastMouseY >= y && lastMouseY < y + h;

        // ── Симптомы болезни + интоксикация (отравление/алкоголь) ────────────
        List<String> symps  = IntoxicationSymptoms.merge(
                InspectClientState.diseaseSymptoms,
                InspectClientState.intoxicationStage);
        List<String> hidden = InspectClientState.hiddenSymptoms;
        boolean masked = InspectClientState.masked;

        // Symptoms are joined with ", " and wrapped to the box width, so a symptom can break
        // across lines.
        if (symps != null && !symps.isEmpty()) {
            // Симптомы через запятую; перенос по словам (wrapTextPx), по центру.
            String joined = String.join(", ", symps);
            List<String> lines = wrapTextPx(joined, w, font);

            // Если не влезает — обрезаем с многоточием
            int lineH = 11;
            // With the 35 px box and 11 px lines this allows 3 lines. Extra lines are dropped, and
            // the last kept line loses characters until it fits with "…" appended.
            int maxLines = Math.max(1, h / lineH);
            if (lines.size() > maxLines) {
                lines = new ArrayList<>(lines.subList(0, maxLines));
                String last = lines.get(maxLines - 1);
                while (!last.isEmpty() && font.method_1727(last + "…") > w) {
                    last = last.substring(0, last.length() - 1);
                }
                lines.set(maxLines - 1, last + "…");
            }

            int totalH = lines.size() * lineH;
            // Centres the block vertically: 2 lines (22 px) in 35 px start 6 px down.
            int startY = y + (h - totalH) / 2;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                int lineW = font.method_1727(line);
                int lineX = x + (w - lineW) / 2;
                int lineY = startY + i * lineH;
                drawOutlined(font, gfx, line, lineX, lineY, TEXT_LIGHT);
            }
            // Глаз скрытых симптомов — когда они есть
            if (hidden != null && !hidden.isEmpty() && InspectClientState.travnikRank > 0) {
                drawEyeIcon(gfx, x + w - 15, y + 2, isEyeHoveredSymptoms(x, y, w));
            }
            return;
        }

        // Нет симптомов — крупная надпись «Здоров».
        String text = "— Здоров —";
        int color = 0xFF2A1A08;
        float scale = 1.25f;    // чуть крупнее
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        float tw = font.method_1727(text);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(cx, cy, 0);
        gfx.method_51448().method_22905(scale, scale, 1.0f);
        gfx.method_51433(font, text, (int) (-tw / 2f), -4, color, false);
        gfx.method_51448().method_22909();
        if (hidden != null && !hidden.isEmpty() && InspectClientState.travnikRank > 0) {
                drawEyeIcon(gfx, x + w - 15, y + 2, isEyeHoveredSymptoms(x, y, w));
            }
    }

    /** True if mouse is over the eye icon on Интоксикация region (top-right corner). */
    private boolean isEyeHoveredSymptoms(int x, int y, int w) {
        // Eye hit box: 13×9 icon with inclusive bounds, so the clickable area is 14×10 px from the
        // icon's top-left.
        int ex = x + w - 15, ey = y + 2;
        return lastMouseX >= ex && lastMouseX <= ex + 13
                && lastMouseY >= ey && lastMouseY <= ey + 9;
    }

    /**
     * True if mouse is over the eye icon on injury row at (rowX, rowY).
     * Eye appears at rowX + INJURY_ROW_W - 15, rowY + 8.
     */
    private boolean isEyeHoveredInjury(int rowX, int rowY) {
        // Same box as the symptom eye, offset 8 px into the injury row.
        int ex = rowX + INJURY_ROW_W - 15, ey = rowY + 8;
        return lastMouseX >= ex && lastMouseX <= ex + 13
                && lastMouseY >= ey && lastMouseY <= ey + 9;
    }

    /**
     * True if a hidden sign exists for given bodyPart (server string: "HEAD","TORSO",...)
     * of the current target.
     */
    private static boolean hasHiddenSignForZone(String bodyPart) {
        // Matches the sign's body part (index 1) against the injury's raw bodyPart string,
        // ignoring case, not against the mapped zone. A "TORSO" injury therefore does not match a
        // sign tagged "BODY".
        if (bodyPart == null) return false;
        List<String[]> signs = InspectClientState.hiddenInjurySigns;
        if (signs == null) return false;
        for (String[] s : signs) {
            if (s != null && s.length > 1 && bodyPart.equalsIgnoreCase(s[1])) return true;
        }
        return false;
    }

    /** All sign texts for bodyPart, without brackets. */
    private static List<String> collectHiddenSignsForZone(String bodyPart) {
        // Same matching rule as hasHiddenSignForZone, returning index 0 (the sign text) of every
        // match in list order.
        List<String> out = new ArrayList<>();
        if (bodyPart == null) return out;
        List<String[]> signs = InspectClientState.hiddenInjurySigns;
        if (signs == null) return out;
        for (String[] s : signs) {
            if (s != null && s.length > 1 && bodyPart.equalsIgnoreCase(s[1])) {
                out.add(s[0]);
            }
        }
        return out;
    }

    /** Text with 1px outline in all eight directions (same technique as drawOutlined). */
    private static void drawOutlinedColor(class_327 font, class_332 gfx, String text,
                                           int x, int y, int textColor, int outlineColor) {
        // Draws the text at the eight 1 px neighbours in the outline colour, then once on top in
        // the text colour.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    gfx.method_51433(font, text, x + dx, y + dy, outlineColor, false);
                }
            }
        }
        gfx.method_51433(font, text, x, y, textColor, false);
    }

    // ── Injuries panel ────────────────────────────────────────────────────────

    /**
     * Returns row index under mouse (absX, absY) or -1 if outside.
     * lastRows is set to list in renderInjuryPanel — used for click and hover.
     */
    private int injuryRowAt(double absX, double absY) {
        // Relies on lastRows and the scroll of the last drawn frame, so clicks act on the rows the
        // player actually saw.
        List<Object[]> rows = lastRows;
        if (rows == null || rows.isEmpty()) return -1;
        int guiX = (this.field_22789 - TEX_SIZE) / 2;
        int guiY = (this.field_22790 - TEX_SIZE) / 2;
        int[] r = regions[13];
        int x = guiX + r[0], y = guiY + r[1], w = r[2], h = r[3];
        // Inclusive bounds against the visible panel box; points outside it return −1 even if a
        // scrolled row lies there.
        if (absX < x || absX > x + w || absY < y || absY > y + h) return -1;
        int rowH = INJURY_ROW_H + 2;
        // Row index is the distance from the scrolled list top divided by 27. Example: scroll 10
        // and cursor 40 px below the panel top give relY 50, which is row 1. The 2 px gap under a
        // row counts toward the row above.
        int relY = (int)(absY - (y - (int) injuryScroll));
        if (relY < 0) return -1;
        int idx = relY / rowH;
        return (idx >= 0 && idx < rows.size()) ? idx : -1;
    }

    /**
     * Rows are rebuilt every frame from the current state, so a reply or an optimistic bandage
     * removal shows up on the next frame.
     */
    private void renderInjuryPanel(class_332 gfx, int guiX, int guiY, class_327 font) {
        int[] r = regions[13];
        int[] sevPos = regions[14];
        int x = guiX + r[0], y = guiY + r[1], w = r[2], h = r[3];

        List<HealthClientState.Injury> injuries = InspectClientState.injuries;
        List<BandageClientState.PlacedBandage> bandages = BandageClientState.getPlaced(targetUuid);

        // Rows: Object[]{boolean isBandage, Object payload, UUID bandageId[, String modelGroup]}
        List<Object[]> rows = new ArrayList<>();
        // lastRows is pointed at the new list before it is filled. Because it is the same list
        // object, it holds every row once this method finishes.
        lastRows = rows;

        // Group injuries and bandages by enum zone.
        // Resulting list: for each BodyPart zone show its injuries (sorted by severity desc), then its bandages.
        Map<BandageClientState.BodyPart, List<HealthClientState.Injury>> injByZone = new EnumMap<>(BandageClientState.BodyPart.class);
        Map<BandageClientState.BodyPart, List<BandageClientState.PlacedBandage>> bandByZone = new EnumMap<>(BandageClientState.BodyPart.class);
        // Injuries whose bodyPart maps to no zone are skipped. HEALED injuries are never listed,
        // and HEALING ones are listed only for self-healing types.
        if (injuries != null) for (HealthClientState.Injury inj : injuries) {
            BandageClientState.BodyPart z = zoneFromInjury(inj.bodyPart());
            if (z == null) continue;
            // Hide healed injuries, and HEALING ones unless the injury type heals by itself.
            String st = inj.state();
            if ("HEALED".equals(st) || ("HEALING".equals(st) && !HealthClientState.isSelfHealing(inj.type()))) continue;
            injByZone.computeIfAbsent(z, k -> new ArrayList<>()).add(inj);
        }
        for (BandageClientState.PlacedBandage pb : bandages) {
            bandByZone.computeIfAbsent(pb.part(), k -> new ArrayList<>()).add(pb);
        }
        // Zones appear in the BodyPart enum's declaration order; reordering the enum reorders the
        // panel.
        for (BandageClientState.BodyPart zone : BandageClientState.BodyPart.values()) {
            List<HealthClientState.Injury> zi = injByZone.getOrDefault(zone, Collections.emptyList());
            List<BandageClientState.PlacedBandage> zb = bandByZone.getOrDefault(zone, Collections.emptyList());

            // Render this zone's injuries — sorted by severity desc.
            // The N most severe injuries are hidden, where N == number of bandages in the zone.
            List<HealthClientState.Injury> sorted = new ArrayList<>(zi);
            // Highest severity first; among equal severity, the most recent stateChangedAtMs
            // first.
            sorted.sort(Comparator.comparingInt((HealthClientState.Injury a) -> -a.severity())
                    .thenComparingLong(a -> -a.stateChangedAtMs()));
            // Each bandage in a zone hides one of that zone's top injuries. Example: severities 3,
            // 2, 1 with one bandage list the 2 and the 1, then the bandage row.
            int hide = Math.min(sorted.size(), zb.size());
            for (int i = hide; i < sorted.size(); i++) {
                rows.add(new Object[]{ false, sorted.get(i), null });
            }
            for (BandageClientState.PlacedBandage pb : zb) {
                // Bandage row layout: [0] true, [1] the BodyPart (not the bandage), [2] its UUID
                // for removal, [3] the model group used for the splint check.
                rows.add(new Object[]{ true, pb.part(), pb.id(), pb.modelGroup() });
            }
        }
        // Язвы — отдельные строки после зон
        if (InspectClientState.ulcers != null) {
            for (HealthClientState.Ulcer u : InspectClientState.ulcers) {
                rows.add(new Object[]{ false, u, null });
            }
        }

        // With no rows, the "unharmed" badge is drawn. The hidden-symptom tooltip is also drawn
        // here, because the early return skips its call at the end.
        if (rows.isEmpty()) {
            renderInjuriesEmpty(gfx, guiX, guiY, font);
            drawHiddenSymptomTooltip(gfx, font, guiX, guiY);
            return;
        }

        int rowH = INJURY_ROW_H + 2; // 27
        // The last row has no trailing gap. Example: 5 rows give 5 × 27 − 2 = 133 px, and in a 67
        // px box the scroll limit becomes 66.
        int totalContentH = rows.size() * rowH - 2;
        maxInjuryScroll = Math.max(0, totalContentH - h);
        if (injuryScroll > maxInjuryScroll) injuryScroll = maxInjuryScroll;
        if (injuryScroll < 0) injuryScroll = 0;

        // GL scissor clip for injury list
        class_1041 win = class_310.method_1551().method_22683();
        double sf = win.method_4495();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // Same bottom-up scissor conversion as the portrait clip, limited to the panel box.
        GL11.glScissor(
                (int)(x * sf),
                (int)(win.method_4507() - (y + h) * sf),
                (int)(w * sf),
                (int)(h * sf));

        // Pass 1: draw base rows
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, INJURY_ROW_TEX);
        // Rows are drawn in three passes over the same Y sequence. Each pass must restart at the
        // scrolled top and add the same 27 px step, or bars and text drift off their rows.
        int rowY = y - (int) injuryScroll;
        for (Object[] row : rows) {
            // Partly visible rows are drawn too; the scissor trims them at the panel edges.
            if (rowY + INJURY_ROW_H >= y && rowY <= y + h) {
                gfx.method_25290(INJURY_ROW_TEX, x, rowY, 0f, 0f,
                        INJURY_ROW_W, INJURY_ROW_H, INJURY_ROW_W, INJURY_ROW_H);
            }
            rowY += rowH;
        }

        // Pass 2: draw severity overlays on top of base rows
        rowY = y - (int) injuryScroll;
        for (Object[] row : rows) {
            boolean isBand = (boolean) row[0];
            // Only injury rows get a severity bar; bandage and ulcer rows are skipped.
            if (!isBand && !(row[1] instanceof HealthClientState.Ulcer) && rowY + INJURY_ROW_H >= y && rowY <= y + h) {
                HealthClientState.Injury inj = (HealthClientState.Injury) row[1];
                int sev = Math.max(0, Math.min(2, inj.severity() - 1));
                gfx.method_25290(INJURY_SEV_TEX[sev], x + sevPos[0], rowY + sevPos[1],
                        0f, 0f, INJURY_SEV_W, INJURY_SEV_H, INJURY_SEV_W, INJURY_SEV_H);
            }
            rowY += rowH;
        }
        RenderSystem.disableBlend();

        // Pass 3: draw text and hover overlay
        hoveredRowIdx = injuryRowAt(lastMouseX, lastMouseY);
        rowY = y - (int) injuryScroll;
        for (int ri = 0; ri < rows.size(); ri++) {
            Object[] row = rows.get(ri);
            if (rowY + INJURY_ROW_H >= y && rowY <= y + h) {
                boolean isBand = (boolean) row[0];

                // Hover overlay over whole row (bandages only)
                if (isBand && ri == hoveredRowIdx) {
                    gfx.method_25294(x, rowY, x + INJURY_ROW_W, rowY + INJURY_ROW_H, 0x28FFFFFF);
                }

                String left;
                int color;
                if (isBand) {
                    // "<Zone>: забинтовано" for bandages, "<Zone>: шина" for splints
                    String modelGroup = row.length > 3 ? (String) row[3] : null;
                    boolean isSplint = modelGroup != null && modelGroup.startsWith("splint_");
                    left = localizeZone((BandageClientState.BodyPart) row[1])
                         + (isSplint ? ": шина" : ": забинтовано");
                    color = BANDAGE_COLOR;
                } else if (row[1] instanceof HealthClientState.Ulcer u) {
                    // Строка язвы: «<Зона>: Язва (стадия i/N)» / «Хронич. инфекция (стадия i/N)»;
                    // totalStages<=0 → N = 5.
                    String zoneU = localizeZone(zoneFromInjury(u.bodyPart()));
                    // The raw body part string is shown when it maps to no known zone.
                    if (zoneU == null) zoneU = u.bodyPart();
                    int st  = u.stage();
                    // A missing or non-positive total stage count is shown as 5.
                    int tot = u.totalStages() > 0 ? u.totalStages() : 5;
                    String word = u.isLeper() ? "Хронич. инфекция" : "Язва";
                    left  = zoneU + ": " + word + " (стадия " + st + "/" + tot + ")";
                    color = u.isLeper() ? 0xFF6A2A6A : 0xFFC06060;
                } else {
                    HealthClientState.Injury inj = (HealthClientState.Injury) row[1];
                    String zoneRu = localizeZone(zoneFromInjury(inj.bodyPart()));
                    if (zoneRu == null) zoneRu = inj.bodyPart();
                    // Ампутация и отрубание — отдельные красные надписи.
                    String typeStr = inj.type();
                    if ("AMPUTATION".equals(typeStr)) {
                        left  = zoneRu + ": Ампутировано";
                        color = 0xFFA03030;  // тёмно-красный
                    } else if ("SEVERED".equals(typeStr)) {
                        left  = zoneRu + ": Отрублено";
                        color = 0xFF801010;  // тёмно-красный
                    } else {
                        // Точный тип видит медик, остальные — упрощённый.
                        String typeRu = InspectClientState.medikRank > 0 ? exactType(typeStr)
                                : TabHealth.simplifyType(typeStr);
                        left  = zoneRu + " · " + typeRu;
                        color = TEXT_LIGHT;
                    }
                }
                drawOutlined(font, gfx, left, x + 6, rowY + 8, color);

                // Eye icon for medics; highlighted when hidden signs exist for the zone.
                if (!isBand && !(row[1] instanceof HealthClientState.Ulcer)
                        && InspectClientState.medikRank > 0) {
                    HealthClientState.Injury inj = (HealthClientState.Injury) row[1];
                    // Для ампутированной/отрубленной части глаз не рисуется.
                    String typeStr = inj.type();
                    if (!"AMPUTATION".equals(typeStr) && !"SEVERED".equals(typeStr)) {
                        boolean hasHidden = hasHiddenSignForZone(inj.bodyPart());
                        boolean hover = isEyeHoveredInjury(x, rowY);
                        drawEyeIcon2(gfx, x + INJURY_ROW_W - 15, rowY + 8, hover, hasHidden);
                    }
                }
            }
            rowY += rowH;
        }

        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        // Hover tooltip: remove hint for bandages, injury details on the eye icon.
        if (hoveredRowIdx >= 0 && hoveredRowIdx < rows.size()) {
            Object[] hovered = rows.get(hoveredRowIdx);
            List<String> tipLines = new ArrayList<>();
            // Recomputes the hovered row's top from its index so the eye hit test uses the same
            // position the row was drawn at.
            int hoverRowY = y - (int) injuryScroll + hoveredRowIdx * rowH;
            boolean eyeHover = !(boolean) hovered[0]
                    && !(hovered[1] instanceof HealthClientState.Ulcer)
                    && InspectClientState.medikRank > 0 && isEyeHoveredInjury(x, hoverRowY);
            // Bandage rows show the remove hint. An injury row shows details only while its eye is
            // hovered; otherwise tipLines stays empty and drawInfoTooltip draws nothing.
            if ((boolean) hovered[0]) {
                tipLines.add("ПКМ — Убрать");
            } else if (eyeHover) {
                HealthClientState.Injury inj = (HealthClientState.Injury) hovered[1];
                String typeStr = inj.type();
                if (!"AMPUTATION".equals(typeStr) && !"SEVERED".equals(typeStr)) {
                    String sevRu = severityText(inj.severity());
                    String stateRu = stateText(inj.state());
                    // Age counts from receivedAtMs when set, otherwise from stateChangedAtMs.
                    long ageBaseMs = inj.receivedAtMs() > 0 ? inj.receivedAtMs() : inj.stateChangedAtMs();
                    String ageRu = formatAge(ageBaseMs);
                    if (!sevRu.isEmpty())   tipLines.add("Тяжесть: " + sevRu);
                    if (!stateRu.isEmpty()) tipLines.add("Состояние: " + stateRu);
                    if (!ageRu.isEmpty())   tipLines.add("Возраст: " + ageRu);

                    int rem = inj.remainingHealHours();
                    String s = inj.state();
                    // A remaining time of 0 reads as "almost healed". A negative value skips every
                    // line that uses remText.
                    String remText = (rem == 0) ? "почти зажило" : "осталось ~" + rem + " ч";
                    //   FRESH    → «не заживает — нужна обработка»;
                    //   TREATED  → время после перевязки, либо «нужна перевязка/шина»;
                    //   BANDAGED/HEALING → «Заживление: X ч»;
                    //   INFECTED → «не заживает».
                    boolean isFracture = "FRACTURE".equals(typeStr);
                    // Fractures ask for a splint, other injuries for a bandage.
                    String fixName = isFracture ? "шину" : "бинт";
                    if (rem >= 0 && ("BANDAGED".equals(s) || "HEALING".equals(s))) {
                        tipLines.add("Заживление: " + remText);
                    } else if (rem >= 0 && "TREATED".equals(s)) {
                        tipLines.add("§eПосле перевязки: " + remText);
                        tipLines.add("§7Наложите " + fixName + " для заживления");
                    } else if ("FRESH".equals(s)) {
                        tipLines.add("§7Не заживает — нужна обработка");
                    } else if ("TREATED".equals(s)) {
                        tipLines.add("§7Не заживает — нужна " + (isFracture ? "шина" : "перевязка"));
                    } else if ("INFECTED".equals(s)) {
                        tipLines.add("§cИнфекция — не заживает");
                    }
                    // A FRESH injury with known remaining time gets an extra line estimating
                    // healing once treated.
                    if (rem >= 0 && "FRESH".equals(s)) {
                        tipLines.add("§7После необходимого лечения: ~" + rem + " ч");
                    }
                    // Скрытые признаки этой зоны, видимые медику
                    List<String> sgs = collectHiddenSignsForZone(inj.bodyPart());
                    if (!sgs.isEmpty()) {
                        tipLines.add("§7───");
                        tipLines.add("§eКак " + medikRankTitle(InspectClientState.medikRank) + " вы видите:");
                        for (String sign : sgs) tipLines.add("§a• " + sign);
                    }
                }
            }
            drawInfoTooltip(gfx, font, tipLines, lastMouseX, lastMouseY);
        }

        // Eye tooltip for symptoms panel (herbalists only)
        // This tooltip is drawn from the injury panel so it lands after the symptom panel in draw
        // order; it shows only for herbalists when hidden symptoms exist.
        drawHiddenSymptomTooltip(gfx, font, guiX, guiY);

        // Injury scroll
        if (maxInjuryScroll > 0) {
            int barX = x + w - 3;
            gfx.method_25294(barX, y, barX + 3, y + h, 0x60000000);
            // Thumb height is the visible share of content, at least 8 px. Example: 67 px box and
            // 133 px content give a ratio of about 0.5 and a 33 px thumb; at scroll 33 of 66 the
            // thumb sits 17 px down.
            float thumbRatio = (float) h / totalContentH;
            int thumbH = Math.max(8, (int)(h * thumbRatio));
            float scrollRatio = injuryScroll / maxInjuryScroll;
            int thumbY = y + (int)((h - thumbH) * scrollRatio);
            gfx.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFD8C8B8);
        }
    }

    private boolean isHiddenSymptomEyeHovered(int guiX, int guiY) {
        // True only when the cursor is on the eye position and the eye is actually drawn: hidden
        // symptoms exist and the viewer is a herbalist.
        int[] sr = regions[12];
        return isEyeHoveredSymptoms(guiX + sr[0], guiY + sr[1], sr[2])
                && InspectClientState.hiddenSymptoms != null
                && !InspectClientState.hiddenSymptoms.isEmpty()
                && InspectClientState.travnikRank > 0;
    }

    private void drawHiddenSymptomTooltip(class_332 gfx, class_327 font, int guiX, int guiY) {
        if (!isHiddenSymptomEyeHovered(guiX, guiY)) return;
        List<String> tip = new ArrayList<>();
        // Heads the list with the viewer's herbalist rank title, then lists each hidden symptom.
        tip.add("§eКак " + travnikRankTitle(InspectClientState.travnikRank) + " вы видите:");
        for (String hs : InspectClientState.hiddenSymptoms) {
            tip.add("§7• §a" + hs);
        }
        drawInfoTooltip(gfx, font, tip, lastMouseX, lastMouseY);
    }

    /**
     * Рисует скрытые признаки травм списком в регионе regions[17]:
     * «[Зона] текст», обрезанные по ширине.
     */
    private void renderHiddenInjurySigns(class_332 gfx, int guiX, int guiY, class_327 font) {
        // Signs are listed top-down at 11 px per line. Listing stops before a line would pass the
        // box bottom, so extra signs are dropped silently.
        List<String[]> signs = InspectClientState.hiddenInjurySigns;
        if (signs == null || signs.isEmpty()) return;
        int[] r = regions[17];
        int x = guiX + r[0], y = guiY + r[1], w = r[2], h = r[3];
        final int GREEN_OUTLINE = 0xFF1B5E20;  // тёмно-зелёная обводка
        final int GREEN_TEXT    = 0xFFB8E0B0;  // зеленоватый текст
        int lineH = 11;
        int curY = y;
        for (String[] sign : signs) {
            if (curY + lineH > y + h) break;
            String text = sign[0];
            String bp = sign[1];
            // Префикс "[Зона] " из bodyPart; пустая зона — без префикса.
            String prefix = "";
            // A null or empty body part gives no "[zone] " prefix. An unknown part is shown raw
            // inside the brackets.
            if (bp != null && !bp.isEmpty()) {
                String bpRu = localizeZone(zoneFromInjury(bp));
                if (bpRu == null) bpRu = bp;
                prefix = "[" + bpRu + "] ";
            }
            String full = prefix + text;
            // Обрезаем с "..." если не влезает
            while (font.method_1727(full) > w - 2 && full.length() > 4) {
                full = full.substring(0, full.length() - 4) + "...";
            }
            drawOutlinedColor(font, gfx, full, x + 2, curY, GREEN_TEXT, GREEN_OUTLINE);
            curY += lineH;
        }
    }

    private void renderInjuriesEmpty(class_332 gfx, int guiX, int guiY, class_327 font) {
        int[] r = regions[13];
        int px = guiX + r[0], py = guiY + r[1], pw = r[2], ph = r[3];
        String text  = "НЕВРЕДИМ";
        int textW    = font.method_1727(text);
        int crossSize = 10;
        int gap       = 8;
        int padH      = 12;  // horizontal padding inside rect
        int padV      = 4;   // vertical padding inside rect

        // Frame size is built from the content. Example: a 48 px text gives content 66, frame
        // 90×18 (10 px cross height plus 4 px padding top and bottom), centred in the panel.
        int contentW = crossSize + gap + textW;
        int frameW   = contentW + padH * 2;
        int frameH   = Math.max(crossSize, 9) + padV * 2;

        // Center horizontally and vertically
        int frameX = px + (pw - frameW) / 2;
        int frameY = py + (ph - frameH) / 2;

        // Translucent fill + 1px border
        gfx.method_25294(frameX, frameY, frameX + frameW, frameY + frameH, 0x40503C28);  // translucent fill
        gfx.method_25294(frameX,          frameY,           frameX + frameW, frameY + 1,            0xA0C8A870);  // top
        gfx.method_25294(frameX,          frameY + frameH - 1, frameX + frameW, frameY + frameH,    0xA0C8A870);  // bottom
        gfx.method_25294(frameX,          frameY,           frameX + 1, frameY + frameH,            0xA0C8A870);  // left
        gfx.method_25294(frameX + frameW - 1, frameY,       frameX + frameW, frameY + frameH,       0xA0C8A870);  // right

        // Red cross inside left area of frame
        int crossX = frameX + padH;
        // The cross is two 2 px bars crossing at mid = 5, centred vertically in the frame.
        int crossY = frameY + (frameH - crossSize) / 2;
        int mid     = crossSize / 2;
        gfx.method_25294(crossX, crossY + mid - 1, crossX + crossSize, crossY + mid + 1, 0xFFC83030); // horizontal
        gfx.method_25294(crossX + mid - 1, crossY, crossX + mid + 1, crossY + crossSize, 0xFFC83030); // vertical

        // Light text, slightly lower
        int textX = crossX + crossSize + gap;
        int textY = frameY + (frameH - 9) / 2 + 1;
        drawOutlined(font, gfx, text, textX, textY, TEXT_LIGHT);
    }

    // ── input ─────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // SenseHud gets the click first; if it consumes it, nothing on this screen reacts.
        if (SenseHud.handleClick(mouseX, mouseY, button)) return true;
        int guiX = (this.field_22789 - TEX_SIZE) / 2;
        int guiY = (this.field_22790 - TEX_SIZE) / 2;
        // Click positions are converted to panel-relative coordinates so they can be compared with
        // regions directly.
        int tx   = (int)(mouseX - guiX);
        int ty   = (int)(mouseY - guiY);

        if (button == 0) {
            // Tabs
            int[] t1 = regions[8];
            int[] t2 = regions[9];
            // Tab hit boxes are inclusive on all sides. A click there only switches tabs; data is
            // not re-requested.
            if (tx >= t1[0] && tx <= t1[0] + t1[2] && ty >= t1[1] && ty <= t1[1] + t1[3]) {
                currentTab = Tab.CHARACTER;
                return true;
            }
            if (tx >= t2[0] && tx <= t2[0] + t2[2] && ty >= t2[1] && ty <= t2[1] + t2[3]) {
                currentTab = Tab.HEALTH;
                return true;
            }
            // Click on name → copy system OOC nickname to clipboard (LMB)
            if (isMouseOverNameRegion(guiX, guiY)) {
                String sys = resolveSysName();
                if (!sys.isEmpty()) {
                    class_310.method_1551().field_1774.method_1455(sys);
                    sysNameCopiedAtMs = System.currentTimeMillis();
                }
                return true;
            }
        }

        // RMB on bandage row — ask server to remove the bandage.
        if (button == 1 && currentTab == Tab.HEALTH) {
            int rowIdx = injuryRowAt(mouseX, mouseY);
            if (rowIdx >= 0 && rowIdx < lastRows.size()) {
                Object[] row = lastRows.get(rowIdx);
                if ((boolean) row[0]) {
                    UUID bandageId = (UUID) row[2];
                    // Optimistic client-side removal so the row disappears immediately.
                    BandageClientState.removeById(targetUuid, bandageId);
                    DaldelinOblikClient.sendBandageRemove(targetUuid, bandageId);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // SenseHud gets the wheel first, as with clicks.
        if (SenseHud.handleScroll(verticalAmount)) return true;
        int guiX = (this.field_22789 - TEX_SIZE) / 2;
        int guiY = (this.field_22790 - TEX_SIZE) / 2;
        int tx   = (int)(mouseX - guiX);
        int ty   = (int)(mouseY - guiY);

        if (currentTab == Tab.CHARACTER) {
            // scroll region desc
            if (tx >= regions[4][0] && tx <= regions[4][0] + regions[4][2] &&
                ty >= regions[4][1] && ty <= regions[4][1] + regions[4][3]) {
                // One notch (verticalAmount 1) moves 15 px toward the top. The offset is clamped
                // to 0..the limit stored by the last render.
                descScroll = Math.max(0, Math.min(descScroll - (float) verticalAmount * 15, maxDescScroll));
                return true;
            }
            // scroll rumors
            if (tx >= regions[5][0] && tx <= regions[5][0] + regions[5][2] &&
                ty >= regions[5][1] && ty <= regions[5][1] + regions[5][3]) {
                rumorsScroll = Math.max(0, Math.min(rumorsScroll - (float) verticalAmount * 15, maxRumorsScroll));
                return true;
            }
        }
        // scroll injury list (Health tab)
        if (currentTab == Tab.HEALTH &&
            tx >= regions[13][0] && tx <= regions[13][0] + regions[13][2] &&
            ty >= regions[13][1] && ty <= regions[13][1] + regions[13][3]) {
            injuryScroll = Math.max(0, Math.min(injuryScroll - (float) verticalAmount * 15, maxInjuryScroll));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_310 mc = class_310.method_1551();
        // Both the key bound in field_1822 of the options and key code 256 (ESC) close the screen.
        if (mc.field_1690.field_1822.method_1417(keyCode, scanCode) ||
            keyCode == 256 /* ESC */) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /** Copies the current layout (regions) to the clipboard as JSON. */
    static void copyJson() {
        // Writes one JSON object per region with only its live parameters. Example: "I_NAME":
        // {"X":84, "Y":275, "W":95, "H":14}. The text is placed on the clipboard.
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            sb.append("  \"").append(ELEM_NAMES[i]).append("\": {");
            for (int j = 0; j < PARAM_COUNT[i]; j++) {
                if (j > 0) sb.append(", ");
                sb.append("\"").append(PARAM_LABELS[i][j]).append("\":").append(r[j]);
            }
            sb.append("}");
            // Commas go between entries only, so the output has no trailing comma.
            if (i < regions.length - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    public boolean method_25421() {
        return false;
    }

    // ── target entity draw ────────────────────────────────────────────────

    /** Draws the target player facing the camera at (x, y) with the given scale. */
    private void drawTargetEntity(int x, int y, int size) {
        // Does nothing without a live entity or once the entity reports removed through
        // method_31481.
        if (targetEntity == null || targetEntity.method_31481()) return;
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // Moves the model to the target spot and far forward on Z, then mirrors Z so the model
        // draws in front of the GUI layer.
        modelView.translate(x, y, 1050.0f);
        modelView.scale(1.0f, 1.0f, -1.0f);
        RenderSystem.applyModelViewMatrix();
        class_4587 entityStack = new class_4587();
        entityStack.method_46416(0, 0, 1000.0f);
        entityStack.method_22905(size, size, size);
        // A half turn about Z turns the model upright in GUI space, where Y grows downward.
        Quaternionf q = new Quaternionf().rotateZ((float) Math.PI);
        entityStack.method_22907(q);
        class_308.method_34742();
        // Front view (face camera)
        float origBodyYaw  = targetEntity.field_6283;
        float origPrevBody = targetEntity.field_6220;
        float origYaw      = targetEntity.method_36454();
        float origPrevYaw  = targetEntity.field_5982;
        float origPitch    = targetEntity.method_36455();
        float origPrevP    = targetEntity.field_6004;
        float origHeadYaw  = targetEntity.field_6241;
        float origPrevHead = targetEntity.field_6259;
        // Body, head and yaw (and their previous-tick copies) are all set to 160 with zero pitch.
        // Setting both copies keeps interpolation from blending toward the old pose.
        float frontYaw = 160.0f;
        targetEntity.field_6283 = frontYaw;
        targetEntity.field_6220 = frontYaw;
        targetEntity.method_36456(frontYaw);
        targetEntity.field_5982 = frontYaw;
        targetEntity.method_36457(0f);
        targetEntity.field_6004 = 0f;
        targetEntity.field_6241 = frontYaw;
        targetEntity.field_6259 = frontYaw;
        class_898 dispatcher = class_310.method_1551().method_1561();
        dispatcher.method_3948(false);
        class_4597.class_4598 immediate =
                class_310.method_1551().method_22940().method_23000();
        RenderSystem.runAsFancy(() ->
                dispatcher.method_3954(targetEntity, 0, 0, 0, 0f, 1f, entityStack, immediate, 0xF000F0));
        // Flushes the buffered draw before the rotation restore and matrix pop, so the model
        // renders with the portrait pose and transform.
        immediate.method_22993();
        dispatcher.method_3948(true);
        targetEntity.field_6283 = origBodyYaw;
        targetEntity.field_6220 = origPrevBody;
        targetEntity.method_36456(origYaw);
        targetEntity.field_5982 = origPrevYaw;
        targetEntity.method_36457(origPitch);
        targetEntity.field_6004 = origPrevP;
        targetEntity.field_6241 = origHeadYaw;
        targetEntity.field_6259 = origPrevHead;
        // Pops the model-view matrix pushed at the start and re-applies it, returning the stack to
        // its prior state for later GUI draws.
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    // ── drawing helpers ---------------------------------------------------------------

    /** Draw text with 1px outline in the default outline color. */
    private static void drawOutlined(class_327 font, class_332 gfx,
                                     String text, int x, int y, int color) {
        // Same as the six-argument form, using OUTLINE_COLOR.
        drawOutlined(font, gfx, text, x, y, color, OUTLINE_COLOR);
    }

    /** Draw text with custom outline color. */
    private static void drawOutlined(class_327 font, class_332 gfx,
                                     String text, int x, int y, int color, int outlineColor) {
        // Eight offset copies in the outline colour, then the text itself on top; this is nine
        // draws per call.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx == 0 && dy == 0) continue;
                gfx.method_51433(font, text, x + dx, y + dy, outlineColor, false);
            }
        }
        gfx.method_51433(font, text, x, y, color, false);
    }

    /**
     * Word-level text wrap in pixel width.
     * Also handles the case where a single word exceeds maxW — splits it
     * at the last character that still fits.
     */
    private static List<String> wrapTextPx(String text, int maxW, class_327 font) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        // Splits on single spaces only, so repeated spaces produce empty words that still add
        // separators.
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String word : words) {
            if (cur.length() == 0) {
                cur.append(word);
            } else if (font.method_1727(cur + " " + word) <= maxW) {
                cur.append(' ').append(word);
            } else {
                lines.add(cur.toString());
                cur = new StringBuilder(word);
            }
            // break long word at maxW boundary
            while (font.method_1727(cur.toString()) > maxW && cur.length() > 1) {
                int brk = cur.length() - 1;
                while (brk > 0 && font.method_1727(cur.substring(0, brk)) > maxW) brk--;
                if (brk == 0) brk = 1;
                lines.add(cur.substring(0, brk));
                cur = new StringBuilder(cur.substring(brk));
            }
        }
        // The last line is added after the loop; empty input returns an empty list.
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    /** Maps injury bodyPart (server zone string) to BandageClientState.BodyPart. */
    private static BandageClientState.BodyPart zoneFromInjury(String bp) {
        if (bp == null) return null;
        // "EYES" shares the head zone and "TORSO" shares the body zone. Unknown or null parts give
        // null, which callers treat as "skip" or "show raw".
        return switch (bp) {
            case "HEAD", "EYES"     -> BandageClientState.BodyPart.HEAD;
            case "TORSO", "BODY"    -> BandageClientState.BodyPart.BODY;
            case "LEFT_ARM"         -> BandageClientState.BodyPart.LEFT_ARM;
            case "RIGHT_ARM"        -> BandageClientState.BodyPart.RIGHT_ARM;
            case "LEFT_LEG"         -> BandageClientState.BodyPart.LEFT_LEG;
            case "RIGHT_LEG"        -> BandageClientState.BodyPart.RIGHT_LEG;
            default                 -> null;
        };
    }

    private static String localizeZone(BandageClientState.BodyPart z) {
        if (z == null) return null;
        // A switch expression over the enum with no default: adding a BodyPart constant will not
        // compile until it gets a label here.
        return switch (z) {
            case HEAD      -> "Голова";
            case BODY      -> "Торс";
            case LEFT_ARM  -> "Лев. рука";
            case RIGHT_ARM -> "Пр. рука";
            case LEFT_LEG  -> "Лев. нога";
            case RIGHT_LEG -> "Пр. нога";
        };
    }

    private static String severityText(int sev) {
        // Severities outside 1..3 give an empty string, which drops the severity line from the
        // tooltip.
        return switch (sev) {
            case 1 -> "лёгкая";
            case 2 -> "средняя";
            case 3 -> "тяжёлая";
            default -> "";
        };
    }

    private static String stateText(String state) {
        if (state == null) return "";
        return switch (state) {
            case "FRESH"    -> "свежая";
            case "TREATED"  -> "обработана";
            case "BANDAGED" -> "забинтована";
            case "HEALING"  -> "заживает";
            case "HEALED"   -> "зажила";
            case "INFECTED" -> "инфицирована";
            // PERMANENT and unknown states give an empty string, which drops the state line.
            case "PERMANENT" -> ""; // no label
            default -> "";
        };
    }

    /**
     * Возраст раны: сколько времени прошло с заданного момента.
     * Granularity: минута/час/день.
     */
    private static String formatAge(long stateChangedAtMs) {
        // A zero, negative or future timestamp gives an empty string. Otherwise the largest whole
        // unit is used: 125 minutes → "2 ч", 3000 minutes → "2 дн".
        if (stateChangedAtMs <= 0) return "";
        long elapsedMs = System.currentTimeMillis() - stateChangedAtMs;
        if (elapsedMs < 0) return ""; // timestamp ahead of client clock
        long minutes = elapsedMs / 60000;
        if (minutes < 1)  return "только что";
        if (minutes < 60) return minutes + " мин";
        long hours = minutes / 60;
        if (hours < 24)   return hours + " ч";
        long days = hours / 24;
        return days + " дн";
    }

    private void renderDebug(class_332 gfx, int guiX, int guiY, int mouseX, int mouseY) {
        if (!showDebugOverlay) return;

        // Keeps the shared selector inside regions before indexing with it.
        if (debugElem < 0 || debugElem >= regions.length) debugElem = 0;

        // Update parameter button labels
        if (lblBtns != null) {
            // Five label buttons always exist when lblBtns is set. Slots past PARAM_COUNT read
            // "_".
            for (int i = 0; i < 5; i++) {
                lblBtns[i].method_25355(class_2561.method_43470(
                        i < PARAM_COUNT[debugElem] ? PARAM_LABELS[debugElem][i] : "_"));
            }
        }

        // Draw all regions (fill + border per element)
        int[] fills = {
            0x40FF6090, 0x4060FF90, 0x406090FF, 0x40FFD060,
            0x40FF9060, 0x4060FFFF, 0x40FF60FF, 0x40FF60FF,
            0x40FFFFFF, 0x40FFFFFF,
            0x40FF6090, 0x4090FF60, 0x406090FF, 0x40FFAA40, 0x40FFFFFF, 0x40FFAA60,
            0x4060AAFF, 0x4040FF80
        };
        int[] borders = {
            0xFFFF6090, 0xFF60FF90, 0xFF6090FF, 0xFFFFD060,
            0xFFFF9060, 0xFF60FFFF, 0xFFFF60FF, 0xFFFF60FF,
            0xFFFFFFFF, 0xFFFFFFFF,
            0xFFFF6090, 0xFF90FF60, 0xFF6090FF, 0xFFFFAA40, 0xFFFFFFFF, 0xFFFFAA60, 0xFF60AAFF, 0xFF40FF80
        };
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            int sx, sy, sw, sh;
            // Row 14 is an offset inside the injury panel, so its preview is placed relative to
            // regions[13] at the severity bar's size.
            if (i == 14) {
                // Полоса тяжести: смещение {dX, dY} относительно панели травм (regions[13])
                int[] ip = regions[13];
                sx = guiX + ip[0] + r[0];
                sy = guiY + ip[1] + r[1];
                sw = INJURY_SEV_W; sh = INJURY_SEV_H;   // preview = injury_sev size
            } else if (PARAM_COUNT[i] == 2) {
                // точка: рисуем маленький квадрат 8×8 с центром в (X,Y)
                sx = guiX + r[0] - 4;
                sy = guiY + r[1] - 4;
                sw = 8; sh = 8;
            } else if (PARAM_COUNT[i] == 3) {
                // square: use Sz as both W and H
                sx = guiX + r[0];
                sy = guiY + r[1];
                sw = r[2]; sh = r[2];
            } else {
                sx = guiX + r[0];
                sy = guiY + r[1];
                sw = r[2]; sh = r[3];
            }
            // Elements past the end of the colour tables fall back to grey. The selected element
            // always gets a white border.
            int fc = (i < fills.length)   ? fills[i]   : 0x40808080;
            int bc = (i == debugElem) ? 0xFFFFFFFF : (i < borders.length ? borders[i] : 0xFF808080);

            gfx.method_25294(sx, sy, sx + sw, sy + sh, fc);
            gfx.method_25294(sx, sy,           sx + sw, sy + 1,      bc);
            gfx.method_25294(sx, sy + sh - 1, sx + sw, sy + sh,     bc);
            gfx.method_25294(sx, sy,           sx + 1,  sy + sh,    bc);
            gfx.method_25294(sx + sw - 1, sy, sx + sw, sy + sh,     bc);
        }

        // Debug info overlay top-left
        gfx.method_25294(2, 2, 220, 86, 0xCC000000);
        class_327 font = class_310.method_1551().field_1772;
        int[] r = regions[debugElem];
        gfx.method_51433(font, "INSPECT " + ELEM_NAMES[debugElem] + " [" + debugElem + "]",
                4, 4, 0xFFFFFF, false);
        for (int i = 0; i < PARAM_COUNT[debugElem]; i++) {
            int c = (i == debugParamIdx) ? 0xFFFF80 : 0xCCCCCC;
            gfx.method_51433(font, PARAM_LABELS[debugElem][i] + ": " + r[i], 90, 16 + i * 11, c, false);
        }
        gfx.method_51433(font, "Tab=next  Left/Right=param  +/-=val  C=json", 4, 62, 0x888888, false);
        // Shows the cursor in panel coordinates, the same frame of reference as regions.
        gfx.method_51433(font, "Mouse: " + (mouseX - (this.field_22789 - TEX_SIZE) / 2) + ", " + (mouseY - (this.field_22790 - TEX_SIZE) / 2), 4, 74, 0xAAAAAA, false);
    }

    /**
     * Small eye icon (13×9): outline, eyeball fill, pupil ring with a center dot.
     */
    private static void drawEyeIcon(class_332 gfx, int x, int y, boolean hover) {
        // The plain eye has no highlight state.
        drawEyeIcon2(gfx, x, y, hover, false);
    }

    /**
     * Eye icon with optional highlight — tells the user the eye HAS info.
     * Applied when highlight=true and hover=false (hover has its own colors).
     */
    private static void drawEyeIcon2(class_332 gfx, int x, int y, boolean hover, boolean highlight) {
        int outline, bg, pupil;
        // Hover colours take precedence over highlight, so a highlighted eye under the cursor
        // looks the same as any hovered eye.
        if (hover) {
            outline = 0xFFFFD890;
            bg      = 0xFF2A1A08;
            pupil   = 0xFFFFF0C0;
        } else if (highlight) {
            outline = 0xFFC8A870;
            bg      = 0xFF1A120A;
            pupil   = 0xFFFFE8B0;
        } else {
            outline = 0xFF5F564A;
            bg      = 0xFF1A120A;
            pupil   = 0xFFB8AE98;
        }
        // Top and bottom lines
        gfx.method_25294(x + 2, y,     x + 11, y + 1, outline);
        gfx.method_25294(x + 2, y + 8, x + 11, y + 9, outline);
        // transition lines to rounded ends
        gfx.method_25294(x,     y + 3, x + 1,  y + 6, outline);
        gfx.method_25294(x + 1, y + 1, x + 2,  y + 3, outline);
        gfx.method_25294(x + 1, y + 6, x + 2,  y + 8, outline);
        gfx.method_25294(x + 12, y + 3, x + 13, y + 6, outline);
        gfx.method_25294(x + 11, y + 1, x + 12, y + 3, outline);
        gfx.method_25294(x + 11, y + 6, x + 12, y + 8, outline);
        // eyeball fill
        gfx.method_25294(x + 2, y + 1, x + 11, y + 8, bg);
        // pupil: ring with a center dot
        gfx.method_25294(x + 4, y + 2, x + 9, y + 7, pupil); // outer ring
        gfx.method_25294(x + 5, y + 3, x + 8, y + 6, bg);     // inner (dark)
        gfx.method_25294(x + 6, y + 4, x + 7, y + 5, pupil); // dot
    }

    /**
     * Ranks outside 1..3 give an empty title.
     */
    private static String travnikRankTitle(int rank) {
        return switch (rank) {
            case 1 -> "Ученик травник";
            case 2 -> "Собиратель";
            case 3 -> "Варочник";
            default -> "";
        };
    }

    /** Exact injury type name (for medics); unknown types fall back to the simplified name. */
    private static String exactType(String type) {
        // Only four types have exact names here; everything else, including null, falls through to
        // TabHealth.simplifyType.
        if (type == null) return TabHealth.simplifyType(null);
        return switch (type) {
            case "CUT"   -> "Порез";
            case "STAB"  -> "Колотая рана";
            case "ARROW" -> "Стрела";
            case "BITE"  -> "Укус";
            default      -> TabHealth.simplifyType(type);
        };
    }

    /**
     * Ranks outside 1..3 give an empty title, which leaves a gap in the "Как … вы видите" heading.
     */
    private static String medikRankTitle(int rank) {
        return switch (rank) {
            case 1 -> "Практикант";
            case 2 -> "Полевой лекарь";
            case 3 -> "Хирург / доктор";
            default -> "";
        };
    }

    /**
     * Draws pixel-wrapped text lines inside a bordered dark background box.
     */
    private void drawInfoTooltip(class_332 gfx, class_327 font,
                                  List<String> lines, int mouseX, int mouseY) {
        if (lines == null || lines.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        int scrW   = mc.method_22683().method_4486();
        int scrH   = mc.method_22683().method_4502();
        // Wrap width is the screen width minus 24, clamped to 80..220 px. Each source line can
        // wrap into several.
        int wrapW  = Math.max(80, Math.min(220, scrW - 24));

        // pixel-wrap each source line
        List<class_5481> wrapped = new ArrayList<>();
        for (String s : lines) {
            wrapped.addAll(font.method_1728(class_2561.method_43470(s), wrapW));
        }
        if (wrapped.isEmpty()) return;

        int tipW = 0;
        for (class_5481 s : wrapped) tipW = Math.max(tipW, font.method_30880(s));
        tipW += 8;
        // Each line takes 10 px plus 6 px padding. Example: three lines give a 36 px tall box.
        int tipH = wrapped.size() * 10 + 6;

        // Position: right of cursor; flip if clipping right edge; clamp to bounds
        int tipX = mouseX + 10;
        // The box sits right of the cursor and flips left if it would pass the right edge. It
        // moves above the cursor if it would pass the bottom, and is kept at least 4 px from the
        // top and left.
        if (tipX + tipW > scrW - 2) tipX = mouseX - 10 - tipW;
        if (tipX < 4) tipX = 4;
        int tipY = mouseY - 4;
        if (tipY + tipH > scrH - 2) tipY = mouseY - tipH - 6;
        if (tipY < 4) tipY = 4;

        // Background + border
        gfx.method_25294(tipX - 2, tipY - 2, tipX + tipW, tipY + tipH, 0xE0120A06); // semi-transparent dark bg
        gfx.method_25294(tipX - 2, tipY - 2, tipX + tipW, tipY - 1,  0xFFC8A870);    // border top
        gfx.method_25294(tipX - 2, tipY + tipH - 1, tipX + tipW, tipY + tipH, 0xFFC8A870); // border bottom
        gfx.method_25294(tipX - 2, tipY - 2, tipX - 1,  tipY + tipH, 0xFFC8A870);    // border left
        gfx.method_25294(tipX + tipW - 1, tipY - 2, tipX + tipW, tipY + tipH, 0xFFC8A870); // border right

        for (int i = 0; i < wrapped.size(); i++) {
            // § formatting codes in the source strings colour individual lines over the default
            // light text.
            gfx.method_51430(font, wrapped.get(i), tipX + 2, tipY + 2 + i * 10, TEXT_LIGHT, false);
        }
    }

    // ── debug UI callbacks ────────────────────────────────────────────────

    private void toggleDebugOverlay(class_4185 btn) {
        showDebugOverlay = !showDebugOverlay;
        // The label shows the action a further click would take.
        btn.method_25355(class_2561.method_43470(showDebugOverlay ? "Hide DBG" : "Show DBG"));
    }

    private static void copyLayoutJson(class_4185 btn) {
        copyJson();
    }

    private static void increaseParam(int paramIdx, class_4185 btn) {
        // Step size is 20 when method_25441 is true, 10 when method_25442 is true, and 1
        // otherwise. Indexes beyond the element's live parameters are ignored.
        int s = method_25441() ? 20 : (method_25442() ? 10 : 1);
        if (paramIdx < PARAM_COUNT[debugElem]) regions[debugElem][paramIdx] += s;
    }

    private static void doNothing(class_4185 btn) {}

    private static void decreaseParam(int paramIdx, class_4185 btn) {
        int s = method_25441() ? 20 : (method_25442() ? 10 : 1);
        // Same step rules as increaseParam. Values are not clamped and can go negative.
        if (paramIdx < PARAM_COUNT[debugElem]) regions[debugElem][paramIdx] -= s;
    }

}
