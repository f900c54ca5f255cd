// Stand-in for Minecraft 1.21.1 (client.render.VertexConsumer): the renderer is not rebuilt; vertices go nowhere.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 { // client.render.VertexConsumer
    /**
     * Every call drops its values and returns this, unlike Minecraft, whose consumers write vertex
     * data.
     */
    class_4588 NONE = new class_4588() { };

    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) { return this; }
    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) { return this; }
    default class_4588 method_22915(float r, float g, float b, float a) { return this; }
    default class_4588 method_39415(int argb) { return this; }
    default class_4588 method_22913(float u, float v) { return this; }
    default class_4588 method_22922(int overlay) { return this; }
    default class_4588 method_60803(int light) { return this; }
    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) { return this; }
}
