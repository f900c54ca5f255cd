// Stand-in for Minecraft 1.21.1 (client.render.entity.feature.FeatureRendererContext).
package net.minecraft;

public interface class_3883<T extends class_1297, M extends class_583<T>> { // client.render.entity.feature.FeatureRendererContext
    M method_4038();
    class_2960 method_3931(T entity);
}
