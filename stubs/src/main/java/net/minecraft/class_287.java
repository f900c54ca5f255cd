// Stand-in for Minecraft 1.21.1 (client.render.BufferBuilder): takes vertices and builds nothing.
package net.minecraft;

public class class_287 implements class_4588 { // client.render.BufferBuilder
    private boolean any;

    @Override public class_4588 method_22918(org.joml.Matrix4f matrix, float x, float y, float z) { any = true; return this; }
    public class_9801 method_60794() { return any ? new class_9801() : null; }
    /**
     * An empty buffer does not throw here, as it does in Minecraft.
     */
    public class_9801 method_60800() { return new class_9801(); }
}
