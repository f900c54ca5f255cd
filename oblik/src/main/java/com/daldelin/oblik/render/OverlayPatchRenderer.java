/*
 * Draws a player skin's outer overlay layer for one body part only in the vertical strips that no
 * bandage or splint covers. Each placed item becomes a padded Y range; the ranges are sorted and
 * merged, and their complement within the part's height gives the strips to draw. Each strip is
 * drawn as a cut-down, dilated cuboid whose texture V range is sliced to match. The pose stack
 * gets an optional body bend, then the bone's pivot, rotation and scale. A per-part bend is then
 * applied to the vertices by splitting side faces at a pivot height. The stack is pushed and
 * popped within the single public call, so the caller's pose is left unchanged.
 */
package com.daldelin.oblik.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1007;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stateless helper: all state lives in the static tables, and each call works only on its own
 * arguments.
 */
public class OverlayPatchRenderer {

    /**
     * Per-part cuboid data in pixel units: indices 0-2 are the from corner, 3-5 the to corner, 6-7
     * the texture origin u,v, 8-10 the box width, height and depth used for UV layout, and 11 the
     * dilation. For example, the wide LEFT_ARM spans x -1..3 with its texture at (48,48), a 4x12x4
     * box and a dilation of 0.25.
     */
    private static final Map<BandageClientState.BodyPart, float[]> OVERLAY_META = Map.of(
        BandageClientState.BodyPart.HEAD,      new float[]{-4, -8, -4,  4,  0,  4, 32,  0,  8,  8,  8, 0.50f},
        BandageClientState.BodyPart.BODY,      new float[]{-4,  0, -2,  4, 12,  2, 16, 32,  8, 12,  4, 0.25f},
        BandageClientState.BodyPart.LEFT_ARM,  new float[]{-1, -2, -2,  3, 10,  2, 48, 48,  4, 12,  4, 0.25f},
        BandageClientState.BodyPart.RIGHT_ARM, new float[]{-3, -2, -2,  1, 10,  2, 40, 32,  4, 12,  4, 0.25f},
        BandageClientState.BodyPart.LEFT_LEG,  new float[]{-2,  0, -2,  2, 12,  2,  0, 48,  4, 12,  4, 0.25f},
        BandageClientState.BodyPart.RIGHT_LEG, new float[]{-2,  0, -2,  2, 12,  2,  0, 32,  4, 12,  4, 0.25f}
    );

    /**
     * Same layout as OVERLAY_META; only the arms differ, being 3 pixels wide (x -1..2 and -2..1,
     * width index 3).
     */
    private static final Map<BandageClientState.BodyPart, float[]> OVERLAY_META_SLIM = Map.of(
        BandageClientState.BodyPart.HEAD,      new float[]{-4, -8, -4,  4,  0,  4, 32,  0,  8,  8,  8, 0.50f},
        BandageClientState.BodyPart.BODY,      new float[]{-4,  0, -2,  4, 12,  2, 16, 32,  8, 12,  4, 0.25f},
        BandageClientState.BodyPart.LEFT_ARM,  new float[]{-1, -2, -2,  2, 10,  2, 48, 48,  3, 12,  4, 0.25f},
        BandageClientState.BodyPart.RIGHT_ARM, new float[]{-2, -2, -2,  1, 10,  2, 40, 32,  3, 12,  4, 0.25f},
        BandageClientState.BodyPart.LEFT_LEG,  new float[]{-2,  0, -2,  2, 12,  2,  0, 48,  4, 12,  4, 0.25f},
        BandageClientState.BodyPart.RIGHT_LEG, new float[]{-2,  0, -2,  2, 12,  2,  0, 32,  4, 12,  4, 0.25f}
    );

