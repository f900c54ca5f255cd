// Stand-in for Minecraft 1.21.1 (client.render.entity.EntityRenderDispatcher): players get a PlayerEntityRenderer whose layers run.
package net.minecraft;

public class class_898 { // client.render.entity.EntityRenderDispatcher
    private final class_1007 playerRenderer = new class_1007(new class_5617.class_5618(), false);
    private boolean renderShadows = true;

    public void method_3948(boolean renderShadows) { this.renderShadows = renderShadows; }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        // Only players get a renderer here; other entities give null, unlike the game, which has
        // one for every entity type.
        return entity instanceof class_742 ? (class_897<? super T>) (class_897<?>) playerRenderer : null;
    }

    @SuppressWarnings("unchecked")
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                   class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_897<? super E> renderer = method_3953(entity);
        // x, y and z are ignored here, unlike the game, which first translates the matrices to
        // them.
        if (renderer != null) renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }
}
