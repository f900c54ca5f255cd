package com.daldelin.oblik.api;

import net.minecraft.class_332;

/**
 * Панель, которую заклинание рисует само внутри окна-хозяина.
 */
public interface SpellPanel {

    /** Заголовок панели. */
    String title();

    /** Рисует панель в отведённом прямоугольнике. */
    void render(class_332 graphics, int x, int y, int width, int height);

    /** Клик мышью; true, если панель его обработала. */
    default boolean mouseClicked(int mouseX, int mouseY, int button) { return false; }

    /** Прокрутка колёсиком; true, если панель её обработала. */
    default boolean mouseScrolled(int mouseX, int mouseY, double amount) { return false; }

    /** Нажатие клавиши; по умолчанию считается обработанным. */
    default boolean keyPressed(int keyCode) { return true; }

    /**
     * Typed character; true if the panel used it. Unlike keys, the default treats it as unhandled.
     */
    default boolean charTyped(char chr) { return false; }

    /** Панель закрыта. */
    default void closed() {}
}
