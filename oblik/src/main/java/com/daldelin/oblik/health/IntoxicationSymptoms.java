/*
 * Turns an intoxication level into a stage from 0 to 3 and appends that many intoxication signs to
 * a symptom list.
 */
package com.daldelin.oblik.health;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class IntoxicationSymptoms {
    private static final List<String> SIGNS = List.of("Перегар", "Пошатывание", "Неровная походка");

    private IntoxicationSymptoms() {
    }

    public static int stage(double level) {
        if (!Double.isFinite(level)) return 0;
        long rounded = Math.round(Math.max(0, Math.min(100, level)));
        // The thresholds apply after rounding: 34.5 rounds to 35 and gives stage 2, and 0.4 rounds
        // to 0 and gives stage 0.
        return rounded >= 70 ? 3 : rounded >= 35 ? 2 : rounded >= 1 ? 1 : 0;
    }

    public static List<String> merge(List<String> diseaseSymptoms, int stage) {
        List<String> result = new ArrayList<>();
        if (diseaseSymptoms != null) result.addAll(diseaseSymptoms);
        // The stage is clamped to 0..3, so stage 3 adds every sign, and signs already in the list
        // are not added twice.
        for (String sign : SIGNS.subList(0, Math.max(0, Math.min(3, stage)))) {
            if (!result.contains(sign)) result.add(sign);
        }
        return List.copyOf(result);
    }

    public static int readStage(DataInputStream in) throws IOException {
        int value = in.read();
        // A byte outside 0..3, or -1 at end of stream, reads as stage 0.
        return value >= 0 && value <= 3 ? value : 0;
    }
}
