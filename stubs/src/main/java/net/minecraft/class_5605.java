// Stand-in for Minecraft 1.21.1 (client.model.Dilation).
package net.minecraft;

public record class_5605(float radiusX, float radiusY, float radiusZ) { // client.model.Dilation
    public static final class_5605 field_27715 = new class_5605(0, 0, 0);
}
