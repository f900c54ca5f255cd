// Stand-in for Minecraft 1.21.1 (client.render.RenderTickCounter).
package net.minecraft;

public interface class_9779 { // client.render.RenderTickCounter
    float method_60637(boolean ignoreFreeze);
}
