// Stand-in for Fabric API (C2SPlayChannelEvents): the channels the server says it can receive.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

import java.util.List;

public final class C2SPlayChannelEvents {
    public static final Event<Register> REGISTER = Event.create(ls -> (handler, sender, client, channels) -> ls.forEach(l -> l.onChannelRegister(handler, sender, client, channels)));

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(class_634 handler, PacketSender sender, class_310 client, List<class_2960> channels);
    }
}
