// Stand-in for Minecraft 1.21.1 (component.type.CustomModelDataComponent).
package net.minecraft;

public record class_9280(int comp_2382) { // component.type.CustomModelDataComponent
}
