// Stand-in for Minecraft 1.21.1 (client.gui.widget.TextFieldWidget): one line of editable text.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

import java.util.function.Consumer;

public class class_342 extends class_339 { // client.gui.widget.TextFieldWidget
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private int editableColor = 0xE0E0E0;
    private int uneditableColor = 0x707070;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    public String method_1882() { return text; }
    public void method_1880(int maxLength) { this.maxLength = maxLength; if (text.length() > maxLength) method_1852(text); }
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }
    public void method_1888(boolean editable) { this.editable = editable; }
    public void method_1868(int color) { this.editableColor = color; }
    public void method_1860(int color) { this.uneditableColor = color; }
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    /**
     * Typing only appends at the end, where Minecraft inserts at the cursor and replaces any
     * selection.
     */
    @Override public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || !editable || chr < ' ' || text.length() >= maxLength) return false;
        method_1852(text + chr);
        return true;
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || !editable) return false;
        // Only backspace is handled, removing the last character; Minecraft also handles arrows,
        // delete and shortcuts.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !text.isEmpty()) {
            method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    /**
     * No background, border or cursor is drawn, unlike Minecraft.
     */
    @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        if (text.isEmpty() && placeholder != null) {
            context.method_51439(textRenderer, placeholder, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, 0x707070, true);
        } else {
            context.method_51433(textRenderer, text, method_46426() + 4, method_46427() + (field_22759 - 8) / 2,
                    editable ? editableColor : uneditableColor, true);
        }
    }

    @Override protected void method_47399(class_6382 builder) { }
}
