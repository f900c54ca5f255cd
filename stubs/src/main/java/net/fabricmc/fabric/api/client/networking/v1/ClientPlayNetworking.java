// Stand-in for Fabric API (ClientPlayNetworking): receivers by payload id; sent payloads are encoded through
// their codec and handed to the runner.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.client.main.Main;

import java.util.HashMap;
import java.util.Map;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return Main.serverChannels().contains(type.comp_2242()) && PayloadTypeRegistry.playC2S().contains(type.comp_2242());
    }

    /**
     * Encodes and records the bytes even with no connection, whereas Fabric API throws when not in
     * game; nothing goes over a network.
     */
    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9139<? super class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().get(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for sending");
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        Main.sent(id, buf.toByteArray());
    }

    /** What the game does with a server payload: decode it through its codec and call its receiver. */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_2960 id, byte[] bytes) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        class_9139<? super class_9129, class_8710> codec = PayloadTypeRegistry.playS2C().get(id);
        if (handler == null || codec == null) return false;
        class_8710 payload = codec.decode(new class_9129(Unpooled.wrappedBuffer(bytes)));
        class_310 client = class_310.method_1551();
        // The context gives only the client and player, without the response sender that Fabric
        // API's context also offers.
        handler.receive(payload, new Context() {
            @Override public class_310 client() { return client; }
            @Override public class_746 player() { return client.field_1724; }
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
        class_746 player();
    }
}
