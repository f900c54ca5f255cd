package com.daldelin.oblik.gui;

import java.util.Collections;
import java.util.List;

/**
 * Клиентский кэш здоровья для GUI:
 *  - уровень интоксикации (опьянения);
 *  - активное заболевание;
 *  - активные ранения и язвы.
 */
public class HealthClientState {
    public static volatile boolean hasData = false;

    /** Уровень опьянения: 0 = трезвый, выше = пьяный. */
    public static volatile int intoxicationStage = 0;

    /** Флаг активного заболевания. */
    public static volatile boolean hasDisease = false;
    public static volatile String diseaseId = "";
    public static volatile String diseaseDisplayName = "";
    public static volatile int diseaseSeverity = 0;
    public static volatile int diseaseStage = 0;
    public static volatile int diseaseTotalStages = 0;
    public static volatile long diseaseStageStartedAtMs = 0L;
    /** Длительность одной стадии в тиках. */
    public static volatile int diseaseDurationPerStageTicks = 0;
    /** Идентификаторы текущих симптомов. */
    public static volatile List<String> diseaseSymptoms = Collections.emptyList();
    /** Описания этих симптомов (тултип). */
    public static volatile List<String> diseaseSymptomDescriptions = Collections.emptyList();

    /** Активные ранения с состоянием и временем лечения. */
    public static volatile List<Injury> injuries = Collections.emptyList();

    /** Открытые язвы. */
    public static volatile List<Ulcer> ulcers = Collections.emptyList();

    /** Температура в °C. */
    public static volatile int temperatureCelsius = 20;

    /** Накопленные риск-очки. */
    public static volatile int riskPoints = 0;

    /** Момент (мс), до которого боль замаскирована. */
    public static volatile long painMaskUntilMs = 0L;

    public static boolean isPainMasked() {
        // Compared against the local wall clock, so skew between client and server shifts when the
        // mask ends.
        return painMaskUntilMs > System.currentTimeMillis();
    }

    /** True для ранений, которые заживают сами (BRUISE/CONCUSSION/FROSTBITE). */
    public static boolean isSelfHealing(String type) {
        // Null-safe because the comparison starts from the constant.
        return "BRUISE".equals(type) || "CONCUSSION".equals(type) || "FROSTBITE".equals(type);
    }

    /** id / type / bodyPart / severity / state / stateChangedAtMs / healingDurationHours / receivedAtMs / remainingHealHours. */
    public record Injury(
            int id,
            String type,
            String bodyPart,
            int severity,
            String state,
            long stateChangedAtMs,
            int healingDurationHours,
            long receivedAtMs,
            int remainingHealHours
    ) {
        public Injury(String type, String bodyPart, int severity) {
            // Defaults: id -1, state FRESH, 24 h healing, received time 0, remaining -1.
            this(-1, type, bodyPart, severity, "FRESH", 0L, 24, 0L, -1);
        }
        /**
         * The shorter constructors fill the missing trailing fields with 0 for times and -1 for
         * the remaining heal hours.
         */
        public Injury(int id, String type, String bodyPart, int severity, String state, long stateChangedAtMs, int healingDurationHours) {
            // Remaining heal hours of -1 are passed when the value is not supplied.
            this(id, type, bodyPart, severity, state, stateChangedAtMs, healingDurationHours, 0L, -1);
        }
        public Injury(int id, String type, String bodyPart, int severity, String state, long stateChangedAtMs, int healingDurationHours, long receivedAtMs) {
            this(id, type, bodyPart, severity, state, stateChangedAtMs, healingDurationHours, receivedAtMs, -1);
        }
    }

    /** Одна открытая язва. */
    public record Ulcer(
            int id,
            int parentInjuryId,
            String bodyPart,
            int stage,
            int totalStages,
            long stageStartedAtMs,
            boolean isLeper,
            List<String> symptoms
    ) {
    }
}
