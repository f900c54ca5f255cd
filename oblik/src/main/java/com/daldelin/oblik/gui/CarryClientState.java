/*
 * Client-side carry mode, ASK by default, plus a flag for whether it is known; both fields are
 * volatile.
 */
package com.daldelin.oblik.gui;

public final class CarryClientState {

    private CarryClientState() {}

    public static final byte ASK   = 0;

    public static final byte ALLOW = 1;

    public static final byte DENY  = 2;

    public static volatile byte    mode  = ASK;

    public static volatile boolean known = false;
}
