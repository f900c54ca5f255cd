/*
 * Connects the editor's network traffic to the client screens. Incoming bytes reach receive on the
 * client thread only if INGRESS still accepts the ticket taken when they arrived. PROTOCOL then
 * validates them, and the result updates STATE, opens the editor screen, or settles a PENDING
 * request by its requestId. Outgoing calls go through request, which allows at most 16 entries in
 * flight and records each with its op and send time, so a reply can be matched and tick can fail
 * it after 15 seconds. Join, disconnect, revoke and every caught reply fault all end in
 * clearState, which empties STATE, PROTOCOL and PENDING together.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Client state and networking bridge for the editor. */
public final class AlchemyEditorClient {
    /**
     * Shared with the screens, which compare the session they were built for against STATE.session
     * to decide when to close.
     */
    public static final EditorState STATE = new EditorState();
    private static final EditorProtocol PROTOCOL = new EditorProtocol();
    private static final EditorSessionGuard INGRESS = new EditorSessionGuard();
    /**
     * Keyed by the id sent with each request. An entry leaves on its reply, on timeout in tick, on
     * a failed send, or in clearState.
     */
    private static final Map<String, Pending> PENDING = new LinkedHashMap<>();
    /**
     * Never reset, so request ids stay distinct even across clearState.
     */
    private static long sequence;
    private static long lastSync;

