/*
 * Tracks character presets on the client with at most one outstanding request. begin issues a
 * positive id, retry hands the same id back every 5 seconds, and accept clears it only for a reply
 * that carries that id.
 */
package com.daldelin.oblik.gui;

public final class CharacterPresetClientState {
    public static boolean supported;
    public static int count;
    public static int active;
    private static int sequence;
    private static int pending;
    private static long retryAt;

    private CharacterPresetClientState() {
    }

    /**
     * sequence is left untouched, so ids keep increasing across resets.
     */
    public static void reset() {
        supported = false;
        pending = 0;
        active = 0;
        count = 0;
        retryAt = 0L;
    }

    public static boolean accept(boolean available, int newCount, int newActive, int acknowledgement) {
        // Ответ должен подтверждать ожидаемый запрос (или быть незапрошенным, если запроса нет).
        if (pending != 0 && pending != acknowledgement) return false;
        if (pending == 0 && acknowledgement != 0) return false;
        if (newCount < 0 || newCount > 9) return false;
        // Zero presets require active to be 0; otherwise active is 1-based, so a count of 3 allows
        // 1 to 3.
        if (newCount == 0 ? newActive != 0 : newActive < 1 || newActive > newCount) return false;
        supported = available;
        count = newCount;
        active = newActive;
        pending = 0;
        return true;
    }

    public static boolean busy() {
        return pending != 0;
    }

    public static boolean canDelete() {
        return supported && !busy() && count > 1;
    }

    public static int begin() {
        if (!supported || busy()) return 0;
        // Wrapping past Integer.MAX_VALUE restarts at 1, keeping 0 free to mean no request.
        if (++sequence <= 0) sequence = 1;
        pending = sequence;
        retryAt = System.currentTimeMillis() + 5000L;
        return pending;
    }

    public static int retry() {
        // Returns 0 while nothing is pending or before the 5-second deadline.
        if (pending == 0 || System.currentTimeMillis() < retryAt) return 0;
        retryAt = System.currentTimeMillis() + 5000L;
        return pending;
    }
}
