package com.daldelin.oblik.gui;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Клиентский кэш осмотра другого игрока — только плоское хранилище полей,
 * без логики. reset(uuid) сбрасывает всё под новую цель.
 *
 * Только клиент.
 */
public class InspectClientState {
    /** UUID осматриваемого игрока. */
    public static volatile UUID targetUuid = null;

    // --- характеристика ---
    public static volatile boolean hasCharacter = false;
    public static volatile String name = "";
    public static volatile String race = "";
    /** Возраст строкой. */
    public static volatile String age = "";
    public static volatile String gender = "";
    /** Описание внешности. */
    public static volatile String description = "";
    /** Слухи. */
    public static volatile String rumors = "";
    /** Подтверждён ли возраст. */
    public static volatile boolean ageVerified = false;
    /** Вариант печати; по умолчанию "adult". */
    public static volatile String sealVariant = "adult";

    // --- карман ---
    /** Режим карманов (-1 по умолчанию). */
    public static volatile byte carryMode = -1;
    /** Открыты ли карманы. */
    public static volatile boolean pocketsOpen = false;
    /** Получены ли данные о карманах. */
    public static volatile boolean pocketsKnown = false;

    // --- здоровье ---
    public static volatile boolean hasHealth = false;
    public static volatile int intoxicationStage = 0;
    public static volatile boolean hasDisease = false;
    public static volatile String diseaseDisplayName = "";
    public static volatile int diseaseStage = 0;
    public static volatile int diseaseTotalStages = 0;
    /** Активные симптомы текущей стадии (id). */
    public static volatile List<String> diseaseSymptoms = Collections.emptyList();
    /** Их описания — в тултип. */
    public static volatile List<String> diseaseSymptomDescriptions = Collections.emptyList();
    /** Скрытые симптомы. */
    public static volatile List<String> hiddenSymptoms = Collections.emptyList();
    public static volatile List<HealthClientState.Injury> injuries = Collections.emptyList();
    public static volatile List<HealthClientState.Ulcer> ulcers = Collections.emptyList();
    /** Признаки скрытых травм. */
    public static volatile List<String[]> hiddenInjurySigns = Collections.emptyList();
    public static volatile int temperatureCelsius = 20;
    public static volatile int riskPoints = 0;

    // --- ранги ---
    public static volatile int travnikRank = 0;
    public static volatile int medikRank = 0;

    /** Здоровье цели замаскировано. */
    public static volatile boolean masked = false;

    /** Полный сброс под новую цель. */
    public static void reset(UUID newTarget) {
        // The target is assigned before the other fields are cleared, so a concurrent reader can
        // briefly see the new UUID paired with old data.
        targetUuid = newTarget;
        hasCharacter = false;
        name = "";
        race = "";
        age = "";
        gender = "";
        description = "";
        rumors = "";
        ageVerified = false;
        sealVariant = "adult";
        // -1 matches the initial value of the field, not a real carry mode.
        carryMode = -1;
        pocketsOpen = false;
        pocketsKnown = false;
        hasHealth = false;
        intoxicationStage = 0;
        hasDisease = false;
        diseaseDisplayName = "";
        diseaseStage = 0;
        diseaseTotalStages = 0;
        diseaseSymptoms = Collections.emptyList();
        diseaseSymptomDescriptions = Collections.emptyList();
        hiddenSymptoms = Collections.emptyList();
        injuries = Collections.emptyList();
        ulcers = Collections.emptyList();
        hiddenInjurySigns = Collections.emptyList();
        // 20 matches the initial value used in HealthClientState.
        temperatureCelsius = 20;
        riskPoints = 0;
        travnikRank = 0;
        medikRank = 0;
        masked = false;
    }
}
