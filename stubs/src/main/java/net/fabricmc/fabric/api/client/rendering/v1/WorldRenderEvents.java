// Stand-in for Fabric API (WorldRenderEvents).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only one render stage here, unlike Fabric API.
 */
public final class WorldRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = Event.create(ls -> ctx -> ls.forEach(l -> l.afterEntities(ctx)));

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }
}
