// Stand-in for Minecraft 1.21.1 (client.render.entity.EntityRendererFactory).
package net.minecraft;

public interface class_5617<T extends class_1297> { // client.render.entity.EntityRendererFactory
    class_897<T> create(class_5618 context);

    class class_5618 { // EntityRendererFactory.Context
    }
}
