/*
 * Client copy of the player's spells plus the sending side: read parses spells_data into a new
 * ordered map and publishes it with a single volatile write, so readers see either the old map or
 * the new one whole. request and cast only pass on to OblikPackets; the server's answer comes back
 * through applyResult. reset returns all three fields to their start values on disconnect.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.network.OblikPackets;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Умения (заклинания) игрока с сервера и их применение.
 * {@code spells_data}: int count, count × (UTF id, UTF name).
 */
public final class SpellClientState {

    /** id → отображаемое имя, в порядке сервера. */
    public static volatile Map<String, String> spells = Collections.emptyMap();
    public static volatile boolean hasData = false;
    /** Последний ответ сервера на применение ({@code spell_result}). */
    public static volatile String lastResult = "";

    private SpellClientState() {}

    /** {@code spells_data}: список целиком заменяет прежний. */
    public static void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        // Bounds the count the same way BodyEditorState bounds its presets, so a corrupt counter
        // can't loop unboundedly.
        if (count < 0 || count > 256) throw new IOException("spells_data: битый счётчик умений " + count);
        Map<String, String> list = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String id = in.readUTF();
            String name = in.readUTF();
            // A repeated id keeps its first position and takes the later name.
            list.put(id, name);
        }
        // Assigned only after the whole list is read, so an IOException part way through leaves
        // the previous spells in place.
        spells = Collections.unmodifiableMap(list);
        // Written after spells, so a thread that reads hasData as true also sees the new map.
        hasData = true;
    }

    /** {@code spell_result}: умение и сообщение сервера. */
    public static void applyResult(String spellId, String message) {
        // Example: spell "a" with message "b" gives "a: b"; each result replaces the previous one.
        lastResult = spellId + ": " + message;
    }

    public static void request() {
        OblikPackets.requestSpells();
    }

    public static void cast(String spellId) {
        OblikPackets.sendSpellCast(spellId);
    }

    /** Отключение от сервера: данные сессии сбрасываются. */
    public static void reset() {
        spells = Collections.emptyMap();
        hasData = false;
        lastResult = "";
    }
}
