// Stand-in for Minecraft 1.21.1 (client.render.VertexFormat).
package net.minecraft;

public class class_293 { // client.render.VertexFormat
    public enum class_5596 { // VertexFormat.DrawMode
        field_27379, field_27382
    }
}