    private AlchemyEditorClient() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(Inbound.ID, Inbound.CODEC);
        PayloadTypeRegistry.playC2S().register(Outbound.ID, Outbound.CODEC);
        // The ticket is taken from the player's handler when the payload arrives, then checked
        // again on the client thread against method_1562. Bytes from a connection that changed in
        // between are dropped.
        ClientPlayNetworking.registerGlobalReceiver(Inbound.ID, (payload, context) -> {
            var handler = context.player().field_3944;
            var ticket = INGRESS.capture(handler);
            context.client().execute(() -> {
                if (INGRESS.current(ticket, context.client().method_1562()))
                    receive(payload.bytes());
            });
        });
        // A negative epoch schedules nothing. State is cleared only if INGRESS still reports this
        // epoch as disconnected and no other handler has since become current.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            var epoch = INGRESS.disconnect(handler);
            if (epoch >= 0) client.execute(() -> {
                if (INGRESS.disconnected(epoch)
                        && (client.method_1562() == null || client.method_1562() == handler)) clearState("");
            });
        });
        // Join events for a handler that is not the client's current one are ignored.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (client.method_1562() != handler) return;
            var ticket = INGRESS.connect(handler);
            client.execute(() -> {
                if (INGRESS.current(ticket, client.method_1562())) clearState("");
            });
        });
    }

    private static void receive(byte[] bytes) {
        // Malformed editor traffic revokes the current editor session instead of
        // propagating past this boundary.
        try {
            // The filter sees each envelope first. A close envelope makes PROTOCOL forget its
            // session even when INGRESS then rejects the envelope. A null packet is ignored.
            var packet = PROTOCOL.accept(bytes, System.currentTimeMillis(), envelope -> {
                if (EditorJson.text(envelope, "type", "").equals("close"))
                    PROTOCOL.forgetSession(EditorJson.text(envelope, "session", ""));
                return INGRESS.envelope(envelope);
            });
            if (packet == null) return;
            var type = EditorJson.text(packet, "type", "");
            var session = EditorJson.text(packet, "session", "");
            EditorProtocol.canonicalUuid(session);
            if (type.equals("open")) {
                // A missing "v" defaults to -1 and fails this check, so only version 1 opens, and
                // any other version revokes through the catch.
                if (EditorJson.number(packet, "v", -1L) != 1L)
                    throw new IOException("Неподдерживаемая версия");
                if (!INGRESS.activate(session)) return;
                // Switching to another session forgets the old one. Old pending requests are
                // dropped without their callbacks running.
                if (STATE.active() && !STATE.session.equals(session)) PROTOCOL.forgetSession(STATE.session);
                PENDING.clear();
                STATE.open(packet);
                lastSync = System.currentTimeMillis();
                class_310.method_1551().method_1507(new AlchemyEditorScreen());
                return;
            }
            // Every non-open type applies only to the session STATE already holds. Traffic for any
            // other session is silently dropped.
            if (!STATE.active() || !STATE.session.equals(session)) return;
            if (type.equals("close")) {
                revoke(EditorJson.text(packet, "reason", "Доступ к редактору закрыт"));
                return;
            }
            if (type.equals("catalog")) { STATE.catalog(packet); return; }
            if (!type.equals("result")) return;
            // Result packets may carry catalog data too, so the catalog is applied before the
            // reply is matched.
            STATE.catalog(packet);
            // Removing the entry makes each callback fire at most once. Replies for ids that
            // already timed out or were cleared are ignored.
            var request = PENDING.remove(EditorJson.text(packet, "requestId", ""));
            if (request == null) return;
            if (!request.op.equals(EditorJson.text(packet, "op", "")))
                throw new IOException("Ответ не соответствует запросу");
            if (EditorJson.bool(packet, "ok", false)) request.ok.accept(EditorJson.object(packet, "data"));
            else {
                var error = EditorJson.object(packet, "error");
                var message = EditorJson.text(error, "message", "Не удалось выполнить действие");
                // A revision conflict puts a hint in front of the server's own message.
                if (EditorJson.text(error, "code", "").equals("REVISION_CONFLICT"))
                    message = "Запись уже изменена на сервере. Черновик сохранён. Нажмите «Сверить». " + message;
                STATE.message = message;
                request.failure.accept(message);
            }
        } catch (RuntimeException | IOException error) {
            // The callbacks also run inside this try, so an exception from a success or failure
            // handler revokes the session as well.
            revoke("Ответ редактора повреждён: " + error.getMessage());
        }
    }

    private record Pending(String op, long at, Consumer<JsonObject> ok, Consumer<String> failure) {}

    public static boolean busy() { return !PENDING.isEmpty(); }

    public static void request(String op, JsonObject payload, long revision,
            Consumer<JsonObject> success, Consumer<String> failure) {
        if (!STATE.active()) { failure.accept("Сессия редактора закрыта"); return; }
        // At the cap, failure is called at once and no id or entry is created.
        if (PENDING.size() >= 16) { failure.accept("Дождитесь ответа сервера"); return; }
        var id = "native_" + (++sequence);
        try {
            if (!ClientPlayNetworking.canSend(Outbound.ID))
                throw new IOException("Серверный редактор недоступен");
            var bytes = EditorProtocol.request(STATE.session, op, id, revision, payload);
            // The entry is stored before sending so the catch below can remove it if the send
            // throws.
            PENDING.put(id, new Pending(op, System.currentTimeMillis(), success, failure));
            ClientPlayNetworking.send(new Outbound(bytes));
        } catch (RuntimeException | IOException error) {
            PENDING.remove(id);
            // getMessage may be null, which String.valueOf turns into "null" instead of throwing.
            failure.accept(String.valueOf(error.getMessage()));
        }
    }

    public static void request(String op, JsonObject payload, Consumer<JsonObject> success) {
        // A revision of -1 is passed through, and failures only set STATE.message.
        request(op, payload, -1L, success, error -> STATE.message = error);
    }

    public static void tick() {
        var now = System.currentTimeMillis();
        var expired = new ArrayList<Pending>();
        // Expired entries are collected first, and their callbacks run after removeIf. A callback
        // that calls request again therefore never changes PENDING during the iteration.
        PENDING.entrySet().removeIf(entry -> {
            // Sent at 1000 ms: at 16000 the gap is exactly 15000 and the entry stays, while at
            // 16001 it expires.
            if (now - entry.getValue().at <= 15_000) return false;
            expired.add(entry.getValue());
            return true;
        });
        // Requests left without a reply for 15 seconds are failed locally.
        expired.forEach(p -> p.failure.accept(
                "Ответ не получен. Черновик сохранён; проверьте состояние перед повторным сохранением."));
        // A sync goes out only when nothing is pending and over 30 s have passed. lastSync moves
        // first, so a failed sync is not retried until 30 s later.
        if (STATE.active() && now - lastSync > 30_000 && PENDING.isEmpty()) {
            lastSync = now;
            request("sync", new JsonObject(), ignored -> {});
        }
    }

    /** Asks the server to close the session, then tears it down locally. */
    public static void leave() {
        // request needs an active STATE, so it runs before revoke. revoke then clears PENDING, so
        // this close callback never runs.
        if (STATE.active()) request("close", new JsonObject(), ignored -> {});
        revoke("");
    }

    /** Immediate local teardown, also used for contained protocol faults. */
    public static void revoke(String reason) {
        // Reads STATE.session before clearState wipes it.
        INGRESS.close(STATE.session);
        INGRESS.revoke();
        clearState(reason);
    }

    private static void clearState(String reason) {
        STATE.clear();
        STATE.message = reason;
        PROTOCOL.clear();
        PENDING.clear();
        var client = class_310.method_1551();
        // Only editor screens are replaced with null; any other screen stays.
        if (client.field_1755 instanceof EditorBaseScreen) client.method_1507(null);
        // A blank reason clears state silently, with nothing shown to the player.
        if (!reason.isBlank() && client.field_1724 != null)
            client.field_1724.method_7353(class_2561.method_43470(reason), false);
    }

    /**
     * The decoder sizes its array to every readable byte of the buffer, so a payload is the rest
     * of the packet with no length prefix.
     */
    public record Inbound(byte[] bytes) implements class_8710 {
        public static final class_8710.class_9154<Inbound> ID =
            new class_8710.class_9154<>(class_2960.method_60655("votivealchemy", "editor_s2c"));
        public static final class_9139<class_2540, Inbound> CODEC =
            class_9139.method_56438((value, buf) -> buf.method_52983(value.bytes),
                buf -> { var data = new byte[buf.readableBytes()]; buf.method_52979(data); return new Inbound(data); });
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Same raw-bytes layout as Inbound, for the client-to-server channel.
     */
    public record Outbound(byte[] bytes) implements class_8710 {
        public static final class_8710.class_9154<Outbound> ID =
            new class_8710.class_9154<>(class_2960.method_60655("votivealchemy", "editor_c2s"));
        public static final class_9139<class_2540, Outbound> CODEC =
            class_9139.method_56438((value, buf) -> buf.method_52983(value.bytes),
                buf -> { var data = new byte[buf.readableBytes()]; buf.method_52979(data); return new Outbound(data); });
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }
}
