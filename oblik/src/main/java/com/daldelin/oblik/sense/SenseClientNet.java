/*
 * Builds the sense client-to-server messages as DataOutput bytes, a UTF type string followed by
 * any fields, and wraps them in OblikPayload. The hello is sent either through the sender handed
 * over at join or through ClientPlayNetworking for retries. The request carries one boolean.
 * Nothing here tracks whether a grant arrived, so callers decide when to retry.
 */
package com.daldelin.oblik.sense;

import com.daldelin.oblik.network.OblikPackets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

/**
 * C2S чутья на {@code votiveoblik:data}: hello {@code sense_hello} (сервер отвечает
 * {@code sense_grant}) и {@code sense_request(bool)} — включить/выключить поток
 * {@code sense_data}. A failed build or send is dropped silently.
 */
public final class SenseClientNet {
    private SenseClientNet() {}

    /** Hello at JOIN, through the sender the event hands over. */
    public static void handshakeViaSender(PacketSender sender) {
        try {
            sender.sendPacket(new OblikPackets.OblikPayload(hello()));
        } catch (IOException | RuntimeException ignored) {}
    }

    /** Hello again, while no grant has come. */
    public static void handshakeRetry() {
        try {
            ClientPlayNetworking.send(new OblikPackets.OblikPayload(hello()));
        } catch (IOException | RuntimeException ignored) {}
    }

    public static void requestSense(boolean on) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // writeUTF writes a two-byte length and the modified UTF-8 text, and the boolean
            // follows as one byte, 1 or 0.
            dos.writeUTF("sense_request");
            dos.writeBoolean(on);
            ClientPlayNetworking.send(new OblikPackets.OblikPayload(bos.toByteArray()));
        } catch (IOException | RuntimeException ignored) {}
    }

    /**
     * Shared by both handshake methods, so the two hellos are byte-identical.
     */
    private static byte[] hello() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // DataOutputStream has no buffer of its own, so the bytes are already in bos without a
        // flush.
        new DataOutputStream(bos).writeUTF("sense_hello");
        return bos.toByteArray();
    }
}
