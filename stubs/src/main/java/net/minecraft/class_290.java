// Stand-in for Minecraft 1.21.1 (client.render.VertexFormats).
package net.minecraft;

public class class_290 { // client.render.VertexFormats
    public static final class_293 field_1576 = new class_293();
    public static final class_293 field_1580 = new class_293();
}
