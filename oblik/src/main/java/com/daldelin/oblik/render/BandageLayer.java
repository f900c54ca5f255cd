package com.daldelin.oblik.render;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.daldelin.oblik.render.BandageClientState.BandageSlot;
import com.daldelin.oblik.render.BandageClientState.BodyPart;
import com.daldelin.oblik.render.BandageClientState.PlacedBandage;

import net.minecraft.class_1664;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders bandages and splints on player entities from BandageClientState.
 *
 * All bandage cubes rotate with the limb. The bandage's own cube rotation is
 * preserved, and the bend rotation is composed on top. Faces crossing the
 * bend Y are split into two polygons.
 */
public class BandageLayer extends class_3887<class_742, class_591<class_742>> {

    private static final class_2960 BANDAGE_TEXTURE =
            class_2960.method_60655("votiveoblik", "textures/bandage.png");
    private static final class_2960 SPLINT_TEXTURE =
            class_2960.method_60655("votiveoblik", "textures/splint.png");
    private static final String SPLINT_PREFIX = "splint_";

    /**
     * Thresholds are squared so they can be compared directly with squared distance, with no
     * square root.
     */
    private static final double FADE_START_SQ = 256.0;  // 16^2
    private static final double FADE_END_SQ = 576.0;    // 24^2

    /** Y of the bend joint per bone in model space (pixels, Y-down, pivot-relative). */
    private static final Map<BodyPart, Float> BEND_MID_Y = Map.of(
            BodyPart.HEAD,      -4.0f,
            BodyPart.BODY,       6.0f,
            BodyPart.LEFT_ARM,   4.0f,
            BodyPart.RIGHT_ARM,  4.0f,
            BodyPart.LEFT_LEG,   6.0f,
            BodyPart.RIGHT_LEG,  6.0f
    );

    /** Per-part bend data for the current frame: axisDir and amount, or null if no bend. */
    private final Map<BodyPart, float[]> bendPerPart = new EnumMap<>(BodyPart.class);

    /** Scratch map for per-part placed-bandage layer indices. Cleared each frame,
     *  not allocated. Used to drive scale-based layering so stacked bandages on the
     *  same body part do not z-fight at the same depth. */
    private final EnumMap<BodyPart, Integer> layerIndexScratch = new EnumMap<>(BodyPart.class);

    /** Scratch lists for {@link #renderFaceWithBendSplit} — cleared between calls
     *  rather than allocated each. Each list holds 5-float vertex tuples (x,y,z,u,v). */
    private final ArrayList<float[]> movingVertsScratch = new ArrayList<>(8);
    private final ArrayList<float[]> fixedVertsScratch = new ArrayList<>(8);

    /** Body bend for the current frame, applied to the stack for head and arm parts. */
    private float bodyBendAxisDir = 0f;
    private float bodyBendAmount  = 0f;

    /** Scratch quaternion for per-vertex bend rotation — reused each frame to avoid allocation. */
    private static final Quaternionf SCRATCH_BEND_ROT = new Quaternionf();
    private static final Vector3f SCRATCH_FACE_NORMAL = new Vector3f();

    /** Tint for soiled bandages. */
    private static final float SOIL_R = 0.62f;
    private static final float SOIL_G = 0.5f;
    private static final float SOIL_B = 0.38f;

    public BandageLayer(class_3883<class_742, class_591<class_742>> ctx) {
        super(ctx);
    }

