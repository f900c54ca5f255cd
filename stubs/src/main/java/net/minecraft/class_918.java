// Stand-in for Minecraft 1.21.1 (client.render.item.ItemRenderer).
package net.minecraft;

/**
 * No members here, unlike the game's item renderer.
 */
public class class_918 { // client.render.item.ItemRenderer
}
