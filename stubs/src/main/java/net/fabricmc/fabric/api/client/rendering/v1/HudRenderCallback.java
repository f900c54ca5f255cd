// Stand-in for Fabric API (HudRenderCallback).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = Event.create(ls -> (ctx, counter) -> ls.forEach(l -> l.onHudRender(ctx, counter)));

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