    /** Bone name used for bend lookups. */
    private static String boneName(BodyPart part) {
        // These are the bone names BendBridge matches on; renaming them breaks bend lookup.
        return switch (part) {
            case HEAD -> "head";
            case BODY -> "body";
            case LEFT_ARM -> "leftArm";
            case RIGHT_ARM -> "rightArm";
            case LEFT_LEG -> "leftLeg";
            case RIGHT_LEG -> "rightLeg";
        };
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vcp, int light,
                            class_742 entity, float limbAngle, float limbDist, float tickDelta,
                            float animAge, float headYaw, float headPitch) {
        // The player is skipped when the method on the local player returns true for it.
        if (entity.method_5756(class_310.method_1551().field_1724)) return;

        double distSq = class_310.method_1551().field_1724.method_5858(entity);
        // Nothing is drawn beyond 24 blocks, so the fade never reaches a negative alpha.
        if (distSq > FADE_END_SQ) return;

        // Alpha drops linearly from 1 at 16 blocks to 0 at 24; example: distSq = 416 (about 20.4
        // blocks) gives 1 - 160/320 = 0.5.
        float distAlpha = distSq > FADE_START_SQ
                ? 1.0f - (float) ((distSq - FADE_START_SQ) / (FADE_END_SQ - FADE_START_SQ))
                : 1.0f;

        Set<BandageSlot> slots = BandageClientState.get(entity.method_5667());
        BandageModel model = BandageModel.get();
        // Without a loaded bandage model nothing is drawn, splints and overlays included.
        if (model == null) return;

        class_591<class_742> playerModel = method_17165();
        int overlay = class_922.method_23622(entity, 0.0f);
        class_1921 layerNormal = class_1921.method_23580(BANDAGE_TEXTURE);
        class_1921 layerMirrored = class_1921.method_23578(BANDAGE_TEXTURE);

        // Collect per-part bends via the bridge.
        bendPerPart.clear();
        for (BodyPart bp : BodyPart.values()) {
            float[] bend = BendBridge.getBend(entity, boneName(bp), tickDelta);
            if (bend != null) bendPerPart.put(bp, bend);
        }
        // The body bend is kept apart because head and arm geometry get it on the matrix stack,
        // while torso and legs don't.
        float[] bodyBend = bendPerPart.get(BodyPart.BODY);
        bodyBendAxisDir = bodyBend != null ? bodyBend[0] : 0f;
        bodyBendAmount  = bodyBend != null ? bodyBend[1] : 0f;

        // 0. Wounds
        if (!slots.isEmpty()) {
            for (BandageSlot slot : slots) {
                if (BandageClientState.isAmputated(entity.method_5667(), slot.getBodyPart())) continue;
                class_4588 vc = vcp.getBuffer(slot.isMirrored() ? layerMirrored : layerNormal);
                renderSlot(matrices, vc, model, playerModel, slot, light, overlay, distAlpha);
            }
        }

        // 1. Placed bandages — layered by draw order (later = slightly larger scale).
        // The scratch map is reset instead of allocating a new EnumMap every frame.
        List<PlacedBandage> placed = BandageClientState.getPlaced(entity.method_5667());
        layerIndexScratch.clear();
        for (PlacedBandage pb : placed) {
            if (BandageClientState.isAmputated(entity.method_5667(), pb.part())) continue;
            BandageModel.BandageGroup group = model.getGroup(pb.modelGroup());
            if (group == null) continue;
            class_630 bone = getBone(playerModel, pb.part());
            if (bone == null) continue;
            // Each placed bandage on a part takes the next index in list order, starting at 0, so
            // later entries are drawn slightly larger.
            int idx = layerIndexScratch.getOrDefault(pb.part(), 0);
            layerIndexScratch.put(pb.part(), idx + 1);
            class_4588 vc = vcp.getBuffer(pb.mirrored() ? layerMirrored : layerNormal);
            boolean soiled = BandageClientState.isSoiled(entity.method_5667(), pb.id());
            // The tint lives in fields read by emitChain, so it has to be set before this draw and
            // put back to white after it, or the tint leaks to the next bandage.
            if (soiled) { tintR = SOIL_R; tintG = SOIL_G; tintB = SOIL_B; }
            renderPlacedBandage(matrices, vc, group, playerModel, bone, pb,
                    light, overlay, distAlpha, idx);
            if (soiled) { tintR = 1f; tintG = 1f; tintB = 1f; }
        }

        // 1b. Splints — rendered as standalone 3D props, not as decals.
        renderSplints(matrices, vcp, entity, placed, playerModel, light, overlay, distAlpha);

        // 2. Preview bandage at the current placement position
        boolean hasPreview = BandagePlacementMode.isActive()
                && BandagePlacementMode.getTarget() == entity
                && BandagePlacementMode.getPreviewSlot() != null
                && BandagePlacementMode.getPreviewModelGroup() != null;
        if (hasPreview) {
            var previewSlot = BandagePlacementMode.getPreviewSlot();
            String previewModel = BandagePlacementMode.getPreviewModelGroup();
            float boneT = BandagePlacementMode.getPreviewBoneT();
            // Pulsing ghost: oscillates 20-50%
            float pulse = (float) (0.35f + 0.15f * Math.sin(entity.field_6012 * 0.15));

            class_4588 previewVc = vcp.getBuffer(class_1921.method_23580(BANDAGE_TEXTURE));

            if (previewModel.startsWith(SPLINT_PREFIX)) {
                // Splint preview — render as standalone 3D prop at the targeted
                // body part, with the same pulsing alpha as the decal preview.
                SplintModel splintModel = SplintModel.get();
                String splintKey = previewModel.substring(SPLINT_PREFIX.length());
                boolean slim = OverlayPatchRenderer.isSlim(entity);
                SplintModel.SplintGroup group = splintModel != null
                        ? splintModel.getGroup(splintKey, slim) : null;
                if (group != null) {
                    BodyPart part = previewSlot.getBodyPart();
                    class_630 bone = getBone(playerModel, part);
                    if (bone != null) {
                        class_4588 splintVc = vcp.getBuffer(class_1921.method_23580(SPLINT_TEXTURE));
                        // Synthesize a PlacedBandage purely to reuse renderSplint's interface
                        PlacedBandage virtual = new PlacedBandage(new UUID(0, 0),
                                part, previewModel, boneT, previewSlot.isMirrored(), 0);
                        renderSplint(matrices, splintVc, group, playerModel, bone, virtual,
                                light, overlay, pulse);
                    }
                }
            } else {
                BandageModel.BandageGroup group = model.getGroup(previewModel);
                if (group != null) {
                    BodyPart part = previewSlot.getBodyPart();
                    class_630 bone = getBone(playerModel, part);
                    if (bone != null) {
                        renderPreviewAtPosition(matrices, previewVc, group, playerModel, bone,
                                part, previewSlot.isMirrored(), boneT,
                                light, overlay, pulse);
                    }
                }
            }
        }

        // 3. Partial skin overlays — re-render player layers on bandaged parts
        renderPartialOverlays(matrices, vcp, entity, playerModel, placed, model, light, overlay, distAlpha);
    }

    /**
     * Render a wound slot — ALL cubes rotate with the bend.
     * Body bend is applied to the matrix stack, limb bend via per-vertex rotation.
     */
    private void renderSlot(class_4587 matrices, class_4588 vc,
                            BandageModel model,
                            class_591<?> playerModel, BandageSlot slot,
                            int light, int overlay, float distAlpha) {
        BandageModel.BandageGroup group = model.getGroup(slot.modelGroup);
        if (group == null) return;
        class_630 bone = getBone(playerModel, slot.getBodyPart());
        if (bone == null) return;

        matrices.method_22903();
        try {
            // Head and arms get the body bend on the stack; torso and legs don't.
            BodyPart part = slot.getBodyPart();
            boolean isTorso = part == BodyPart.BODY;
            boolean isLeg = part == BodyPart.LEFT_LEG || part == BodyPart.RIGHT_LEG;
            boolean hasBodyBend = bodyBendAmount != 0f || bodyBendAxisDir != 0f;
            // Head and arm are carried by the body, so they take its bend on the stack; torso and
            // legs rely on their own per-part bend.
            if (!isLeg && !isTorso && hasBodyBend) {
                BendBridge.applyBodyBendToStack(matrices, bodyBendAxisDir, bodyBendAmount);
            }

            translateToBone(matrices, bone);
            // The normal matrix is copied before the mirror scale, so mirrored geometry keeps
            // un-flipped normals.
            Matrix3f normalMatPreMirror = new Matrix3f(matrices.method_23760().method_23762());
            if (slot.isMirrored()) matrices.method_22905(-1f, 1f, 1f);

            // Per-part bend data for thorax/limb bending
            float[] partBend = bendPerPart.get(part);
            boolean hasPartBend = partBend != null;

            for (BandageModel.CubeData cube : group.cubes) {
                if (hasPartBend) {
                    // A part missing from BEND_MID_Y falls back to 6 px.
                    float midY = BEND_MID_Y.getOrDefault(part, 6.0f);
                    // isTorso decides which half of the decal follows the bend:
                    // for the torso the half above the bend Y moves, for other
                    // parts the half below it.
                    boolean upperHalfMoves = isTorso;
                    renderCubeWithBend(matrices, vc, cube, light, overlay, distAlpha,
                            partBend[0], partBend[1], midY, upperHalfMoves, normalMatPreMirror);
                } else {
                    renderCubeWithNormals(matrices, vc, cube, light, overlay, distAlpha, normalMatPreMirror);
                }
            }
        } catch (Exception ignored) {}
        matrices.method_22909();
    }

