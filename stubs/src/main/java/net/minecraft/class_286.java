// Stand-in for Minecraft 1.21.1 (client.render.BufferRenderer).
package net.minecraft;

public class class_286 { // client.render.BufferRenderer
    /**
     * Nothing is drawn; Minecraft uploads the buffer and draws it.
     */
    public static void method_43433(class_9801 buffer) { }
}
