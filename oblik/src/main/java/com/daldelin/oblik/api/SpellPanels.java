package com.daldelin.oblik.api;

import com.daldelin.oblik.gui.SpellWindow;

/**
 * Открытие и закрытие панели заклинания в окне заклинаний.
 */
public final class SpellPanels {
    private SpellPanels() {}

    /** Окно заклинаний показано, панели есть куда встать. */
    public static boolean canOpen() {
        return SpellWindow.shown();
    }

    /**
     * Passes the panel to the spell window without checking canOpen() first.
     */
    public static void open(SpellPanel panel) {
        SpellWindow.openPanel(panel);
    }

    /** Закрыть текущую панель. */
    public static void close() {
        SpellWindow.closePanel();
    }

    /**
     * The panel currently open in the spell window, as that window reports it.
     */
    public static SpellPanel current() {
        return SpellWindow.panel();
    }
}
