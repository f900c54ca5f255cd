/*
 * Runs a client-side aiming mode for putting a bandage or splint on another player. enter records
 * the target, the held stack and the hotbar index, clears the injury cache and sends a request
 * whose reply is stored through setCachedInjuries. Each tick call either cancels the mode or casts
 * the viewer's look ray against boxes placed on each bone of the target's player model. The
 * nearest hit sets the preview slot, a 0 to 1 position along the bone and a model group, and
 * confirm returns the slot while resetting everything. All state is static, so only one placement
 * can be active at a time.
 */
package com.daldelin.oblik.render;

import com.daldelin.oblik.network.OblikPackets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1007;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client-only placement mode for bandages and splints.
 * Raycasts against the target's bone bounding boxes to detect which body part
 * the player is aiming at, and keeps a preview slot and model variant for it.
 */
public class BandagePlacementMode {

    private static boolean active = false;
    private static class_742 target = null;
    private static BandageClientState.BandageSlot previewSlot = null;
    /**
     * Position along the bone where 0 is the box's min-Y end and 1 its max-Y end; enter and cancel
     * reset it to the middle.
     */
    private static float previewBoneT = 0.5f;
    /**
     * Recomputed only when the aimed part changes, so a variant picked with cycleVariant survives
     * while the aim stays on the same part.
     */
    private static String previewModelGroup = null;
    /**
     * Still holds the last part after a tick with no hit, because only previewSlot is cleared
     * then.
     */
    private static BandageClientState.BodyPart lastDetectedPart = null;

    /**
     * Snapshot of the held stack taken in enter; tick compares it with the current held stack and
     * ends the mode on any mismatch.
     */
    private static class_1799 placementItem = class_1799.field_8037;
    /**
     * Hotbar index read in enter, or -1 when there is no local player; tick cancels as soon as the
     * current index differs.
     */
    private static int placementSlot = -1;

    private static long activatedAt = 0;

    /**
     * Restricts the raycast to the four limbs, pins the bone position at 0.5 and names the model
     * group from the limb.
     */
    private static boolean splintMode = false;

    public static boolean isActive() { return active; }

    public static boolean isSplintMode() { return splintMode; }

    public static class_742 getTarget() { return target; }

    public static BandageClientState.BandageSlot getPreviewSlot() { return previewSlot; }
    public static float getPreviewBoneT() { return previewBoneT; }
    public static String getPreviewModelGroup() { return previewModelGroup; }

    public static void enter(class_742 targetPlayer) {
        enter(targetPlayer, false);
    }

    /**
     * Every preview field is reset here as well as in cancel, so data from an earlier target
     * cannot leak into a new session.
     */
    public static void enter(class_742 targetPlayer, boolean splint) {
        active = true;
        target = targetPlayer;
        previewSlot = null;
        previewBoneT = 0.5f;
        previewModelGroup = null;
        lastDetectedPart = null;
        activatedAt = System.currentTimeMillis();

        // The cache is emptied before the request goes out, so a reply can only fill it after
        // target has been set.
        cachedInjuries = Collections.emptyList();
        injuriesReceived = false;
        splintMode = splint;

        class_310 mc = class_310.method_1551();
        placementItem = mc.field_1724 != null
            ? mc.field_1724.method_6047().method_7972()
            : class_1799.field_8037;
        placementSlot = mc.field_1724 != null
            ? mc.field_1724.method_31548().field_7545
            : -1;

        // The request is sent last: setCachedInjuries drops any reply whose UUID differs from the
        // current target.
        requestTargetInjuries(targetPlayer.method_5667());
    }

    public static void cancel() {
        active = false;
        target = null;
        previewSlot = null;
        previewBoneT = 0.5f;
        previewModelGroup = null;
        lastDetectedPart = null;

        cachedInjuries = Collections.emptyList();
        injuriesReceived = false;
        splintMode = false;

        placementItem = class_1799.field_8037;
        placementSlot = -1;
    }

    /**
     * The slot is read before cancel clears it; the result is null when nothing was being aimed
     * at.
     */
    public static BandageClientState.BandageSlot confirm() {
        BandageClientState.BandageSlot result = previewSlot;
        cancel();
        return result;
    }

