// Stand-in for Minecraft 1.21.1 (world.World).
package net.minecraft;

public abstract class class_1937 implements class_4538 { // world.World
    public final boolean field_9236;
    private final class_8921 tickManager = new class_8921();
    private final class_1863 recipeManager = new class_1863();
    private final class_5455 registryManager = new class_5455() { };
    protected long time;

    protected class_1937(boolean isClient) { this.field_9236 = isClient; }

    public class_8921 method_54719() { return tickManager; }
    public class_1863 method_8433() { return recipeManager; }
    public long method_8510() { return time; }
    @Override public class_5455 method_30349() { return registryManager; }
}
