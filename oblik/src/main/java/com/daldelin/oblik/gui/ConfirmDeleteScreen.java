/*
 * Asks before deleting a map marker or area: it keeps the screen to return to, the set id, the
 * target id and whether the target is an area. The «Удалить» callback runs confirm, which picks
 * the area or marker delete request by the area flag and then closes without waiting for an
 * answer. Every way out, including Esc, goes through the overridden method_25419, which opens
 * parent again.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.map.MapDataFetcher;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Подтверждение удаления метки или зоны карты. «Удалить» отправляет запрос
 * администратора и возвращает на parent; «Отмена» и Esc возвращают без отправки.
 */
public class ConfirmDeleteScreen extends class_437 {

    private final class_437 parent;
    private final String setId;
    /** id метки или зоны. */
    private final String id;
    private final String title;
    private final boolean area;

    /** Удаление метки. */
    public ConfirmDeleteScreen(class_437 parent, String setId, String markerId, String title) {
        // Markers share the five-argument constructor with area false; its areaId parameter then
        // holds the marker id.
        this(parent, setId, markerId, title, false);
    }

    /** Удаление зоны (area = true) или метки. */
    public ConfirmDeleteScreen(class_437 parent, String setId, String areaId, String title, boolean area) {
        super(class_2561.method_43470("Удаление"));
        this.parent = parent;
        this.setId = setId;
        this.id = areaId;
        this.title = title;
        this.area = area;
    }

    @Override
    protected void method_25426() {
        // Layout is centred: the two 100-wide widgets sit at cx - 104 and cx + 4, leaving an
        // 8-pixel gap around cx; with a width of 320, cx is 160 and they span 56..156 and
        // 164..264.
        int cx = this.field_22789 / 2;
        int y = this.field_22790 / 2 + 6;
        method_37063(class_4185.method_46430(class_2561.method_43470("Удалить"), b -> confirm())
            .method_46434(cx - 104, y, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Отмена"), b -> method_25419())
            .method_46434(cx + 4, y, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        // The question is drawn 20 pixels above the middle, above the widgets that start 6 pixels
        // below it.
        ctx.method_25300(this.field_22793, "Удалить «" + title + "»?",
            this.field_22789 / 2, this.field_22790 / 2 - 20, 0xFFE6D4BA);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key code: back without deleting.
        if (keyCode == 256) { method_25419(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void confirm() {
        if (area) MapDataFetcher.sendAdminDeleteArea(setId, id);
        else MapDataFetcher.sendAdminDelete(setId, id);
        method_25419();
    }

    @Override
    public void method_25419() {
        // Replaces the default close so every exit returns to parent.
        class_310.method_1551().method_1507(parent);
    }
}
