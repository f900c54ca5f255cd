/*
 * Keeps the client's state for one body-editor session in static fields: limits and presets sent
 * by the server, a snapshot of the starting values and a working draft of N values (height, then
 * 18 part scales), undo and redo stacks, send status and view settings. read parses the open
 * packet, fills original and values, clears history and opens the screen. set, loadAll, undo and
 * redo change the draft and pass it on to BodyPreview. applyResult turns the sent values into the
 * new original on success. end and reset close the session.
 */
package com.daldelin.oblik.body;

import com.daldelin.oblik.gui.BodyEditorScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_310;

/**
 * Разобранный «снимок» открытого сервером редактора и его черновик.
 */
public final class BodyEditorState {

    /** 1 (рост, см) + 6 частей × 3 оси. */
    public static final int N = 19;


    private BodyEditorState() {}

    // — данные сервера
    public static float minCm = 85, maxCm = 255;
    /**
     * Range for indices 1 to 18 of values; set also rounds these to hundredths.
     */
    public static float partMin = 0.50f, partMax = 2.00f;

    /** Исходные значения — от них считаются изменения. */
    public static final float[] original = new float[N];
    /** Черновик, который двигает GUI и тут же рисует превью. */
    public static final float[] values = new float[N];

    /**
     * Replaced only by a packet that passes the limit check in read, and kept unmodifiable there.
     */
    public static List<Preset> presets = Collections.emptyList();
    /** Нет локальных данных BodyParts — части заблокированы. */
    public static boolean partsLocked;

    // — связка левых/правых
    public static boolean symArms = true, symLegs = true;
    // — UI
    public static int openSection = 1;
    public static boolean compare = false;
    /**
     * reset puts these view settings back to the same defaults.
     */
    public static float viewYaw = -20f, zoom = 1f, panPx = 0f, panelScroll = 0f;

    /**
     * Each entry is a full copy of values. New entries go on the head, and the oldest fall off the
     * tail past UNDO_MAX.
     */
    private static final ArrayDeque<float[]> undo = new ArrayDeque<>();
    private static final ArrayDeque<float[]> redo = new ArrayDeque<>();
    private static final int UNDO_MAX = 64;

    public static boolean pending = false;
    public static long pendingSince = 0;
    /** Что ушло серверу; при успехе становится исходным (см. {@link #applyResult}). */
    public static float[] sent = null;
    public static String status = "";
    public static boolean statusOk = false;
    public static long statusMs = 0;

    /** Открыт ли редактор. */
    public static boolean hasSession = false;

    // ───────────────────────────────────────────────────── пакет с сервера

    /** {@code body_editor_open}: разбор пакета открытия редактора. */
    public static void read(DataInputStream in) throws IOException {
        // Any other protocol returns before any state is touched.
        int protocol = in.readInt();
        if (protocol != 1) return; // чужой протокол — игнорируем

        float cm = in.readFloat();
        float lo = in.readFloat(), hi = in.readFloat();
        float pLo = in.readFloat(), pHi = in.readFloat();
        float[] serverParts = new float[18];
        for (int i = 0; i < serverParts.length; i++) serverParts[i] = in.readFloat();

        int count = in.readInt();
        // A bad count throws before anything is stored, so a broken packet leaves the old session
        // as it was.
        if (count < 0 || count > 64) throw new IOException("body_editor_open: битый счётчик пресетов " + count);
        List<Preset> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            String label = in.readUTF();
            // Presets use the same 19-value layout as values, height first.
            float[] v = new float[19];
            for (int j = 0; j < 19; j++) v[j] = in.readFloat();
            list.add(new Preset(key, label, v));
        }
        // The limits are checked only after the whole packet has been read. A failing check, such
        // as hi not above lo, drops it with state untouched; NaN limits also fail, since every
        // comparison with NaN is false.
        if (!(lo > 0 && hi > lo && pLo > 0 && pHi > pLo)) return;

        minCm = lo; maxCm = hi; partMin = pLo; partMax = pHi;
        presets = Collections.unmodifiableList(list);

        // Локальные значения BodyParts, если есть; иначе — присланные сервером, а части блокируются.
        class_310 mc = class_310.method_1551();
        // With no player there are no local values, so the server's values are used and parts are
        // locked.
        float[] local = mc.field_1724 == null ? null : BodyPreview.readCurrent(mc.field_1724.method_5667());
        partsLocked = local == null;

