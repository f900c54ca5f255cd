// Stand-in for Minecraft 1.21.1 (client.render.BuiltBuffer).
package net.minecraft;

/**
 * Empty here, unlike the game's class, which holds a built vertex buffer.
 */
public class class_9801 { // client.render.BuiltBuffer
}