    /**
     * Pivot height of the per-part bend, in pixels; it is divided by 16 before use, and parts
     * missing from the map fall back to 6.
     */
    private static final Map<BandageClientState.BodyPart, Float> BEND_MID_Y = Map.of(
        BandageClientState.BodyPart.HEAD,      -4f,
        BandageClientState.BodyPart.BODY,       6f,
        BandageClientState.BodyPart.LEFT_ARM,   4f, BandageClientState.BodyPart.RIGHT_ARM,  4f,
        BandageClientState.BodyPart.LEFT_LEG,   6f, BandageClientState.BodyPart.RIGHT_LEG,  6f
    );

    /**
     * Skin texture size, used to turn pixel UVs into the 0..1 range.
     */
    private static final float TEX_W = 64f, TEX_H = 64f;

    /**
     * Entry point for one part, where bandagesOnPart holds the items placed on it. A part missing
     * from the table, or one whose height is fully covered, draws nothing and leaves the stack
     * untouched, because both returns happen before the push.
     */
    public static void renderPartialOverlay(
            class_4587 matrices,
            class_4597 bufSrc,
            class_742 entity,
            BandageClientState.BodyPart part,
            class_630 bone,
            class_630 overlayPart,
            List<BandageClientState.PlacedBandage> bandagesOnPart,
            BandageModel bandageModel,
            int light, int overlay, float alpha,
            float bodyBendAxisDir, float bodyBendAmount,
            float partBendAxisDir, float partBendAmount) {

        boolean slim = isSlim(entity);
        float[] meta = (slim ? OVERLAY_META_SLIM : OVERLAY_META).get(part);
        if (meta == null) return;

        float fromY = meta[1];
        float toY   = meta[4];

        List<float[]> bandageYRanges = new ArrayList<>();
        SplintModel splintModel = SplintModel.get();

        for (BandageClientState.PlacedBandage pb : bandagesOnPart) {
            // A splint's Y extent is taken from its model cubes as they stand, with no
            // repositioning, and a splint with no model or group is simply ignored.
            if (pb.modelGroup().startsWith("splint_")) {
                if (splintModel == null) continue;
                String splintKey = pb.modelGroup().substring("splint_".length());
                SplintModel.SplintGroup sg = splintModel.getGroup(splintKey, slim);
                if (sg == null) continue;
                float modelMinY = Float.MAX_VALUE, modelMaxY = -Float.MAX_VALUE;
                for (BandageModel.CubeData cube : sg.cubes) {
                    modelMinY = Math.min(modelMinY, cube.from[1]);
                    modelMaxY = Math.max(modelMaxY, cube.to[1]);
                }
                // Padding of a quarter pixel on each side keeps the overlay from showing at the
                // item's rim.
                bandageYRanges.add(new float[]{modelMinY - 0.25f, modelMaxY + 0.25f});
            } else {
                float boneHeight = toY - fromY;
                // A bandage is centred at boneT along the part's height. For example, on a wide
                // left arm (Y -2..10, height 12), a boneT of 0.5 gives targetY 4; a group whose
                // cubes span Y 0..2 has centre 1, so offsetY is 3 and the padded range is
                // 2.75..5.25.
                float targetY  = fromY + pb.boneT() * boneHeight;
                BandageModel.BandageGroup group = bandageModel.getGroup(pb.modelGroup());
                if (group == null) continue;
                float modelMinY = Float.MAX_VALUE, modelMaxY = -Float.MAX_VALUE;
                for (BandageModel.CubeData cube : group.cubes) {
                    modelMinY = Math.min(modelMinY, cube.from[1]);
                    modelMaxY = Math.max(modelMaxY, cube.to[1]);
                }
                float offsetY = targetY - (modelMinY + modelMaxY) / 2f;
                bandageYRanges.add(new float[]{modelMinY + offsetY - 0.25f, modelMaxY + offsetY + 0.25f});
            }
        }

        // Sort by start, then merge: a range that starts at or before the last merged end extends
        // it. For example, [2.75,5.25] and [5,7] merge into [2.75,7]. The new arrays keep the
        // merge from writing into bandageYRanges entries.
        bandageYRanges.sort(Comparator.comparingDouble(a -> a[0]));
        List<float[]> merged = new ArrayList<>();
        for (float[] range : bandageYRanges) {
            if (merged.isEmpty() || range[0] > merged.get(merged.size()-1)[1]) {
                merged.add(new float[]{range[0], range[1]});
            } else {
                merged.get(merged.size()-1)[1] = Math.max(merged.get(merged.size()-1)[1], range[1]);
            }
        }

        List<float[]> visibleSections = new ArrayList<>();
        float cursor = fromY;

        // Each covered range is clamped into [fromY,toY], with gapBot never above gapTop, so
        // out-of-bounds items cannot produce inverted sections. On that arm, the single range
        // [2.75,5.25] leaves the sections [-2,2.75] and [5.25,10].
        for (float[] gap : merged) {
            float gapTop = Math.min(Math.max(gap[0], fromY), toY);
            float gapBot = Math.max(Math.min(gap[1], toY), gapTop);
            if (gapTop > cursor) visibleSections.add(new float[]{cursor, gapTop});
            cursor = Math.max(cursor, gapBot);
        }
        if (cursor < toY) visibleSections.add(new float[]{cursor, toY});
        if (visibleSections.isEmpty()) return;

        class_2960 skinTexture = entity.method_52814().comp_1626();
        // The vertex buffer comes from a render layer built from the entity's own skin texture, so
        // the overlay UVs index that skin.
        class_4588 verts = bufSrc.getBuffer(class_1921.method_23580(skinTexture));

        matrices.method_22903();

        boolean isTorso = (part == BandageClientState.BodyPart.BODY);
        boolean isLeg   = (part == BandageClientState.BodyPart.LEFT_LEG || part == BandageClientState.BodyPart.RIGHT_LEG);

        // Only the head and arms receive the body bend, before their own bone transform, and it is
        // skipped when both values are zero.
        if (!isLeg && !isTorso) {
            if (bodyBendAmount != 0f || bodyBendAxisDir != 0f) {
                BendBridge.applyBodyBendToStack(matrices, bodyBendAxisDir, bodyBendAmount);
            }
        }

        // The bone pivot is given in pixels, hence the division by 16. Rotation is applied only
        // when some angle is non-zero, and scale only when some factor differs from 1.
        matrices.method_46416(bone.field_3657 / 16f, bone.field_3656 / 16f, bone.field_3655 / 16f);
        if (bone.field_3674 != 0 || bone.field_3675 != 0 || bone.field_3654 != 0) {
            matrices.method_22907(new Quaternionf().rotationZYX(bone.field_3674, bone.field_3675, bone.field_3654));
        }

        if (bone.field_37938 != 1f || bone.field_37939 != 1f || bone.field_37940 != 1f) {
            matrices.method_22905(bone.field_37938, bone.field_37939, bone.field_37940);
        }

        // The pose entry is taken after every stack transform, and it is shared by all vertices of
        // all sections.
        class_4587.class_4665 entry = matrices.method_23760();
        boolean hasBend = partBendAmount != 0f;
        float bendMidY = BEND_MID_Y.getOrDefault(part, 6f) / 16f;
        // Y grows downward here (the head spans -8..0). The torso moves the vertices above its
        // pivot; every other part moves those below it.
        boolean upperHalfMoves = isTorso;

        Quaternionf bendRot = null;
        if (hasBend) {
            float negAxis = -partBendAxisDir;
            // The bend axis lies in the XZ plane at the angle -partBendAxisDir. For example, a
            // direction of 0 gives the axis (1,0,0), a pitch about X.
            bendRot = new Quaternionf().rotateAxis(partBendAmount, (float)Math.cos(negAxis), 0f, (float)Math.sin(negAxis));
        }

        float dilation = meta[11];

        // 濕潤狀態混合顏色
        float[] wetColor = WeatherColorBridge.getWetColor(entity,
                (class_591) ((class_1007) (Object) class_310.method_1551().method_1561().method_3953(entity)).method_4038(),
                overlayPart);
        // Without a wet colour the tint stays white, leaving the skin colour unchanged.
        float tintR = wetColor != null ? wetColor[0] : 1.0f;
        float tintG = wetColor != null ? wetColor[1] : 1.0f;
        float tintB = wetColor != null ? wetColor[2] : 1.0f;

        for (float[] section : visibleSections) {
            float secTop = section[0], secBot = section[1];
            // The section bounds are turned into fractions of the part's height for slicing the
            // texture. For example, the arm section [-2,2.75] gives tTop 0 and tBot 4.75/12, about
            // 0.396.
            float tTop = (secTop - fromY) / (toY - fromY);
            float tBot = (secBot - fromY) / (toY - fromY);
            renderOverlaySection(verts, entry, light, overlay, alpha, tintR, tintG, tintB, meta,
                secTop, secBot, tTop, tBot, dilation, hasBend, bendRot, bendMidY, upperHalfMoves);
        }

        matrices.method_22909();
    }