        original[0] = cm;
        System.arraycopy(local != null ? local : serverParts, 0, original, 1, 18);
        System.arraycopy(original, 0, values, 0, N);
        undo.clear();
        redo.clear();
        // Both links start from original, so they start on only when all three axes of the two
        // sides match.
        symArms = sameSides(2, 3);
        symLegs = sameSides(4, 5);
        status = "";
        pending = false;
        hasSession = true;
        // Only values is clamped, original is not. A local scale of 2.5 with partMax 2.0 becomes
        // 2.0 in the draft, so isDirty is true right after opening.
        clampAll();
        BodyPreview.setPreview(values[0], parts());
        BodyEditorScreen.open();
    }

    /** {@code body_editor_result}. При неудаче черновик не трогается. */
    public static void applyResult(boolean ok, String message) {
        pending = false;
        statusOk = ok;
        status = message == null ? "" : message;
        statusMs = System.currentTimeMillis();
        // On failure original stays as it was and the draft is left alone, so the user can try
        // again.
        if (ok && sent != null) System.arraycopy(sent, 0, original, 0, N);
        sent = null;
    }

    // ─────────────────────────────────────────────────── чтение и запись черновика

    public static boolean isDirty() {
        // The tolerances, 0.05 for height and 0.0005 for parts, are under half of set's rounding
        // steps of 1 and 0.01.
        for (int i = 0; i < N; i++) if (Math.abs(values[i] - original[i]) > (i == 0 ? 0.05f : 0.0005f)) return true;
        return false;
    }

    public static int changedCount() {
        int n = 0;
        // Counts indices with the same tolerances as isDirty.
        for (int i = 0; i < N; i++) if (Math.abs(values[i] - original[i]) > (i == 0 ? 0.05f : 0.0005f)) n++;
        return n;
    }

    /** Без роста — в том виде, в котором их ждёт {@link BodyPreview}. */
    public static float[] parts() {
        // A fresh copy each call, so callers cannot change the draft through it.
        float[] p = new float[18];
        System.arraycopy(values, 1, p, 0, p.length);
        return p;
    }

    /** Одно значение с ограничением и округлением. */
    public static void set(int index, float v) {
        // Height is clamped and then rounded to whole centimetres, so 172.6 becomes 173. Parts are
        // clamped first and then rounded, so 1.234 becomes 1.23 and 2.4 with partMax 2.0 becomes
        // 2.0.
        if (index == 0) v = Math.round(Math.max(minCm, Math.min(maxCm, v)));
        else v = Math.round(Math.max(partMin, Math.min(partMax, v)) * 100f) / 100f;
        values[index] = v;
        BodyPreview.setPreview(values[0], parts());
    }

    public static void loadAll(float[] v) {
        // v must hold at least N values. Only clamping is applied here, with no rounding.
        System.arraycopy(v, 0, values, 0, N);
        clampAll();
        BodyPreview.setPreview(values[0], parts());
    }

    private static void clampAll() {
        values[0] = Math.max(minCm, Math.min(maxCm, values[0]));
        for (int i = 1; i < N; i++) values[i] = Math.max(partMin, Math.min(partMax, values[i]));
    }

    private static boolean sameSides(int p, int q) {
        for (int i = 0; i < 3; i++) {
            // Axis i of part p sits at index 1 + p*3 + i, so p=2 and q=3 compare indices 7 to 9
            // with 10 to 12.
            if (Math.abs(original[1 + p * 3 + i] - original[1 + q * 3 + i]) > 0.0005f) return false;
        }
        return true;
    }

    // ────────────────────────────────────────────────────────────── история

    public static void pushUndo() {
        // The clone keeps the snapshot fixed while the draft keeps changing. A new step also
        // clears redo.
        undo.push(values.clone());
        while (undo.size() > UNDO_MAX) undo.removeLast();
        redo.clear();
    }

    /**
     * Жест без фактического изменения не должен занимать шаг истории.
     */
    public static void dropUndoIfSame() {
        float[] top = undo.peek();
        // Uses exact float equality, so any change at all keeps the step.
        if (top != null && Arrays.equals(top, values)) undo.pop();
    }

    public static boolean undo() {
        if (undo.isEmpty()) return false;
        // The current draft goes onto redo before the earlier one loads, so redo can bring it
        // back.
        redo.push(values.clone());
        loadAll(undo.pop());
        return true;
    }

    public static boolean redo() {
        if (redo.isEmpty()) return false;
        undo.push(values.clone());
        loadAll(redo.pop());
        return true;
    }

    // ───────────────────────────────────────────────────────────── сессия

    /** Закрыть сессию редактора и выключить превью. */
    public static void end() {
        // Presets and status are kept here; reset clears them.
        hasSession = false;
        pending = false;
        undo.clear();
        redo.clear();
        BodyPreview.setEditorOpen(false);
    }

    /** Полный сброс состояния и превью. */
    public static void reset() {
        end();
        presets = Collections.emptyList();
        status = "";
        compare = false;
        viewYaw = -20f; zoom = 1f; panPx = 0f; panelScroll = 0f;
        BodyPreview.reset();
    }

    /** Пресет: ключ, подпись и {@link #N} значений. */
    public record Preset(String key, String label, float[] values) {}
}
