// Stand-in for Fabric API (ClientTickEvents).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/**
 * Fabric API also has world tick events; only client ticks here.
 */
public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = Event.create(ls -> client -> ls.forEach(l -> l.onStartTick(client)));
    public static final Event<EndTick> END_CLIENT_TICK = Event.create(ls -> client -> ls.forEach(l -> l.onEndTick(client)));

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(class_310 client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
