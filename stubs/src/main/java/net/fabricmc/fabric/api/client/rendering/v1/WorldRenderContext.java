// Stand-in for Fabric API (WorldRenderContext).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_9779;
import org.joml.Matrix4f;

/**
 * Fabric API's interface declares more accessors.
 */
public interface WorldRenderContext {
    Matrix4f projectionMatrix();
    class_4587 matrixStack();
    class_9779 tickCounter();
    class_4184 camera();
}