    /**
     * Emits one horizontal slice of the dilated overlay cuboid: four side faces, plus the top and
     * bottom caps only when the slice reaches the part's ends.
     */
    private static void renderOverlaySection(
            class_4588 v, class_4587.class_4665 e,
            int light, int overlay, float a,
            float tR, float tG, float tB,
            float[] m,
            float segYf, float segYt,
            float tTop2, float tBot2, float D,
            boolean hasBend, Quaternionf bendRot, float bendMidY, boolean upperHalfMoves) {

        // X and Z always grow by the dilation. Y grows only at an edge that matches the part's
        // real top or bottom (within 0.01), so strips that end at a bandage stop flush.
        float fX = (m[0] - D) / 16f, fZ = (m[2] - D) / 16f;
        float tX = (m[3] + D) / 16f, tZ = (m[5] + D) / 16f;
        float fromYMeta = m[1], toYMeta = m[4];
        boolean isTopEdge = Math.abs(segYf - fromYMeta) < 0.01f;
        boolean isBotEdge = Math.abs(segYt - toYMeta) < 0.01f;
        float yTop = (isTopEdge ? segYf - D : segYf) / 16f;
        float yBot = (isBotEdge ? segYt + D : segYt) / 16f;

        float tu = m[6], tv = m[7], W = m[8], H = m[9], Dm = m[10];
        // The side faces' V coordinates are interpolated over the full side band. For example, for
        // the head, vFullTop is 8/64 = 0.125 and vFullBot is 16/64 = 0.25, so t 0..0.5 maps to V
        // 0.125..0.1875.
        float vFullTop = (tv + Dm) / TEX_H;
        float vFullBot = (tv + Dm + H) / TEX_H;
        float v1 = vFullTop + tTop2 * (vFullBot - vFullTop);
        float v2 = vFullTop + tBot2 * (vFullBot - vFullTop);

        // The side columns run along U as right (tu..tu+D), front, left, then back. For example,
        // on the wide left arm (tu 48, D 4, W 4) the front spans 52/64..56/64.
        float fu1 = (tu + Dm) / TEX_W,           fu2 = (tu + Dm + W) / TEX_W;
        float bu1 = (tu + 2 * Dm + W) / TEX_W,   bu2 = (tu + 2 * Dm + 2 * W) / TEX_W;
        float ru1 = (tu) / TEX_W,                ru2 = (tu + Dm) / TEX_W;
        float lu1 = (tu + Dm + W) / TEX_W,       lu2 = (tu + 2 * Dm + W) / TEX_W;

        // The faces are at fZ with normal -Z, at tZ with +Z, at fX with -X and at tX with +X. Each
        // one lists u2 first so the texture reads correctly for its vertex order.
        emitSideFace(v, e, light,overlay, a, tR,tG,tB, hasBend,bendRot,bendMidY,upperHalfMoves,
            tX, yTop, fZ, fX, yTop, fZ, fX, yBot, fZ, tX, yBot, fZ,
            fu2,v1, fu1,v1, fu1,v2, fu2,v2, 0,0,-1);
        emitSideFace(v, e, light,overlay, a, tR,tG,tB, hasBend,bendRot,bendMidY,upperHalfMoves,
            fX, yTop, tZ, tX, yTop, tZ, tX, yBot, tZ, fX, yBot, tZ,
            bu2,v1, bu1,v1, bu1,v2, bu2,v2, 0,0,1);
        emitSideFace(v, e, light,overlay, a, tR,tG,tB, hasBend,bendRot,bendMidY,upperHalfMoves,
            fX, yTop, fZ, fX, yTop, tZ, fX, yBot, tZ, fX, yBot, fZ,
            ru2,v1, ru1,v1, ru1,v2, ru2,v2, -1,0,0);
        emitSideFace(v, e, light,overlay, a, tR,tG,tB, hasBend,bendRot,bendMidY,upperHalfMoves,
            tX, yTop, tZ, tX, yTop, fZ, tX, yBot, fZ, tX, yBot, tZ,
            lu2,v1, lu1,v1, lu1,v2, lu2,v2, 1,0,0);
        // The top cap is drawn only for the slice starting at the part's top, using the strip
        // above the front column. Caps go through emitQuad, so they are never bent.
        if (tTop2 < 0.01f) {
            float topU1 = (tu + Dm) / TEX_W, topU2 = (tu + Dm + W) / TEX_W;
            float topV1 = (tv) / TEX_H, topV2 = (tv + Dm) / TEX_H;
            emitQuad(v, e, light,overlay, a, tR,tG,tB,
                tX,yTop,tZ, fX,yTop,tZ, fX,yTop,fZ, tX,yTop,fZ,
                topU2,topV1, topU1,topV1, topU1,topV2, topU2,topV2, 0,-1,0);
        }
        // The bottom cap takes the strip right of the top cap, with V reversed (tv+D down to tv).
        if (tBot2 > 0.99f) {
            float botU1 = (tu + Dm + W) / TEX_W, botU2 = (tu + Dm + W + W) / TEX_W;
            float botV1 = (tv + Dm) / TEX_H, botV2 = tv / TEX_H;
            emitQuad(v, e, light,overlay, a, tR,tG,tB,
                tX,yBot,fZ, fX,yBot,fZ, fX,yBot,tZ, tX,yBot,tZ,
                botU2,botV1, botU1,botV1, botU1,botV2, botU2,botV2, 0,1,0);
        }
    }

