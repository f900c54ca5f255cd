// Stand-in for blaze3d (RenderSystem): render state is not kept; the renderer is not rebuilt.
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;
import net.minecraft.class_5944;
import org.joml.Matrix4fStack;

import java.util.function.Supplier;

public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    /**
     * Blend, depth, scissor, shader, texture and matrix-upload calls do nothing in this stub,
     * whereas blaze3d changes GL render state.
     */
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void setShaderColor(float r, float g, float b, float a) { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void enableScissor(int x, int y, int width, int height) { }
    public static void disableScissor() { }
    public static void setShader(Supplier<class_5944> shader) { }
    public static void setShaderTexture(int slot, class_2960 texture) { }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static void applyModelViewMatrix() { }
    public static void runAsFancy(Runnable runnable) { runnable.run(); }
    public static void bindTexture(int texture) { }
}
