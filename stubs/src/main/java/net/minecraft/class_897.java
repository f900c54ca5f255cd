// Stand-in for Minecraft 1.21.1 (client.render.entity.EntityRenderer).
package net.minecraft;

public abstract class class_897<T extends class_1297> { // client.render.entity.EntityRenderer
    protected class_897(class_5617.class_5618 ctx) { }

    /**
     * Draws nothing, not even the name label Minecraft draws.
     */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) { }
}
