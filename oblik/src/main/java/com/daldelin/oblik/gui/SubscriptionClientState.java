/*
 * Tells the server which players' body and bandage state this client wants, and drops stale state
 * packets by keeping, per player, the last version accepted for each kind. Subscriptions go out as
 * a small payload: a command word and the player's UUID text. The version maps must be cleared on
 * disconnect by reset, otherwise versions from the old session would reject a new session's
 * packets.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.network.OblikPackets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

/**
 * Подписка на состояние игроков (тело, бинты): сервер шлёт {@code body_sync} /
 * {@code bandage_sync} только по тем, на кого клиент подписан.
 * Здесь же — последняя принятая версия на игрока: пакет не новее неё отбрасывается.
 * C2S: {@code subscribe} / {@code unsubscribe} (UTF uuid).
 */
public final class SubscriptionClientState {

    /**
     * Concurrent maps, since reset() runs on the disconnect thread while packets are applied on
     * the client thread.
     */
    private static final Map<UUID, Long> bandageVersions = new ConcurrentHashMap<>();
    /**
     * Separate from bandageVersions: a body version says nothing about bandage packets for the
     * same player.
     */
    private static final Map<UUID, Long> bodyVersions = new ConcurrentHashMap<>();

    private SubscriptionClientState() {}

    /** JOIN: подписка на себя через sender соединения. */
    public static void subscribeViaSender(PacketSender sender, UUID selfUuid) {
        OblikPackets.OblikPayload payload = build("subscribe", selfUuid);
        // Uses the connection's own sender instead of the global send; a payload that failed to
        // build is not sent.
        if (payload != null) sender.sendPacket(payload);
    }

    /** Другой игрок загрузился рядом. */
    public static void subscribe(UUID playerUuid) {
        send(build("subscribe", playerUuid));
    }

    /** Другой игрок выгрузился. */
    public static void unsubscribe(UUID playerUuid) {
        send(build("unsubscribe", playerUuid));
    }

    public static void reset() {
        // After clearing, the first packet for any player is accepted whatever its version.
        bandageVersions.clear();
        bodyVersions.clear();
    }

    /** false — пакет устарел, применять нельзя. */
    public static boolean tryUpdateBandageVersion(UUID target, long version) {
        return tryUpdate(bandageVersions, target, version);
    }

    /** false — пакет устарел, применять нельзя. */
    public static boolean tryUpdateBodyVersion(UUID target, long version) {
        return tryUpdate(bodyVersions, target, version);
    }

    private static boolean tryUpdate(Map<UUID, Long> versions, UUID target, long version) {
        Long last = versions.get(target);
        // An equal version is a repeat and is dropped too; only a strictly newer one is stored.
        if (last != null && version <= last) return false;
        // A player's first packet is always accepted and sets the baseline.
        versions.put(target, version);
        return true;
    }

    private static OblikPackets.OblikPayload build(String type, UUID uuid) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Payload layout: the command, then the UUID's text form, each written by writeUTF
            // with a two-byte length prefix.
            dos.writeUTF(type);
            dos.writeUTF(uuid.toString());
            return new OblikPackets.OblikPayload(bos.toByteArray());
        } catch (IOException e) {
            // Null tells both callers to send nothing.
            return null;
        }
    }

    private static void send(OblikPackets.OblikPayload payload) {
        if (payload == null) return;
        // Without a connection Fabric throws IllegalStateException; the subscription is then
        // simply not sent.
        try {
            ClientPlayNetworking.send(payload);
        } catch (IllegalStateException ignored) {}
    }
}