    /**
     * Render the PREVIEW ghost bandage at the interpolated boneT position.
     */
    private void renderPreviewAtPosition(class_4587 matrices, class_4588 vc,
                                          BandageModel.BandageGroup group,
                                          class_591<?> playerModel, class_630 bone,
                                          BodyPart part, boolean mirrored, float boneT,
                                          int light, int overlay, float distAlpha) {
        matrices.method_22903();
        try {
            boolean isTorso = part == BodyPart.BODY;
            boolean isLeg = part == BodyPart.LEFT_LEG || part == BodyPart.RIGHT_LEG;
            boolean hasBodyBend = bodyBendAmount != 0f || bodyBendAxisDir != 0f;
            if (!isLeg && !isTorso && hasBodyBend) {
                BendBridge.applyBodyBendToStack(matrices, bodyBendAxisDir, bodyBendAmount);
            }

            translateToBone(matrices, bone);
            Matrix3f normalMatPre = new Matrix3f(matrices.method_23760().method_23762());
            if (mirrored) matrices.method_22905(-1f, 1f, 1f);

            // Dynamic centerY offset (same logic as renderSlotWithOffset)
            float[] yRange = BONE_Y_RANGE.getOrDefault(part, new float[]{0f, 12f});
            // boneT maps linearly into the bone's Y range; example: arm range -2..10 with boneT =
            // 0.5 gives targetY = 4.
            float targetY = yRange[0] + boneT * (yRange[1] - yRange[0]);
            float modelCenterY = 0f;
            int count = 0;
            for (BandageModel.CubeData cube : group.cubes) {
                modelCenterY += (cube.from[1] + cube.to[1]) / 2f;
                count++;
            }
            if (count > 0) modelCenterY /= count;
            // The group is moved so its average cube centre sits at targetY; the torso is never
            // moved.
            float offsetPx = isTorso ? 0f : (targetY - modelCenterY);
            matrices.method_46416(0f, offsetPx / 16f, 0f);

            float[] partBend = bendPerPart.get(part);
            boolean hasPartBend = partBend != null;

            for (BandageModel.CubeData cube : group.cubes) {
                if (hasPartBend) {
                    // The offset already moved the geometry, so the bend Y is moved the opposite
                    // way to stay at the same place on the limb.
                    float midY = BEND_MID_Y.getOrDefault(part, 6.0f) - offsetPx;
                    renderCubeWithBend(matrices, vc, cube, light, overlay, distAlpha,
                            partBend[0], partBend[1], midY,
                            isTorso, normalMatPre);
                } else {
                    renderCubeWithNormals(matrices, vc, cube, light, overlay, distAlpha, normalMatPre);
                }
            }
        } catch (Exception ignored) {}
        matrices.method_22909();
    }

    /** Current render tint — set for soiled bandages in the render loop, reset to white after. */
    private float tintR = 1f, tintG = 1f, tintB = 1f;

    /** Per-layer proportional scale step per stacked placement. */
    private static final float LAYER_SCALE_STEP = 0.008f;

    /**
     * Render one PlacedBandage using full-cube rotation + 2D polygon split.
     *
     * <p>Layered placement: extra bandages on the same body part are scaled
     * proportionally with {@code layerIndex}, so they visually stack as concentric
     * "skins" on the limb instead of all collapsing onto the same depth plane (which
     * would produce z-fighting). Layer 0 is unchanged; see {@link #LAYER_SCALE_STEP}.
     */
    private void renderPlacedBandage(class_4587 matrices, class_4588 vc,
                                      BandageModel.BandageGroup group,
                                      class_591<?> playerModel, class_630 bone,
                                      PlacedBandage pb, int light, int overlay, float distAlpha,
                                      int layerIndex) {
        matrices.method_22903();
        try {
            BodyPart part = pb.part();
            boolean isTorso = part == BodyPart.BODY;
            boolean isLeg = part == BodyPart.LEFT_LEG || part == BodyPart.RIGHT_LEG;
            boolean hasBodyBend = bodyBendAmount != 0f || bodyBendAxisDir != 0f;

            if (!isLeg && !isTorso && hasBodyBend) {
                BendBridge.applyBodyBendToStack(matrices, bodyBendAxisDir, bodyBendAmount);
            }

            translateToBone(matrices, bone);

            // Snapshot of the normal matrix after the bone transform, before the mirror scale.
            Matrix3f normalMatPre = new Matrix3f(matrices.method_23760().method_23762());
            // Mirroring comes before the layer scale; both scale only along axes, so the order
            // does not change the result.
            if (pb.mirrored()) matrices.method_22905(-1f, 1f, 1f);

            // Layered placement scale: applied AFTER mirror. Stacking layers use a
            // uniform X-Z scale rather than a pure translate.
            if (layerIndex > 0) {
                float s = 1f + LAYER_SCALE_STEP * layerIndex;
                matrices.method_22905(s, 1f, s);
            }

            // boneT-driven Y interpolation. Uses the per-bone Y range so the decal lands
            // where boneT says it should regardless of where the cube is anchored in its
            // UV-pixel space. Torso stays at origin.
            float[] yRange = BONE_Y_RANGE.getOrDefault(part, new float[]{0f, 12f});
            float boneHeight = yRange[1] - yRange[0];
            float targetY = yRange[0] + pb.boneT() * boneHeight;

            float modelCenterY = 0f;
            int count = 0;
            for (BandageModel.CubeData cube : group.cubes) {
                modelCenterY += (cube.from[1] + cube.to[1]) / 2f;
                count++;
            }
            if (count > 0) modelCenterY /= count;
            float offsetPx = isTorso ? 0f : (targetY - modelCenterY);
            matrices.method_46416(0f, offsetPx / 16f, 0f);

            float[] partBend = bendPerPart.get(part);
            boolean hasPartBend = partBend != null;

            for (BandageModel.CubeData cube : group.cubes) {
                if (hasPartBend) {
                    float midY = BEND_MID_Y.getOrDefault(part, 6.0f) - offsetPx;
                    // isTorso decides which half of the decal follows the bend:
                    // for the torso the half above the bend Y moves, for other
                    // parts the half below it.
                    boolean upperHalfMoves = isTorso;
                    renderCubeWithBend(matrices, vc, cube, light, overlay, distAlpha,
                            partBend[0], partBend[1], midY, upperHalfMoves, normalMatPre);
                } else {
                    renderCubeWithNormals(matrices, vc, cube, light, overlay, distAlpha, normalMatPre);
                }
            }
        } catch (Exception ignored) {}
        matrices.method_22909();
    }

