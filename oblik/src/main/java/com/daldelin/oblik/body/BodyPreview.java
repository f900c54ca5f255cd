package com.daldelin.oblik.body;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * Превью габаритов через Body Parts: масштабы частей локального игрока
 * подменяются <b>только на время кадра</b> и затем возвращаются.
 */
public final class BodyPreview {

    public static final int VALUES = 18;

    /** Рост, соответствующий множителю высоты 1. */
    public static final float REFERENCE_CM = 170f;

    /** Открыт ли редактор. */
    private static boolean editorOpen;

    public static void setEditorOpen(boolean open) {
        editorOpen = open;
        // После закрытия сразу вернуть подменённые масштабы.
        if (!isActive()) restoreIfStuck();
    }

    public static boolean isActive() {
        return editorOpen;
    }
    /** Масштабы частей для превью: 6 частей × 3 оси. */
    private final static float[] parts = filled();

    /** Рост превью, см. */
    private static float heightCm = REFERENCE_CM;

    /** Настоящие масштабы на время кадра (18 float) — их вернёт {@link #restoreIfStuck}. */
    private static final float[] saved = new float[18];
    /** Множитель высоты для текущего кадра. */
    private static float ratio = REFERENCE_CM / REFERENCE_CM;

    /** BodyParts дал сбой — больше не трогаем. */
    private static boolean broken;

    /** Методы {@code BodyPartScaleData}, найденные рефлексией. */
    private static Method get, getScale;

    /** Константы {@code BodyPart} в порядке HEAD, TORSO, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG. */
    private static Object[] partEnum;

    /** Поиск через рефлексию выполняется один раз. */
    private static boolean initTried;

    private BodyPreview() {
    }

    /**
     * Сохранить значения превью; применяются они в {@link #beginRender}.
     */
    public static void setPreview(float cm, float[] values) {
        heightCm = cm;
        System.arraycopy(values, 0, parts, 0, parts.length);
    }

    // ──────────────────────────────────────────────────────── жизненный цикл


    /** Превью больше не нужно — например, выход из мира. */
    public static void reset() {
        editorOpen = false;
        suppressOnce = false;
        restoreIfStuck();
    }

    /** Вернуть масштабы, если подмена осталась после кадра. */
    public static void tick() {
        restoreIfStuck();
    }

    // ─────────────────────────────────────────────────────────────── рендер-шов

    /** Для кого подменены масштабы в текущем кадре. */
    private static UUID swappedFor;
    private static boolean swappedParts;
    private static boolean suppressOnce;

    /** Пропустить подмену в следующем кадре. */
    public static void suppressNext() {
        suppressOnce = true;
    }

    /** Подменить масштабы частей локального игрока значениями превью. */
    public static void beginRender(class_1657 player) {
        // Undoes any swap left over from a previous frame so saved never captures preview values
        // as if they were real.
        restoreIfStuck();             // вернуть прошлую подмену, если она осталась
        // The suppression flag is consumed on every call, including early returns, so it affects
        // exactly one frame.
        boolean skip = suppressOnce;  // прочитать до любой ветки, чтобы не «протухло»
        suppressOnce = false;

        if (skip || !isActive()) return;

        class_310 mc = class_310.method_1551();
        // Только локальный игрок.
        if (mc.field_1724 == null || !player.method_5667().equals(mc.field_1724.method_5667()))
            return;

        swappedFor = player.method_5667();
        // Рост — отдельный множитель относительно базового масштаба.
        double vanilla = player.method_45326(class_5134.field_47760);
        // Divides by the current base scale so the final size equals heightCm / 170 regardless of
        // attribute scale; e.g. 204 cm at base 1.2 gives 204/170/1.2 = 1.0. Near-zero bases fall
        // back to 1.
        ratio = vanilla > 0.01 ? (float) (heightCm / REFERENCE_CM / vanilla) : 1f;
        swappedParts = false;

        Object data = data(swappedFor);
        if (data == null) return;

        // Сохранить настоящие масштабы, затем подставить значения превью.
        try {
            // All six real scales are captured before any is overwritten, otherwise a failure
            // midway would save a mix.
            for (int p = 0; p < 6; p++) {
                Vector3f v = (Vector3f) getScale.invoke(data, partEnum[p]);
                saved[p * 3] = v.x;
                saved[p * 3 + 1] = v.y;
                saved[p * 3 + 2] = v.z;
            }

            for (int p = 0; p < 6; p++) {
                // getScale is assumed to return the live vector, so mutating it changes rendering
                // without a setter.
                Vector3f v = (Vector3f) getScale.invoke(data, partEnum[p]);
                v.set(parts[p * 3], parts[p * 3 + 1], parts[p * 3 + 2]);
            }
            swappedParts = true;
        } catch (Throwable t) {
            // Any reflective failure disables the preview permanently; swappedParts stays false so
            // restore won't write partly-saved values back.
            broken = true;                   // BodyParts сломался — больше ни разу
        }
    }