    public static float getConfirmedBoneT() { return previewBoneT; }

    public static void cycleVariant(int direction) {
        // Does nothing until the raycast has detected a part and chosen a group for it.
        if (!active || lastDetectedPart == null || previewModelGroup == null) return;
        previewModelGroup = BandageClientState.cycleVariant(
                lastDetectedPart, previewModelGroup, direction);
    }

    // ============================================================
    // Injury data from server
    // ============================================================

    public record TargetInjury(int id, String type, String bodyPart, int severity, String state) {}

    /**
     * volatile, so a write made in setCachedInjuries on one thread is visible to reads on another.
     */
    private static volatile List<TargetInjury> cachedInjuries = Collections.emptyList();
    /**
     * Tells an empty reply apart from no reply yet; both leave cachedInjuries empty.
     */
    private static volatile boolean injuriesReceived = false;

    public static List<TargetInjury> getCachedInjuries() { return cachedInjuries; }
    public static boolean isInjuriesReceived() { return injuriesReceived; }

    public static void setCachedInjuries(UUID targetUuid, List<TargetInjury> injuries) {
        // Replies arriving with no active target or for another player are dropped; a null list is
        // stored as an empty one.
        if (target != null && target.method_5667().equals(targetUuid)) {
            cachedInjuries = injuries != null ? injuries : Collections.emptyList();
            injuriesReceived = true;
        }
    }

    public static BandageClientState.BodyPart mapInjuryZone(String bodyPart) {
        // Folds the zone names into body parts: "EYES" counts as HEAD, and both "TORSO" and "BODY"
        // count as BODY. Null or unknown names give null.
        if (bodyPart == null) return null;
        return switch (bodyPart) {
            case "HEAD", "EYES" -> BandageClientState.BodyPart.HEAD;
            case "TORSO", "BODY" -> BandageClientState.BodyPart.BODY;
            case "LEFT_ARM" -> BandageClientState.BodyPart.LEFT_ARM;
            case "RIGHT_ARM" -> BandageClientState.BodyPart.RIGHT_ARM;
            case "LEFT_LEG" -> BandageClientState.BodyPart.LEFT_LEG;
            case "RIGHT_LEG" -> BandageClientState.BodyPart.RIGHT_LEG;
            default -> null;
        };
    }

    public static List<TargetInjury> getInjuriesForPart(BandageClientState.BodyPart part) {
        List<TargetInjury> result = new ArrayList<>();
        for (var inj : cachedInjuries) {
            // Unknown zones map to null, so they match only when part is null;
            // getInjuriesForPart(null) therefore returns exactly the unrecognised injuries.
            if (part == mapInjuryZone(inj.bodyPart())) {
                result.add(inj);
            }
        }
        return result;
    }

