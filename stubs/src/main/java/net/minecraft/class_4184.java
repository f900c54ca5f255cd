// Stand-in for Minecraft 1.21.1 (client.render.Camera): at the local player's eyes.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 { // client.render.Camera
    public class_243 method_19326() {
        class_746 p = class_310.method_1551().field_1724;
        // Fixed 1.62 eye height, with no interpolation or third-person offset, unlike Minecraft.
        return p == null ? class_243.ZERO : new class_243(p.method_23317(), p.method_23318() + 1.62, p.method_23321());
    }
    public float method_19329() { class_746 p = class_310.method_1551().field_1724; return p == null ? 0 : p.method_36455(); }
    public float method_19330() { class_746 p = class_310.method_1551().field_1724; return p == null ? 0 : p.method_36454(); }
    public Quaternionf method_23767() { return new Quaternionf().rotationYXZ((float) Math.toRadians(180 - method_19330()), (float) Math.toRadians(-method_19329()), 0); }
}
