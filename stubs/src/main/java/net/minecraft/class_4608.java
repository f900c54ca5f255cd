// Stand-in for Minecraft 1.21.1 (client.render.OverlayTexture).
package net.minecraft;

public class class_4608 { // client.render.OverlayTexture
    public static final int field_21444 = 10 << 16;
}
