// Stand-in for Minecraft 1.21.1 (client.model.ModelPart): pose fields; rendering draws nothing.
package net.minecraft;

public final class class_630 { // client.model.ModelPart
    public float field_3657, field_3656, field_3655;
    public float field_3654, field_3675, field_3674;
    public float field_37938 = 1.0F, field_37939 = 1.0F, field_37940 = 1.0F;
    public boolean field_3665 = true;

    /**
     * Both draw nothing, unlike Minecraft, which draws the part's cuboids and children.
     */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) { }
    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) { }

    /** rotate: the part's pivot and rotation applied to the stack. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0 || field_3675 != 0 || field_3674 != 0) {
            matrices.method_22907(new org.joml.Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1 || field_37939 != 1 || field_37940 != 1) matrices.method_22905(field_37938, field_37939, field_37940);
    }
}
