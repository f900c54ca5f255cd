/*
 * Holds the client's sense state in public static fields that packet handlers and renderers read
 * and write directly. applyGrant fills in the server grant and marks it received, and
 * setSensePlayers swaps in a new snapshot map. reset() clears everything tied to one connection.
 * loadPrefs, setMuted and savePrefs keep the muted flag in a JSON file in the Fabric config
 * directory. No field is synchronized or volatile.
 */
package com.daldelin.oblik.sense;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Клиентское состояние чутья: выдача сервера ({@code sense_grant}), снимок замеченных
 * игроков ({@code sense_data}), изоляция взгляда и сохранённые настройки игрока
 * (config/votiveoblik_sense.json, сейчас только {@code muted}).
 */
public final class SenseClientState {
    private SenseClientState() {}

    /** Один игрок из {@code sense_data}. */
    public record SensePlayerData(UUID uuid, String systemName, String orpName,
                                  double x, double y, double z,
                                  float yaw, float pitch, byte gameMode) {
        /** Game mode 3 is spectator. */
        public boolean isSpectator() { return gameMode == 3; }
    }

    // ── Выдача сервера (sense_grant) ──
    /** The server has answered the hello; the handshake retry stops on it. */
    public static boolean grantReceived = false;
    /** The player has the SENSE ability. */
    public static boolean withSense = false;
    /** Radius of the line-of-sight list while SENSE is off; 0 until the server grants. */
    public static int radiusNormal = 0;
    /** Kept from the grant as the server sent them. */
    public static int radiusSense = 0;
    /**
     * Stored from the grant and zeroed on reset; nothing in this class reads it.
     */
    public static int updateTicks = 0;

    /** SENSE is switched on (the server streams sense_data). */
    public static boolean senseEnabled = false;
    /** The panel is hidden. Saved in the prefs file — change it through {@link #setMuted}. */
    public static boolean muted = false;
    /**
     * Cleared by reset, unlike muted, so this flag lasts for one connection only.
     */
    public static boolean mutedHintShownThisSession = false;
    /** Only this player is shown while set. */
    public static UUID isolatedUuid = null;

    /**
     * Always replaced whole and never changed in place here; the caller's map is stored as it is,
     * not copied.
     */
    private static Map<UUID, SensePlayerData> sensePlayers = Collections.emptyMap();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** What the prefs file holds. */
    private static final class Prefs {
        /**
         * The field name is the JSON key Gson reads and writes, so renaming it would leave a
         * stored value unread.
         */
        boolean muted;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("votiveoblik_sense.json");
    }

    public static void applyGrant(boolean withSense, int radiusNormal, int radiusSense, int updateTicks) {
        SenseClientState.withSense = withSense;
        SenseClientState.radiusNormal = radiusNormal;
        SenseClientState.radiusSense = radiusSense;
        SenseClientState.updateTicks = updateTicks;
        // Set whatever the values are, so a grant carrying all zeros still counts as received.
        grantReceived = true;
    }

    /** Never null. */
    public static Map<UUID, SensePlayerData> getSensePlayers() {
        return sensePlayers;
    }

    public static void setSensePlayers(Map<UUID, SensePlayerData> players) {
        // A null map becomes the shared empty map, which keeps getSensePlayers from ever returning
        // null.
        sensePlayers = players == null ? Collections.emptyMap() : players;
    }

    public static void setMuted(boolean value) {
        // An unchanged value returns before saving, so repeated calls with the same state do not
        // rewrite the file.
        if (muted == value) return;
        muted = value;
        savePrefs();
    }

    /**
     * Сброс при отключении от сервера. Settings from the prefs file stay; the grant, SENSE, the
     * snapshot and the isolation belong to one connection, and grantReceived must go back to
     * false so the next join retries the handshake.
     */
    public static void reset() {
        // muted is not touched here; its value comes from the prefs file.
        grantReceived = false;
        withSense = false;
        radiusNormal = 0;
        radiusSense = 0;
        updateTicks = 0;
        senseEnabled = false;
        mutedHintShownThisSession = false;
        isolatedUuid = null;
        sensePlayers = Collections.emptyMap();
    }

    public static void loadPrefs() {
        Path p = file();
        // Without a file muted keeps its current value, which is false on first start.
        if (!Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            Prefs prefs = GSON.fromJson(r, Prefs.class);
            // Gson returns null for an empty file, and then muted is left unchanged.
            if (prefs != null) muted = prefs.muted;
        } catch (Exception e) {
            // Повреждённый файл не должен ронять клиент — остаются значения по умолчанию.
        }
    }

    private static void savePrefs() {
        Path p = file();
        Prefs prefs = new Prefs();
        prefs.muted = muted;
        try {
            // The parent is the config directory, created here if it does not exist yet.
            Files.createDirectories(p.getParent());
            // Written to .tmp first and moved over, so a failed write leaves the old file as it was.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(prefs, w);
            }
            // REPLACE_EXISTING lets the move overwrite the previous prefs file.
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Не критично: настройка останется в памяти до выхода
        }
    }
}