    /**
     * Logical model-Y range per bone for positioning a placed bandage at boneT.
     * Values are in the bone's own frame (model px, pivot at Y=0).
     */
    private static final java.util.Map<BodyPart, float[]> BONE_Y_RANGE;
    static {
        java.util.Map<BodyPart, float[]> m = new java.util.EnumMap<>(BodyPart.class);
        m.put(BodyPart.HEAD,      new float[]{-8f, 0f});
        m.put(BodyPart.BODY,      new float[]{0f, 12f});
        m.put(BodyPart.LEFT_ARM,  new float[]{-2f, 10f});
        m.put(BodyPart.RIGHT_ARM, new float[]{-2f, 10f});
        m.put(BodyPart.LEFT_LEG,  new float[]{0f, 12f});
        m.put(BodyPart.RIGHT_LEG, new float[]{0f, 12f});
        BONE_Y_RANGE = java.util.Collections.unmodifiableMap(m);
    }

    /**
     * Slot-based variant positioned at boneT — applies the body bend to the stack
     * but no per-part bend.
     */
    private void renderSlotWithOffset(class_4587 matrices, class_4588 vc,
                                      BandageModel model,
                                      class_591<?> playerModel, BandageSlot slot,
                                      int light, int overlay, float distAlpha,
                                      float boneT) {
        BandageModel.BandageGroup group = model.getGroup(slot.modelGroup);
        if (group == null) return;
        class_630 bone = getBone(playerModel, slot.getBodyPart());
        if (bone == null) return;

        matrices.method_22903();
        try {
            BodyPart part = slot.getBodyPart();
            boolean isTorso = part == BodyPart.BODY;
            boolean isLeg = part == BodyPart.LEFT_LEG || part == BodyPart.RIGHT_LEG;
            boolean hasBodyBend = bodyBendAmount != 0f || bodyBendAxisDir != 0f;
            if (!isLeg && !isTorso && hasBodyBend) {
                BendBridge.applyBodyBendToStack(matrices, bodyBendAxisDir, bodyBendAmount);
            }

            translateToBone(matrices, bone);
            if (slot.isMirrored()) matrices.method_22905(-1f, 1f, 1f);

            // Same boneT formula for all bones, using the per-bone Y range.
            float[] yRange = BONE_Y_RANGE.getOrDefault(part, new float[]{0f, 12f});
            float boneMinY = yRange[0];
            float boneMaxY = yRange[1];
            float boneHeight = boneMaxY - boneMinY;
            float targetY = boneMinY + boneT * boneHeight;

            float modelCenterY = 0f;
            int count = 0;
            for (BandageModel.CubeData cube : group.cubes) {
                modelCenterY += (cube.from[1] + cube.to[1]) / 2f;
                count++;
            }
            if (count > 0) modelCenterY /= count;

            // Torso skips Y-range interpolation (matches renderPreviewAtPosition's torso exemption).
            float offsetY = isTorso ? 0f : (targetY - modelCenterY) / 16f;
            matrices.method_46416(0f, offsetY, 0f);

            for (BandageModel.CubeData cube : group.cubes) {
                renderCube(matrices, vc, cube, light, overlay, distAlpha);
            }
        } catch (Exception ignored) {}
        matrices.method_22909();
    }

    /**
     * Translate to a bone's transform: pivot, then Z/Y/X rotation, then scale.
     */
    private void translateToBone(class_4587 matrices, class_630 bone) {
        // Pivot values are in pixels and the stack uses block units, hence /16; rotations go Z,
        // then Y, then X, as stated in this method's doc.
        matrices.method_46416(bone.field_3657 / 16f, bone.field_3656 / 16f, bone.field_3655 / 16f);
        if (bone.field_3674 != 0f)
            matrices.method_22907(new Quaternionf().rotationZ(bone.field_3674));
        if (bone.field_3675 != 0f)
            matrices.method_22907(new Quaternionf().rotationY(bone.field_3675));
        if (bone.field_3654 != 0f)
            matrices.method_22907(new Quaternionf().rotationX(bone.field_3654));
        // Also apply bone scale so cube offsets are correct.
        if (bone.field_37938 != 1f || bone.field_37939 != 1f || bone.field_37940 != 1f)
            matrices.method_22905(bone.field_37938, bone.field_37939, bone.field_37940);
    }

    /** Cube rendering with per-face normals and a caller-supplied normal matrix. */
    private void renderCubeWithNormals(class_4587 matrices, class_4588 vc,
                                       BandageModel.CubeData cube,
                                       int light, int overlay, float distAlpha,
                                       Matrix3f normalMat) {
        matrices.method_22903();

        // Cube rotation is about its own origin: translate there, rotate, translate back.
        if (cube.hasRotation()) {
            float ox = cube.rotOrigin[0]/16f, oy = cube.rotOrigin[1]/16f, oz = cube.rotOrigin[2]/16f;
            matrices.method_46416(ox, oy, oz);
            matrices.method_22907(cube.getRotationQuaternion());
            matrices.method_46416(-ox, -oy, -oz);
        }

        float x1 = cube.from[0] / 16f, y1 = cube.from[1] / 16f, z1 = cube.from[2] / 16f;
        float x2 = cube.to[0] / 16f,   y2 = cube.to[1] / 16f,   z2 = cube.to[2] / 16f;

        // The normal-matrix snapshot comes from the caller, taken before any mirror scale.
        class_4587.class_4665 entry = matrices.method_23760();

        // Per-face normals for correct lighting
        renderFace(vc, entry, normalMat, cube, "south", light, overlay, distAlpha,
                x1,y1,z2, x2,y1,z2, x2,y2,z2, x1,y2,z2,  0,0,1);
        renderFace(vc, entry, normalMat, cube, "north", light, overlay, distAlpha,
                x2,y1,z1, x1,y1,z1, x1,y2,z1, x2,y2,z1,  0,0,-1);
        renderFace(vc, entry, normalMat, cube, "east",  light, overlay, distAlpha,
                x2,y1,z2, x2,y1,z1, x2,y2,z1, x2,y2,z2,  1,0,0);
        renderFace(vc, entry, normalMat, cube, "west",  light, overlay, distAlpha,
                x1,y1,z1, x1,y1,z2, x1,y2,z2, x1,y2,z1,  -1,0,0);
        renderFace(vc, entry, normalMat, cube, "up",    light, overlay, distAlpha,
                x1,y2,z1, x1,y2,z2, x2,y2,z2, x2,y2,z1,  0,1,0);
        renderFace(vc, entry, normalMat, cube, "down",  light, overlay, distAlpha,
                x1,y1,z2, x1,y1,z1, x2,y1,z1, x2,y1,z2,  0,-1,0);

        matrices.method_22909();
    }

