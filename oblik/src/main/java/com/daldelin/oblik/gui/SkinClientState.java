package com.daldelin.oblik.gui;

/**
 * Минимальное клиентское состояние для отображения головы активного слота скина.
 */
public class SkinClientState {
    /** Надетый слот: 0 = основной, 1 = альтернативный. */
    public static volatile int activeSlot = 0;
    /** Есть ли у игрока альтернативный скин. */
    public static volatile boolean hasAlt = false;
    /** Signed-URL головы основного скина. */
    public static volatile String headUrlMain = "";
    /** Signed-URL головы альтернативного скина. */
    public static volatile String headUrlAlt = "";

    /** URL головы для слота; альтернативный — только если он есть. */
    public static String headUrl(int slot) {
        // Slot 1 falls back to the main URL when hasAlt is false. Any other slot number also gives
        // the main URL.
        return slot == 1 && hasAlt ? headUrlAlt : headUrlMain;
    }
}
