// Stand-in for Minecraft 1.21.1 (client.gl.Framebuffer).
package net.minecraft;

public class class_276 { // client.gl.Framebuffer
    public final int textureWidth;
    public final int textureHeight;

    public class_276(int width, int height) {
        this.textureWidth = width;
        this.textureHeight = height;
    }
}