    /** Cube rendering without a normal-matrix snapshot. */
    private void renderCube(class_4587 matrices, class_4588 vc,
                            BandageModel.CubeData cube,
                            int light, int overlay, float distAlpha) {
        matrices.method_22903();

        if (cube.hasRotation()) {
            float ox = cube.rotOrigin[0]/16f, oy = cube.rotOrigin[1]/16f, oz = cube.rotOrigin[2]/16f;
            matrices.method_46416(ox, oy, oz);
            matrices.method_22907(cube.getRotationQuaternion());
            matrices.method_46416(-ox, -oy, -oz);
        }

        float x1 = cube.from[0] / 16f, y1 = cube.from[1] / 16f, z1 = cube.from[2] / 16f;
        float x2 = cube.to[0] / 16f,   y2 = cube.to[1] / 16f,   z2 = cube.to[2] / 16f;

        class_4587.class_4665 entry = matrices.method_23760();

        renderFace(vc, entry, null, cube, "south", light, overlay, distAlpha,
                x1,y1,z2, x2,y1,z2, x2,y2,z2, x1,y2,z2,  0,0,1);
        renderFace(vc, entry, null, cube, "north", light, overlay, distAlpha,
                x2,y1,z1, x1,y1,z1, x1,y2,z1, x2,y2,z1,  0,0,-1);
        renderFace(vc, entry, null, cube, "east",  light, overlay, distAlpha,
                x2,y1,z2, x2,y1,z1, x2,y2,z1, x2,y2,z2,  1,0,0);
        renderFace(vc, entry, null, cube, "west",  light, overlay, distAlpha,
                x1,y1,z1, x1,y1,z2, x1,y2,z2, x1,y2,z1,  -1,0,0);
        renderFace(vc, entry, null, cube, "up",    light, overlay, distAlpha,
                x1,y2,z1, x1,y2,z2, x2,y2,z2, x2,y2,z1,  0,1,0);
        renderFace(vc, entry, null, cube, "down",  light, overlay, distAlpha,
                x1,y1,z2, x1,y1,z1, x2,y1,z1, x2,y1,z2,  0,-1,0);

        matrices.method_22909();
    }

    /**
     * Cube with 2D polygon-splitting bend.
     *
     * For each face, cross-sections at the bend Y are computed so that
     * the bend plane can pass through a cube (not just at corners).
     * Each partial polygon is then triangulated and emitted.
     */
    private void renderCubeWithBend(class_4587 matrices, class_4588 vc,
                                     BandageModel.CubeData cube,
                                     int light, int overlay, float distAlpha,
                                     float bendAxisDir, float bendAmount, float bendY,
                                     boolean upperHalfMoves,
                                     Matrix3f normalMat) {
        // Stage 1: Base cube corners (model space, scaled by 1/16)
        float x1 = cube.from[0] / 16f, y1 = cube.from[1] / 16f, z1 = cube.from[2] / 16f;
        float x2 = cube.to[0] / 16f,   y2 = cube.to[1] / 16f,   z2 = cube.to[2] / 16f;

        // 8 vertices: v0=(x1,y1,z1) v1=(x2,y1,z1) v2=(x2,y2,z1) v3=(x1,y2,z1)
        //             v4=(x1,y1,z2) v5=(x2,y1,z2) v6=(x2,y2,z2) v7=(x1,y2,z2)
        Vector3f v0 = new Vector3f(x1, y1, z1);
        Vector3f v1 = new Vector3f(x2, y1, z1);
        Vector3f v2 = new Vector3f(x2, y2, z1);
        Vector3f v3 = new Vector3f(x1, y2, z1);
        Vector3f v4 = new Vector3f(x1, y1, z2);
        Vector3f v5 = new Vector3f(x2, y1, z2);
        Vector3f v6 = new Vector3f(x2, y2, z2);
        Vector3f v7 = new Vector3f(x1, y2, z2);

        Vector3f[] verts = {v0, v1, v2, v3, v4, v5, v6, v7};

        // Stage 2: the cube's own rotation about its rotation origin.
        if (cube.hasRotation()) {
            float ox = cube.rotOrigin[0]/16f, oy = cube.rotOrigin[1]/16f, oz = cube.rotOrigin[2]/16f;
            Quaternionf cubeRot = cube.getRotationQuaternion();
            for (Vector3f v : verts) {
                v.sub(ox, oy, oz);
                cubeRot.transform(v);
                v.add(ox, oy, oz);
            }
        }

        // Stage 3: Bend rotation about a horizontal axis at bendY, its direction set by bendAxisDir
        float bendY16 = bendY / 16f;
        // The axis lies in the XZ plane at angle -bendAxisDir from +X; with bendAxisDir = 0 it is
        // +X, so the bend tips the part forward or backward.
        float localYAngle = -bendAxisDir;  // Negate for correct direction
        float yaxisX = (float) Math.cos(localYAngle);
        float yaxisZ = (float) Math.sin(localYAngle);
        // The rotation is written into a static shared quaternion, so it is valid only until the
        // next call to this method; the faces below must all use it first.
        SCRATCH_BEND_ROT.identity().rotateAxis(bendAmount, yaxisX, 0f, yaxisZ);
        Quaternionf bendRot = SCRATCH_BEND_ROT;

        // Stage 4: 2D polygon-split and emit each face with its own normal.
        // Face definitions: {faceIndex, a, b, c, d}
        int[][] faceIndices = {
            {0, 4, 5, 6, 7}, // south: v4, v5, v6, v7
            {1, 1, 0, 3, 2}, // north: v1, v0, v3, v2
            {2, 5, 1, 2, 6}, // east:  v5, v1, v2, v6
            {3, 0, 4, 7, 3}, // west:  v0, v4, v7, v3
            {4, 3, 7, 6, 2}, // up:    v3, v7, v6, v2
            {5, 4, 0, 1, 5}  // down:  v4, v0, v1, v5
        };

        // Face names for UV lookup
        String[] faceNames = {"south", "north", "east", "west", "up", "down"};

        // Face normals for lighting
        float[][] faceNormals = {
            {0, 0, 1},   // south
            {0, 0, -1},  // north
            {1, 0, 0},   // east
            {-1, 0, 0},  // west
            {0, 1, 0},   // up
            {0, -1, 0}   // down
        };

        class_4587.class_4665 entry = matrices.method_23760();

        for (int[] fi : faceIndices) {
            String face = faceNames[fi[0]];
            Vector3f a = verts[fi[1]];
            Vector3f b = verts[fi[2]];
            Vector3f c = verts[fi[3]];
            Vector3f d = verts[fi[4]];

            float[] uvData = cube.uv.get(face);
            if (uvData == null || uvData.length < 4) continue;

            // UVs are in 1/16 units; the face's four corners take (u1,v1), (u2,v1), (u2,v2),
            // (u1,v2) in the a,b,c,d order given in faceIndices.
            float u1 = uvData[0]/16f, uv1 = uvData[1]/16f;
            float u2 = uvData[2]/16f, uv2 = uvData[3]/16f;

            float[] sn = faceNormals[fi[0]];
            renderFaceWithBendSplit(vc, entry,
                    light, overlay, distAlpha,
                    a, b, c, d,
                    u1, uv1, u2, uv1, u2, uv2, u1, uv2,
                    bendY16, bendRot, upperHalfMoves, sn[0], sn[1], sn[2]);
        }
    }

