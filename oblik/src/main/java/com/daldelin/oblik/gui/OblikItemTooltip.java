/*
 * Collects the tooltip lines for an item stack, its name first and then the lines of its lore
 * component when withLore is set, and draws them with OblikTooltip's shared renderer.
 */
package com.daldelin.oblik.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Тултип предмета в стиле OblikTooltip: название стека заголовком, под ним строки lore.
 */
public final class OblikItemTooltip {

    private OblikItemTooltip() {}

    /** withLore = false — только название. */
    public static void render(class_332 ctx, class_327 tr, class_1799 stack, int mouseX, int mouseY, boolean withLore) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(stack.method_7964());
        class_9290 lore = withLore ? stack.method_57824(class_9334.field_49632) : null;
        // A stack without lore, or withLore false, leaves the name as the only line.
        if (lore != null) lines.addAll(lore.comp_2400());
        OblikTooltip.render(ctx, tr, lines, mouseX, mouseY);
    }
}
