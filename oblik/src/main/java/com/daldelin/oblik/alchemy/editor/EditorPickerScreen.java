/*
 * Full-screen chooser that lists a fixed copy of the options, filters them by a case-insensitive
 * substring typed into a search field, and scrolls them in 30-pixel rows. Clicking a row shows the
 * parent screen again and then passes the chosen option to the callback; the back button returns
 * without a choice. The query and scroll offset live on the instance, and the list rectangle is
 * only set once the search field has been built.
 */
package com.daldelin.oblik.alchemy.editor;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;

final class EditorPickerScreen extends EditorBaseScreen {
    /**
     * rune may be empty; such a row draws no glyph, and its text starts 6 pixels from the list
     * edge instead of 28.
     */
    record Option(String id, String label, String detail, String rune) {}
    private final EditorBaseScreen parent;
    private final List<Option> options;
    private final Consumer<Option> selected;
    private String query = "";
    private int scroll;
    private class_342 search;
    private EditorLayout.Rect list;

    EditorPickerScreen(EditorBaseScreen parent, String title, List<Option> options,
            Consumer<Option> selected) {
        super(title); this.parent = parent; this.options = List.copyOf(options); this.selected = selected;
    }

    @Override protected void method_25426() {
        super.method_25426(); EditorLayout.Rect body = layout.body();
        search = method_37063(new class_342(field_22793, body.x() + 7, body.y() + 6,
                body.width() - 14, 19, class_2561.method_43470("Поиск")));
        // The stored query is written back into the new field, so rebuilding the widgets keeps the
        // filter. Each edit resets scroll to 0, so a new, shorter result list starts at its first
        // match.
        search.method_1880(160); search.method_1852(query);
        search.method_47404(class_2561.method_43470("Поиск по названию или ID"));
        search.method_1863(text -> { query = text; scroll = 0; });
        list = new EditorLayout.Rect(body.x() + 5, body.y() + 32, body.width() - 10, body.height() - 36);
        EditorLayout.Rect footer = layout.footer();
        button(footer.x(), footer.y(), 80, "Назад", false, this::method_25419);
    }

    private List<Option> filtered() {
        String needle = query.toLowerCase(Locale.ROOT);
        // Matches against id, label and detail joined by spaces, so a query spanning the end of
        // one field and the start of the next also matches. An empty query keeps every option.
        return options.stream().filter(option -> (option.id() + " " + option.label() + " " + option.detail())
                .toLowerCase(Locale.ROOT).contains(needle)).toList();
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        background(context, field_22785.getString()); EditorTheme.box(context, layout.body());
        List<Option> visible = filtered();
        int rows = Math.max(1, list.height() / 30);
        // Scroll is clamped here on every draw rather than in the wheel handler; with 10 matches
        // and 6 rows it stays within 0..4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, visible.size() - rows)));
        context.method_44379(list.x(), list.y(), list.right(), list.bottom());
        for (int row = 0; row < rows && row + scroll < visible.size(); row++) {
            Option option = visible.get(row + scroll); int rowY = list.y() + row * 30;
            boolean hover = mouseX >= list.x() && mouseX < list.right()
                    && mouseY >= rowY && mouseY < rowY + 29;
            context.method_25294(list.x(), rowY, list.right(), rowY + 29, hover ? 0xFF3A2D1D : 0xFF15110D);
            int textX = list.x() + 6;
            if (!option.rune().isEmpty()) { EditorTheme.rune(context, option.rune(), textX, rowY + 6, 16); textX += 22; }
            EditorTheme.text(context, option.label(), textX, rowY + 5, list.right() - textX - 6, 0xFFE1BD79);
            EditorTheme.text(context, option.detail(), textX, rowY + 17, list.right() - textX - 6, 0xFF978A73);
        }
        context.method_44380(); super.method_25394(context,mouseX,mouseY,delta);
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && list.contains(mouseX,mouseY)) {
            // The row index is the 30-pixel slot under the pointer plus the scroll offset. The
            // list is filtered again with the same query, so the index refers to what the draw
            // showed.
            int row = (int)(mouseY - list.y()) / 30 + scroll;
            List<Option> visible = filtered();
            // The parent is handed over before the callback runs, so the callback acts with the
            // parent already in place.
            if (row < visible.size()) { Option option = visible.get(row); field_22787.method_1507(parent); selected.accept(option); return true; }
        }
        return super.method_25402(mouseX,mouseY,button);
    }

    @Override public boolean method_25401(double x,double y,double horizontal,double vertical){
        // Moves one row per wheel event, toward the top for positive vertical; out-of-range values
        // are corrected on the next draw.
        if(list.contains(x,y)){scroll-=vertical>0?1:-1;return true;}return super.method_25401(x,y,horizontal,vertical);}

    @Override public void method_25419(){field_22787.method_1507(parent);}
}
