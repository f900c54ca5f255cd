/*
 * Picks, for a base texture, a sibling texture whose name ends in "_verified" when the character's
 * age is verified and the resource exists, and otherwise the base itself. Lookups are cached per
 * base, including the negative answer, so the resource manager is asked once per texture.
 */
package com.daldelin.oblik.gui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Варианты текстур для персонажей с подтверждённым возрастом: рядом с base лежит
 * {@code <путь без .png>_verified.png}. Если мод такой вариант не поставляет,
 * остаётся base.
 */
public final class VerifiedTextures {

    /** base → вариант (или сама base, если варианта нет); ресурс проверяется один раз. */
    private static final Map<class_2960, class_2960> VARIANTS = new HashMap<>();

    private VerifiedTextures() {}

    /** Текстура для цели: вариант при verified, если он есть, иначе base. */
    public static class_2960 of(class_2960 base, boolean verified) {
        if (!verified) return base;
        return VARIANTS.computeIfAbsent(base, VerifiedTextures::lookup);
    }

    /** То же для своего персонажа. */
    public static class_2960 own(class_2960 base) {
        return of(base, TabCharacter.isAgeVerified());
    }

    private static class_2960 lookup(class_2960 base) {
        String path = base.method_12832();
        // Example: "textures/body.png" becomes "textures/body_verified.png"; a path without ".png"
        // gets "_verified.png" appended.
        String stem = path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
        class_2960 variant = class_2960.method_60655(base.method_12836(), stem + "_verified.png");
        // The base itself is cached when the variant is missing, so later calls skip the check.
        return class_310.method_1551().method_1478().method_14486(variant).isPresent() ? variant : base;
    }
}
