/*
 * Three volatile client flags, safe to read from any thread, with no logic.
 */
package com.daldelin.oblik.gui;

public final class PickpocketClientState {
    public static volatile boolean allowed = false;
    public static volatile boolean known   = false;
    public static volatile boolean thief   = false;
    private PickpocketClientState() {}
}
