// Stand-in for Minecraft 1.21.1 (client.Mouse): where the runner last put the cursor, in window pixels.
package net.minecraft;

public class class_312 { // client.Mouse
    private double x;
    private double y;

    public double method_1603() { return x; }
    public double method_1604() { return y; }
    private boolean locked;

    public boolean method_1613() { return locked; }
    /**
     * Only the flag is set; Minecraft also hides the cursor and centres it.
     */
    public void method_1612() { locked = true; }
    public void method_1610() { locked = false; }

    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
