/*
 * Client half of a byte-opcode protocol on the votivepigeonpost:main channel. register installs
 * the PigeonPayload codec for both directions and queues each incoming payload onto the client's
 * executor. There, handle reads the leading op byte and dispatches to decoders that open or
 * refresh map and loft screens, show a message, or set PigeonShoulderState. It also sends the
 * hello once the server lists the channel, and clears shoulder state on join and disconnect.
 * Outgoing messages go through a private send that writes an op byte and then the fields, and does
 * nothing unless a connection exists and the channel can be sent on. Counts read from the wire are
 * clamped before lists are sized.
 */
package com.daldelin.oblik.network;

import com.daldelin.oblik.gui.LoftScreen;
import com.daldelin.oblik.gui.PigeonMapScreen;
import com.daldelin.oblik.gui.PigeonShoulderState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Client side of the Pigeon Post address book (channel {@code votivepigeonpost:main}).
 * S2C 0x01 / 0x04 open the map (v1 / v2 layout), S2C 0x02 shows a message, S2C 0x03
 * updates the shoulder pigeon, S2C 0x05 / 0x06 open or update the loft screen.
 * C2S 0x01 picks the destination, C2S 0x02 cancels the session, C2S 0x03 announces
 * protocol version 2, C2S 0x04 / 0x05 drive the shoulder pigeon, C2S 0x06 carries
 * loft actions.
 *
 * Unknown op / truncated payload = ignored, the channel never crashes the client.
 */
public final class PigeonPostNet {

    /**
     * Also serves as the payload id; register compares the server's announced channels against it.
     */
    public static final class_2960 CHANNEL = class_2960.method_60655("votivepigeonpost", "main");

    /**
     * Inbound and outbound opcodes reuse the same values: 0x01 means open-map when received and
     * pick-address when sent, so only the direction tells them apart.
     */
    private static final byte S2C_OPEN_MAP = 0x01;
    private static final byte S2C_TOAST = 0x02;
    private static final byte S2C_SHOULDER = 0x03;
    private static final byte S2C_OPEN_MAP2 = 0x04;
    private static final byte S2C_OPEN_LOFT = 0x05;
    private static final byte S2C_LOFT_UPDATE = 0x06;
    private static final byte C2S_PICK_ADDRESS = 0x01;
    private static final byte C2S_CANCEL = 0x02;
    private static final byte C2S_HELLO = 0x03;
    private static final byte C2S_SHOULDER_SEND = 0x04;
    private static final byte C2S_SHOULDER_QUERY = 0x05;
    private static final byte C2S_LOFT_ACTION = 0x06;
    /**
     * Second byte of a C2S_LOFT_ACTION message, chosen by the public sendLoft wrappers.
     */
    private static final byte ACT_TAKE = 1;
    private static final byte ACT_NAME_PIGEON = 2;
    private static final byte ACT_NAME_LOFT = 3;
    private static final byte ACT_TOGGLE_PUBLIC = 4;
    private static final byte ACT_OPEN_PARCELS = 5;
    private static final byte ACT_SEND = 6;
    /**
     * Written by sendHello as a 4-byte int.
     */
    private static final int VERSION = 2;

    /**
     * These caps bound the list sizes taken from the wire, so a large count cannot force a huge
     * ArrayList allocation; entries beyond a cap are left unread.
     */
    private static final int MAX_ADDRESSES = 512;
    private static final int MAX_PIGEONS = 64;

    private PigeonPostNet() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(PigeonPayload.ID, PigeonPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PigeonPayload.ID, PigeonPayload.CODEC);

        // Keeps only the byte array and runs the decoding through the client's execute, so screens
        // and shoulder state are changed from that executor.
        ClientPlayNetworking.registerGlobalReceiver(PigeonPayload.ID, (payload, context) -> {
            byte[] bytes = payload.data();
            context.client().execute(() -> handle(bytes));
        });

