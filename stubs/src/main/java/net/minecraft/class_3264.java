// Stand-in for Minecraft 1.21.1 (resource.ResourceType).
package net.minecraft;

public enum class_3264 { // resource.ResourceType
    field_14188, field_14190
}
