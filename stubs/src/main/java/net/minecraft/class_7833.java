// Stand-in for Minecraft 1.21.1 (util.math.RotationAxis).
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 { // util.math.RotationAxis
    class_7833 field_40714 = rad -> new Quaternionf().rotationX(rad);
    class_7833 field_40716 = rad -> new Quaternionf().rotationY(rad);

    Quaternionf rotation(float rad);

    default Quaternionf rotationDegrees(float deg) { return rotation((float) Math.toRadians(deg)); }
}
