/*
 * Client end of the companion channel. Outgoing requests are written with DataOutputStream into
 * one opaque byte payload, and incoming payloads are decoded on the client thread into the static
 * State or into pet screens. HELLO with the protocol version goes out once the server lists the
 * channel, and join or disconnect resets the cached state. Opening the menu spans two steps:
 * requestOpen records the current screen and sends OPEN, and handle opens the menu when a snapshot
 * with its open flag arrives while that screen is still shown.
 */
package com.daldelin.oblik.network;

import com.daldelin.oblik.gui.PetActionMenu;
import com.daldelin.oblik.gui.PetsScreen;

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
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Клиентская сторона канала {@code votivecompanions}. Открытие меню двухфазное:
 * {@link #requestOpen} шлёт серверу 0x02, а меню открывается, когда сервер
 * ответит снимком 0x02 с флагом открытия. Payload собран вручную.
 */
public final class CompanionsNet {

    public static final class_2960 CHANNEL = class_2960.method_60655("votivecompanions", "main");

    private static final int VERSION = 1;
    // клиент → сервер
    private static final byte C2S_HELLO = 0x01;   // [i version]
    private static final byte C2S_OPEN = 0x02;    // []
    private static final byte C2S_ACTION = 0x03;  // [utf petId][b action][b slot]
    private static final byte C2S_MOUNT = 0x04;   // [utf id][b what]
    private static final byte C2S_RENAME = 0x05;  // [utf id][utf name]
    // сервер → клиент
    private static final byte S2C_STATUS = 0x01;  // [b hasPets][b partySize]
    private static final byte S2C_SNAPSHOT = 0x02;// [b open][b partySize][sh count]{pets}[sh mountCount]{mounts}
    private static final byte S2C_CARD = 0x03;    // карточка питомца

    public static final byte ACT_WITH = 1;
    public static final byte ACT_HOME = 2;
    public static final byte ACT_WAIT = 3;
    public static final byte ACT_SETHOME = 4;
    public static final byte ACT_NONE = 5;
    public static final byte ACT_ARMS = 6;
    public static final byte ACT_SHOULDER = 7;
    public static final byte ACT_PET = 8;
    public static final byte ACT_DROP = 9;
    public static final byte ACT_ROAM = 10;
    /** Биты поля {@code flags} карточки (S2C_CARD). */
    public static final int CARD_OWNER = 0x01;
    public static final int CARD_ARMS = 0x02;
    public static final int CARD_SHOULDER = 0x04;
    public static final int CARD_ON_ME = 0x08;
    public static final int CARD_ON_OTHER = 0x10;
    public static final int CARD_HANDS_BUSY = 0x20;
    public static final int CARD_HOME = 0x40;
    public static final int CARD_SETHOME = 0x80;
    /**
     * 0x100 does not fit in a byte, which is why a card carries its flags as a short.
     */
    public static final int CARD_PARTY_FULL = 0x100;

    /** Вид строки в списке транспорта: поездка / повозка / компаньон. */
    public static final int KIND_RIDE = 0;
    public static final int KIND_CART = 1;
    public static final int KIND_COMPANION = 2;

    private CompanionsNet() {
    }

    /**
     * Both directions share one payload type and codec, registered before the receiver and channel
     * listeners that use it.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(CompanionsPayload.ID, CompanionsPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CompanionsPayload.ID, CompanionsPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(CompanionsPayload.ID,
                (payload, context) -> {
                    byte[] bytes = payload.data();
                    // The byte array is captured here, and decoding is deferred to the client
                    // thread, where handle touches screens and State.
                    context.client().execute(() -> handle(bytes));
                });

        C2SPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
            // HELLO is sent only when the server's registered channels include this one; send also
            // checks canSend.
            if (!channels.contains(CompanionsPayload.ID.comp_2242())) return;
            client.execute(() -> send(out -> {
                out.writeByte(C2S_HELLO);
                out.writeInt(VERSION);
            }));
        });

        // State is cleared on both join and disconnect, so no snapshot cached from a previous
        // connection carries over.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> c.execute(CompanionsNet::reset));
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(CompanionsNet::reset));
    }

    private static void reset() {
        // State.clear leaves partySize and canHomeHere at their last received values; only the
        // lists, hasPets and version change.
        State.clear();
        openPending = false;
        openFrom = null;
    }

    public static boolean available() {
        class_310 mc = class_310.method_1551();
        // False when not connected or when the server has not accepted the channel; every send is
        // skipped in that case.
        return mc.method_1562() != null && ClientPlayNetworking.canSend(CompanionsPayload.ID);
    }

    /**
     * Просит сервер прислать свежий снимок и помечает: открыть меню, когда он
     * придёт, если к тому времени открыт всё ещё экран {@code from}.
     */
    public static void requestOpen(class_437 from) {
        // openPending is set even if send then returns early. It stays set until a snapshot with
        // open set arrives while no PetsScreen is shown, or until reset.
        openFrom = from;
        openPending = true;
        send(out -> out.writeByte(C2S_OPEN));
    }

    /** Действие с питомцем. */
    public static void act(String petId, byte action, int slot) {
        send(out -> {
            out.writeByte(C2S_ACTION);
            out.writeUTF(petId);
            out.writeByte(action);
            // writeByte keeps only the low 8 bits, so slot 300 would arrive as 44.
            out.writeByte(slot);
        });
    }

    /** Переименовать питомца. */
    public static void rename(String petId, String name) {
        send(out -> {
            out.writeByte(C2S_RENAME);
            out.writeUTF(petId);
            // writeUTF throws for strings over 65535 encoded bytes; send catches that IOException
            // and logs it.
            out.writeUTF(name);
        });
    }

    /** what: 1 при {@code call}, иначе 0; 2 — доступ к повозке ({@link #carriageAccess}). */
    public static void mount(String id, boolean call) {
        mount(id, call ? 1 : 0);
    }

    public static void carriageAccess(String id) {
        mount(id, 2);
    }

    private static void mount(String id, int what) {
        send(out -> {
            out.writeByte(C2S_MOUNT);
            out.writeUTF(id);
            out.writeByte(what);
        });
    }

    private static void handle(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            byte op = in.readByte();
            if (op == S2C_STATUS) {
                State.hasPets = in.readByte() != 0;
                // partySize comes as a signed byte, so values above 127 read as negative.
                State.partySize = in.readByte();
                State.version++;
            } else if (op == S2C_SNAPSHOT) {
                boolean open = in.readByte() != 0;
                State.partySize = in.readByte();
                // Counts are capped at 256 pets and 64 mount rows before the arrays are sized.
                int n = Math.min(in.readShort(), 256);
                List<Pet> pets = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Field order must match the server: four strings, then kind, mode and slot
                    // bytes, then three strings, then a roam byte.
                    pets.add(new Pet(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readByte(), in.readByte(), in.readByte(), in.readUTF(),
                            in.readUTF(), in.readUTF(), in.readByte() != 0));
                }
                int m = Math.min(in.readShort(), 64);
                String[] ids = new String[m];
                String[] titles = new String[m];
                boolean[] on = new boolean[m];
                for (int i = 0; i < m; i++) {
                    ids[i] = in.readUTF();
                    titles[i] = in.readUTF();
                    on[i] = in.readByte() != 0;
                }
                // Short-circuit: with no bytes left the flag defaults to true and readByte is
                // never called.
                State.canHomeHere = in.available() <= 0 || in.readByte() != 0;
                // Вид каждой строки: [sh count]{b kind}. Если блока нет — по
                // наличию префикса carriage:.
                int[] kinds = new int[m];
                for (int i = 0; i < m; i++) {
                    // Default kind before the optional block: an id like carriage:x becomes
                    // KIND_CART, and anything else becomes KIND_RIDE.
                    kinds[i] = ids[i].startsWith("carriage:") ? KIND_CART : KIND_RIDE;
                }
                // The optional block needs at least two bytes for its count. Entries past m are
                // read and dropped: with m = 2 and k = 3, three bytes are read and two are kept.
                // The loop also stops early if the stream runs out.
                if (in.available() >= 2) {
                    int k = in.readShort();
                    for (int i = 0; i < k && in.available() > 0; i++) {
                        int v = in.readByte();
                        if (i < m) kinds[i] = v;
                    }
                }
                // Флаги каждой строки: [sh count]{b flags}, бит 0 — на плече.
                // Если блока нет — false.
                boolean[] shoulder = new boolean[m];
                if (in.available() >= 2) {
                    int k = in.readShort();
                    for (int i = 0; i < k && in.available() > 0; i++) {
                        int v = in.readByte();
                        // Only bit 0 of each flags byte is used; rows missing from the block keep
                        // false.
                        if (i < m) shoulder[i] = (v & 1) != 0;
                    }
                }
                List<Mount> mounts = new ArrayList<>(m);
                for (int i = 0; i < m; i++) {
                    mounts.add(new Mount(ids[i], titles[i], on[i], kinds[i], shoulder[i]));
                }
                // The lists are replaced with immutable copies only after the whole snapshot
                // parses, so a truncated snapshot keeps the previous lists. partySize and
                // canHomeHere, set earlier, keep their new values.
                State.pets = List.copyOf(pets);
                State.mounts = List.copyOf(mounts);
                // hasPets is derived here from both lists and overrides whatever a STATUS packet
                // set.
                State.hasPets = !pets.isEmpty() || !mounts.isEmpty();
                // version rises on every STATUS, SNAPSHOT and clear, and is never reset, so a
                // reader can detect new data by comparing it.
                State.version++;

                class_310 mc = class_310.method_1551();
                // An open PetsScreen is refreshed whatever the open flag says, and openPending is
                // left unchanged in this branch.
                if (mc.field_1755 instanceof PetsScreen screen) {
                    // Уже открыто — перерисовать.
                    screen.refresh();
                } else if (open && openPending) {
                    // Ответ на запрос открытия: открываем меню, только если
                    // экран с момента запроса не сменился.
                    openPending = false;
                    // Reference comparison: the menu opens only if the exact screen passed to
                    // requestOpen is still current, or still no screen if the request was made
                    // with null. Either way the pending request is consumed.
                    if (mc.field_1755 == openFrom) {
                        mc.method_1507(new PetsScreen(openFrom));
                    }
                    openFrom = null;
                } else if (open && mc.field_1755 == null) {
                    // Снимок с флагом открытия без запроса — открываем, если экрана нет.
                    mc.method_1507(new PetsScreen(null));
                }
            } else if (op == S2C_CARD) {
                // Карточка питомца → меню действий.
                Card c = new Card(in.readUTF(), in.readUTF(), in.readUTF(),
                        in.readByte(), in.readByte(), in.readShort(),
                        in.readUTF(), in.readUTF(),
                        in.readDouble(), in.readDouble(), in.readDouble());
                // The menu opens only when no screen is shown or a PetActionMenu is already shown,
                // which it then replaces.
                class_310 mc = class_310.method_1551();
                if (mc.field_1755 == null || mc.field_1755 instanceof PetActionMenu) {
                    mc.method_1507(new PetActionMenu(c));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Covers truncated packets (EOFException) and runtime errors such as a negative count
            // reaching an array or list size. The packet is dropped after logging.
            System.out.println("[DaldelinOblik] пакет питомцев не разобран: " + e);
        }
    }

    private static void send(Writer w) {
        if (!available()) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
            w.write(new DataOutputStream(bytes));
            ClientPlayNetworking.send(new CompanionsPayload(bytes.toByteArray()));
        } catch (IOException | IllegalStateException e) {
            // Encoding failures and IllegalStateException from sending are logged; the message is
            // lost, not retried.
            System.out.println("[DaldelinOblik] питомцы: не отправлено " + e);
        }
    }

    /** Карточка питомца из S2C_CARD. */
    public record Card(String id, String name, String title, int kind, int mode, int flags,
                       String home, String here, double x, double y, double z) {
    }

    /** Питомец из снимка. */
    public record Pet(String id, String name, String breed, String title, int kind, int mode,
                      int slot, String state, String home, String hint, boolean roam) {
    }

    /**
     * Строка списка транспорта из снимка. {@code kind} — один из KIND_*;
     * {@code shoulder} — бит 0 из блока флагов строки.
     */
    public record Mount(String id, String title, boolean active, int kind, boolean shoulder) {
        /**
         * True only for KIND_COMPANION; rows given their kind by the id prefix are never
         * companions.
         */
        public boolean companion() { return kind == KIND_COMPANION; }
    }

    /** Последнее полученное от сервера состояние. */
    public static final class State {
        public static boolean hasPets = false;
        /**
         * The initial value 3 holds until the first STATUS or SNAPSHOT arrives, and clear does not
         * restore it.
         */
        public static int partySize = 3;
        public static List<Pet> pets = List.of();
        public static List<Mount> mounts = List.of();
        /** Флаг из снимка; true, если сервер его не прислал. */
        public static boolean canHomeHere = true;
        public static long version = 0L;

        static void clear() {
            hasPets = false;
            pets = List.of();
            mounts = List.of();
            version++;
        }
    }

    /** Ждём снимок, чтобы открыть меню. */
    private static boolean openPending = false;
    /** Экран, с которого запрошено открытие меню. */
    private static class_437 openFrom = null;

    /**
     * Lets callers write a message body as a lambda that may throw IOException, which send
     * catches.
     */
    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    public record CompanionsPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<CompanionsPayload> ID =
                new class_8710.class_9154<>(CHANNEL);
        public static final class_9139<class_2540, CompanionsPayload> CODEC =
                class_9139.method_56438((payload, buf) -> buf.method_52983(payload.data),
                        buf -> {
                            // The decoder takes every remaining readable byte as the payload, so
                            // the message has no length prefix of its own.
                            byte[] arr = new byte[buf.readableBytes()];
                            buf.method_52979(arr);
                            return new CompanionsPayload(arr);
                        });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
