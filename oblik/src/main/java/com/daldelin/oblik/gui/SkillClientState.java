/*
 * Static, volatile fields holding the skill data last received from the server; hasData tells
 * "nothing received yet" apart from a received but empty skill list, since skills starts as an
 * empty list either way.
 */
package com.daldelin.oblik.gui;

import java.util.Collections;
import java.util.List;

/**
 * Состояние дерева навыков с сервера ({@code skills_data}).
 * Pure data — без логики.
 */
public final class SkillClientState {
    /** Свободные очки навыков. */
    public static volatile int points = 0;
    /** Навыки игрока в порядке сервера; пусто, пока данные не пришли. */
    public static volatile List<SkillEntry> skills = Collections.emptyList();
    /** Использован ли халявный первый сброс. */
    public static volatile boolean freeResetUsed = false;
    public static volatile boolean hasData = false;

    private SkillClientState() {}

    public record SkillEntry(String id, boolean learned, boolean available, boolean adminOnly) {}
}
