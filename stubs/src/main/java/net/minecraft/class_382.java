// Stand-in for Minecraft 1.21.1 (client.font.GlyphRenderer): draws nothing.
package net.minecraft;

public class class_382 { // client.font.GlyphRenderer
}
