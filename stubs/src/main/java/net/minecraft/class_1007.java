// Stand-in for Minecraft 1.21.1 (client.render.entity.PlayerEntityRenderer).
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> { // client.render.entity.PlayerEntityRenderer
    /**
     * Adds no feature layers, unlike Minecraft's player renderer, which adds armor, held-item and
     * other layers.
     */
    public class_1007(class_5617.class_5618 ctx, boolean slim) { super(ctx, new class_591<>(new class_630(), slim), 0.5F); }

    @Override public class_2960 method_3931(class_742 player) { return player.method_52814().comp_1626(); }
}
