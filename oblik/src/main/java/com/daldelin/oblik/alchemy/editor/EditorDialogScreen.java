/*
 * Confirmation dialog layered over another editor screen. It shows the prompt wrapped to the body
 * width, with a back button and an accept button in the footer. Both the back button and
 * method_25419 return to parent. Accept restores parent first and only then runs accepted, so the
 * action runs with the parent screen back in place. As an EditorBaseScreen, the dialog also closes
 * when the session ends.
 */
package com.daldelin.oblik.alchemy.editor;

import net.minecraft.class_2561;
import net.minecraft.class_332;

final class EditorDialogScreen extends EditorBaseScreen {
    private final EditorBaseScreen parent;
    private final String prompt;
    private final String acceptLabel;
    private final Runnable accepted;

    EditorDialogScreen(EditorBaseScreen parent, String prompt, String acceptLabel, Runnable accepted) {
        super("Подтверждение");
        this.parent = parent;
        this.prompt = prompt;
        this.acceptLabel = acceptLabel;
        this.accepted = accepted;
    }

    @Override protected void method_25426() {
        super.method_25426();
        var footer = layout.footer();
        // Two buttons with an 8 px gap: a 200 px footer gives (200-8)/2 = 96 each, and wide
        // footers are capped at 136.
        var buttonWidth = Math.min(136, (footer.width() - 8) / 2);
        button(footer.x(), footer.y(), buttonWidth, "Вернуться", false, this::method_25419);
        // Right-aligned so its right edge meets the footer's right edge.
        button(footer.right() - buttonWidth, footer.y(), buttonWidth, acceptLabel, true, () -> {
            field_22787.method_1507(parent);
            accepted.run();
        });
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        background(g, "Подтверждение");
        var y = layout.body().y() + 14;
        for (var line : field_22793.method_1728(class_2561.method_43470(prompt), layout.body().width() - 20)) {
            g.method_51430(field_22793, line, layout.body().x() + 10, y, 0xFFD3C6AE, false);
            // Each wrapped line advances 13 px down the body.
            y += 13;
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
