// Stand-in for Minecraft 1.21.1 (client.util.Window): one hidden GLFW window whose OpenGL context is current.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class class_1041 { // client.util.Window
    private final long handle;
    private final int width;
    private final int height;
    private double scaleFactor = 1;
    private int scaledWidth;
    private int scaledHeight;

    public class_1041(int width, int height) {
        this.width = width;
        this.height = height;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display? run under xvfb-run -a)");
        GLFW.glfwDefaultWindowHints();
        // The window is created invisible, unlike the game, which shows its window.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft* 1.21.1", 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW could not create a window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        method_15997(1);
    }

    /** calculateScaleFactor: 0 picks the largest scale that still leaves 320x240 scaled pixels. */
    public int method_4476(int guiScale) {
        // No forced-Unicode-font flag is taken, so an odd scale is never raised to even as the
        // game does.
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public void method_15997(double scaleFactor) {
        this.scaleFactor = scaleFactor;
        this.scaledWidth = (int) Math.ceil(width / scaleFactor);
        this.scaledHeight = (int) Math.ceil(height / scaleFactor);
    }

    public long method_4490() { return handle; }
    public int method_4480() { return width; }
    public int method_4507() { return height; }
    public int method_4489() { return width; }
    public int method_4506() { return height; }
    public int method_4486() { return scaledWidth; }
    public int method_4502() { return scaledHeight; }
    public double method_4495() { return scaleFactor; }
}
