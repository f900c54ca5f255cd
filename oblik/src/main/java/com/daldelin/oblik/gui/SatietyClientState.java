/*
 * Static snapshot of satiety from the server packet, with helpers that turn it into a percentage
 * and a text. Nothing here counts remainingMs down, so both results stay at the packet's values
 * until new ones are written.
 */
package com.daldelin.oblik.gui;

/**
 * Сытость с сервера ({@code satiety_data}): снимок остатка на момент пакета.
 */
public final class SatietyClientState {
    /**
     * Plain values read across threads, hence volatile.
     */
    public static volatile boolean known = false;
    public static volatile long remainingMs = 0L;
    public static volatile long maxMs = 0L;

    private SatietyClientState() {}

    /** Остаток в процентах, 0..100; 0, если максимум неизвестен. */
    public static int percent() {
        long max = maxMs;
        if (max <= 0) return 0;
        // Example: 1 800 000 ms left of 3 600 000 gives 50; the clamp keeps a remainder above the
        // maximum at 100 and a negative one at 0.
        int pct = (int) (remainingMs * 100.0 / max);
        return Math.max(0, Math.min(100, pct));
    }

    /** Остаток словами: «40 мин», «2 ч 15 мин». Округляется вниз до минуты. */
    public static String leftText() {
        // A negative remainder is treated as 0 and gives "меньше минуты".
        long minutes = Math.max(0L, remainingMs) / 60000L;
        if (minutes < 1) return "меньше минуты";
        if (minutes < 60) return minutes + " мин";
        long hours = minutes / 60, rest = minutes % 60;
        // Examples: 135 minutes give "2 ч 15 мин", 120 give "2 ч".
        return rest == 0 ? hours + " ч" : hours + " ч " + rest + " мин";
    }
}
