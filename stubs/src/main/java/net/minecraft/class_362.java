// Stand-in for Minecraft 1.21.1 (client.gui.AbstractParentElement): hands input to its children, the focused one first for keys.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_362 implements class_364 { // client.gui.AbstractParentElement
    protected final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    private boolean isFocused;

    public List<? extends class_364> method_25396() { return children; }
    public class_364 method_25399() { return focused; }

    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    /**
     * Goes to the focused child, where Minecraft sends a release to the child under the mouse.
     */
    @Override public boolean method_25406(double mouseX, double mouseY, int button) {
        return focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    /**
     * No drag state is tracked here; Minecraft forwards only during a left-button drag.
     */
    @Override public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        return focused != null && focused.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        }
        return false;
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    @Override public void method_25365(boolean focused) { isFocused = focused; }
    @Override public boolean method_25370() { return isFocused; }
}
