/*
 * Wraps the test runner's Main so that tests can start one shared client, feed it server packets
 * and read what it did. start() boots the client once, and every other helper calls it first. The
 * events Main records are read through events(), sent(), frameTexts() and clickText(), and clear()
 * empties that log between steps. s2c and s2cOn build payloads with bytes(), hand them to
 * ClientPlayNetworking.receive, and then run the queued client tasks.
 */
package com.daldelin.oblik;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/** Starts the client and the mod once per test JVM, as the runner does, and talks to it as the server would. */
public final class TestClient {
    public static final UUID SELF = UUID.fromString("00000000-0000-0000-0000-0000000000aa");
    private static class_310 client;

    private TestClient() { }

    /**
     * synchronized together with the null check, so two callers can never start two clients.
     */
    public static synchronized class_310 start() {
        if (client == null) {
            Main.print = false;
            // The client is started with SELF as its uuid, which lets tests refer to the local
            // player by that id.
            client = Main.start(new File("test-run"), "Tester", SELF, 1708, 960, 2);
        }
        return client;
    }

    /** Clears the recorded events (sent payloads, screens, texts). */
    public static void clear() { Main.EVENTS.clear(); }

    public static List<String> events() { return List.copyOf(Main.EVENTS); }

    /**
     * Payloads sent since the last clear(), as the runner prints them, less the map poller's requests
     * ({@code map_req_*}): its own thread sends them on its schedule whenever the Oblik window is open.
     */
    public static List<String> sent() {
        return events().stream().filter(e -> e.startsWith("C2S ") && !e.contains(" map_req_")).toList();
    }

    public static void command(String... lines) {
        start();
        // Commands run one after another in the order given.
        for (String line : lines) Main.command(line);
    }

    /** A server packet on votiveoblik:data: the type string, then the fields written in order. */
    public static void s2c(String type, Object... fields) { s2cOn("votiveoblik:data", bytes(type, fields)); }

    public static void s2cOn(String channel, byte[] bytes) {
        start();
        ClientPlayNetworking.receive(class_2960.method_12829(channel), bytes);
        // Running the queued tasks makes the packet's effects visible as soon as s2cOn returns,
        // which is when the tests assert.
        client.runTasks();
    }

    /** DataOutput encoding: String as UTF, Integer, Long, Boolean, Byte, Short, Float, Double, byte[] raw. */
    public static byte[] bytes(String type, Object... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // A null type writes no type string, which is how SubscriptionTest builds field-only
            // hex.
            if (type != null) out.writeUTF(type);
            for (Object f : fields) {
                // The boxed type decides the encoding, so 5 writes four bytes and 5L writes eight;
                // an unsupported type, or null, throws IllegalArgumentException.
                if (f instanceof String s) out.writeUTF(s);
                else if (f instanceof Integer i) out.writeInt(i);
                else if (f instanceof Long l) out.writeLong(l);
                else if (f instanceof Boolean b) out.writeBoolean(b);
                else if (f instanceof Byte b) out.writeByte(b);
                else if (f instanceof Short s) out.writeShort(s);
                else if (f instanceof Float fl) out.writeFloat(fl);
                else if (f instanceof Double d) out.writeDouble(d);
                else if (f instanceof byte[] raw) out.write(raw);
                else throw new IllegalArgumentException("field " + f);
            }
        } catch (IOException e) {
            // The checked exception is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Texts drawn by one frame of the open screen and the HUD. */
    public static List<String> frameTexts() {
        clear();
        command("frame");
        // Events read "text <x> <y> <string>"; splitting into at most four parts keeps any spaces
        // inside the drawn string.
        return events().stream().filter(e -> e.startsWith("text ")).map(e -> e.split(" ", 4)[3]).toList();
    }

    /** Clicks one pixel into the first place where a frame draws the text. */
    public static void clickText(String text) {
        clear();
        command("frame");
        for (String e : events()) {
            String[] p = e.split(" ", 4);
            if (p[0].equals("text") && p[3].equals(text)) {
                clear();
                // Text drawn at 40 60 gives "click 41 61".
                command("click " + (Integer.parseInt(p[1]) + 1) + " " + (Integer.parseInt(p[2]) + 1));
                return;
            }
        }
        // Fails the test when no frame event names the text, instead of clicking nothing.
        throw new AssertionError("not drawn: " + text);
    }
}
