// Stand-in for Minecraft 1.21.1 (client.render.entity.model.AnimalModel).
package net.minecraft;

public abstract class class_4592<E extends class_1297> extends class_583<E> { // client.render.entity.model.AnimalModel
    /**
     * Draws nothing here, unlike Minecraft, which renders the head and body parts.
     */
    @Override public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) { }
}
