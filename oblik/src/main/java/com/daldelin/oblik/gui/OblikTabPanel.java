package com.daldelin.oblik.gui;

import net.minecraft.class_332;

/**
 * Контракт вкладочной панели Облика: отрисовка и события мыши.
 * Обработчики возвращают true, если событие поглощено панелью.
 */
public interface OblikTabPanel {
    /** Отрисовка панели. */
    void render(class_332 ctx, int guiX, int guiY, int mouseX, int mouseY, OblikScreen screen);

    /**
     * Обработка клика в локальных координатах (texMX/texMY).
     * @return true если событие поглощено.
     */
    default boolean mouseClicked(int texMX, int texMY, int button, int guiX, int guiY, OblikScreen screen) {
        // By default nothing is consumed, so the event passes on to the screen.
        return false;
    }

    /** Обработка колеса мыши: вернуть true если поглощено. */
    default boolean mouseScrolled(double mouseX, double mouseY, double amount, int guiX, int guiY, OblikScreen screen) {
        return false;
    }

    /** Обработка перетаскивания мышью: вернуть true если поглощено. */
    default boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY, int guiX, int guiY, OblikScreen screen) {
        return false;
    }

    /** Сигнал об отпускании кнопки мыши; по умолчанию ничего не делает. */
    default void mouseReleased() {
    }

    /** Отпускание кнопки с контекстом экрана. По умолчанию зовёт `mouseReleased()` без аргументов. */
    default void mouseReleased(double mouseX, double mouseY, int button, int guiX, int guiY, OblikScreen screen) {
        // Panels that only need the release signal can override the no-argument form.
        mouseReleased();
    }

    /** Возвращает true, если панель сама обрабатывает клавишу Tab. */
    default boolean handleTabKey() {
        // Returning false leaves Tab to the screen's default handling.
        return false;
    }

    /** Инициализация панели вместе с экраном; по умолчанию ничего не делает. */
    default void init(OblikScreen screen) {
    }
}
