// Stand-in for Minecraft 1.21.1 (client.gui.widget.EditBoxWidget): multi-line editable text.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

import java.util.function.Consumer;

public class class_7529 extends class_7528 { // client.gui.widget.EditBoxWidget
    private final class_327 textRenderer;
    private final class_2561 placeholder;
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;
    private Consumer<String> changeListener = s -> { };

    public class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
        this.placeholder = placeholder;
    }

    public void method_44400(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changeListener.accept(this.text);
    }

    public void method_44401(Consumer<String> listener) { this.changeListener = listener; }
    public void method_44402(int maxLength) { this.maxLength = maxLength; }

    @Override public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || chr < ' ' || text.length() >= maxLength) return false;
        // Appends at the end, unlike Minecraft, which inserts at the cursor.
        method_44400(text + chr);
        return true;
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER && text.length() < maxLength) { method_44400(text + "\n"); return true; }
        // No cursor, selection or arrow keys here; Backspace cuts the last char.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !text.isEmpty()) { method_44400(text.substring(0, text.length() - 1)); return true; }
        return false;
    }

    @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        if (text.isEmpty()) {
            context.method_51439(textRenderer, placeholder, method_46426() + 4, method_46427() + 4, 0x707070, false);
            return;
        }
        int y = method_46427() + 4;
        // Breaks only at newlines, unlike Minecraft, which also wraps at the widget width.
        for (String line : text.split("\n", -1)) {
            context.method_51433(textRenderer, line, method_46426() + 4, y, 0xE0E0E0, false);
            y += textRenderer.field_2000 + 1;
        }
    }

    @Override protected void method_47399(class_6382 builder) { }
}
