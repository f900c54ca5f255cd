/*
 * Holds the capability bits the server announced; has tests one bit against the stored mask.
 */
package com.daldelin.oblik.network;

/**
 * Битмаска возможностей, объявленных сервером; биты — константы ниже.
 */
public final class OblikCaps {
    public static final int CRAFT_KEYS = 1;
    public static final int ACCESSORY_MOVE = 2;
    public static final int QUEUE_COLLECT = 4;
    public static final int CARRY = 8;

    private OblikCaps() {
    }

    /**
     * volatile makes a set from one thread visible to reads on another.
     */
    public static volatile int caps = 0;

    public static void set(int value) {
        caps = value;
    }

    public static boolean has(int bit) {
        return (caps & bit) != 0;
    }

    /** Сбрасывает все возможности. */
    public static void reset() {
        caps = 0;
    }
}
