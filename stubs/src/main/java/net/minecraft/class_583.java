// Stand-in for Minecraft 1.21.1 (client.render.entity.model.EntityModel).
package net.minecraft;

public abstract class class_583<T extends class_1297> extends class_3879 { // client.render.entity.model.EntityModel
    public boolean field_3449;
    public boolean field_3448;

    public abstract void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch);
    public void method_2816(T entity, float limbAngle, float limbDistance, float tickDelta) { }
}
