/*
 * Text-entry screen that edits one string and then returns to the parent screen. The box copies
 * every change into draft. Apply normalizes line endings, validates the text, hands it to the
 * apply callback and reopens the parent; Cancel reopens the parent without calling the callback.
 * Multiline mode allows 32 lines of 512 characters, and single-line mode rejects any line break.
 */
package com.daldelin.oblik.alchemy.editor;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_7529;

final class EditorTextScreen extends EditorBaseScreen {
    private final EditorBaseScreen parent;
    private final String label, initial;
    private final boolean multiline;
    private final Consumer<String> apply;
    private class_7529 box;
    private String draft;
    private String error = "";

    EditorTextScreen(EditorBaseScreen parent, String label, String initial, boolean multiline, Consumer<String> apply) {
        super(label);
        this.parent = parent;
        this.label = label;
        this.initial = initial;
        this.draft = initial;
        this.multiline = multiline;
        this.apply = apply;
    }

    /**
     * The box is seeded from draft rather than initial, so a repeated call keeps the text typed so
     * far.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        EditorLayout.Rect body = layout.body();
        box = method_37063(new class_7529(field_22793, body.x() + 3, body.y() + 3, body.width() - 6,
                body.height() - 24, class_2561.method_43470(label), class_2561.method_43473()));
        // 16384 is 32 lines times 512 characters.
        box.method_44402(multiline ? 16384 : 1024);
        box.method_44400(draft);
        box.method_44401(value -> draft = value);
        method_48265(box);
        EditorLayout.Rect footer = layout.footer();
        // Each button takes half the footer less an 8-pixel gap, capped at 128; a 200-wide footer
        // gives (200 - 8) / 2 = 96.
        int w = Math.min(128, (footer.width() - 8) / 2);
        button(footer.x(), footer.y(), w, "Отмена", false, this::method_25419);
        button(footer.right() - w, footer.y(), w, "Применить", true, this::applyText);
    }

    private void applyText() {
        // CRLF is replaced before lone CR, so "a\r\nb" gets one newline, not two.
        String normalized = draft.replace("\r\n", "\n").replace('\r', '\n');
        if (multiline) {
            // The -1 limit keeps trailing empty strings, so "a\n" counts as 2 lines.
            String[] lines = normalized.split("\n", -1);
            if (lines.length > 32 || Arrays.stream(lines).anyMatch(line -> line.length() > 512)) {
                error = "До 32 строк, не более 512 символов в строке";
                return;
            }
        } else if (normalized.contains("\n")) {
            error = "Отыгровка должна быть одной строкой";
            return;
        }
        apply.accept(normalized);
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        background(graphics, label);
        EditorTheme.text(graphics, error.isBlank()
                        ? multiline ? "До 32 строк по 512 символов" : "До 1024 символов, одна строка"
                        : error,
                layout.body().x() + 3, layout.body().bottom() - 14, layout.body().width() - 6,
                error.isBlank() ? EditorTheme.DIM : EditorTheme.ERROR);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
