// Stand-in for Minecraft 1.21.1 (client.main.Main): the runner. It plays the game's part and no more:
// starts the client, loads the mod through its fabric.mod.json entrypoints, then reads commands from
// standard input (one a line) and prints what happens, one event a line. See README.md.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;
import org.joml.Matrix4f;
import org.joml.Vector4f;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Main {
    /** Every event line, in order; tests read and clear it. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    /** Whether events are also printed to standard output (the runner's default). */
    public static boolean print = true;
    private static final Set<Integer> KEYS_DOWN = new HashSet<>();
    private static final List<class_2960> SERVER_CHANNELS = new ArrayList<>();
    private static class_310 client;
    private static double mouseX, mouseY;

    public static void emit(String line) {
        EVENTS.add(line);
        if (print) System.out.println(line);
    }

    /** A point of the GUI through the matrix, rounded to whole pixels: "x y". */
    private static String at(Matrix4f matrix, float x, float y) {
        Vector4f p = matrix.transform(new Vector4f(x, y, 0, 1));
        return Math.round(p.x) + " " + Math.round(p.y);
    }

    public static void drawText(Matrix4f matrix, float x, float y, String text) {
        emit("text " + at(matrix, x, y) + " " + class_124.method_539(text));
    }

    public static void drawFill(Matrix4f matrix, int x1, int y1, int x2, int y2, int color) {
        emit("fill " + at(matrix, x1, y1) + " " + at(matrix, x2, y2) + " " + String.format("%08x", color));
    }

    public static void drawItem(Matrix4f matrix, int x, int y, class_1799 stack) {
        emit("item " + at(matrix, x, y) + " " + class_7923.field_41178.method_10221(stack.method_7909()) + " x" + stack.method_7947());
    }

    public static boolean isKeyDown(int keyCode) { return KEYS_DOWN.contains(keyCode); }

    public static List<class_2960> serverChannels() { return SERVER_CHANNELS; }

    /** A payload the mod sends: printed with its channel; votiveoblik:data shows its type string, then the rest in hex. */
    public static void sent(class_2960 channel, byte[] bytes) {
        String body = HexFormat.of().formatHex(bytes);
        if (channel.toString().equals("votiveoblik:data")) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                String type = in.readUTF();
                body = type + " " + HexFormat.of().formatHex(in.readAllBytes());
            } catch (IOException ignored) {
            }
        }
        emit(("C2S " + channel + " " + body).trim());
    }

    /** Starts the client and the mod, joins a world as the given player, as the game does. */
    public static class_310 start(File runDir, String username, UUID uuid, int width, int height, int guiScale) {
        runDir.mkdirs();
        FabricLoader.getInstance().setGameDir(runDir.toPath());
        client = new class_310(runDir, width, height);
        client.field_1690.method_42474().method_41748(guiScale);
        client.joinWorld(new GameProfile(uuid, username));
        // Mod entrypoints run here after the client has joined a world; under Fabric they run
        // while the client is being built, before any world exists.
        for (ModInitializer m : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) m.onInitialize();
        for (ClientModInitializer m : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) m.onInitializeClient();
        ResourceManagerHelper.get(class_3264.field_14188).reload(client.method_1478());
        PacketSender sender = ClientPlayNetworking::send;
        class_634 handler = client.method_1562();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender, client);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(client.field_1724, client.field_1687);
        SERVER_CHANNELS.clear();
        SERVER_CHANNELS.addAll(new java.util.TreeSet<>(PayloadTypeRegistry.playC2S().ids())); // the server takes every channel the mod registered
        C2SPlayChannelEvents.REGISTER.invoker().onChannelRegister(handler, sender, client, List.copyOf(SERVER_CHANNELS));
        client.runTasks();
        return client;
    }

    public static void main(String[] args) throws IOException {
        String username = "Player";
        UUID uuid = null;
        File runDir = new File("run");
        // These defaults are 1708 by 960 at GUI scale 2; the game's own window defaults are 854 by
        // 480.
        int width = 1708, height = 960, guiScale = 2;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--username" -> username = args[i + 1];
                case "--uuid" -> uuid = UUID.fromString(args[i + 1]);
                case "--gameDir" -> runDir = new File(args[i + 1]);
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                case "--guiScale" -> guiScale = Integer.parseInt(args[i + 1]);
                default -> { }
            }
        }
        if (uuid == null) uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        start(runDir, username, uuid, width, height, guiScale);
        emit("ready " + username + " " + uuid);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; client.isRunning() && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                command(line);
            } catch (RuntimeException e) {
                emit("error " + line + ": " + e);
            }
        }
        if (System.getProperty("votiveoblik.autotest") != null) {
            for (int i = 0; i < 72000 && client.isRunning(); i++) tick();
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        client.runTasks();
        emit("disconnect");
        System.exit(0);
    }

    /** One command line of a session. */
    public static void command(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "s2c" -> {
                class_2960 id = class_2960.method_12829(w[1]);
                if (!ClientPlayNetworking.receive(id, encode(w, 2))) emit("no receiver for " + id);
            }
            case "key" -> key(keyCode(w[1]));
            case "bind" -> { // as the Controls screen: set the binding's key, then rebuild the key map
                class_304 binding = class_304.byId(w[1]);
                binding.method_1422(class_3675.method_15985(keyCode(w[2]), 0));
                class_304.method_1426();
                emit("bind " + w[1] + " " + binding.method_1428());
            }
            case "type" -> {
                for (char c : line.substring(line.indexOf(' ') + 1).toCharArray()) {
                    if (client.field_1755 != null) client.field_1755.method_25400(c, 0);
                }
            }
            case "click" -> click(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 && w[3].equals("right") ? 1 : 0);
            case "drag" -> drag(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                    w.length > 5 && w[5].equals("right") ? 1 : 0);
            case "scroll" -> {
                moveMouse(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                if (client.field_1755 != null) client.field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(w[3]));
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n && client.isRunning(); i++) tick();
            }
            case "frame" -> frame();
            case "player" -> addPlayer(w[1], UUID.fromString(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
            case "leave" -> { // the reverse of player: out of the world and the player list, then ENTITY_UNLOAD
                class_1297 other = findPlayer(w[1]);
                client.field_1687.removeEntity(other);
                client.method_1562().removePlayer(other.method_5667());
                ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(other, client.field_1687);
                emit("leave " + w[1]);
            }
            case "hand" -> {
                class_1792 item = class_7923.field_41178.method_10223(class_2960.method_12829(w[1]));
                class_1661 inv = client.field_1724.method_31548();
                class_1799 stack = new class_1799(item, w.length > 2 ? Integer.parseInt(w[2]) : 1);
                class_2487 customData = new class_2487();
                for (int i = 3; i < w.length; i++) {
                    String[] pair = w[i].split("=", 2);
                    customData.method_10582(pair[0], pair[1]);
                }
                if (w.length > 3) stack.method_57379(class_9334.field_49628, class_9279.method_57456(customData));
                inv.field_7547.set(inv.field_7545, stack);
                emit("hand " + inv.method_7391());
            }
            case "use-entity" -> {
                class_1297 target = findPlayer(w[1]);
                client.field_1724.method_5660(w.length > 2 && w[2].equals("sneak"));
                // Only the main hand is tried here, and the hit is built from the target alone;
                // the game tries the main hand, then the off hand, and aims by the crosshair.
                class_1269 r = UseEntityCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, target, new class_3966(target));
                client.field_1724.method_5660(false);
                emit("use-entity " + w[1] + " -> " + r);
            }
            case "use-item" -> emit("use-item -> " + UseItemCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808).method_5467());
            case "use-block" -> {
                // The hit is at the player's own position here; the game takes the block under the
                // crosshair.
                class_3965 hit = new class_3965(client.field_1724.method_19538());
                emit("use-block -> " + UseBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, hit));
            }
            default -> emit("unknown command " + w[0]);
        }
        client.runTasks();
    }

    private static byte[] encode(String[] w, int from) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = from; i < w.length; i++) {
                int c = w[i].indexOf(':');
                String type = w[i].substring(0, c), v = w[i].substring(c + 1);
                switch (type) {
                    case "utf" -> out.writeUTF(v.replace("\\s", " "));
                    case "int" -> out.writeInt(Integer.parseInt(v));
                    case "long" -> out.writeLong(Long.parseLong(v));
                    case "short" -> out.writeShort(Short.parseShort(v));
                    case "byte" -> out.writeByte(Byte.parseByte(v));
                    case "bool" -> out.writeBoolean(Boolean.parseBoolean(v));
                    case "float" -> out.writeFloat(Float.parseFloat(v));
                    case "double" -> out.writeDouble(Double.parseDouble(v));
                    case "hex" -> out.write(HexFormat.of().parseHex(v));
                    case "raw" -> out.write(v.replace("\\s", " ").getBytes(StandardCharsets.UTF_8));
                    default -> throw new IllegalArgumentException("unknown field type " + type);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static int keyCode(String name) {
        if (name.matches("-?\\d+")) return Integer.parseInt(name);
        String n = name.toLowerCase().replaceFirst("^glfw_key_", "");
        if (n.equals("kp_enter")) n = "keypad.enter";
        int code = class_3675.codeOf(n.replace('_', '.'));
        if (code < 0) throw new IllegalArgumentException("unknown key " + name);
        return code;
    }

    /**
     * A key press: to the open screen, with the modifier bits of the keys already down (Shift 1, Ctrl 2, Alt 4),
     * else to the key bindings. It stays down until the next tick has run.
     */
    public static void key(int code) {
        // Modifier bits come only from keys pressed since the last tick, because every tick
        // releases them, and the scan code is always 0; the game gets both from the platform with
        // each event.
        int modifiers = (isKeyDown(340) || isKeyDown(344) ? 1 : 0) | (isKeyDown(341) || isKeyDown(345) ? 2 : 0)
                | (isKeyDown(342) || isKeyDown(346) ? 4 : 0);
        KEYS_DOWN.add(code);
        if (client.field_1755 != null) {
            client.field_1755.method_25404(code, 0, modifiers);
        } else {
            class_3675.class_306 key = class_3675.method_15985(code, 0);
            class_304.setKeyPressed(key, true);
            class_304.onKeyPressed(key);
        }
    }

    private static void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        double scale = client.method_22683().method_4495();
        client.field_1729.moveTo(x * scale, y * scale);
    }

    /** A click at scaled GUI coordinates: to the open screen, else to the key bindings on that button. */
    public static void click(double x, double y, int button) {
        moveMouse(x, y);
        if (client.field_1755 != null) {
            client.field_1755.method_25402(x, y, button);
            // Press and release arrive together here, and the release comes only if the press left
            // a screen open; in the game they are separate input events with time between them.
            if (client.field_1755 != null) client.field_1755.method_25406(x, y, button);
        } else {
            class_3675.class_306 key = class_3675.fromMouse(button);
            // Only the press count goes up here; the game also marks the button as held until its
            // release event.
            class_304.onKeyPressed(key);
        }
    }

    /** A drag at scaled GUI coordinates: press at the first point, move to the second in steps of at most 4 pixels, release there. */
    public static void drag(double x1, double y1, double x2, double y2, int button) {
        moveMouse(x1, y1);
        if (client.field_1755 != null) client.field_1755.method_25402(x1, y1, button);
        int steps = (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4);
        for (int i = 1; i <= steps; i++) {
            double fromX = mouseX, fromY = mouseY;
            moveMouse(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            if (client.field_1755 != null) client.field_1755.method_25403(mouseX, mouseY, button, mouseX - fromX, mouseY - fromY);
        }
        if (client.field_1755 != null) client.field_1755.method_25406(x2, y2, button);
    }

    /** One client tick, as the game runs it. */
    public static void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        if (client.field_1755 == null && client.field_1724 != null) {
            while (client.field_1690.field_1822.method_1436()) client.method_1507(new class_490(client.field_1724));
        }
        if (client.field_1755 != null) client.field_1755.method_25393();
        client.field_1687.tickTime();
        for (class_1297 e : client.field_1687.method_18112()) e.method_5773();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runTasks();
        // Every key is released after each tick here; in the game a key stays down until its
        // release event arrives.
        for (int code : KEYS_DOWN) class_304.setKeyPressed(class_3675.method_15985(code, 0), false);
        KEYS_DOWN.clear();
    }

    /** Draws the world (its AFTER_ENTITIES event, seen from the local player's eyes), then the HUD and the open screen, once. */
    public static void frame() {
        class_1041 window = client.method_22683();
        // The field of view is fixed at 70 degrees and the far plane at 1000 here; the game takes
        // them from its options and view distance.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), window.method_4489() / (float) window.method_4506(), 0.05F, 1000F);
        class_4587 matrices = new class_4587();
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext() {
            @Override public Matrix4f projectionMatrix() { return projection; }
            @Override public class_4587 matrixStack() { return matrices; }
            @Override public class_9779 tickCounter() { return client.method_60646(); }
            @Override public class_4184 camera() { return client.field_1773.method_19418(); }
        });
        class_332 ctx = new class_332(client, client.method_22940().method_23000());
        HudRenderCallback.EVENT.invoker().onHudRender(ctx, client.method_60646());
        if (client.field_1755 != null) client.field_1755.method_25394(ctx, (int) mouseX, (int) mouseY, 1.0F);
        ctx.method_51452();
        client.runTasks();
    }

    public static class_745 addPlayer(String name, UUID uuid, double x, double y, double z) {
        class_745 other = new class_745(client.field_1687, new GameProfile(uuid, name));
        other.method_5814(x, y, z);
        client.method_1562().addPlayer(other.method_7334());
        client.field_1687.addEntity(other);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(other, client.field_1687);
        emit("player " + name + " " + uuid);
        return other;
    }

    private static class_1297 findPlayer(String name) {
        for (class_742 p : client.field_1687.method_18456()) if (p.method_7334().getName().equals(name)) return p;
        throw new IllegalArgumentException("no player named " + name);
    }
}
