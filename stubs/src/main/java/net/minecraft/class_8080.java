// Stand-in for Minecraft 1.21.1 (entity.LimbAnimator).
package net.minecraft;

public class class_8080 { // entity.LimbAnimator
    /**
     * Never updated here, unlike Minecraft; both stay zero.
     */
    private float speed;
    private float pos;

    public float method_48566() { return speed; }
    public float method_48569() { return pos; }
}
