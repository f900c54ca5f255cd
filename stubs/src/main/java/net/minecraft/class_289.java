// Stand-in for Minecraft 1.21.1 (client.render.Tessellator).
package net.minecraft;

public class class_289 { // client.render.Tessellator
    private static final class_289 INSTANCE = new class_289();

    public static class_289 method_1348() { return INSTANCE; }
    /**
     * The mode and format are ignored; Minecraft builds vertices to fit them.
     */
    public class_287 method_60827(class_293.class_5596 mode, class_293 format) { return new class_287(); }
}
