// Stand-in for Minecraft 1.21.1 (nbt.NbtElement): a tag; here the compound keeps plain Java values for the others.
package net.minecraft;

public interface class_2520 { // nbt.NbtElement
}
