/*
 * Draws breast boxes on a player's torso from that player's BodyData, using the player's own skin
 * texture. method_4199 bails out early for missing or disabled data, invisible players, covered
 * chests or a hidden body part, then sets up the body's frame on the stack: body bend first, then
 * the body pivot and rotation. drawBox then builds each box from model-pixel coordinates,
 * optionally turned about its inner back edge, and writes five textured quads whose UVs come from
 * skinU and skinV. Every push on the stack is matched by a pop before returning.
 */
package com.daldelin.oblik.render;

import com.daldelin.oblik.body.BodyData;
import com.daldelin.oblik.body.Breasts;

import net.minecraft.class_1304;
import net.minecraft.class_1921;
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

import org.joml.Quaternionf;

/**
 * Draws the breast option of {@link BodyData} on every player: one box per side (one wide box
 * with uniboob) on the front of the torso, textured from the chest of the player's skin.
 *
 * Model pixels in the body bone's frame (Y down, front at z = -2): the boxes are 3 px wide and
 * 4 px tall with their tops at y = 2.5; X offset moves them apart by 0.5 px per unit, Y offset
 * lifts them 1 px per unit, Z offset sinks them into the torso 1 px per unit, size sets how far
 * they stand out (1..3 px) and cleavage turns each box outwards (up to about 11 degrees).
 */
public class BodyLayer extends class_3887<class_742, class_591<class_742>> {

    /**
     * Half of the 3 px box width; a uniboob box uses twice this each way, 6 px wide.
     */
    private static final float HALF_W = 1.5f;
    private static final float HEIGHT = 4f;
    private static final float TOP_Y = 2.5f;
    private static final float FRONT_Z = -2f;
    /**
     * Factor from the stored cleavage value to radians of turn per box.
     */
    private static final float CLEAVAGE_TO_RAD = 2f;
    /**
     * Skin texture size in texels; UVs are texel coordinates divided by this.
     */
    private static final float TEX = 64f;

    public BodyLayer(class_3883<class_742, class_591<class_742>> ctx) {
        super(ctx);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vcp, int light,
                            class_742 entity, float limbAngle, float limbDist, float tickDelta,
                            float animAge, float headYaw, float headPitch) {
        BodyData data = BodyData.getByUuid(entity.method_5667());
        if (data == null || !data.isBreastEnabled() || data.isHidden()) return;
        // Same skip as BandageLayer for players the local player cannot see.
        if (entity.method_5756(class_310.method_1551().field_1724)) return;
        // Unless showing in armor is allowed, an item in that equipment slot hides the boxes.
        if (!data.showBreastsInArmor() && !entity.method_6118(class_1304.field_6174).method_7960()) return;

        class_630 body = method_17165().field_3391;
        // All early returns come before the push, so the stack is never left unbalanced.
        if (!body.field_3665) return;

        Breasts br = data.getBreasts();
        class_4588 vc = vcp.getBuffer(class_1921.method_23580(entity.method_52814().comp_1626()));
        // Overlay from the vanilla renderer's helper, so the boxes get the same overlay tint as
        // the rest of the player.
        int overlay = class_922.method_23622(entity, 0.0f);

        matrices.method_22903();
        // The boxes sit above the body's bend joint, so they follow the bend like head and arms.
        float[] bend = BendBridge.getBend(entity, "body", tickDelta);
        if (bend != null) BendBridge.applyBodyBendToStack(matrices, bend[0], bend[1]);
        // Moves to the body pivot: pivot values are model pixels, the stack works in blocks, hence
        // the division by 16.
        matrices.method_46416(body.field_3657 / 16f, body.field_3656 / 16f, body.field_3655 / 16f);
        // Skips the rotation when all three body angles are zero, leaving the stack untouched.
        if (body.field_3674 != 0 || body.field_3675 != 0 || body.field_3654 != 0) {
            matrices.method_22907(new Quaternionf().rotationZYX(body.field_3674, body.field_3675, body.field_3654));
        }

        // Example: Y offset 1 gives y1 = 1.5 and y2 = 5.5, one pixel higher than the default
        // 2.5..6.5.
        float y1 = TOP_Y - br.getYOffset();
        float y2 = y1 + HEIGHT;
        float zBack = FRONT_Z - br.getZOffset();
        // Example: Z offset 0 and size 1 give zBack = -2 and zFront = -5, a box standing 3 px out;
        // size 0 gives 1 px.
        float zFront = zBack - (1f + 2f * data.getBustSize());

        if (br.isUniboob()) {
            // One box spans x -3..3, not turned.
            drawBox(matrices, vc, light, overlay, -2 * HALF_W, 2 * HALF_W, y1, y2, zFront, zBack, 0f, 0f);
        } else {
            // Example: X offset 0 puts the centres at ±2, so the boxes span -3.5..-0.5 and
            // 0.5..3.5; X offset 2 moves the centres to ±3.
            float cx = 2f + 0.5f * br.getXOffset();
            float angle = br.getCleavage() * CLEAVAGE_TO_RAD;
            // Each box turns about its inner back edge; +angle swings the front towards -X.
            drawBox(matrices, vc, light, overlay, -cx - HALF_W, -cx + HALF_W, y1, y2, zFront, zBack, -cx + HALF_W, angle);
            // Mirror of the first box: its inner back edge is its left one and it turns the other
            // way.
            drawBox(matrices, vc, light, overlay, cx - HALF_W, cx + HALF_W, y1, y2, zFront, zBack, cx - HALF_W, -angle);
        }
        matrices.method_22909();
    }