    /** Конец кадра: вернуть масштабы. */
    public static void endRender(class_1657 player) {
        restoreIfStuck();
    }

    /** Применить множитель высоты к матрице игрока, для которого действует подмена. */
    public static void applyHeight(class_1657 player, class_4587 matrices) {
        if (swappedFor == null || !swappedFor.equals(player.method_5667())) return;
        if (Math.abs(ratio - 1f) > 0.0001f) matrices.method_22905(ratio, ratio, ratio);
    }

    /** Вернуть сохранённые масштабы, если подмена ещё действует. */
    private static void restoreIfStuck() {
        if (swappedFor == null) return;
        UUID id = swappedFor;
        // Cleared before restoring so a throwing restore is not retried every frame.
        swappedFor = null;
        ratio = 1f;
        if (!swappedParts) return;
        swappedParts = false;

        Object data = data(id);
        if (data == null) return;
        try {
            for (int p = 0; p < 6; p++) {
                Vector3f v = (Vector3f) getScale.invoke(data, partEnum[p]);
                v.set(saved[p * 3], saved[p * 3 + 1], saved[p * 3 + 2]);
            }
        } catch (Throwable t) {
            broken = true;
        }
    }

    // ──────────────────────────────────────────────────────────────── доступ

    /** Доступен ли BodyParts. */
    public static boolean partsSupported(){
        init();
        return !broken && getScale != null;
    }

    public static float[] readCurrent(UUID uuid) {
        Object data = data(uuid);
        if (data == null) return null;
        float[] out = new float[VALUES];
        try {
            for (int p = 0; p < 6; p++) {
                Vector3f v = (Vector3f) getScale.invoke(data, partEnum[p]);
                // Пока подмена действует, getScale вернёт значения превью — берём сохранённые.
                boolean live = swappedParts && uuid.equals(swappedFor);
                out[p * 3] = live ? saved[p * 3] : v.x;
                out[p * 3 + 1] = live ? saved[p * 3 + 1] : v.y;
                out[p * 3 + 2] = live ? saved[p * 3 + 2] : v.z;
            }
            return out;
        } catch (Throwable t) {
            broken = true;
            return null;
        }
    }

    private static float[] filled() {
        float[] a = new float[VALUES];
        Arrays.fill(a, 1f);
        return a;
    }

    private static void init() {
        if (initTried) return;
        initTried = true;
        try {
            Class<?> dataCls = Class.forName("com.zeydie.bodyparts.api.BodyPartScaleData");
            Class<?> partCls = Class.forName("com.zeydie.bodyparts.api.BodyPart");
            Object[] all = partCls.getEnumConstants();
            // Собираем по имени, а не по порядку констант.
            String[] expected = {"HEAD", "TORSO", "RIGHT_ARM", "LEFT_ARM", "RIGHT_LEG", "LEFT_LEG"};
            if (all == null || all.length < expected.length) return;
            Object[] ordered = new Object[expected.length];
            for (int i = 0; i < expected.length; i++) {
                // Matching by name keeps the HEAD..LEFT_LEG order used throughout the 18-value
                // layout even if the enum is reordered.
                for (Object c : all) if (((Enum<?>) c).name().equals(expected[i])) ordered[i] = c;
                if (ordered[i] == null) return;
            }
            get = dataCls.getMethod("get", UUID.class);
            getScale = dataCls.getMethod("getScale", partCls);
            partEnum = ordered;
        } catch (Throwable t) {
            // Any lookup failure leaves the feature unavailable; initTried prevents retrying.
            get = getScale = null;
        }
    }

    private static Object data(UUID uuid) {
        init();
        if (broken || get == null || uuid == null) return null;
        try {
            // get is invoked as a static method.
            return get.invoke(null, uuid);
        } catch (Throwable t) {
            broken = true;
            return null;
        }
    }
}
