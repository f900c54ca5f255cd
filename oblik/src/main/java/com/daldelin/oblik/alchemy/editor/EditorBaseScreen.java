/*
 * Base for editor screens. Each remembers the session that was active when it was built. On every
 * tick it drives AlchemyEditorClient.tick and closes once that session ends or is replaced.
 * Subclasses get a layout rebuilt from the screen size and helpers for themed buttons and the
 * framed background.
 */
package com.daldelin.oblik.alchemy.editor;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public abstract class EditorBaseScreen extends class_437 {
    /**
     * Taken at construction, so a screen left over from an earlier session sees a mismatch on its
     * next tick and closes.
     */
    protected final String ownerSession = AlchemyEditorClient.STATE.session;
    protected EditorLayout layout;

    protected EditorBaseScreen(String title) { super(class_2561.method_43470(title)); }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override public void method_25393() {
        AlchemyEditorClient.tick();
        if (!AlchemyEditorClient.STATE.active() || !ownerSession.equals(AlchemyEditorClient.STATE.session))
            field_22787.method_1507(null);
    }

    @Override protected void method_25426() {
        // layout stays null until this runs, so background must not be called before it.
        layout = EditorLayout.of(field_22789, field_22790);
    }

    protected EditorTheme.Button button(int x, int y, int w, String text, boolean accent, Runnable action) {
        return method_37063(new EditorTheme.Button(x, y, w, 19, text, accent, action));
    }

    protected void background(class_332 g, String title) {
        g.method_25294(0, 0, field_22789, field_22790, 0xBA000000);
        EditorTheme.box(g, layout.window());
        EditorTheme.frame(g, layout.window().x() + 2, layout.window().y() + 2,
            layout.window().width() - 4, layout.window().height() - 4, 0xFF4C3922);
        EditorTheme.text(g, title, layout.header().x(), layout.header().y() + 2,
            layout.header().width() - 28, 0xFFE1BD79);
    }
}
