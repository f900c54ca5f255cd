// Stand-in for Minecraft 1.21.1 (client.render.entity.model.BipedEntityModel): the parts and their poses; no geometry.
package net.minecraft;

public class class_572<T extends class_1309> extends class_4592<T> { // client.render.entity.model.BipedEntityModel
    public final class_630 field_3398 = new class_630();
    public final class_630 field_3394 = new class_630();
    public final class_630 field_3391 = new class_630();
    public final class_630 field_3401 = new class_630();
    public final class_630 field_27433 = new class_630();
    public final class_630 field_3392 = new class_630();
    public final class_630 field_3397 = new class_630();
    public class_573 field_3399 = class_573.field_3409;
    public class_573 field_3395 = class_573.field_3409;
    public boolean field_3400;

    /**
     * Ignores the root, unlike Minecraft, which takes each part from it; only the pivots below are
     * set.
     */
    public class_572(class_630 root) {
        field_3398.field_3656 = 0; field_3391.field_3656 = 0;
        field_3401.field_3657 = -5; field_3401.field_3656 = 2;
        field_27433.field_3657 = 5; field_27433.field_3656 = 2;
        field_3392.field_3657 = -1.9F; field_3392.field_3656 = 12;
        field_3397.field_3657 = 1.9F; field_3397.field_3656 = 12;
    }

    /** animateModel */
    public void method_17086(T entity, float limbAngle, float limbDistance, float tickDelta) { }

    /** setAngles */
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // Only the head turns here; Minecraft also poses arms, legs and body.
        field_3398.field_3675 = (float) Math.toRadians(headYaw);
        field_3398.field_3654 = (float) Math.toRadians(headPitch);
        field_3400 = entity.method_5715();
    }

    @Override public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
    }

    public enum class_573 { // BipedEntityModel.ArmPose
        field_3409, field_3410, field_3406, field_3407
    }
}
