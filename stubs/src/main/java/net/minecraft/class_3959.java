// Stand-in for Minecraft 1.21.1 (world.RaycastContext).
package net.minecraft;

public record class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) { // world.RaycastContext
    public enum class_3960 { // RaycastContext.ShapeType
        field_17558, field_17559, field_23142, field_36338
    }

    public enum class_242 { // RaycastContext.FluidHandling
        field_1348, field_1345, field_1347, field_36338
    }
}
