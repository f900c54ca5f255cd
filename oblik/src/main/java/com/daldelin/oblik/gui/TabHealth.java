/*
 * Renders the health tab: the player model with bandage hit-testing, a disease-stage skull strip,
 * a wrapped symptom list and a scrollable injury panel, each followed by its tooltips. render
 * draws these in a fixed order and records per-frame state: mouse position, hover flags, the rows
 * it built and the maximum scroll. mouseClicked and mouseScrolled then read that state, so input
 * is resolved against what the last frame drew. All placement comes from the mutable regions
 * table, which copyJson exports and renderDebug outlines. Placing or removing a bandage updates
 * the local bandage state where removal applies and sends the matching request through the client
 * entry point.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.DaldelinOblikClient;
import com.daldelin.oblik.health.IntoxicationSymptoms;
import com.daldelin.oblik.health.SymptomText;
import com.daldelin.oblik.render.BandageClientState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1041;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_5481;

import org.lwjgl.opengl.GL11;

public class TabHealth implements OblikTabPanel {

    // ── Skull images per disease stage ──
    private static final class_2960[] SKULL_TEX = {
        class_2960.method_60655("votiveoblik", "textures/gui/skull_1.png"), // stage 1
        class_2960.method_60655("votiveoblik", "textures/gui/skull_2.png"), // stage 2
        class_2960.method_60655("votiveoblik", "textures/gui/skull_3.png"), // stage 3
        class_2960.method_60655("votiveoblik", "textures/gui/skull_4.png"), // stage 4
        class_2960.method_60655("votiveoblik", "textures/gui/skull_5.png"), // stage 5
    };
    /**
     * Native pixel widths of the skull images, indexed like SKULL_TEX; renderSkulls uses the same
     * width for drawing and for the hover box, so each image is drawn unscaled at SKULL_H height.
     */
    private static final int[] SKULL_W = {48, 49, 49, 50, 53};
    private static final int   SKULL_H = 14;

    // ── Injury panel — single row box ──
    private static final class_2960 INJURY_ROW_TEX = class_2960.method_60655("votiveoblik", "textures/gui/injury_row.png");
    /**
     * Row texture size; rows are stacked with a 2 px gap, giving a step of INJURY_ROW_H + 2 = 27
     * px that injuryRowAt and renderInjuryPanel must both use.
     */
    private static final int INJURY_ROW_W = 218;
    private static final int INJURY_ROW_H = 25;

    // Severity indicators: light, medium, heavy
    // Drawn inside each injury row.
    private static final class_2960[] INJURY_SEV_TEX = {
        class_2960.method_60655("votiveoblik", "textures/gui/injury_sev_light.png"),
        class_2960.method_60655("votiveoblik", "textures/gui/injury_sev_medium.png"),
        class_2960.method_60655("votiveoblik", "textures/gui/injury_sev_heavy.png"),
    };
    /**
     * Severity icon size, drawn at regions[4] offsets from each injury row's top-left corner.
     */
    private static final int INJURY_SEV_W = 40;
    private static final int INJURY_SEV_H = 7;


    // ── Layout regions, parameters as named in PARAM_LABELS ──
    // 0 = entity, 1 = skulls, 2 = symptoms list, 3 = injury panel, 4 = severity icon (dX,dY relative to injury row)
    static int[][] regions = {
        {131, 345, 71,  0,  0},
        {300, 232, 0,   0,  0},
        {222, 194, 210, 35, 0},
        {218, 283, 219, 67, 0},
        {172, 9,   0,   0,  0},
    };
    /**
     * ELEM_NAMES, PARAM_LABELS and PARAM_COUNT are indexed in parallel with regions; copyJson and
     * renderDebug read all of them by the same index, so their lengths must match regions.
     */
    static final String[] ELEM_NAMES = {"HP_ENT", "HP_SKULLS", "HP_SYMP_LIST", "HP_INJURY_PANEL", "HP_INJURY_SEV_POS"};
    static final String[][] PARAM_LABELS = {
        {"X","Y","Sz","_","_"}, {"X","Y","_","_","_"},
        {"X","Y","W","H","_"},  {"X","Y","W","H","_"},
        {"dX","dY","_","_","_"}
    };
    /**
     * How many leading entries of each regions row are meaningful; a count of 3 marks a square
     * region whose third value is used as both width and height in renderDebug.
     */
    static final int[] PARAM_COUNT = {3, 2, 4, 4, 2};
    /**
     * Index of the region highlighted in the debug overlay; renderDebug resets any out-of-range
     * value to 0.
     */
    static int debugElem = 0;
    static boolean showDebugOverlay = true;

    /**
     * Colours are ARGB; the outline is drawn at partial alpha behind the text by drawOutlined.
     */
    private static final int OUTLINE_COLOR     = 0xBF2A2924;
    private static final int VALUE_COLOR       = 0xFFE8D8C8;
    private static final int BANDAGE_COLOR     = 0xFFB8A898;
    private static final int HOVER_TINT        = 0x28FFFFFF; // pale hover tint over a bandage row

    /** Vertical scroll offset in GUI px applied to the injury rows. */
    private float injuryScroll = 0f;
    /** Max-scroll value computed during last render; used by mouseScrolled to clamp. */
    private float maxInjuryScroll = 0f;
    /** Last seen mouse pos in screen coords — used by the injury panel for row hover. */
    private int lastMouseX = -1;
    /**
     * Both stay -1 until the first render, which places them outside any panel drawn at
     * non-negative coordinates.
     */
    private int lastMouseY = -1;
    /** Hovered row index (-1 = none). */
    private int hoveredRowIdx = -1;
    /**
     * Rows exactly as drawn by the last renderInjuryPanel; mouseClicked maps a row index back
     * through this list, so indices only line up because both sides use the same build.
     */
    private List<Row> lastRows = java.util.Collections.emptyList();

    /**
     * Draws in order: entity, then skulls, symptoms and injury panel at z+400, then the
     * model-hover bandage hint at z+600, then the skull and symptom tooltips. The skull and
     * symptom hover flags read near the end are set earlier in this same call.
     */
    @Override
    public void render(class_332 context, int guiX, int guiY, int mouseX, int mouseY, OblikScreen screen) {
        // Matrix stack whose pushes and pops below must stay balanced.
        class_4587 matrices = context.method_51448();
        class_327 tr = class_310.method_1551().field_1772;

        // Saved so renderInjuryPanel can compute row hover from fields, since it does not receive
        // the mouse coordinates as parameters.
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;

        // 1. Player entity, then restore the render state for the 2D overlays.
        int[] ent = regions[0];
        // Region 0 is an anchor point plus a scale; a size of 0 skips the model here and also
        // disables model hit-testing in modelPartAt.
        int entX = guiX + ent[0], entY = guiY + ent[1], entSize = ent[2];
        class_1657 player = class_310.method_1551().field_1724;
        if (player != null && entSize > 0) {
            screen.drawEntity(context, entX, entY, entSize, 0, 0, player);
            // Entity drawing changes the shader colour, blend, depth test and lighting; these
            // calls restore a state suitable for the flat 2D overlays that follow.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            class_308.method_24210();
        }

        // UI overlays — translate z so they render above items/slots
        matrices.method_22903();
        // Raises all overlays 400 units in depth so they draw in front of earlier content; popped
        // after the injury panel.
        matrices.method_46416(0, 0, 400);


        // 3. Disease skulls (on top of entity)
        renderSkulls(context, guiX, guiY, mouseX, mouseY);

        // 4. Symptoms list text — wrapped to [W × H], truncated with an ellipsis
        renderSymptomList(context, guiX, guiY, mouseX, mouseY, tr);

        // 5. Injuries panel — scrollable list of injury, bandage and ulcer rows
        renderInjuryPanel(context, guiX, guiY, tr);

        matrices.method_22909();

        // Bandage hint tooltip over the player model
        context.method_51448().method_22903();
        // A higher layer than the overlays so the bandage hint sits above the injury panel.
        context.method_51448().method_46416(0, 0, 600);
        // Skipped when another tooltip already owns the cursor. The hints mirror mouseClicked:
        // with a bandage in hand LMB places and RMB is offered only if the part is already
        // bandaged; without one, any click on a bandaged part removes.
        if (!OblikTooltip.cursorBusy() && player != null) {
            BandageClientState.BodyPart hp = modelPartAt(mouseX, mouseY, guiX, guiY);
            if (hp != null && DaldelinOblikClient.isHoldingBandage(player)) {
                java.util.List<String> lines = new java.util.ArrayList<>();
                lines.add("ЛКМ — перевязать (" + partName(hp) + ")");
                if (lastBandageOn(player.method_5667(), hp) != null) lines.add("ПКМ — снять бинт");
                renderMultilineTooltip(context, tr, lines, mouseX, mouseY);
            } else if (hp != null && lastBandageOn(player.method_5667(), hp) != null) {
                renderMultilineTooltip(context, tr, java.util.List.of("Клик — снять бинт (" + partName(hp) + ")"), mouseX, mouseY);
            }
        }
        // UI overlays pop
        context.method_51448().method_22909();

        // ── Disease tooltip ──
        if (skullsHovered && HealthClientState.hasDisease) {
            // The total is clamped to at least 1, so stage 2 with a total of 0 reads "Стадия 2/1".
            String lbl = "Стадия " + HealthClientState.diseaseStage + "/" + Math.max(1, HealthClientState.diseaseTotalStages);
            renderMultilineTooltip(context, tr, java.util.List.of(lbl), mouseX, mouseY);
        }
        // ── Symptoms tooltip ──
        if (symptomsHovered) {
            // These tooltips are drawn after both pops, at base depth; an empty line list draws
            // nothing.
            java.util.List<String> lines = buildSymptomTooltipLines();
            if (!lines.isEmpty()) {
                renderMultilineTooltip(context, tr, lines, mouseX, mouseY);
            }
        }

        // Restores the depth test that was disabled after drawing the entity.
        RenderSystem.enableDepthTest();
    }

    /** Visible symptom list for the player: disease symptoms + merged intoxication. */
    private static java.util.List<String> visibleSymptoms() {
        // While pain is masked only symptoms containing a critical marker remain; the result is
        // then merged with the symptoms for the current intoxication stage.
        java.util.List<String> disease = HealthClientState.diseaseSymptoms;
        if (HealthClientState.isPainMasked() && disease != null) disease = filterUnmaskedSymptoms(disease);
        return IntoxicationSymptoms.merge(disease, HealthClientState.intoxicationStage);
    }

    /** Tooltip for the symptoms panel = symptoms + their full descriptions. */
    private static java.util.List<String> buildSymptomTooltipLines() {
        // The filtered visible list is paired with the full unfiltered disease lists, which hold
        // the descriptions.
        return SymptomText.tooltip(visibleSymptoms(),
                HealthClientState.diseaseSymptoms, HealthClientState.diseaseSymptomDescriptions);
    }

    /**
     * Coordinates arrive relative to the GUI origin and are shifted back to absolute before
     * hit-testing. The model is checked first: LMB with a bandage places one; otherwise either
     * button removes the newest bandage on that part. Only then does RMB fall through to the
     * injury rows. The return value reports whether the click was consumed.
     */
    @Override
    public boolean mouseClicked(int texMX, int texMY, int button, int guiX, int guiY, OblikScreen screen) {
        if (button == 0 || button == 1) {
            BandageClientState.BodyPart part = modelPartAt(texMX + guiX, texMY + guiY, guiX, guiY);
            class_1657 pl = class_310.method_1551().field_1724;
            if (part != null && pl != null) {
                if (button == 0 && DaldelinOblikClient.isHoldingBandage(pl)) {
                    // Placing a held bandage is checked first, so LMB also works on parts
                    // that already carry bandages.
                    DaldelinOblikClient.sendBandagePlace(
                        pl.method_5667(),
                        part,
                        BandageClientState.pickNextVariant(pl.method_5667(), part),
                        0.5f, com.daldelin.oblik.render.BandageClientState.isMirrored(part),
                        -1
                    );
                    return true;
                }
                // Local state is updated before the server request, so the next frame's rows no
                // longer list the removed bandage.
                BandageClientState.PlacedBandage pb = lastBandageOn(pl.method_5667(), part);
                if (pb != null) {
                    BandageClientState.removeById(pl.method_5667(), pb.id());
                    DaldelinOblikClient.sendBandageRemove(pl.method_5667(), pb.id());
                    return true;
                }
            }
        }
        // ── Remove bandage via RMB on its row ──
        if (button == 1) {
            // Uses the rows and scroll offset from the last frame; an RMB on a non-bandage row
            // returns false and is not consumed.
            int rowIdx = injuryRowAt(texMX + guiX, texMY + guiY, guiX, guiY);
            if (rowIdx >= 0 && rowIdx < lastRows.size()) {
                Row row = lastRows.get(rowIdx);
                if (!row.isBandage) return false;
                var player = class_310.method_1551().field_1724;
                if (player == null) return false;
                java.util.UUID playerUuid = player.method_5667();
                BandageClientState.removeById(playerUuid, row.bandageId);
                DaldelinOblikClient.sendBandageRemove(playerUuid, row.bandageId);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses inclusive right and bottom edges here, while injuryRowAt uses exclusive ones.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount, int guiX, int guiY, OblikScreen screen) {
        // Only consume scroll when cursor is over the injury panel.
        int[] r = regions[3];
        int tx = (int) (mouseX - guiX);
        int ty = (int) (mouseY - guiY);
        if (tx >= r[0] && tx <= r[0] + r[2] && ty >= r[1] && ty <= r[1] + r[3]) {
            // Each unit of amount moves 15 px, and a positive amount scrolls toward the top.
            // Example: scroll 20 with amount 1 gives 5; scroll 20 with amount -1 and a max of 30
            // gives 35, clamped to 30.
            injuryScroll = Math.max(0, Math.min(injuryScroll - (float) amount * 15f, maxInjuryScroll));
            return true;
        }
        return false;
    }

    @Override public boolean handleTabKey() { return false; }

    /**
     * Written by renderSkulls each frame and read later in the same render call for the stage
     * tooltip.
     */
    private boolean skullsHovered = false;

    private void renderSkulls(class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        // Clearing the flag on each early return keeps a stale hover from showing the tooltip once
        // the disease ends.
        if (!HealthClientState.hasDisease) { skullsHovered = false; return; }
        int stage = HealthClientState.diseaseStage;
        if (stage < 1) { skullsHovered = false; return; }
        // Clamps the stage to 1..5 and converts it to index 0..4, so stage 7 uses the last skull.
        int idx = Math.max(1, Math.min(5, stage)) - 1;
        int[] r = regions[1];
        int x = guiX + r[0];
        int y = guiY + r[1];
        int w = SKULL_W[idx];
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        context.method_25290(SKULL_TEX[idx], x, y, 0, 0, w, SKULL_H, w, SKULL_H);
        RenderSystem.disableBlend();
        // Half-open hover box matching the drawn image size.
        skullsHovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + SKULL_H;
    }

    /** Tooltip-activation flag for the symptoms list area. */
    private boolean symptomsHovered = false;

    private void renderSymptomList(class_332 context, int guiX, int guiY, int mouseX, int mouseY, class_327 tr) {
        int[] r = regions[2];
        int x = guiX + r[0];
        int y = guiY + r[1];
        int w = r[2];
        int h = r[3];
        // The hover flag is set before the empty check, so hovering a healthy list still reaches
        // the tooltip code, which draws nothing when no lines come back.
        symptomsHovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;

        java.util.List<String> symps = visibleSymptoms();
        if (symps.isEmpty()) {
            renderSymptomsEmpty(context, guiX, guiY, tr);
            return;
        }

        String joined = String.join(", ", symps);
        List<String> lines = wrapTextPx(joined, w, tr);
        // Each line gets 11 px with at least one line; a height of 35 allows 3.
        int maxLines = Math.max(1, h / 11);
        if (lines.size() > maxLines) {
            // The first maxLines lines are copied into a fresh list, then characters are trimmed
            // from the last kept line until it fits with an ellipsis appended.
            lines = new java.util.ArrayList<>(lines.subList(0, maxLines));
            String last = lines.get(maxLines - 1);
            while (!last.isEmpty() && tr.method_1727(last + "…") > w) last = last.substring(0, last.length() - 1);
            lines.set(maxLines - 1, last + "…");
        }
        // Reached when every visible symptom is an empty string: the join is then empty and
        // wrapTextPx returns no lines.
        if (lines.isEmpty()) return;

        int lineH = 11;
        // The last line only counts 9 px of glyph height. Three lines give 33 - 2 = 31, so in a 35
        // px box startY = y + 2.
        int totalH = lines.size() * lineH - (lineH - 9);
        int startY = y + (h - totalH) / 2;

        // Critical symptoms get a different colour overlay for quick visual parsing.
        final int CRITICAL = 0xFFFF8080;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lineW = tr.method_1727(line);
            // Each line is centred horizontally on its own measured width.
            int lineX = x + (w - lineW) / 2;
            int lineY = startY + i * lineH;
            // Base symptom colour
            drawOutlined(tr, context, line, lineX, lineY, VALUE_COLOR);
            // Overdraw each critical marker found in this line
            for (String critical : CRITICAL_SYMPTOMS) {
                // Only the first occurrence of each marker in a line is redrawn in red, at the
                // pixel offset of the text before it.
                int idx = line.indexOf(critical);
                if (idx >= 0) {
                    String before = line.substring(0, idx);
                    int off = tr.method_1727(before);
                    drawOutlined(tr, context, critical, lineX + off, lineY, CRITICAL);
                }
            }
        }
    }

    /** Marker strings that indicate a symptom could become / is already critical. */
    private static final String[] CRITICAL_SYMPTOMS = {
        "Сильный шок", "Последствия гангрены", "Преобморочное состояние",
        "Сильная слабость", "Слабость от кровопотери", "Кровотечение"
    };

    /** Filters symptom list during pain masking — only critical markers remain. */
    private static java.util.List<String> filterUnmaskedSymptoms(java.util.List<String> symptoms) {
        // A symptom is kept once if it contains any critical marker; the break prevents duplicates
        // when several markers match.
        java.util.List<String> result = new java.util.ArrayList<>();
        for (String s : symptoms) {
            for (String critical : CRITICAL_SYMPTOMS) {
                if (s.contains(critical)) { result.add(s); break; }
            }
        }
        return result;
    }

    /** Returns the row index under the given absolute screen mouse coords, or -1.
     *  Uses the rows from the last render. */
    private int injuryRowAt(int absX, int absY, int guiX, int guiY) {
        // Maps a point to a row using the 27 px step plus the scroll offset. Example with scroll
        // 0: a point 30 px below the top gives row 1, offset 3, which is inside the 25 px row. A
        // point 26 px below gives row 0 at offset 26, which falls in the 2 px gap and returns -1.
        List<Row> rows = lastRows;
        if (rows == null || rows.isEmpty()) return -1;
        int[] r = regions[3];
        int x = guiX + r[0], y = guiY + r[1], w = r[2], h = r[3];
        if (absX < x || absX >= x + w || absY < y || absY >= y + h) return -1;
        int rowH = INJURY_ROW_H + 2;
        int relY = (absY - y) + (int) injuryScroll;
        int candidate = relY / rowH;
        if (candidate < 0 || candidate >= rows.size()) return -1;
        int rowTop = candidate * rowH;
        if (relY - rowTop >= INJURY_ROW_H) return -1;
        return candidate;
    }

    /**
     * Renders the injury panel as a scrollable single-column list of rows
     * (injuries, bandages and ulcers).
     *
     * Scissor-clipped to the panel; the scroll offset is applied vertically and
     * partially visible rows are cut by the scissor.
     */
    private void renderInjuryPanel(class_332 context, int guiX, int guiY, class_327 tr) {
        int[] r = regions[3];
        int[] sevPos = regions[4];
        int x = guiX + r[0], y = guiY + r[1], w = r[2], h = r[3];

        List<Row> rows = buildRows();
        // Stored even when empty, so clicks on an empty panel find no rows.
        lastRows = rows;
        if (rows.isEmpty()) {
            hoveredRowIdx = -1;
            renderInjuriesEmpty(context, guiX, guiY, tr);
            return;
        }

        final int rowH = INJURY_ROW_H + 2;
        // The trailing gap is excluded: 5 rows give 5 * 27 - 2 = 133 px, and in a 67 px panel the
        // max scroll is 66.
        int totalContentH = rows.size() * rowH - 2;

        maxInjuryScroll = Math.max(0, totalContentH - h);
        // Re-clamps a scroll left over from a longer list after rows disappear.
        if (injuryScroll > maxInjuryScroll) injuryScroll = maxInjuryScroll;
        if (injuryScroll < 0) injuryScroll = 0;

        // Hover is computed after clamping so it matches the row positions drawn below.
        hoveredRowIdx = injuryRowAt(this.lastMouseX, this.lastMouseY, guiX, guiY);

        // Scissor in window-pixel space (GUI px × guiScale). Y axis flipped per OpenGL convention.
        class_1041 win = class_310.method_1551().method_22683();
        // GUI coordinates are multiplied by the window scale factor. The scissor's Y origin is the
        // bottom of the window, so the box's bottom edge (y + h) is subtracted from the window's
        // pixel height.
        double sc = win.method_4495();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(
            (int) (x * sc),
            (int) (win.method_4507() - (y + h) * sc),
            (int) (w * sc),
            (int) (h * sc)
        );

        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Pass 1: row backgrounds
        RenderSystem.setShaderTexture(0, INJURY_ROW_TEX);
        // Rows start above the panel top by the scroll offset; rows entirely outside the panel are
        // skipped and partial ones are clipped by the scissor.
        int rowY = y - (int) injuryScroll;
        for (int idx = 0; idx < rows.size(); idx++, rowY += rowH) {
            if (rowY + INJURY_ROW_H < y || rowY > y + h) continue;
            context.method_25290(INJURY_ROW_TEX, x, rowY, 0, 0, INJURY_ROW_W, INJURY_ROW_H,
                INJURY_ROW_W, INJURY_ROW_H);
        }

        // Pass 2: severity icons on injury rows only
        rowY = y - (int) injuryScroll;
        for (int idx = 0; idx < rows.size(); idx++, rowY += rowH) {
            Row row = rows.get(idx);
            if (row.isBandage || row.isUlcer) continue;
            if (rowY + INJURY_ROW_H < y || rowY > y + h) continue;
            // Severity 1..3 maps to icon index 0..2, and out-of-range values clamp to the light or
            // heavy icon.
            int sev = Math.max(0, Math.min(2, row.injury.severity() - 1));
            int sevX = x + sevPos[0];
            int sevY = rowY + sevPos[1];
            context.method_25290(INJURY_SEV_TEX[sev], sevX, sevY, 0, 0,
                INJURY_SEV_W, INJURY_SEV_H, INJURY_SEV_W, INJURY_SEV_H);
        }

        // Blend is turned off before the text pass.
        RenderSystem.disableBlend();

        // Pass 3: text + hover tint (still inside scissor)
        rowY = y - (int) injuryScroll;
        for (int idx = 0; idx < rows.size(); idx++, rowY += rowH) {
            if (rowY + INJURY_ROW_H < y || rowY > y + h) continue;
            Row row = rows.get(idx);
            // The hover tint is drawn only on bandage rows, the only rows that react to RMB.
            if (idx == hoveredRowIdx && row.isBandage) {
                context.method_25294(x, rowY, x + INJURY_ROW_W, rowY + INJURY_ROW_H, HOVER_TINT);
            }
            String left;
            int color;
            if (row.isUlcer) {
                String zoneB = localizeZone(row.part);
                int st = row.ulcer.stage();
                // A non-positive stage total falls back to 5 for display.
                int tot = row.ulcer.totalStages() > 0 ? row.ulcer.totalStages() : 5;
                String word = row.ulcer.isLeper() ? "Хронич. инфекция" : "Язва";
                left = zoneB + ": " + word + " (стадия " + st + "/" + tot + ")";
                color = row.ulcer.isLeper() ? 0xFF6A2A6A : 0xFFC06060;
            } else if (row.isBandage) {
                String zoneB = localizeZone(row.part);
                String verb = row.isSplint ? "шина" : "забинтовано";
                // Splints never show as soiled; the soiled check uses the local player's id, since
                // the rows list only that player's bandages.
                if (!row.isSplint
                        && BandageClientState.isSoiled(
                            class_310.method_1551().field_1724.method_5667(),
                            row.bandageId)) {
                    verb = "грязный бинт";
                }
                // The pain suffix appears only when the bandage covers an injury (severity above
                // 0). While masked it is dropped entirely rather than reading "Обезболено".
                if (row.bandagePainSeverity > 0 && !HealthClientState.isPainMasked()) {
                    left = zoneB + ": " + verb + ", " + painLevelText(row.bandagePainSeverity);
                } else {
                    left = zoneB + ": " + verb;
                }
                color = BANDAGE_COLOR;
            } else {
                // The raw body-part string is used if the zone cannot be localized.
                String zoneRu = localizeZone(zoneFromInjuryString(row.injury.bodyPart()));
                if (zoneRu == null) zoneRu = row.injury.bodyPart();
                String injType = row.injury.type();
                // Amputated and severed parts get their own text and colour and no pain level.
                if ("AMPUTATION".equals(injType)) {
                    left = zoneRu + ": Ампутировано";
                    color = 0xFFA03030;
                } else if ("SEVERED".equals(injType)) {
                    left = zoneRu + ": Отрублено";
                    color = 0xFF801010;
                } else {
                    String simpleType = simplifyType(injType);
                    left = zoneRu + " · " + simpleType + ", " + painLevelText(row.injury.severity());
                    color = VALUE_COLOR;
                }
            }
            // Text is inset 6 px from the left and 8 px from the row top.
            drawOutlined(tr, context, left, x + 6, rowY + 8, color);
        }

        // The scissor is switched off before the scrollbar and hover hint, which must not be
        // clipped.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        if (maxInjuryScroll > 0) {
            int barX = x + w - 3;
            int barW = 3;
            context.method_25294(barX, y, barX + barW, y + h, 0x60000000);
            // The thumb height is proportional to the visible fraction, with an 8 px minimum. With
            // h 67 and content 133 it is 33 px; at scroll 33 of 66 its top sits at y + 17.
            float thumbRatio = (float) h / totalContentH;
            int thumbH = Math.max(8, (int) (h * thumbRatio));
            float scrollRatio = injuryScroll / maxInjuryScroll;
            int thumbY = y + (int) ((h - thumbH) * scrollRatio);
            context.method_25294(barX, thumbY, barX + barW, thumbY + thumbH, 0xFFD8C8B8);
        }

        // RMB hint shown on hover for bandage rows only.
        if (!OblikTooltip.cursorBusy() && hoveredRowIdx >= 0 && hoveredRowIdx < rows.size()
                && rows.get(hoveredRowIdx).isBandage) {
            // Drawn outside the scissor so the hint can extend past the panel.
            renderRemoveTooltip(context, tr, lastMouseX, lastMouseY);
        }
    }

    /** Returns the {@link BandageClientState.BodyPart} under the supplied absolute screen point,
     *  using the player entity bounding box (full standing height) in entity-widget space. */
    private BandageClientState.BodyPart modelPartAt(int mx, int my, int guiX, int guiY) {
        // Hit-tests the model by normalising the cursor offset from the entity anchor by the
        // rendered height. Bands by height: v ≥ 0.75 is the head within |u| ≤ 0.16; 0.375 to 0.75
        // is the body within 0.13 and the arms within 0.27; below that the legs lie within 0.14.
        // Positive u maps to the LEFT_ parts. Example: height 1.8 at size 71 gives 127.8 px; a
        // cursor 20 px right of and 60 px above the anchor gives u 0.156 and v 0.469, which
        // returns LEFT_ARM.
        int[] ent = regions[0];
        if (ent[2] <= 0) return null;
        class_1657 pl = class_310.method_1551().field_1724;
        if (pl == null) return null;

        // Rendered model height in screen px: entity height scaled by the entity size.
        float h  = Math.max(0.5f, pl.method_17682()) * ent[2];
        float fx = guiX + ent[0];
        float fy = guiY + ent[1];
        // Both x and y are normalised by the rendered height.
        float u = (mx - fx) / h;
        float v = (fy - my) / h;     // 0 at feet, 1 at the top of the model

        if (v < 0f || v > 1.02f) return null;
        final float a = Math.abs(u);

        if (v >= 0.750f) {
            return (a <= 0.16f) ? BandageClientState.BodyPart.HEAD : null;
        } else if (v >= 0.375f) {
            if (a <= 0.13f)  return BandageClientState.BodyPart.BODY;
            if (a <= 0.27f)  return (u > 0) ? BandageClientState.BodyPart.LEFT_ARM : BandageClientState.BodyPart.RIGHT_ARM;
            return null;
        } else {
            if (a <= 0.14f) return (u > 0) ? BandageClientState.BodyPart.LEFT_LEG : BandageClientState.BodyPart.RIGHT_LEG;
            return null;
        }
    }

    /** Returns the last (most recently placed) bandage on the given part, or null. */
    private static BandageClientState.PlacedBandage lastBandageOn(java.util.UUID uuid, BandageClientState.BodyPart part) {
        // Returns the last match in the order getPlaced lists the bandages.
        BandageClientState.PlacedBandage last = null;
        for (BandageClientState.PlacedBandage pb : BandageClientState.getPlaced(uuid)) {
            if (pb.part() == part) last = pb;
        }
        return last;
    }

    /** Localized body-part name. */
    private static String partName(BandageClientState.BodyPart p) {
        // The switch covers every enum constant with no default, so adding a body part requires a
        // case here.
        return switch (p) {
            case HEAD      -> "голова";
            case BODY      -> "туловище";
            case LEFT_ARM  -> "левая рука";
            case RIGHT_ARM -> "правая рука";
            case LEFT_LEG  -> "левая нога";
            case RIGHT_LEG -> "правая нога";
        };
    }

    /**
     * A row in the injury panel: either an injury, a bandage, or an ulcer.
     */
    private static final class Row {
        /**
         * At most one of isBandage and isUlcer is set; when neither is, the row is an injury.
         * Fields unused by a row's kind are null, or -1 for the pain severity.
         */
        final boolean isBandage;
        final boolean isUlcer;
        final HealthClientState.Injury injury;
        final HealthClientState.Ulcer ulcer;
        final BandageClientState.BodyPart part;
        final UUID bandageId;
        final int bandagePainSeverity;
        final boolean isSplint;
        private Row(boolean isBandage, boolean isUlcer, HealthClientState.Injury injury, HealthClientState.Ulcer ulcer, BandageClientState.BodyPart part, UUID bandageId, int painSev, boolean isSplint) {
            this.isBandage = isBandage;
            this.isUlcer = isUlcer;
            this.injury = injury;
            this.ulcer = ulcer;
            this.part = part;
            this.bandageId = bandageId;
            this.bandagePainSeverity = painSev;
            this.isSplint = isSplint;
        }
        static Row injury(HealthClientState.Injury inj) { return new Row(false, false, inj, null, null, null, -1, false); }
        static Row bandage(BandageClientState.BodyPart part, UUID id, int painSeverity, boolean isSplint) {
            return new Row(true, false, null, null, part, id, painSeverity, isSplint);
        }
        static Row ulcer(BandageClientState.BodyPart part, HealthClientState.Ulcer u) {
            return new Row(false, true, null, u, part, null, -1, false);
        }
    }

    /**
     * Builds the list of injury-panel rows, zone by zone in enum order.
     *
     * Within a zone, injuries are sorted worst-first (severity desc, then most recent) and
     * paired with the zone's bandages in order: bandage[i] covers injury[i] for i < min(N, M).
     * Covered injuries are shown only through their bandage row, which carries the covered
     * injury's severity; uncovered injuries are listed before the bandages. Bandages without
     * a matching injury are still listed. Ulcer rows are appended last.
     */
    private List<Row> buildRows() {
        // With no player there are no rows, which renderInjuryPanel shows as the empty state.
        var player = class_310.method_1551().field_1724;
        if (player == null) return Collections.emptyList();

        // Group injuries by zone (skipping HEALED, and HEALING unless the type heals by itself).
        Map<BandageClientState.BodyPart, List<HealthClientState.Injury>> injuriesByZone =
            new EnumMap<>(BandageClientState.BodyPart.class);
        if (HealthClientState.injuries != null) {
            for (HealthClientState.Injury inj : HealthClientState.injuries) {
                BandageClientState.BodyPart zone = zoneFromInjuryString(inj.bodyPart());
                if (zone == null) continue;
                String state = inj.state();
                // Healed injuries are hidden, as are healing ones unless their type heals by
                // itself; injuries whose part maps to no zone are skipped above.
                if ("HEALED".equals(state)
                    || ("HEALING".equals(state) && !HealthClientState.isSelfHealing(inj.type()))) continue;
                injuriesByZone.computeIfAbsent(zone, k -> new ArrayList<>()).add(inj);
            }
        }
        // Group placed bandages by zone
        Map<BandageClientState.BodyPart, List<BandageClientState.PlacedBandage>> bandagesByZone =
            new EnumMap<>(BandageClientState.BodyPart.class);
        java.util.List<BandageClientState.PlacedBandage> myBandages =
            BandageClientState.getPlaced(player.method_5667());
        for (BandageClientState.PlacedBandage pb : myBandages) {
            bandagesByZone.computeIfAbsent(pb.part(), k -> new ArrayList<>()).add(pb);
        }

        // Iterate zones in enum order, building Rows.
        List<Row> rows = new ArrayList<>();
        // Zones are visited in enum declaration order, which sets the panel's grouping order.
        for (BandageClientState.BodyPart zone : BandageClientState.BodyPart.values()) {
            List<HealthClientState.Injury> injsHere = injuriesByZone.getOrDefault(zone, Collections.emptyList());
            List<BandageClientState.PlacedBandage> bandsHere = bandagesByZone.getOrDefault(zone, Collections.emptyList());

            int N = injsHere.size();     // injuries in this zone
            int M = bandsHere.size();     // bandages in this zone

            // Sort severity desc, then most recent state change first.
            List<HealthClientState.Injury> sortedInjs = new ArrayList<>(injsHere);
            // The comparison negates values so the most severe comes first, and among ties the
            // latest state change comes first.
            sortedInjs.sort(Comparator
                .comparingInt((HealthClientState.Injury a) -> -a.severity())
                .thenComparingLong(a -> -a.stateChangedAtMs()));

            // The worst min(N, M) injuries are covered by bandages; the rest are listed as injuries.
            int hide = Math.min(N, M);
            // Example: severities 3, 1, 2 and one bandage sort to 3, 2, 1 with hide = 1. This
            // yields rows injury(2), injury(1), then a bandage carrying pain severity 3.
            for (int i = hide; i < sortedInjs.size(); i++) {
                rows.add(Row.injury(sortedInjs.get(i)));
            }
            // Append bandage rows
            for (int b = 0; b < bandsHere.size(); b++) {
                // Severity of the covered injury, or -1 if this bandage covers none.
                int painSev = (b < hide) ? sortedInjs.get(b).severity() : -1;
                BandageClientState.PlacedBandage pb = bandsHere.get(b);
                // A bandage is treated as a splint when its model group name starts with
                // "splint_"; a null group counts as a plain bandage.
                boolean splint = pb.modelGroup() != null && pb.modelGroup().startsWith("splint_");
                rows.add(Row.bandage(zone, pb.id(), painSev, splint));
            }
        }

        // Append ulcer rows
        if (HealthClientState.ulcers != null) {
            // Ulcers on unrecognised parts are skipped; ulcer rows always follow all injury and
            // bandage rows.
            for (HealthClientState.Ulcer u : HealthClientState.ulcers) {
                BandageClientState.BodyPart z = zoneFromInjuryString(u.bodyPart());
                if (z != null) rows.add(Row.ulcer(z, u));
            }
        }
        return rows;
    }

    /** Maps server body-part names (player-hit zones) to BodyPart enum. */
    private static BandageClientState.BodyPart zoneFromInjuryString(String bp) {
        // EYES folds into HEAD and TORSO into BODY; unknown or null names return null, and callers
        // skip those entries.
        if (bp == null) return null;
        return switch (bp) {
            case "HEAD", "EYES"   -> BandageClientState.BodyPart.HEAD;
            case "TORSO", "BODY"  -> BandageClientState.BodyPart.BODY;
            case "LEFT_ARM"        -> BandageClientState.BodyPart.LEFT_ARM;
            case "RIGHT_ARM"       -> BandageClientState.BodyPart.RIGHT_ARM;
            case "LEFT_LEG"        -> BandageClientState.BodyPart.LEFT_LEG;
            case "RIGHT_LEG"       -> BandageClientState.BodyPart.RIGHT_LEG;
            default                -> null;
        };
    }

    /** Localized zone display name in Cyrillic. */
    private static String localizeZone(BandageClientState.BodyPart zone) {
        // Short zone labels shown at the start of each panel row; null passes through.
        if (zone == null) return null;
        return switch (zone) {
            case HEAD      -> "Голова";
            case BODY      -> "Торс";
            case LEFT_ARM  -> "Лев. рука";
            case RIGHT_ARM -> "Пр. рука";
            case LEFT_LEG  -> "Лев. нога";
            case RIGHT_LEG -> "Пр. нога";
        };
    }

    /** Maps an injury type id to its display name. */
    public static String simplifyType(String type) {
        // Cut, stab, arrow, bite, unknown, empty and null types all display as a generic wound.
        if (type == null || type.isEmpty()) return "Рана";
        return switch (type) {
            case "CUT", "STAB", "ARROW", "BITE" -> "Рана";
            case "FRACTURE"     -> "Перелом";
            case "BRUISE"       -> "Ушиб";
            case "DISLOCATION"  -> "Вывих";
            case "BURN"         -> "Ожог";
            case "FROSTBITE"    -> "Обморожение";
            case "CONCUSSION"   -> "Сотрясение";
            case "AMPUTATION"   -> "Ампутировано";
            case "SEVERED"      -> "Отрублено";
            default -> "Рана";
        };
    }

    /** Pain descriptor for a severity level. */
    private static String painLevelText(int severity) {
        // Masking overrides any severity. Zero or negative severity gives an empty string, and 3
        // or more gives the strongest text.
        if (HealthClientState.isPainMasked()) return "Обезболено";
        if (severity <= 0) return "";
        if (severity >= 3) return "невыносимая боль";
        if (severity == 2) return "сильно болит";
        return "болит";
    }

    /**
     * Fixed single-line hint placed 10 px right of and 14 px above the cursor; unlike
     * renderMultilineTooltip it is not kept inside the screen.
     */
    private void renderRemoveTooltip(class_332 context, class_327 tr, int mouseX, int mouseY) {
        String text = "ПКМ — Убрать";
        int tw = tr.method_1727(text);
        int tx = mouseX + 10;
        int ty = mouseY - 14;
        int padX = 4, padY = 2;
        int frameX = tx - padX, frameY = ty - padY;
        int frameW = tw + padX * 2, frameH = 9 + padY * 2;
        context.method_25294(frameX, frameY, frameX + frameW, frameY + frameH, 0xE0120A06);
        context.method_25294(frameX, frameY, frameX + frameW, frameY + 1, 0xFFC8A870);
        context.method_25294(frameX, frameY + frameH - 1, frameX + frameW, frameY + frameH, 0xFFC8A870);
        context.method_25294(frameX, frameY, frameX + 1, frameY + frameH, 0xFFC8A870);
        context.method_25294(frameX + frameW - 1, frameY, frameX + frameW, frameY + frameH, 0xFFC8A870);
        context.method_51433(tr, text, tx, ty, VALUE_COLOR, false);
    }

    private static void renderMultilineTooltip(class_332 context, class_327 tr, List<String> lines, int mouseX, int mouseY) {
        // Wraps each line to a width clamped to 80..220 px (220 on a 427 px wide screen), then
        // sizes a frame to the widest wrapped line.
        if (lines == null || lines.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        int scrW = mc.method_22683().method_4486();
        int scrH = mc.method_22683().method_4502();

        int wrapW = Math.max(80, Math.min(220, scrW - 24));
        List<class_5481> wrapped = new ArrayList<>();
        for (String line : lines) {
            wrapped.addAll(tr.method_1728(class_2561.method_43470(line), wrapW));
        }
        if (wrapped.isEmpty()) return;

        int tw = 0;
        for (class_5481 line : wrapped) tw = Math.max(tw, tr.method_30880(line));
        int lineH = 10;
        int padX = 4, padY = 2;
        int frameW = tw + padX * 2;
        // As with the symptom list, the last line counts 9 px: three lines give 30 - 1 + 4 = 33
        // px.
        int frameH = wrapped.size() * lineH - (lineH - 9) + padY * 2;

        // The frame goes right of the cursor and flips left if it would pass the right edge; it
        // goes above the cursor and moves below if it would pass the top. Finally it is clamped at
        // least 2 px inside the screen.
        int frameX = mouseX + 6;
        if (frameX + frameW > scrW - 2) frameX = mouseX - 6 - frameW;
        if (frameX < 2) frameX = 2;
        int frameY = mouseY - frameH - 4;
        if (frameY < 2) frameY = mouseY + 12;
        if (frameY + frameH > scrH - 2) frameY = Math.max(2, scrH - 2 - frameH);

        int tx = frameX + padX, ty = frameY + padY;
        context.method_25294(frameX, frameY, frameX + frameW, frameY + frameH, 0xE0120A06);
        context.method_25294(frameX, frameY, frameX + frameW, frameY + 1, 0xFFC8A870);
        context.method_25294(frameX, frameY + frameH - 1, frameX + frameW, frameY + frameH, 0xFFC8A870);
        context.method_25294(frameX, frameY, frameX + 1, frameY + frameH, 0xFFC8A870);
        context.method_25294(frameX + frameW - 1, frameY, frameX + frameW, frameY + frameH, 0xFFC8A870);
        for (int i = 0; i < wrapped.size(); i++) {
            context.method_51430(tr, wrapped.get(i), tx, ty + i * lineH, VALUE_COLOR, false);
        }
    }

    /** Draw text with outline. */
    private static void drawOutlined(class_327 tr, class_332 context, String text, int x, int y, int color) {
        // The text is drawn at all 8 one-pixel neighbour offsets in the outline colour, then once
        // on top in the requested colour.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0)
                    context.method_51433(tr, text, x + dx, y + dy, OUTLINE_COLOR, false);
        context.method_51433(tr, text, x, y, color, false);
    }

    /** Word-wraps `text` so each line is at most `maxW` pixels. */
    private static List<String> wrapTextPx(String text, int maxW, class_327 tr) {
        // Greedy word wrap on single spaces. A word wider than maxW is cut at the longest prefix
        // that fits, with at least one character per cut so the loop always advances. The
        // remaining tail stays current and can take further words.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String word : words) {
            if (cur.length() == 0) cur.append(word);
            else if (tr.method_1727(cur + " " + word) <= maxW) cur.append(' ').append(word);
            else { lines.add(cur.toString()); cur = new StringBuilder(word); }
            while (tr.method_1727(cur.toString()) > maxW && cur.length() > 1) {
                int brk = cur.length() - 1;
                while (brk > 0 && tr.method_1727(cur.substring(0, brk)) > maxW) brk--;
                if (brk == 0) brk = 1;
                lines.add(cur.substring(0, brk));
                cur = new StringBuilder(cur.substring(brk));
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    /**
     * Translating to the region centre before scaling by 1.25 keeps the enlarged text centred;
     * coordinates after that are relative to the centre.
     */
    private void renderSymptomsEmpty(class_332 context, int guiX, int guiY, class_327 tr) {
        int[] r = regions[2];
        float cx = guiX + r[0] + r[2] / 2f;
        float cy = guiY + r[1] + r[3] / 2f;
        String text = "— Здоров —";
        float tw = tr.method_1727(text);
        float textX = -tw / 2f;
        float textY = -4f;          // textRenderer y=0=top → shift up to centre
        float scale = 1.25f;
        context.method_51448().method_22903();
        context.method_51448().method_46416(cx, cy, 0f);           // moves coord origin to widget centre
        context.method_51448().method_22905(scale, scale, 1f);
        // Rounding the shadow position and truncating the text position puts the shadow 1 px down
        // and right when the offset is whole. Example: textY -4 gives a shadow at -3; with an odd
        // width such as 51, both x values come out at -25.
        context.method_51433(tr, text, (int)(textX + 0.5f), (int)(textY + 0.5f), 0x40000000, false); // shadow
        context.method_51433(tr, text, (int) textX, (int) textY, 0xFF2A1A08, false);                 // text
        context.method_51448().method_22909();
    }

    /**
     * Draws a bordered box, centred in the injury panel, holding a red cross and the "unharmed"
     * label; its size follows the measured text width.
     */
    private void renderInjuriesEmpty(class_332 context, int guiX, int guiY, class_327 tr) {
        int[] r = regions[3];
        int panelX = guiX + r[0], panelY = guiY + r[1];
        int panelW = r[2], panelH = r[3];

        String text = "НЕВРЕДИМ";
        int textW = tr.method_1727(text);
        int crossSize = 10, gap = 8, padH = 12, padV = 4;
        int contentW = crossSize + gap + textW;
        int contentH = Math.max(crossSize, 9);
        int frameW = contentW + padH * 2;
        int frameH = contentH + padV * 2;
        int frameX = panelX + (panelW - frameW) / 2;
        int frameY = panelY + (panelH - frameH) / 2;

        // Colors use ARGB format: 0xAARRGGBB.
        final int bgColor     = 0x40503C28; // 25% alpha background
        final int borderColor = 0xA0C8A870; // 62% alpha border
        final int crossColor  = 0xFFC83030; // opaque dimmed-red health cross
        final int textColor   = 0xFFE8D8C8; // body text — fully opaque

        // Background + border frame (1-pixel border)
        context.method_25294(frameX, frameY, frameX + frameW, frameY + frameH, bgColor);
        context.method_25294(frameX, frameY, frameX + frameW, frameY + 1, borderColor);             // top
        context.method_25294(frameX, frameY + frameH - 1, frameX + frameW, frameY + frameH, borderColor); // bottom
        context.method_25294(frameX, frameY, frameX + 1, frameY + frameH, borderColor);             // left
        context.method_25294(frameX + frameW - 1, frameY, frameX + frameW, frameY + frameH, borderColor); // right

        // Health / medical cross
        int crossX = frameX + padH;
        int crossY = frameY + (frameH - crossSize) / 2;
        int mid = crossSize / 2;
        context.method_25294(crossX, crossY + mid - 1, crossX + crossSize, crossY + mid + 1, crossColor); // horizontal
        context.method_25294(crossX + mid - 1, crossY, crossX + mid + 1, crossY + crossSize, crossColor); // vertical

        // Text
        int textX = crossX + crossSize + gap;
        // The label is centred on the 9 px glyph height and nudged down 1 px.
        int textY = frameY + (frameH - 9) / 2 + 1;
        drawOutlined(tr, context, text, textX, textY, textColor);
    }

    /** Copies current region values to clipboard as JSON. */
    static void copyJson() {
        // Builds a JSON object keyed by ELEM_NAMES holding only the first PARAM_COUNT values of
        // each region, for example "HP_SKULLS": {"X":300, "Y":232}, and places it on the
        // clipboard.
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            sb.append("  \"").append(ELEM_NAMES[i]).append("\": {");
            for (int j = 0; j < PARAM_COUNT[i]; j++) {
                if (j > 0) sb.append(", ");
                sb.append("\"").append(PARAM_LABELS[i][j]).append("\":").append(r[j]);
            }
            sb.append("}");
            if (i < regions.length - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    /** Debug overlay — in absolute screen space. */
    private void renderDebug(class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        context.method_51448();
        // Hide debug overlay when zone editor is active
        if (OblikScreen.globalDebugElem >= 0) return;
        // Clamp the selected debug element
        if (debugElem < 0 || debugElem >= regions.length) debugElem = 0;
        // Show the selected element's parameter labels on the character tab's label buttons
        if (TabCharacter.lblBtns != null) {
            // The first PARAM_COUNT label buttons get the selected region's parameter names and
            // the remaining ones get "_".
            for (int i = 0; i < Math.min(5, PARAM_COUNT[debugElem]); i++) {
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470(PARAM_LABELS[debugElem][i]));
            }
            for (int i = PARAM_COUNT[debugElem]; i < 5; i++) {
                TabCharacter.lblBtns[i].method_25355(class_2561.method_43470("_"));
            }
        }

        // Fill and border colours per region index; the selected region's border is drawn white
        // instead.
        int[] fills = {0x40FF6090, 0x4090FF60, 0x406090FF, 0x40FFAA40, 0x40FFFFFF};
        int[] borders = {0xFFFF6090, 0xFF90FF60, 0xFF6090FF, 0xFFFFAA40, 0xFFFFFFFF};

        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            int sx, sy, sw, sh;

            // The skull box follows the current stage's image width. The severity box is offset
            // from the injury panel origin. Regions with three parameters are drawn square.
            if (i == 1) {
                int stage = HealthClientState.diseaseStage;
                int idx = Math.max(1, Math.min(5, stage)) - 1;
                sx = guiX + r[0]; sy = guiY + r[1]; sw = SKULL_W[idx]; sh = SKULL_H;
            } else if (i == 4) {
                int[] ip = regions[3];
                sx = guiX + ip[0] + r[0]; sy = guiY + ip[1] + r[1]; sw = INJURY_SEV_W; sh = INJURY_SEV_H;
            } else if (PARAM_COUNT[i] == 3) {
                sx = guiX + r[0]; sy = guiY + r[1]; sw = r[2]; sh = r[2];
            } else {
                sx = guiX + r[0]; sy = guiY + r[1]; sw = r[2]; sh = r[3];
            }

            int bc = (i == debugElem) ? 0xFFFFFFFF : borders[i];
            context.method_25294(sx, sy, sx + sw, sy + sh, fills[i]);
            drawBorder(context, sx, sy, sx + sw, sy + sh, bc);
        }

        // Info panel (absolute screen coords)
        context.method_25294(2, 2, 180, 74, 0xCC000000);
        class_327 font = class_310.method_1551().field_1772;
        int[] r = regions[debugElem];

        context.method_51433(font, "HEALTH " + ELEM_NAMES[debugElem] + " [" + debugElem + "]", 4, 4, 0xFFFFFF, false);
        for (int i = 0; i < PARAM_COUNT[debugElem]; i++) {
            context.method_51433(font, PARAM_LABELS[debugElem][i] + ": " + r[i], 90, 16 + i * 11, 0xCCCCCC, false);
        }
        context.method_51433(font, "Tab = next region (0-" + (regions.length - 1) + ")", 4, 62, 0x888888, false);
        context.method_51433(font, "Mouse: " + (mouseX - guiX) + ", " + (mouseY - guiY), 4, 186, 0xAAAAAA, false);
    }

    /**
     * Draws a 1 px border just inside the rectangle from (x1, y1) to (x2, y2).
     */
    private void drawBorder(class_332 context, int x1, int y1, int x2, int y2, int c) {
        context.method_25294(x1, y1, x2, y1 + 1, c);
        context.method_25294(x1, y2 - 1, x2, y2, c);
        context.method_25294(x1, y1, x1 + 1, y2, c);
        context.method_25294(x2 - 1, y1, x2, y2, c);
    }
}
