// Stand-in for Minecraft 1.21.1 (client.render.entity.feature.ArmorFeatureRenderer).
package net.minecraft;

public class class_970<T extends class_1309, M extends class_572<T>, A extends class_572<T>> extends class_3887<T, M> { // client.render.entity.feature.ArmorFeatureRenderer
    public class_970(class_3883<T, M> context, A innerModel, A outerModel) { super(context); }

    /**
     * Draws nothing here; the game's armor layer renders the worn armor pieces.
     */
    @Override public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle,
                                      float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) { }
}
