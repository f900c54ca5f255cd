// Stand-in for Minecraft 1.21.1 (client.render.GameRenderer).
package net.minecraft;

public class class_757 { // client.render.GameRenderer
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() { return camera; }
    /**
     * Always null here; Minecraft's gives the loaded program.
     */
    public static class_5944 method_34540() { return null; }
}
