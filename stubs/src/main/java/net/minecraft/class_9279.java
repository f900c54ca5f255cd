// Stand-in for Minecraft 1.21.1 (component.type.NbtComponent): custom data.
package net.minecraft;

public final class class_9279 { // component.type.NbtComponent
    private final class_2487 nbt;

    private class_9279(class_2487 nbt) { this.nbt = nbt; }

    public static class_9279 method_57456(class_2487 nbt) { return new class_9279(nbt.method_10553()); }
    public class_2487 method_57461() { return nbt.method_10553(); }
    /** @deprecated the live compound; do not change it */
    @Deprecated public class_2487 method_57463() { return nbt; }

    @Override public boolean equals(Object o) { return o instanceof class_9279 c && c.nbt.equals(nbt); }
    @Override public int hashCode() { return nbt.hashCode(); }
}