    private static void requestTargetInjuries(UUID targetUuid) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // Payload is two modified-UTF strings: the command name, then the target UUID as text.
            // The in-memory stream makes the ignored IOException unlikely.
            out.writeUTF("request_target_injuries");
            out.writeUTF(targetUuid.toString());
            ClientPlayNetworking.send(new OblikPackets.OblikPayload(byteStream.toByteArray()));
        } catch (IOException ignored) {}
    }

    // ============================================================
    // Per-tick update
    // ============================================================

    public static void tick() {
        // Ends the mode at the first failed check, and only reaches the raycast when every check
        // passes.
        if (!active) return;

        class_310 mc = class_310.method_1551();

        // Runs before the overlay check, so switching item or slot also closes an open wound
        // picker.
        if (mc.field_1724 == null ||
            mc.field_1724.method_31548().field_7545 != placementSlot ||
            !class_1799.method_31577(placementItem, mc.field_1724.method_6047())) {
            WoundPickerOverlay.cancel();
            cancel();
            return;
        }

        // While the wound picker is open, the remaining checks and the raycast are skipped, so the
        // preview stays frozen.
        if (WoundPickerOverlay.isActive()) {
            return;
        }

        // Any open screen ends placement.
        if (mc.field_1755 != null) {
            cancel();
            return;
        }

        if (mc.field_1724 == null || target == null || !target.method_5805() || target.method_31481()) {
            cancel();
            return;
        }
        double distance = mc.field_1724.method_5858(target);
        // The threshold applies to whatever value method_5858 returns for the target.
        if (distance > 16.0) {
            cancel();
            return;
        }

        // Ends placement with a grey action-bar message when method_5715 reports true for the
        // viewer.
        if (mc.field_1724.method_5715()) {
            cancel();
            mc.field_1724.method_7353(
                class_2561.method_43470("\u00a77Перевязка отменена"), true);
            return;
        }

        detectFromBoneRaycast(mc, mc.field_1724, target);
    }

    // ============================================================
    // Bone raycasting
    // ============================================================

    // One box per BodyPart in declaration order: min x, y, z, max x, y, z in model pixels
    private static final float[][] BONE_CUBOIDS = {
        {-4, -8, -4, 4, 0, 4},
        {-4, 0, -2, 4, 12, 2},
        {-1, -2, -2, 3, 10, 2},
        {-3, -2, -2, 1, 10, 2},
        {-2, 0, -2, 2, 12, 2},
        {-2, 0, -2, 2, 12, 2},
    };

    // Same layout for the slim (three pixel wide) arm model
    private static final float[][] BONE_CUBOIDS_SLIM = {
        {-4, -8, -4, 4, 0, 4},
        {-4, 0, -2, 4, 12, 2},
        {-1, -2, -2, 2, 10, 2},
        {-2, -2, -2, 1, 10, 2},
        {-2, 0, -2, 2, 12, 2},
        {-2, 0, -2, 2, 12, 2},
    };

    /**
     * Grows each box by one model pixel on every side for hit testing only. For the head, Y spans
     * (-8-1)/16 to (0+1)/16, i.e. -0.5625 to 0.0625.
     */
    private static final float RAY_INFLATE = 1.0f;
    /**
     * Index i pairs with row i of the cuboid tables, so the enum order and the table rows must
     * stay aligned.
     */
    private static final BandageClientState.BodyPart[] PARTS = BandageClientState.BodyPart.values();

    /**
     * Tests each allowed bone separately in that bone's own space, and keeps the hit closest to
     * the eye in world space.
     */
    private static void detectFromBoneRaycast(class_310 mc, class_1657 viewer,
                                               class_742 target) {
        class_243 eyePos = viewer.method_5836(1.0f);
        class_243 lookVec = viewer.method_5828(1.0f);

        class_591<class_742> model = getPlayerModel(mc, target);
        // Without a model nothing can be hit, so the preview is cleared while the last part and
        // group are kept.
        if (model == null) { previewSlot = null; return; }

        boolean slim = OverlayPatchRenderer.isSlim(target);
        float[][] cuboids = slim ? BONE_CUBOIDS_SLIM : BONE_CUBOIDS;

        // Position and yaw are interpolated with the frame's partial tick, so the boxes line up
        // with the rendered pose rather than the last tick.
        float tickDelta = mc.method_60646().method_60637(false);

        double entityX = class_3532.method_16436(tickDelta, target.field_6014, target.method_23317());
        double entityY = class_3532.method_16436(tickDelta, target.field_6036, target.method_23318());
        double entityZ = class_3532.method_16436(tickDelta, target.field_5969, target.method_23321());
        float bodyYaw = class_3532.method_17821(tickDelta, target.field_6220, target.field_6283);

        BandageClientState.BodyPart bestPart = null;
        // Starts at the maximum so the first hit always wins.
        double bestDist = Double.MAX_VALUE;
        float bestT = 0.5f;

        for (int i = 0; i < PARTS.length; i++) {
            BandageClientState.BodyPart part = PARTS[i];
            if (splintMode && part != BandageClientState.BodyPart.LEFT_ARM
                && part != BandageClientState.BodyPart.RIGHT_ARM
                && part != BandageClientState.BodyPart.LEFT_LEG
                && part != BandageClientState.BodyPart.RIGHT_LEG) continue;
            // Amputated parts are skipped, so the ray can reach parts behind them.
            if (BandageClientState.isAmputated(target.method_5667(), part)) continue;
            class_630 bone = getBone(model, part);
            if (bone == null) continue;

            float[] c = cuboids[i];
            float cMinX = (c[0] - RAY_INFLATE) / 16f;
            float cMinY = (c[1] - RAY_INFLATE) / 16f;
            float cMinZ = (c[2] - RAY_INFLATE) / 16f;
            float cMaxX = (c[3] + RAY_INFLATE) / 16f;
            float cMaxY = (c[4] + RAY_INFLATE) / 16f;
            float cMaxZ = (c[5] + RAY_INFLATE) / 16f;

            // Builds the bone-to-world transform: entity position, then yaw about Y, then an X and
            // Y flip, then a 1.501 downward shift, then the bone pivot in pixels/16. Bone
            // rotations are applied in Z, Y, X order.
            Matrix4f mat = new Matrix4f();
            mat.translate((float) entityX, (float) entityY, (float) entityZ);
            mat.rotate(new Quaternionf().rotationY((float) Math.toRadians(180.0f - bodyYaw)));
            mat.scale(-1.0f, -1.0f, 1.0f);
            mat.translate(0.0f, -1.501f, 0.0f);

            mat.translate(bone.field_3657 / 16f, bone.field_3656 / 16f, bone.field_3655 / 16f);
            if (bone.field_3674 != 0) mat.rotate(new Quaternionf().rotationZ(bone.field_3674));
            if (bone.field_3675 != 0) mat.rotate(new Quaternionf().rotationY(bone.field_3675));
            if (bone.field_3654 != 0) mat.rotate(new Quaternionf().rotationX(bone.field_3654));

            // The inverse carries the ray into bone space, where the box is axis-aligned and the
            // simple slab test works.
            Matrix4f inv = new Matrix4f(mat).invert();

            Vector4f localOrigin4 = new Vector4f(
                (float) eyePos.field_1352, (float) eyePos.field_1351, (float) eyePos.field_1350, 1.0f);
            localOrigin4.mul(inv);
            Vector3f localOrigin = new Vector3f(localOrigin4.x, localOrigin4.y, localOrigin4.z);

            // The ray end lies 6 units along the look vector. The transform only rotates, reflects
            // and translates, so t = 1 on localDir is still 6 units away.
            Vector4f localEnd4 = new Vector4f(
                (float) (eyePos.field_1352 + lookVec.field_1352 * 6.0),
                (float) (eyePos.field_1351 + lookVec.field_1351 * 6.0),
                (float) (eyePos.field_1350 + lookVec.field_1350 * 6.0), 1.0f);
            localEnd4.mul(inv);
            Vector3f localEnd = new Vector3f(localEnd4.x, localEnd4.y, localEnd4.z);

            Vector3f localDir = new Vector3f(localEnd).sub(localOrigin);

            float[] hit = raycastAABB(localOrigin, localDir,
                cMinX, cMinY, cMinZ, cMaxX, cMaxY, cMaxZ);

            if (hit != null) {
                float t = hit[0];

                // The local hit is mapped back through mat, so distances from different bones are
                // compared in one world space.
                Vector4f worldHit4 = new Vector4f(
                    localOrigin.x + localDir.x * t,
                    localOrigin.y + localDir.y * t,
                    localOrigin.z + localDir.z * t, 1.0f);
                worldHit4.mul(mat);
                double dist = eyePos.method_1028(worldHit4.x, worldHit4.y, worldHit4.z);

                if (dist < bestDist) {
                    bestDist = dist;
                    bestPart = part;

                    // Uses the uninflated Y range, so hits in the inflated margin clamp to 0 or 1.
                    // Right arm: Y runs -0.125 to 0.625; a hit at 0.25 gives 0.375/0.75 = 0.5.
                    float hitY = localOrigin.y + localDir.y * t;
                    float boneMinY = c[1] / 16f;
                    float boneMaxY = c[4] / 16f;
                    bestT = class_3532.method_15363((hitY - boneMinY) / (boneMaxY - boneMinY), 0.0f, 1.0f);
                }
            }
        }

        // When no bone is hit, only the slot is cleared; lastDetectedPart stays so the group is
        // not re-picked on return.
        if (bestPart == null) {
            previewSlot = null;
            return;
        }

        previewBoneT = splintMode ? 0.5f : bestT;
        previewSlot = partToSlot(bestPart);

        // A variant is chosen only when the aimed part changes, so pickNextVariant runs once per
        // change rather than once per tick.
        if (bestPart != lastDetectedPart) {
            lastDetectedPart = bestPart;
            if (splintMode) {
                String s = switch (bestPart) {
                    case LEFT_ARM -> "left_arm";
                    case RIGHT_ARM -> "right_arm";
                    case LEFT_LEG -> "left_leg";
                    case RIGHT_LEG -> "right_leg";
                    // Unreachable in splint mode, because the loop skips every part except the
                    // four limbs.
                    default -> "left_arm";
                };
                previewModelGroup = "splint_" + s;
            } else {
                previewModelGroup = BandageClientState.pickNextVariant(
                        target.method_5667(), bestPart);
            }
        }
    }

    /**
     * Slab intersection: narrows the [tMin, tMax] interval on each axis and returns the entry t in
     * units of dir, or null on a miss.
     */
    private static float[] raycastAABB(Vector3f origin, Vector3f dir,
                                        float minX, float minY, float minZ,
                                        float maxX, float maxY, float maxZ) {
        float tMin = Float.NEGATIVE_INFINITY;
        float tMax = Float.POSITIVE_INFINITY;

        for (int axis = 0; axis < 3; axis++) {
            float o, d, bMin, bMax;
            if (axis == 0) { o = origin.x; d = dir.x; bMin = minX; bMax = maxX; }
            else if (axis == 1) { o = origin.y; d = dir.y; bMin = minY; bMax = maxY; }
            else { o = origin.z; d = dir.z; bMin = minZ; bMax = maxZ; }

            // A near-parallel axis never crosses its slab, so the origin must already lie between
            // the bounds on that axis.
            if (Math.abs(d) < 1e-8f) {
                if (o < bMin || o > bMax) return null;
            } else {
                float t1 = (bMin - o) / d;
                float t2 = (bMax - o) / d;
                // With a negative direction the far plane gives the smaller t, so the pair is
                // swapped.
                if (t1 > t2) { float tmp = t1; t1 = t2; t2 = tmp; }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) return null;
            }
        }

        // A box entirely behind the origin is a miss. An origin inside the box gives tMin < 0,
        // which is clamped to 0.
        if (tMax < 0) return null;
        return new float[]{Math.max(tMin, 0)};
    }

    // ============================================================
    // Mappings
    // ============================================================

    private static BandageClientState.BandageSlot partToSlot(BandageClientState.BodyPart part) {
        // Each arm maps to its lower-arm slot and each leg to its V1 slot; the head and body map
        // one to one.
        return switch (part) {
            case HEAD -> BandageClientState.BandageSlot.HEAD;
            case BODY -> BandageClientState.BandageSlot.TORSO;
            case LEFT_ARM -> BandageClientState.BandageSlot.LEFT_ARM_LOWER;
            case RIGHT_ARM -> BandageClientState.BandageSlot.RIGHT_ARM_LOWER;
            case LEFT_LEG -> BandageClientState.BandageSlot.LEFT_LEG_V1;
            case RIGHT_LEG -> BandageClientState.BandageSlot.RIGHT_LEG_V1;
        };
    }

    // ============================================================
    // Player model access
    // ============================================================

    private static class_630 getBone(class_591<?> model, BandageClientState.BodyPart part) {
        // Bone fields are picked per part; a null bone makes the caller skip that part.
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
     * Any renderer that is not a class_1007 yields null, and so does an exception during the
     * lookup. The caller then clears the preview.
     */
    private static class_591<class_742> getPlayerModel(class_310 mc, class_742 target) {
        try {
            class_897<? super class_742> renderer = mc.method_1561().method_3953(target);
            if (!(renderer instanceof class_1007 playerRenderer)) return null;
            return playerRenderer.method_4038();
        } catch (Exception e) {
            return null;
        }
    }
}
