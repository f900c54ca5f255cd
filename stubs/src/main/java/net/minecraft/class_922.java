// Stand-in for Minecraft 1.21.1 (client.render.entity.LivingEntityRenderer): a model and its feature layers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> { // client.render.entity.LivingEntityRenderer
    protected M field_4737;
    protected final List<class_3887<T, M>> field_4738 = new ArrayList<>();

    public class_922(class_5617.class_5618 ctx, M model, float shadowRadius) {
        super(ctx);
        this.field_4737 = model;
    }

    public final boolean method_4046(class_3887<T, M> feature) { return field_4738.add(feature); }
    @Override public M method_4038() { return field_4737; }

    public static int method_23622(class_1309 entity, float whiteOverlayProgress) { return class_4608.field_21444; }

    @Override public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // Only the feature layers run here, with zero limb and head angles; the game also draws
        // the model itself.
        for (class_3887<T, M> f : field_4738) f.method_4199(matrices, vertexConsumers, light, entity, 0, 0, tickDelta, entity.field_6012 + tickDelta, 0, 0);
    }
}
