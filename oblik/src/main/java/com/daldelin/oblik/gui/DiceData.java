/*
 * Static store of dice-roll bonuses keyed by type: setBonus puts a value with its own copy of the
 * source lines, and bonuses gives DiceRenderer a read-only view of the same map.
 */
package com.daldelin.oblik.gui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Бонусы к броскам кубиков с сервера ({@code dice_data}): тип → значение и строки-источники.
 * Тип, пришедший повторно, заменяет прежний; порядок — порядок первого прихода.
 */
public final class DiceData {

    private static final Map<String, Bonus> bonuses = new LinkedHashMap<>();

    private DiceData() {}

    public static void setBonus(String bonusType, int bonusValue, List<String> entries) {
        // List.copyOf throws on a null list or null entries, and keeps later changes to the
        // caller's list out of the stored bonus.
        bonuses.put(bonusType, new Bonus(bonusValue, List.copyOf(entries)));
    }

    /** Только для чтения; читает {@link DiceRenderer}. */
    static Map<String, Bonus> bonuses() {
        // A view, not a copy: bonuses set after this call show up in it.
        return Collections.unmodifiableMap(bonuses);
    }

    public record Bonus(int value, List<String> entries) {}
}