    /**
     * Box without its back face (that one is inside the torso). The front takes the chest texels
     * under it (body front: u 20..28, v 20..32 of the skin); the other faces stretch the edge texel
     * row or column next to them.
     */
    private static void drawBox(class_4587 matrices, class_4588 vc, int light, int overlay,
                                float x1, float x2, float y1, float y2, float zf, float zb,
                                float pivotX, float yaw) {
        matrices.method_22903();
        if (yaw != 0f) {
            // Pivot at the inner edge on the back plane; Y needs no shift because the rotation is
            // about Y.
            matrices.method_46416(pivotX / 16f, 0f, zb / 16f);
            matrices.method_22907(new Quaternionf().rotationY(yaw));
            matrices.method_46416(-pivotX / 16f, 0f, -zb / 16f);
        }
        class_4587.class_4665 e = matrices.method_23760();

        // Example: x1 = -3.5 maps to u = 20.5/64 and x2 = -0.5 to 23.5/64, the matching strip of
        // the chest texture.
        float u1 = skinU(x1), u2 = skinU(x2);
        float v1 = skinV(y1), v2 = skinV(y2);
        // One texel, used to stretch a single edge row or column across the non-front faces.
        float px = 1f / TEX;
        float a = x1 / 16f, b = x2 / 16f, t = y1 / 16f, d = y2 / 16f, f = zf / 16f, k = zb / 16f;

        // front
        quad(vc, e, light, overlay, 0, 0, -1,
                a, t, f, u1, v1,  b, t, f, u2, v1,  b, d, f, u2, v2,  a, d, f, u1, v2);
        // top and bottom (Y down: the top face looks to -Y)
        quad(vc, e, light, overlay, 0, -1, 0,
                a, t, f, u1, v1,  b, t, f, u2, v1,  b, t, k, u2, v1 + px,  a, t, k, u1, v1 + px);
        quad(vc, e, light, overlay, 0, 1, 0,
                a, d, f, u1, v2,  b, d, f, u2, v2,  b, d, k, u2, v2 - px,  a, d, k, u1, v2 - px);
        // sides
        quad(vc, e, light, overlay, -1, 0, 0,
                a, t, f, u1, v1,  a, t, k, u1 + px, v1,  a, d, k, u1 + px, v2,  a, d, f, u1, v2);
        quad(vc, e, light, overlay, 1, 0, 0,
                b, t, f, u2, v1,  b, t, k, u2 - px, v1,  b, d, k, u2 - px, v2,  b, d, f, u2, v2);
        matrices.method_22909();
    }

    /** Skin U of a model X on the body front (viewer's left, the player's right, is u = 20). */
    private static float skinU(float x) {
        // Model x -4..4 maps to u 20..28; anything outside is clamped to the edge of the body
        // front.
        return (20f + Math.max(0f, Math.min(8f, x + 4f))) / TEX;
    }

    private static float skinV(float y) {
        // Model y 0..12 maps to v 20..32, clamped the same way.
        return (20f + Math.max(0f, Math.min(12f, y))) / TEX;
    }

    private static void quad(class_4588 vc, class_4587.class_4665 e, int light, int overlay,
                             float nx, float ny, float nz,
                             float x1, float y1, float z1, float u1, float v1,
                             float x2, float y2, float z2, float u2, float v2,
                             float x3, float y3, float z3, float u3, float v3,
                             float x4, float y4, float z4, float u4, float v4) {
        // All four vertices share the face normal given by nx, ny, nz.
        vertex(vc, e, x1, y1, z1, u1, v1, nx, ny, nz, light, overlay);
        vertex(vc, e, x2, y2, z2, u2, v2, nx, ny, nz, light, overlay);
        vertex(vc, e, x3, y3, z3, u3, v3, nx, ny, nz, light, overlay);
        vertex(vc, e, x4, y4, z4, u4, v4, nx, ny, nz, light, overlay);
    }

    private static void vertex(class_4588 vc, class_4587.class_4665 e,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, int light, int overlay) {
        // Position and normal are both transformed by the current pose, so the bend, pivot and box
        // turn apply to lighting too.
        vc.method_56824(e, x, y, z)
                .method_22915(1f, 1f, 1f, 1f)
                .method_22913(u, v)
                .method_22922(overlay)
                .method_60803(light)
                .method_60831(e, nx, ny, nz);
    }
}
