/*
 * Asks playerAnimator by reflection how a player's bones are bent this frame, and can turn a
 * matrix stack by a body bend. getBend looks up the animated-player interface once in init, then
 * caches the applier and pair methods from the first objects it meets; from then on each call is a
 * few reflective invokes. Any reflection failure clears getAnimation, which makes every later
 * getBend return null at once. applyBodyBendToStack needs none of this and only uses the two
 * numbers getBend returned.
 */
package com.daldelin.oblik.render;

import java.lang.reflect.Method;

import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.joml.Quaternionf;

/**
 * Soft bridge to the optional playerAnimator mod, resolved by reflection so there is no hard
 * dependency. playerAnimator makes every client player an
 * {@code dev.kosmx.playerAnim.impl.IAnimatedPlayer}, whose animation applier reports the bend of
 * a bone as a pair (bend-axis direction, bend amount), both in radians. When the mod is absent,
 * or its internals differ, getBend returns null (no bend) and nothing is ever applied.
 *
 *   IAnimatedPlayer.playerAnimator_getAnimation()  (older builds: getAnimation())
 *   applier.isActive() / setTickDelta(float) / getBend(String bone) -> Pair
 *   Pair.getLeft() -> axis direction, Pair.getRight() -> amount
 */
public final class BendBridge {

    /** Body bend joint: 6 px below the body pivot, the same Y BandageLayer splits the torso at. */
    private static final float BODY_BEND_Y = 6f / 16f;

    /** Plain statics, no synchronization: every call comes from the render thread. */
    private static boolean checked;
    /**
     * The interface the player must implement; isInstance against it filters out non-animated
     * players.
     */
    private static Class<?> animatedPlayer;
    private static Method getAnimation;

    /** Resolved from the first applier seen; playerAnimator uses one applier class. */
    private static Method isActive;
    private static Method setTickDelta;
    private static Method getBendMethod;
    private static Method pairLeft;
    private static Method pairRight;

    private BendBridge() {}

    /**
     * Bend of one bone for this frame as {axisDir, amount} in radians, or null when the player is
     * not animated, the bone is not bent, or playerAnimator is not there. Bone names are
     * playerAnimator's: head, body, leftArm, rightArm, leftLeg, rightLeg.
     */
    public static float[] getBend(class_742 player, String boneName, float tickDelta) {
        if (!checked) init();
        // getAnimation is null both when the mod is absent and after a failure, so both paths end
        // here.
        if (getAnimation == null || !animatedPlayer.isInstance(player)) return null;
        try {
            Object applier = getAnimation.invoke(player);
            if (applier == null) return null;
            if (getBendMethod == null) {
                // Looked up from the first applier's class and reused for every later player.
                Class<?> c = applier.getClass();
                isActive = c.getMethod("isActive");
                setTickDelta = c.getMethod("setTickDelta", float.class);
                getBendMethod = c.getMethod("getBend", String.class);
            }
            // An inactive applier returns null before its tick delta is touched.
            if (!(boolean) isActive.invoke(applier)) return null;
            // The tick delta is handed to the applier before the bend is asked for.
            setTickDelta.invoke(applier, tickDelta);
            Object pair = getBendMethod.invoke(applier, boneName);
            if (pair == null) return null;
            if (pairLeft == null) {
                // Pair accessors are also cached from the first pair seen.
                pairRight = pair.getClass().getMethod("getRight");
                pairLeft = pair.getClass().getMethod("getLeft");
            }
            // Read through Number so any boxed numeric type works.
            float axisDir = ((Number) pairLeft.invoke(pair)).floatValue();
            float amount = ((Number) pairRight.invoke(pair)).floatValue();
            // A zero amount is no bend at all, whatever the axis says.
            return amount != 0f ? new float[] {axisDir, amount} : null;
        } catch (Exception | LinkageError e) {
            // Internals changed: stop asking, draw unbent from now on.
            getAnimation = null;
            return null;
        }
    }

    /**
     * Turns the stack by the body bend about the body's bend joint, so geometry carried by the
     * upper body (head, arms) follows a bent torso. The axis lies in the XZ plane at -axisDir from
     * +X, as in BandageLayer.renderCubeWithBend. Pure math: needs no playerAnimator, and callers
     * only pass a bend that getBend returned.
     */
    public static void applyBodyBendToStack(class_4587 matrices, float axisDir, float amount) {
        // Example: axisDir 0 gives axis (1, 0, 0), a bend about X; axisDir π/2 gives a = -π/2 and
        // axis (0, 0, -1).
        float a = -axisDir;
        // Translate down, rotate, translate back: the turn happens about (0, 0.375, 0) instead of
        // the current origin.
        matrices.method_46416(0f, BODY_BEND_Y, 0f);
        matrices.method_22907(new Quaternionf().rotationAxis(amount, (float) Math.cos(a), 0f, (float) Math.sin(a)));
        matrices.method_46416(0f, -BODY_BEND_Y, 0f);
    }

    /** Runs once, even on failure, because checked is set first. */
    private static void init() {
        checked = true;
        try {
            // Throws ClassNotFoundException when playerAnimator is not loaded, which leaves
            // getAnimation null.
            Class<?> cls = Class.forName("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
            Method m;
            try {
                // The prefixed name is tried first, the plain name only if it is missing.
                m = cls.getMethod("playerAnimator_getAnimation");
            } catch (NoSuchMethodException old) {
                m = cls.getMethod("getAnimation");
            }
            animatedPlayer = cls;
            getAnimation = m;
        } catch (Exception e) {
            getAnimation = null;
        }
    }
}
