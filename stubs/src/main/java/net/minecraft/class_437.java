// Stand-in for Minecraft 1.21.1 (client.gui.screen.Screen).
package net.minecraft;

import net.minecraft.client.main.Main;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 extends class_362 implements class_4068 { // client.gui.screen.Screen
    public final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; }

    /** init(client, width, height) */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        clearChildren();
        method_25426();
    }

    private void clearChildren() {
        drawables.clear();
        children.clear();
        method_25395(null);
    }

    protected void method_25426() { }
    public void method_41843() { clearChildren(); method_25426(); }
    public void method_25393() { }
    public void method_25432() { }
    public boolean method_25421() { return true; }
    public boolean method_25422() { return true; }
    public void method_25419() { field_22787.method_1507(null); }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 d : new ArrayList<>(drawables)) d.method_25394(context, mouseX, mouseY, delta);
    }

    /** renderBackground: the game darkens the world behind the screen; here one fill in its colour. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }
    protected void method_57734(float delta) { }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        // Unlike Minecraft's Screen, which also moves focus between widgets on Tab and the arrow
        // keys, this stub handles only Escape and passes every other key straight to the parent
        // class.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    protected <T extends class_364 & class_6379> T method_25429(T child) {
        children.add(child);
        return child;
    }

    protected void method_48265(class_364 element) { method_25395(element); }

    /** getTooltipFromItem: the name, then the lore lines. */
    public static List<class_2561> method_25408(class_310 client, class_1799 stack) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(stack.method_7964());
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.comp_2400());
        return lines;
    }

    public static boolean method_25441() { return Main.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || Main.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL); }
    public static boolean method_25442() { return Main.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Main.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT); }
    public static boolean method_25443() { return Main.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || Main.isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT); }
}