    /**
     * Emits one side quad. With no bend, or with all four corners on one side of the pivot, it
     * stays a single quad; otherwise it is cut along y = bendMidY and each piece is bent or kept
     * separately.
     */
    private static void emitSideFace(
            class_4588 v, class_4587.class_4665 e,
            int light, int overlay, float a, float tR, float tG, float tB,
            boolean hasBend, Quaternionf bendRot, float bendMidY, boolean upperHalfMoves,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float u1, float v1_, float u2, float v2_, float u3, float v3_, float u4, float v4_,
            float nx, float ny, float nz) {
        if (!hasBend) {
            emitVertex(v, e, x1, y1, z1, u1, v1_, nx, ny, nz, light, overlay, a, tR, tG, tB);
            emitVertex(v, e, x2, y2, z2, u2, v2_, nx, ny, nz, light, overlay, a, tR, tG, tB);
            emitVertex(v, e, x3, y3, z3, u3, v3_, nx, ny, nz, light, overlay, a, tR, tG, tB);
            emitVertex(v, e, x4, y4, z4, u4, v4_, nx, ny, nz, light, overlay, a, tR, tG, tB);
            return;
        }
        Vector3f a1 = new Vector3f(x1,y1,z1);
        Vector3f a2 = new Vector3f(x2,y2,z2);
        Vector3f a3 = new Vector3f(x3,y3,z3);
        Vector3f a4 = new Vector3f(x4,y4,z4);
        // The comparison is strict, so a corner lying exactly on the pivot height counts as
        // staying.
        boolean aM = upperHalfMoves ? a1.y < bendMidY : a1.y > bendMidY;
        boolean bM = upperHalfMoves ? a2.y < bendMidY : a2.y > bendMidY;
        boolean cM = upperHalfMoves ? a3.y < bendMidY : a3.y > bendMidY;
        boolean dM = upperHalfMoves ? a4.y < bendMidY : a4.y > bendMidY;
        if (aM == bM && bM == cM && cM == dM) {
            Vector3f ra = bendVert(a1,aM,bendMidY,bendRot), rb = bendVert(a2,bM,bendMidY,bendRot);
            Vector3f rc = bendVert(a3,cM,bendMidY,bendRot), rd = bendVert(a4,dM,bendMidY,bendRot);
            emitVertex(v, e, ra.x,ra.y,ra.z, u1,v1_, nx,ny,nz, light,overlay,a,tR,tG,tB);
            emitVertex(v, e, rb.x,rb.y,rb.z, u2,v2_, nx,ny,nz, light,overlay,a,tR,tG,tB);
            emitVertex(v, e, rc.x,rc.y,rc.z, u3,v3_, nx,ny,nz, light,overlay,a,tR,tG,tB);
            emitVertex(v, e, rd.x,rd.y,rd.z, u4,v4_, nx,ny,nz, light,overlay,a,tR,tG,tB);
            return;
        }
        Vector3f[] orig = {a1,a2,a3,a4};
        boolean[]  mv   = {aM,bM,cM,dM};
        float[]    us   = {u1,u2,u3,u4};
        float[]    vs   = {v1_,v2_,v3_,v4_};
        List<float[]> movP = new ArrayList<>(), stayP = new ArrayList<>();
        // The loop walks the edges in order. Each corner goes to its own side's list, and each
        // edge that crosses the pivot adds the crossing point, with its position and UV
        // interpolated, to both lists, so both pieces keep the winding order. A cut rectangle
        // gives two four-point pieces.
        for (int i = 0; i < 4; i++) {
            int j = (i+1)%4;
            Vector3f vi = orig[i], vj = orig[j];
            float[] viData = {vi.x, vi.y, vi.z, us[i], vs[i]};
            if (mv[i]) movP.add(viData); else stayP.add(viData);
            if (mv[i] != mv[j]) {
                // The denominator is never zero, because the corners on opposite sides have
                // different y values. For example, vi.y 0, vj.y 0.5 and bendMidY 0.25 give t 0.5.
                float t = (bendMidY - vi.y) / (vj.y - vi.y);
                float[] mid = {vi.x+t*(vj.x-vi.x), bendMidY, vi.z+t*(vj.z-vi.z),
                                us[i]+t*(us[j]-us[i]), vs[i]+t*(vs[j]-vs[i])};
                movP.add(mid); stayP.add(mid);
            }
        }
        emitPolygonWithBend(v, e, light,overlay,a,tR,tG,tB, movP,  bendMidY,bendRot,true,  nx,ny,nz);
        emitPolygonWithBend(v, e, light,overlay,a,tR,tG,tB, stayP, bendMidY,bendRot,false, nx,ny,nz);
    }

