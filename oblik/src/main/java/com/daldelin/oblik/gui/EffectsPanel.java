package com.daldelin.oblik.gui;

import java.util.Collection;

/**
 * Список активных эффектов игрока в окне Облика.
 *
 * Иконки эффектов рисуются спрайтами из атласа эффектов размером 18×18.
 *
 * Раскладка: [цветной бар 2px][ИКОНКА 18×18][gap][ИМЯ / ТАЙМЕР][бар 40×3]
 */
public final class EffectsPanel {
    // Палитра панели.
    private static final int COL_PANEL_BG = 0xBF0F0A05;      // полупрозрачный тёмный фон
    private static final int COL_ACCENT = 0xFFD4AA70;        // золотистый акцент
    private static final int COL_NAME = 0xFFE8DCC8;          // светлое имя эффекта
    private static final int COL_TIME = 0xFF9A8A6A;          // приглушённое время
    private static final int COL_BAR_BG = 0x80000000;        // тёмный фон полоски длительности
    private static final int COL_ROW_SEP = 0x14D4AA70;       // тонкий разделитель между строками

    private static final int ICON_SIZE = 18;
    private static final int PAD_X = 8;        // горизонтальные отступы внутри рамки
    private static final int PAD_Y = 6;        // вертикальные отступы вверху/внизу
    private static final int GAP_ICON_TEXT = 8; // промежуток между иконкой и текстом
    private static final int ACCENT_W = 2;
    private static final int BAR_W = 40;
    private static final int BAR_H = 3;

    private EffectsPanel() {
    }

    /** guiX/guiY — угол окна Облика; mouseX/mouseY не используются. */
    public static void render(net.minecraft.class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        net.minecraft.class_746 player = mc.field_1724;
        if (player == null)
            return;

        Collection<net.minecraft.class_1293> all = player.method_6026();
        if (all.isEmpty())
            return;

        // Copied into a new list because sorting the collection returned by the player is not
        // allowed.
        java.util.List<net.minecraft.class_1293> effects = new java.util.ArrayList<>(all);
        // Сортировка: по категории эффекта, внутри категории — по локализованному имени.
        effects.sort(java.util.Comparator
                .comparingInt((net.minecraft.class_1293 e) -> {
                    net.minecraft.class_1291 type = e.method_5579().comp_349();
                    return type.method_18792().ordinal();
                })
                .thenComparing(e -> {
                    net.minecraft.class_1291 type = e.method_5579().comp_349();
                    return net.minecraft.class_2561.method_43471(type.method_5567()).getString();
                }));

        // Region layout is x, y, width, and row height, relative to the window corner.
        int[] region = OblikScreen.globalRegions[1];
        int px = guiX + region[0];
        int py = guiY + region[1];
        int pw = region[2];
        int rowH = region[3]; // высота одной строки

        // For example, 3 effects with a 30 px row give 6*2 + 90 = 102 px.
        int panelH = PAD_Y * 2 + effects.size() * rowH;

        // Фон панели и левая полоса-акцент.
        context.method_25294(px, py, px + pw, py + panelH, COL_PANEL_BG);
        context.method_25294(px, py, px + ACCENT_W, py + panelH, COL_ACCENT);

        net.minecraft.class_327 textRenderer = mc.field_1772;
        net.minecraft.class_4074 sprites = mc.method_18505();
        int rowY = py + PAD_Y;
        for (int i = 0; i < effects.size(); i++) {
            net.minecraft.class_1293 instance = effects.get(i);
            renderRow(context, textRenderer, sprites, instance, px, rowY, pw, rowH);
            if (i < effects.size() - 1) {
                // тонкий разделитель между строками
                context.method_25294(px + PAD_X, rowY + rowH - 1, px + pw - PAD_X, rowY + rowH, COL_ROW_SEP);
            }
            rowY += rowH;
        }
    }

    private static void renderRow(net.minecraft.class_332 context, net.minecraft.class_327 textRenderer,
                                  net.minecraft.class_4074 sprites,
                                  net.minecraft.class_1293 instance, int x, int y, int w, int h) {
        var effect = instance.method_5579();

        // Иконка эффекта 18×18 из атласа эффектов.
        int iconX = x + ACCENT_W + PAD_X;
        // Centres the icon vertically; for example a 30 px row gives an offset of 6.
        int iconY = y + (h - ICON_SIZE) / 2;
        net.minecraft.class_1058 sprite = sprites.method_18663(effect);
        context.method_25298(iconX, iconY, 0, ICON_SIZE, ICON_SIZE, sprite);

        // Текст в две строки: имя и длительность
        int textX = iconX + ICON_SIZE + GAP_ICON_TEXT;
        int barX = x + w - PAD_X - BAR_W;
        // Leaves a 4 px gap before the bar; the trim width below is floored at 10 so a narrow
        // panel still shows some text.
        int textMaxW = barX - textX - 4;

        // Имя эффекта + уровень (например, "Скорость II")
        net.minecraft.class_5250 name = net.minecraft.class_2561.method_43471(effect.comp_349().method_5567()).method_27661();
        if (instance.method_5578() >= 1 && instance.method_5578() <= 9) {
            name = name.method_27693(" ").method_10852(net.minecraft.class_2561.method_43471("enchantment.level." + (instance.method_5578() + 1)));
        }
        String nameStr = textRenderer.method_27523(name.getString(), Math.max(10, textMaxW));

        // Длительность в vanilla-формате с учётом tick rate мира; при ошибке — секунды.
        String timeStr;
        try {
            float tps = mc().field_1687 != null ? mc().field_1687.method_54719().method_54748() : 20f;
            timeStr = net.minecraft.class_1292.method_5577(instance, 1.0f, tps).getString();
        } catch (Throwable t) {
            // Assumes 20 ticks per second; for example 1200 ticks shows as 60s.
            timeStr = (instance.method_5584() / 20) + "s";
        }

        int nameY = y + h / 2 - 10;
        int timeY = y + h / 2 + 1;
        context.method_25303(textRenderer, nameStr, textX, nameY, COL_NAME);
        context.method_25303(textRenderer, timeStr, textX, timeY, COL_TIME);

        // Полоса оставшейся длительности справа.
        int barY = y + (h - BAR_H) / 2;
        context.method_25294(barX, barY, barX + BAR_W, barY + BAR_H, COL_BAR_BG);
        // Доля оставшейся длительности относительно оценки исходной:
        // исходная длительность эффекта не хранится.
        int dur = instance.method_5584();
        // Taking the max keeps progress at or below 1 when the remaining time exceeds the
        // estimate.
        int initial = Math.max(dur, inferInitialDuration(effect, instance.method_5578()));
        float progress = Math.max(0f, Math.min(1f, (float) dur / (float) initial));
        // For example 1800 of 3600 ticks gives 0.5, so 20 of the 40 px are filled.
        int filled = Math.round(BAR_W * progress);
        if (filled > 0) {
            context.method_25294(barX, barY, barX + filled, barY + BAR_H, 0xFFD4AA70);
        }
    }

    private static net.minecraft.class_310 mc() {
        return net.minecraft.class_310.method_1551();
    }

    /** Оценка исходной длительности эффекта в тиках; пока одна константа для всех эффектов. */
    private static int inferInitialDuration(net.minecraft.class_6880<net.minecraft.class_1291> effect, int amplifier) {
        // 3600 ticks; the effect and the amplifier are ignored.
        return 60 * 60;
    }
}
