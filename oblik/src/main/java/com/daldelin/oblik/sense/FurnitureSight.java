package com.daldelin.oblik.sense;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_243;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Optional bridge to DaldelinFurniture's FurnitureCover: asks whether its panels block the
 *  line of sight along a segment. Looked up reflectively, so there is no hard dependency;
 *  without DaldelinFurniture nothing is ever blocked. */
final class FurnitureSight {

    private FurnitureSight() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinOblik/Sense");
    private static final String COVER =
            "com.daldelin.furniture.api.client.FurnitureCover";

    private static boolean resolved;
    private static MethodHandle blocks;

    /** Whether the segment from {@code from} to {@code to} is blocked by the panels;
     on any error — false. */
    static boolean blocked(class_243 from, class_243 to) {
        // Resolution is attempted once; resolved is set before the lookup, so a failed lookup is
        // never retried.
        if (!resolved) {
            resolved = true;
            try {
                // publicLookup reaches only a public blocksSight(double x6) returning boolean; the
                // exact signature matters because invokeExact below must match it.
                blocks = MethodHandles.publicLookup().findStatic(
                        Class.forName(COVER), "blocksSight", MethodType.methodType(
                                boolean.class, double.class, double.class, double.class,
                                double.class, double.class, double.class));
                LOGGER.info("[Sense] Палатки DaldelinFurniture закрывают взгляд панели игроков");
            } catch (ClassNotFoundException absent) {
                blocks = null; // DaldelinFurniture is not installed
            } catch (Throwable t) {
                blocks = null;
                LOGGER.warn("[Sense] Мост к палаткам DaldelinFurniture не поднялся ({})", t.toString());
            }
        }
        // Read into a local so a failure that clears blocks mid-call does not affect this
        // invocation.
        MethodHandle h = blocks;
        if (h == null) return false;
        try {
            // invokeExact needs the call to match the found type exactly: six double arguments and
            // the result cast to boolean. Changing the cast or the argument types makes every call
            // throw.
            return (boolean) h.invokeExact(from.field_1352, from.field_1351, from.field_1350,
                    to.field_1352, to.field_1351, to.field_1350);
        } catch (Throwable t) {
            blocks = null; // one failure - disabled for good, so the log isn't flooded
            LOGGER.warn("[Sense] Мост к палаткам DaldelinFurniture выключен после сбоя: {}", t.toString());
            return false;
        }
    }
}