    /**
     * Rotates a moving point about the horizontal line through (0,bendY,0); a point that does not
     * move is returned as an unchanged copy.
     */
    private static Vector3f bendVert(Vector3f v, boolean shouldMove, float bendY, Quaternionf bendRot) {
        Vector3f r = new Vector3f(v);
        if (shouldMove) { r.sub(0,bendY,0); bendRot.transform(r); r.add(0,bendY,0); }
        return r;
    }

    /**
     * Draws a convex piece of three or more points as a fan; smaller lists draw nothing.
     */
    private static void emitPolygonWithBend(
            class_4588 v, class_4587.class_4665 e,
            int light, int overlay, float a, float tR, float tG, float tB,
            List<float[]> verts, float bendY, Quaternionf bendRot, boolean applyBend,
            float nx, float ny, float nz) {
        if (verts.size() < 3) return;
        Vector3f[] pos = new Vector3f[verts.size()];
        float[][]  uvs = new float[verts.size()][2];
        for (int i = 0; i < verts.size(); i++) {
            float[] vd = verts.get(i);
            Vector3f p = new Vector3f(vd[0],vd[1],vd[2]);
            // Points on the pivot height are left unrotated, so the seam points stay identical in
            // both pieces and no gap opens between them.
            if (applyBend && Math.abs(p.y - bendY) > 0.0001f) {
                p.sub(0,bendY,0); bendRot.transform(p); p.add(0,bendY,0);
            }
            pos[i] = p; uvs[i][0] = vd[3]; uvs[i][1] = vd[4];
        }
        // Each fan triangle is sent as a four-vertex group with its last vertex repeated, matching
        // the quads the other faces emit. For example, a four-point piece yields two groups.
        for (int i = 1; i < pos.length-1; i++) {
            int j = i+1;
            emitVertex(v, e, pos[0].x,pos[0].y,pos[0].z, uvs[0][0],uvs[0][1],  nx,ny,nz, light,overlay,a,tR,tG,tB);
            emitVertex(v, e, pos[i].x,pos[i].y,pos[i].z, uvs[i][0],uvs[i][1],  nx,ny,nz, light,overlay,a,tR,tG,tB);
            emitVertex(v, e, pos[j].x,pos[j].y,pos[j].z, uvs[j][0],uvs[j][1],  nx,ny,nz, light,overlay,a,tR,tG,tB);
            emitVertex(v, e, pos[j].x,pos[j].y,pos[j].z, uvs[j][0],uvs[j][1],  nx,ny,nz, light,overlay,a,tR,tG,tB);
        }
    }

