/*
 * Keeps the last reported shoulder-pigeon data in static fields. accept overwrites every field and
 * marks a pigeon present, turning null strings into "" and negative counts into 0. clear restores
 * the defaults. Getters read the fields directly, and stateText turns the state code and remaining
 * seconds into a phrase.
 */
package com.daldelin.oblik.gui;

/**
 * Client-side copy of the pigeon on the player's shoulder: its breed, cargo
 * slots, flight state and home. {@link #clear()} resets it to "no pigeon".
 */
public final class PigeonShoulderState {
    private PigeonShoulderState() {}

    // State codes reported by state().
    public static final int READY     = 0;
    public static final int OUTBOUND  = 1;
    public static final int RESTING   = 2;
    public static final int RETURNING = 3;
    public static final int UNSEATED  = 4;
    public static final int NO_HOME   = 5;
    /**
     * UNKNOWN is also the value at start and after clear(); any state outside 0–5 gets the default
     * phrase.
     */
    public static final int UNKNOWN   = 6;

    private static boolean present;
    private static String  breedName = "";
    private static String  breedId   = "";
    private static int     cargoSlots;
    private static int     state     = UNKNOWN;
    private static String  homeName  = "";
    private static int     busySeconds;
    private static boolean canSend;
    private static String  hint      = "";

    public static void accept(String breedName, String breedId, int cargoSlots,
                              int state, String homeName, int busySeconds,
                              boolean canSend, String hint) {
        PigeonShoulderState.present     = true;
        PigeonShoulderState.breedName   = nz(breedName);
        PigeonShoulderState.breedId     = nz(breedId);
        PigeonShoulderState.cargoSlots  = Math.max(0, cargoSlots);
        // The state is stored unchecked; unrecognised codes fall to the default case in stateText.
        PigeonShoulderState.state       = state;
        PigeonShoulderState.homeName    = nz(homeName);
        PigeonShoulderState.busySeconds = Math.max(0, busySeconds);
        PigeonShoulderState.canSend     = canSend;
        PigeonShoulderState.hint        = nz(hint);
    }

    public static void clear() {
        present = false;
        breedName = "";
        breedId = "";
        cargoSlots = 0;
        state = UNKNOWN;
        homeName = "";
        busySeconds = 0;
        canSend = false;
        hint = "";
    }

    public static boolean present()      { return present; }
    /**
     * False whenever no pigeon is present, whatever the stored flag says.
     */
    public static boolean canSend()      { return present && canSend; }
    public static String  breedName()    { return breedName; }
    public static String  breedId()      { return breedId; }
    public static int     cargoSlots()   { return cargoSlots; }
    public static int     state()        { return state; }
    public static String  homeName()     { return homeName; }
    public static int     busySeconds()  { return busySeconds; }
    public static String  hint()         { return hint; }

    /** A short phrase for the current state, with the time-left tail appended
     *  only while the pigeon is in flight. */
    public static String stateText() {
        return switch (state) {
            case READY     -> "готов лететь";
            // The time tail is added only for OUTBOUND and RETURNING.
            case OUTBOUND  -> "в пути" + tail();
            case RESTING   -> "отдыхает у адресата";
            case RETURNING -> "возвращается домой" + tail();
            case UNSEATED  -> "ещё не поселён";
            case NO_HOME   -> "родной голубятни нет";
            default        -> "почта его не помнит";
        };
    }

    /** Time-left suffix; empty when no time is left. */
    private static String tail() {
        if (busySeconds <= 0) return "";
        // Example: 125 seconds gives ", 2 мин 5 с", 45 gives ", 45 с", and 120 gives ", 2 мин 0
        // с".
        int m = busySeconds / 60;
        int s = busySeconds % 60;
        return ", " + (m > 0 ? (m + " мин " + s + " с") : (s + " с"));
    }

    /**
     * Null becomes "", so getters never return null.
     */
    private static String nz(String s) { return s == null ? "" : s; }
}