    /**
     * Render a face using 2D polygon splitting at the bend Y.
     * Handles cubes that are larger than the height of the bend region.
     *
     * Entry: 4 corners (a,b,c,d) and their UVs (ua,va, ub,vb, uc,vc_, ud,vd)
     * If all corners are entirely on one side, no splitting needed.
     * Otherwise, we compute pieces for each region.
     */
    private void renderFaceWithBendSplit(class_4588 vc, class_4587.class_4665 entry,
                                         int light, int overlay, float distAlpha,
                                         Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                                         float ua, float va, float ub, float vb,
                                         float uc, float vc_, float ud, float vd,
                                         float bendY, Quaternionf bendRot,
                                         boolean upperHalfMoves,
                                         float nx, float ny, float nz) {
        // Per-vertex side (Y-down):
        //   upperHalfMoves=true:  vertices above bendY (y < bendY) move
        //   upperHalfMoves=false: vertices below bendY (y > bendY) move
        boolean aMove = upperHalfMoves ? a.y < bendY : a.y > bendY;
        boolean bMove = upperHalfMoves ? b.y < bendY : b.y > bendY;
        boolean cMove = upperHalfMoves ? c.y < bendY : c.y > bendY;
        boolean dMove = upperHalfMoves ? d.y < bendY : d.y > bendY;

        // All 4 on the same side (no split line in this face): single quad, rotation per vertex.
        if (aMove == bMove && bMove == cMove && cMove == dMove) {
            Vector3f ra = applyBend(a, aMove, bendY, bendRot);
            Vector3f rb = applyBend(b, bMove, bendY, bendRot);
            Vector3f rc = applyBend(c, cMove, bendY, bendRot);
            Vector3f rd = applyBend(d, dMove, bendY, bendRot);
            emitQuadWithNormal(vc, entry, light, overlay, distAlpha,
                    ra, rb, rc, rd, ua, va, ub, vb, uc, vc_, ud, vd, nx, ny, nz);
            return;
        }

        // Split path: cross-section points on edges between moving and fixed vertices.
        Vector3f[] corners = {a, b, c, d};
        boolean[] moves = {aMove, bMove, cMove, dMove};
        float[] us = {ua, ub, uc, ud};
        float[] vs = {va, vb, vc_, vd};

        // These lists are shared fields, so this method is not reentrant; the polygons below must
        // be consumed before the next face reuses them.
        ArrayList<float[]> movingVerts = movingVertsScratch;
        ArrayList<float[]> fixedVerts = fixedVertsScratch;
        movingVerts.clear();
        fixedVerts.clear();

        // Walking the edges in order a→b→c→d→a keeps each list in perimeter order, which the
        // triangle fan in renderPolygonWithBend needs to form a convex, non-overlapping cover.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            Vector3f vi = corners[i];
            Vector3f vj = corners[j];
            boolean mi = moves[i];
            boolean mj = moves[j];

            float[] viData = {vi.x, vi.y, vi.z, us[i], vs[i]};
            if (mi) movingVerts.add(viData); else fixedVerts.add(viData);

            if (mi != mj) {
                // Solve for where this edge reaches bendY; the divisor is never zero because the
                // two ends sit on opposite sides of bendY. Example: vi.y = 0.25, vj.y = 0.5, bendY
                // = 0.375 gives t = 0.5, so position and UV take the midpoint.
                float t = (bendY - vi.y) / (vj.y - vi.y);
                float mx = vi.x + t * (vj.x - vi.x);
                float my = bendY;
                float mz = vi.z + t * (vj.z - vi.z);
                float mu = us[i] + t * (us[j] - us[i]);
                float mv = vs[i] + t * (vs[j] - vs[i]);
                float[] midData = {mx, my, mz, mu, mv};
                // The cross-section point goes into both lists, so the two halves share that edge
                // and stay joined once only the moving half is rotated.
                movingVerts.add(midData);
                fixedVerts.add(midData);
            }
        }

