// Stand-in for Minecraft 1.21.1 (util.hit.HitResult).
package net.minecraft;

public abstract class class_239 { // util.hit.HitResult
    protected final class_243 pos;

    protected class_239(class_243 pos) { this.pos = pos; }

    public abstract class_240 method_17783();
    public class_243 method_17784() { return pos; }

    public enum class_240 { // HitResult.Type
        field_1333, field_1332, field_1331
    }
}
