// Stand-in for Minecraft 1.21.1 (client.texture.AbstractTexture): owns one GL texture name.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public abstract class class_1044 implements AutoCloseable { // client.texture.AbstractTexture
    private int glId = -1;

    public int method_4624() {
        if (glId == -1) glId = GL11.glGenTextures();
        return glId;
    }

    /**
     * Sets no GL filtering, unlike Minecraft, which binds the texture and sets its min and mag
     * filters.
     */
    public void method_4527(boolean bilinear, boolean mipmap) { }

    @Override public void close() {
        if (glId != -1) GL11.glDeleteTextures(glId);
        glId = -1;
    }
}
