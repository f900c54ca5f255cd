/*
 * Lists the window's tabs in order; each constant builds its background texture id once from its
 * lowercase name, so HEALTH gives textures/gui/tab_health.png in the votiveoblik namespace, with
 * Locale.ROOT keeping that form the same in every locale.
 */
package com.daldelin.oblik.gui;

import java.util.Locale;

import net.minecraft.class_2960;

/**
 * Вкладки окна «Облик». Порядок совпадает с хитбоксами OblikScreen.TAB_REGIONS.
 */
public enum OblikTab {
    EQUIPMENT,
    CHARACTER,
    HEALTH,
    CRAFTING,
    MAP;

    /** Фон вкладки 512×512: textures/gui/tab_<имя>.png. */
    public final class_2960 texture = class_2960.method_60655("votiveoblik",
            "textures/gui/tab_" + name().toLowerCase(Locale.ROOT) + ".png");
}
