// Stand-in for Minecraft 1.21.1 (util.math.MathHelper).
package net.minecraft;

public class class_3532 { // util.math.MathHelper
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double method_16436(double delta, double a, double b) { return a + delta * (b - a); }
    public static float method_16439(float delta, float a, float b) { return a + delta * (b - a); }
    public static float method_17821(float delta, float a, float b) {
        float d = ((b - a) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return a + delta * d;
    }
}
