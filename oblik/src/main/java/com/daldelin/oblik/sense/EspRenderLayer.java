/*
 * Builds and caches one render layer per skin texture for drawing sense silhouettes. of() returns
 * the cached layer or creates it. create() wraps the base layer that method_23580 gives for the
 * texture: its setup runs the base setup and then disables the depth test, and its end action is
 * the base layer's own.
 */
package com.daldelin.oblik.sense;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;

/**
 * Render layer for sense silhouettes: the vanilla translucent entity layer of the skin
 * ({@code getEntityTranslucent}: entity shader, the texture, translucency, no culling, lightmap,
 * overlay), with the depth test turned off while it draws. The vanilla layer switches its own
 * depth test back on when it starts, which would undo the caller's global disable, so the models
 * would hide behind walls again; with the test off they also write no depth.
 * One layer per texture, made on first use.
 */
final class EspRenderLayer {

    /** Render thread only, like every caller. */
    private static final Map<class_2960, class_1921> CACHE = new HashMap<>();

    private EspRenderLayer() {}

    static class_1921 of(class_2960 skinTexture) {
        // Each texture gets the same layer instance on every call after the first.
        return CACHE.computeIfAbsent(skinTexture, EspRenderLayer::create);
    }

    private static class_1921 create(class_2960 texture) {
        // The base layer is made once per texture and captured by both lambdas below.
        class_1921 base = class_1921.method_23580(texture);
        // Vertex format and quads as the vanilla entity layers; its end action leaves the depth
        // test off, and SensePlayerRenderer turns it back on after the flush.
        return new class_1921("votiveoblik_esp", class_290.field_1580, class_293.class_5596.field_27382,
                1536, false, true,
                () -> {
                    // These two lines must stay in this order; swapped, the base setup would turn
                    // the depth test back on.
                    base.method_23516();
                    RenderSystem.disableDepthTest();
                },
                base::method_23518) {};
    }
}