    /**
     * Plain unbent quad, used for the caps.
     */
    private static void emitQuad(
            class_4588 v, class_4587.class_4665 e,
            int light, int overlay, float a, float tR, float tG, float tB,
            float x1,float y1,float z1, float x2,float y2,float z2,
            float x3,float y3,float z3, float x4,float y4,float z4,
            float u1,float v1_,float u2,float v2_,
            float u3,float v3_,float u4,float v4_,
            float nx,float ny,float nz) {
        emitVertex(v, e, x1,y1,z1, u1,v1_, nx,ny,nz, light,overlay,a,tR,tG,tB);
        emitVertex(v, e, x2,y2,z2, u2,v2_, nx,ny,nz, light,overlay,a,tR,tG,tB);
        emitVertex(v, e, x3,y3,z3, u3,v3_, nx,ny,nz, light,overlay,a,tR,tG,tB);
        emitVertex(v, e, x4,y4,z4, u4,v4_, nx,ny,nz, light,overlay,a,tR,tG,tB);
    }

    /**
     * Writes one vertex: its position through the pose entry, then the tint with alpha, UV,
     * overlay, light, and a normal through the same entry.
     */
    private static void emitVertex(
            class_4588 v, class_4587.class_4665 e,
            float x,float y,float z, float u,float vk,
            float nx,float ny,float nz,
            int light, int overlay, float a, float tR, float tG, float tB) {
        v.method_56824(e, x,y,z)
         .method_22915(tR, tG, tB, a)
         .method_22913(u,vk)
         .method_22922(overlay)
         .method_60803(light)
         .method_60831(e, nx,ny,nz);
    }

    /**
     * Picks between the two tables by reading the skin model kind from the client's entry for this
     * entity's id. If any step of the lookup yields null, the result is false, so the wide-arm
     * table is used.
     */
    public static boolean isSlim(class_742 entity) {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() == null) return false;
        class_640 entry = mc.method_1562().method_2871(entity.method_5667());
        if (entry == null) return false;
        class_8685 textures = entry.method_52810();
        return textures != null && textures.comp_1629() == class_8685.class_7920.field_41122;
    }
}