        // Moving-side vertices get the bend rotation, the fixed side stays as is.
        renderPolygonWithBend(vc, entry, light, overlay, distAlpha, movingVerts, bendY, bendRot, true, nx, ny, nz);
        renderPolygonWithBend(vc, entry, light, overlay, distAlpha, fixedVerts, bendY, bendRot, false, nx, ny, nz);
    }

    /**
     * Returns a copy of the vertex, rotated via bendRot about (0, bendY, 0) when on the moving side.
     */
    private Vector3f applyBend(Vector3f v, boolean shouldMove, float bendY, Quaternionf bendRot) {
        // Always returns a new vector, so the shared corner vectors are never changed by the bend.
        Vector3f r = new Vector3f(v);
        if (shouldMove) {
            r.sub(0f, bendY, 0f);
            bendRot.transform(r);
            r.add(0f, bendY, 0f);
        }
        return r;
    }

    /**
     * Render a polygon with bend transformation.
     * Emits the given verts as a triangle fan (all vertices share one normal).
     * With applyBendToAll, every vertex not at bendY (|dy| > 0.0001) is rotated.
     */
    private void renderPolygonWithBend(class_4588 vc, class_4587.class_4665 entry,
                                       int light, int overlay, float distAlpha,
                                       List<float[]> verts, float bendY,
                                       Quaternionf bendRot,
                                       boolean applyBendToAll, float nx, float ny, float nz) {
        // A side with fewer than three points has no area to draw.
        if (verts.size() < 3) return;

        // The face normal (nx,ny,nz) is reused unchanged for every vertex.
        Vector3f[] positions = new Vector3f[verts.size()];
        float[][] uvs = new float[verts.size()][2];

        for (int i = 0; i < verts.size(); i++) {
            float[] vd = verts.get(i);
            Vector3f p = new Vector3f(vd[0], vd[1], vd[2]);
            // Points lying on bendY, the shared cross-section points, are left unrotated so both
            // halves meet at the same spot; rotation about a point on bendY would move them only
            // by float error anyway.
            if (applyBendToAll && Math.abs(p.y - bendY) > 0.0001f) {
                p.sub(0, bendY, 0);
                bendRot.transform(p);
                p.add(0, bendY, 0);
            }
            positions[i] = p;
            uvs[i][0] = vd[3];
            uvs[i][1] = vd[4];
        }

        // Triangle fan (0, i, i+1), each emitted as a degenerate quad.
        for (int i = 1; i < positions.length - 1; i++) {
            int j = i + 1;
            emitChain(vc, entry, positions[0].x, positions[0].y, positions[0].z, uvs[0][0], uvs[0][1], nx, ny, nz, light, overlay, distAlpha);
            emitChain(vc, entry, positions[i].x, positions[i].y, positions[i].z, uvs[i][0], uvs[i][1], nx, ny, nz, light, overlay, distAlpha);
            emitChain(vc, entry, positions[j].x, positions[j].y, positions[j].z, uvs[j][0], uvs[j][1], nx, ny, nz, light, overlay, distAlpha);
            // Fourth vertex of the quad duplicates the third.
            emitChain(vc, entry, positions[j].x, positions[j].y, positions[j].z, uvs[j][0], uvs[j][1], nx, ny, nz, light, overlay, distAlpha);
        }
    }

    /** Emit a planar quad via 4 emitChain calls with a shared face normal. */
    private void emitQuadWithNormal(class_4588 vc, class_4587.class_4665 entry,
                                     int light, int overlay, float distAlpha,
                                     Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                                     float ua, float va, float ub, float vb,
                                     float uc, float vc_, float ud, float vd,
                                     float nx, float ny, float nz) {
        emitChain(vc, entry, a.x, a.y, a.z, ua, va, nx, ny, nz, light, overlay, distAlpha);
        emitChain(vc, entry, b.x, b.y, b.z, ub, vb, nx, ny, nz, light, overlay, distAlpha);
        emitChain(vc, entry, c.x, c.y, c.z, uc, vc_, nx, ny, nz, light, overlay, distAlpha);
        emitChain(vc, entry, d.x, d.y, d.z, ud, vd, nx, ny, nz, light, overlay, distAlpha);
    }

    /**
     * Face rendering without bend splitting.
     *
     * @param normalMat normal-matrix snapshot or {@code null}; not used for emitting.
     */
    private void renderFace(class_4588 vc, class_4587.class_4665 entry, Matrix3f normalMat,
                            BandageModel.CubeData cube,
                            String face,
                            int light, int overlay, float distAlpha,
                            float x1, float y1, float z1,
                            float x2, float y2, float z2,
                            float x3, float y3, float z3,
                            float x4, float y4, float z4,
                            float nx, float ny, float nz) {
        // A face with no UV entry, or fewer than four values, is skipped, which lets a model leave
        // faces out.
        float[] uvData = cube.uv.get(face);
        if (uvData == null || uvData.length < 4) return;

        float u1 = uvData[0]/16f, v1 = uvData[1]/16f;
        float u2 = uvData[2]/16f, v2 = uvData[3]/16f;

        // Corners get UVs in the order (u1,v1), (u2,v1), (u2,v2), (u1,v2), matching how callers
        // order the corners.
        emitChain(vc, entry, x1, y1, z1, u1, v1, nx, ny, nz, light, overlay, distAlpha);
        emitChain(vc, entry, x2, y2, z2, u2, v1, nx, ny, nz, light, overlay, distAlpha);
        emitChain(vc, entry, x3, y3, z3, u2, v2, nx, ny, nz, light, overlay, distAlpha);
        emitChain(vc, entry, x4, y4, z4, u1, v2, nx, ny, nz, light, overlay, distAlpha);
    }

    /** Emit a single vertex with transform, tint, alpha, UV, overlay, light, and normal. */
    private void emitChain(class_4588 vc, class_4587.class_4665 entry,
                            float x, float y, float z,
                            float u, float v,
                            float nx, float ny, float nz,
                            int light, int overlay, float distAlpha) {
        // The normal goes through the pose entry here, so the mirrored transform applies to it.
        vc.method_56824(entry, x, y, z)
                .method_22915(tintR, tintG, tintB, distAlpha)
                .method_22913(u, v)
                .method_22922(overlay)
                .method_60803(light)
                .method_60831(entry, nx, ny, nz);
    }

    /**
     * Partial skin overlay: for each bandaged body part whose skin-layer toggle
     * (jacket/sleeve/hat/pants) is enabled on this player, OverlayPatchRenderer
     * draws the overlay layer back on top of the bandage.
     */
    private void renderPartialOverlays(class_4587 matrices, class_4597 vcp,
                                       class_742 entity,
                                       class_591<class_742> playerModel,
                                       List<PlacedBandage> placed,
                                       BandageModel model,
                                       int light, int overlay, float distAlpha) {
        // Skip players with a custom skin model.
        if (BandageSkinCompat.hasCustomModel(entity.method_5667(),
                entity.method_37908().method_8510())) {
            return;
        }
        // Group placed bandages by body part.
        Map<BodyPart, List<PlacedBandage>> byPart = new EnumMap<>(BodyPart.class);
        for (PlacedBandage pb : placed) {
            byPart.computeIfAbsent(pb.part(), k -> new java.util.ArrayList<>()).add(pb);
        }

        // Include the preview bandage as a virtual placement on its body part.
        if (BandagePlacementMode.isActive()
                && BandagePlacementMode.getTarget() == entity
                && BandagePlacementMode.getPreviewSlot() != null
                && BandagePlacementMode.getPreviewModelGroup() != null) {
            BodyPart previewPart = BandagePlacementMode.getPreviewSlot().getBodyPart();
            // The preview joins the grouping so the overlay is also cut around the ghost bandage.
            PlacedBandage previewVirtual = new PlacedBandage(java.util.UUID.randomUUID(),
                    previewPart,
                    BandagePlacementMode.getPreviewModelGroup(),
                    BandagePlacementMode.getPreviewBoneT(),
                    BandagePlacementMode.getPreviewSlot().isMirrored());
            byPart.computeIfAbsent(previewPart, k -> new java.util.ArrayList<>()).add(previewVirtual);
        }
        if (byPart.isEmpty()) return;

        for (Map.Entry<BodyPart, List<PlacedBandage>> entry : byPart.entrySet()) {
            BodyPart part = entry.getKey();
            List<PlacedBandage> bandagesOnPart = entry.getValue();

            if (BandageClientState.isAmputated(entity.method_5667(), part)) continue;
            // Parts whose outer skin layer is off on this player are skipped, since there is
            // nothing to draw back.
            if (!isOverlayEnabled(entity, part)) continue;

            class_630 bone = getBone(playerModel, part);
            if (bone == null) continue;

            // Per-part bend from bendPerPart, zero if none.
            float[] pBend = bendPerPart.get(part);
            float pAxisDir = pBend != null ? pBend[0] : 0f;
            float pAmount  = pBend != null ? pBend[1] : 0f;
            class_630 overlayPart = getOverlayPart(playerModel, part);
            OverlayPatchRenderer.renderPartialOverlay(matrices, vcp, entity, part, bone,
                    overlayPart != null ? overlayPart : bone,
                    bandagesOnPart, model,
                    light, overlay, distAlpha,
                    bodyBendAxisDir, bodyBendAmount, pAxisDir, pAmount);
        }
    }

    private static boolean isOverlayEnabled(class_742 entity,
                                             BodyPart part) {
        return switch (part) {
            case HEAD      -> entity.method_7348(class_1664.field_7563);
            case BODY      -> entity.method_7348(class_1664.field_7564);
            case LEFT_ARM  -> entity.method_7348(class_1664.field_7568);
            case RIGHT_ARM -> entity.method_7348(class_1664.field_7570);
            case LEFT_LEG  -> entity.method_7348(class_1664.field_7566);
            case RIGHT_LEG -> entity.method_7348(class_1664.field_7565);
        };
    }

    /**
     * Returns the overlay (outer-layer) part for a body part — unlike
     * getBone, which returns the inner skin bone.
     */
    private static class_630 getOverlayPart(class_591<?> model, BodyPart part) {
        return switch (part) {
            case HEAD      -> model.field_3394;
            case BODY      -> model.field_3483;
            case LEFT_ARM  -> model.field_3484;
            case RIGHT_ARM -> model.field_3486;
            case LEFT_LEG  -> model.field_3482;
            case RIGHT_LEG -> model.field_3479;
        };
    }

    /**
     * Returns the inner skin bone for a part; getOverlayPart returns the outer layer.
     */
    private class_630 getBone(class_591<?> model, BodyPart part) {
        return switch (part) {
            case HEAD -> model.field_3398;
            case BODY -> model.field_3391;
            case LEFT_ARM -> model.field_27433;
            case RIGHT_ARM -> model.field_3401;
            case LEFT_LEG -> model.field_3397;
            case RIGHT_LEG -> model.field_3392;
        };
    }

    /**
     * Render splint items on any placed bandage with a "splint_*" modelGroup.
     *
     * <p>Splints are standalone 3D geometry, not decals on the player skin. The
     * splint group is picked by slim vs wide arms via
     * {@link OverlayPatchRenderer#isSlim}.
     */
    private void renderSplints(class_4587 matrices, class_4597 vcp,
                                class_742 entity,
                                List<PlacedBandage> placed,
                                class_591<class_742> playerModel,
                                int light, int overlay, float distAlpha) {
        SplintModel splintModel = SplintModel.get();
        if (splintModel == null) return;
        // One splint buffer is fetched for the whole loop, even when no placement is a splint.
        class_4588 vcSplint = vcp.getBuffer(class_1921.method_23578(SPLINT_TEXTURE));

        for (PlacedBandage pb : placed) {
            if (BandageClientState.isAmputated(entity.method_5667(), pb.part())) continue;
            // Only placements whose group starts with "splint_" are drawn here; the key is what
            // follows that prefix.
            if (!pb.modelGroup().startsWith(SPLINT_PREFIX)) continue;

            String groupKey = pb.modelGroup().substring(SPLINT_PREFIX.length());
            // The slim or wide variant is chosen per entity, so the same key can resolve to
            // different geometry.
            boolean slimSplint = OverlayPatchRenderer.isSlim(entity);
            SplintModel.SplintGroup group = splintModel.getGroup(groupKey, slimSplint);
            if (group == null) continue;

            class_630 bone = getBone(playerModel, pb.part());
            if (bone == null) continue;

            renderSplint(matrices, vcSplint, group, playerModel, bone, pb,
                    light, overlay, distAlpha);
        }
    }

    /**
     * Render a single splint group at the given bone. Applies the body bend to
     * the stack for head and arm parts; cubes are drawn without per-part bend.
     */
    private void renderSplint(class_4587 matrices, class_4588 vcSplint,
                               SplintModel.SplintGroup group,
                               class_591<?> playerModel, class_630 bone,
                               PlacedBandage pb, int light, int overlay, float distAlpha) {
        matrices.method_22903();
        try {
            BodyPart part = pb.part();
            boolean isLeg = part == BodyPart.LEFT_LEG || part == BodyPart.RIGHT_LEG;
            boolean isTorso = part == BodyPart.BODY;

            // Body bend applies to head and arm splints only.
            boolean hasBodyBend = bodyBendAmount != 0f || bodyBendAxisDir != 0f;
            if (!isLeg && !isTorso && hasBodyBend) {
                BendBridge.applyBodyBendToStack(matrices, bodyBendAxisDir, bodyBendAmount);
            }

            translateToBone(matrices, bone);
            // Splints have no mirror step, so this copy is just the bone's current normal matrix.
            Matrix3f normalMat = new Matrix3f(matrices.method_23760().method_23762());

            for (BandageModel.CubeData cube : group.cubes) {
                renderCubeWithNormals(matrices, vcSplint, cube,
                        light, overlay, distAlpha, normalMat);
            }
        } catch (Exception ignored) {}
        matrices.method_22909();
    }
}