        // Fires when the server registers the channels it accepts; the hello goes out only if this
        // channel's id is among them.
        C2SPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
            if (!channels.contains(PigeonPayload.ID.comp_2242())) return;
            client.execute(PigeonPostNet::sendHello);
        });

        // Cleared on both join and disconnect, so a pigeon from an earlier session is not carried
        // over.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                client.execute(PigeonShoulderState::clear));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(PigeonShoulderState::clear));
    }

    /**
     * Every decoder reads its fields fully before applying anything, so an EOFException from a
     * short payload (an IOException) lands in the catch and leaves the screens and state
     * unchanged.
     */
    private static void handle(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // An empty array fails here with EOFException and is ignored like any other short
            // payload.
            byte op = in.readByte();
            switch (op) {
                case S2C_OPEN_MAP -> openMapV1(in);
                case S2C_OPEN_MAP2 -> openMapV2(in);
                // The loft's own screen.
                case S2C_OPEN_LOFT -> openLoft(readLoft(in));
                case S2C_LOFT_UPDATE -> updateLoft(readLoft(in));
                case S2C_SHOULDER -> shoulder(in);
                case S2C_TOAST -> {
                    String text = in.readUTF();
                    class_310 mc = class_310.method_1551();
                    // Skipped when field_1705 is null or the text is empty.
                    if (mc.field_1705 != null && !text.isEmpty()) {
                        mc.field_1705.method_1758(class_2561.method_43470(text), false);
                    }
                }
                default -> {}
            }
        } catch (IOException ignored) {
            // Truncated payload: ignore.
        }
    }

    /** v1 map: no entry flags, no breed header. */
    private static void openMapV1(DataInputStream in) throws IOException {
        // v1 layout: a long session id, an int count, then count short entries.
        long sessionId = in.readLong();
        int count = clampCount(in.readInt());
        List<PigeonMapScreen.Address> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(readEntry(in, false));
        // Optional trailing title string, read only if bytes remain.
        String title = in.available() > 0 ? in.readUTF() : "";
        // v1 has no breed, cargo or origin, so the header fills those with "", 0 and "".
        open(new PigeonMapScreen(sessionId, list, new PigeonMapScreen.Header(title, "", 0, "")));
    }

    /** v2 map: header with title, breed, cargo slots and origin; entries carry flags and free count. */
    private static void openMapV2(DataInputStream in) throws IOException {
        // v2 header order: long session, UTF title, UTF breed, int cargo slots, UTF origin, then
        // an int count and count full entries.
        long sessionId = in.readLong();
        String title = in.readUTF();
        String breedName = in.readUTF();
        int cargoSlots = in.readInt();
        String originName = in.readUTF();
        int count = clampCount(in.readInt());
        List<PigeonMapScreen.Address> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(readEntry(in, true));
        open(new PigeonMapScreen(sessionId, list,
                new PigeonMapScreen.Header(title, breedName, cargoSlots, originName)));
    }

    /** One address entry: the v2 layout carries the flags + free-pigeon count. */
    private static PigeonMapScreen.Address readEntry(DataInputStream in, boolean v2) throws IOException {
        // Both layouts share: long id, UTF name, UTF owner, then four ints x, z, distance and eta.
        long id = in.readLong();
        String name = in.readUTF();
        String owner = in.readUTF();
        int x = in.readInt();
        int z = in.readInt();
        int dist = in.readInt();
        int eta = in.readInt();
        int flags = 0;
        // -1 stands for the free count in v1 entries, which carry none.
        int free = -1;
        if (v2) {
            // Masked to 0–255, so a byte of 0x80 gives 128, not -128.
            flags = in.readByte() & 0xFF;
            free = in.readInt();
        }
        return new PigeonMapScreen.Address(id, name, owner, x, z, dist, eta, flags, free);
    }

    /** One OPEN_LOFT/LOFT_UPDATE payload (decoded in full, then applied). */
    private static com.daldelin.oblik.gui.LoftScreen.LoftData readLoft(DataInputStream in) throws IOException {
        // Loft order: long position key, four UTF strings, an unsigned flag byte, three ints, then
        // an unsigned pigeon count.
        long posKey = in.readLong();
        String world = in.readUTF();
        String name = in.readUTF();
        String typeId = in.readUTF();
        String owner = in.readUTF();
        int flags = in.readByte() & 0xFF;
        int slotsTotal = in.readInt();
        int slotsUsed = in.readInt();
        int capacity = in.readInt();
        // The count byte is unsigned, 0–255, and then capped: 200 becomes 64.
        int count = Math.min(in.readByte() & 0xFF, MAX_PIGEONS);
        List<com.daldelin.oblik.gui.LoftScreen.Pigeon> pigeons = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so each pigeon is read in wire order: long,
            // UTF, UTF, two unsigned bytes, int, UTF.
            pigeons.add(new com.daldelin.oblik.gui.LoftScreen.Pigeon(in.readLong(), in.readUTF(), in.readUTF(),
                    in.readByte() & 0xFF, in.readByte() & 0xFF, in.readInt(), in.readUTF()));
        }
        // List.copyOf gives the screen an unmodifiable list.
        return new com.daldelin.oblik.gui.LoftScreen.LoftData(posKey, world, name, typeId, owner, flags,
                slotsTotal, slotsUsed, capacity, List.copyOf(pigeons));
    }

    private static void openLoft(com.daldelin.oblik.gui.LoftScreen.LoftData data) {
        class_310 mc = class_310.method_1551();
        // Same loft already open: update in place, don't stack a new one.
        if (mc.field_1755 instanceof com.daldelin.oblik.gui.LoftScreen screen && screen.sameLoft(data)) {
            screen.applyUpdate(data);
            return;
        }
        // Otherwise the current screen is replaced through method_1507.
        mc.method_1507(new com.daldelin.oblik.gui.LoftScreen(data));
    }

    /** Push updates are ignored unless the player still has this loft open. */
    private static void updateLoft(com.daldelin.oblik.gui.LoftScreen.LoftData data) {
        // Unlike openLoft, this never opens a screen; an update for another or a closed loft is
        // dropped.
        if (class_310.method_1551().field_1755 instanceof com.daldelin.oblik.gui.LoftScreen screen
                && screen.sameLoft(data)) {
            screen.applyUpdate(data);
        }
    }

    /**
     * Shoulder pigeon state: a zero flag clears it, otherwise the whole card is
     * read before it is applied.
     */
    private static void shoulder(DataInputStream in) throws IOException {
        // Any nonzero flag means a pigeon is present.
        if (in.readByte() == 0) {
            PigeonShoulderState.clear();
            return;
        }
        // Arguments are read left to right in wire order; if the card is short, the read fails
        // before accept, so the previous state stays.
        PigeonShoulderState.accept(in.readUTF(), in.readUTF(), in.readInt(),
                in.readByte(), in.readUTF(), in.readInt(), in.readByte() != 0, in.readUTF());
    }

    /**
     * Negative counts become 0 and large ones become 512: -5 gives 0 and 10000 gives 512.
     */
    private static int clampCount(int count) {
        if (count < 0) return 0;
        return Math.min(count, MAX_ADDRESSES);
    }

    private static void open(PigeonMapScreen screen) {
        class_310.method_1551().method_1507(screen);
    }

    /**
     * 17 bytes: the op, then two longs.
     */
    public static void sendPickAddress(long sessionId, long loftId) {
        send(out -> {
            out.writeByte(C2S_PICK_ADDRESS);
            out.writeLong(sessionId);
            out.writeLong(loftId);
        });
    }

    public static void sendCancel(long sessionId) {
        send(out -> {
            out.writeByte(C2S_CANCEL);
            out.writeLong(sessionId);
        });
    }

    /** Whether the Pigeon Post C2S channel is open (server mod present). */
    public static boolean available() {
        class_310 mc = class_310.method_1551();
        // Same two checks that send applies before writing anything.
        return mc.method_1562() != null && ClientPlayNetworking.canSend(PigeonPayload.ID);
    }

    /** C2S 0x03 hello: announces protocol version 2. */
    public static void sendHello() {
        // Five bytes: the op and a 4-byte version.
        send(out -> {
            out.writeByte(C2S_HELLO);
            out.writeInt(VERSION);
        });
    }

    /** C2S 0x04: send the shoulder pigeon off. */
    public static void sendShoulderSend() {
        send(out -> out.writeByte(C2S_SHOULDER_SEND));
    }

    /** C2S 0x05: ask the server for the current shoulder pigeon state. */
    public static void sendShoulderQuery() {
        send(out -> out.writeByte(C2S_SHOULDER_QUERY));
    }

    /** C2S 0x06 loft actions; the text argument is cut to 32 characters. */
    public static void sendLoftTake(long pigeonId) { sendLoftAction(ACT_TAKE, pigeonId, ""); }
    public static void sendLoftNamePigeon(long pigeonId, String name) { sendLoftAction(ACT_NAME_PIGEON, pigeonId, name); }
    /**
     * Loft-level actions pass 0L, since no pigeon is involved.
     */
    public static void sendLoftNameLoft(String name) { sendLoftAction(ACT_NAME_LOFT, 0L, name); }
    public static void sendLoftTogglePublic() { sendLoftAction(ACT_TOGGLE_PUBLIC, 0L, ""); }
    public static void sendLoftOpenParcels() { sendLoftAction(ACT_OPEN_PARCELS, 0L, ""); }
    public static void sendLoftSend() { sendLoftAction(ACT_SEND, 0L, ""); }

    private static void sendLoftAction(byte action, long pigeonId, String text) {
        // A null text becomes ""; a 40-character name is cut to its first 32 characters before
        // writeUTF.
        String t = text == null ? "" : (text.length() > 32 ? text.substring(0, 32) : text);
        send(out -> {
            // Layout: op, action byte, long pigeon id, UTF text.
            out.writeByte(C2S_LOFT_ACTION);
            out.writeByte(action);
            out.writeLong(pigeonId);
            out.writeUTF(t);
        });
    }

    /**
     * Returns quietly when there is no connection or the server has not opened the channel; any
     * exception from the writer or from sending is swallowed, and nothing is sent.
     */
    private static void send(Writer writer) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc.method_1562() == null) return;
            if (!ClientPlayNetworking.canSend(PigeonPayload.ID)) return;
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            writer.write(out);
            ClientPlayNetworking.send(new PigeonPayload(bs.toByteArray()));
        } catch (Exception ignored) {
            // Never crash the client over the address-book channel.
        }
    }

    @FunctionalInterface
    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    public record PigeonPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<PigeonPayload> ID =
                new class_8710.class_9154<>(CHANNEL);
        /**
         * The encoder writes raw bytes with no prefix and the decoder takes every readable byte,
         * so the op byte is always the first byte that handle reads.
         */
        public static final class_9139<class_2540, PigeonPayload> CODEC =
                class_9139.method_56438(
                        (payload, buf) -> buf.method_52983(payload.data),
                        buf -> {
                            byte[] arr = new byte[buf.readableBytes()];
                            buf.method_52979(arr);
                            return new PigeonPayload(arr);
                        });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
