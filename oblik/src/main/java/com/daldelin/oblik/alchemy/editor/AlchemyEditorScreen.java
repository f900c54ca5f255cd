/*
 * Runs a two-tab editor for alchemy ingredients and recipes over the shared EditorState. The
 * screen has a filtered list in the sidebar, a scrollable form card for the draft selected for the
 * current kind, and a footer of actions. method_25426 rebuilds every widget from the screen's
 * fields (kind, filters, scroll offsets, selected drafts). Nearly every action changes those
 * fields or a draft and then calls method_41843. Form widgets carry virtual offsets that
 * positionForm maps through formScroll into formArea, and renderCard draws the matching static
 * labels by walking the same rows in the same order. Server work goes through
 * AlchemyEditorClient.request callbacks that update state and the selected draft, and sub-screens
 * (pickers, text, dialog, preview, history) are opened with this screen as their parent.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_5481;

public final class AlchemyEditorScreen extends EditorBaseScreen {
    /**
     * Points at the single shared AlchemyEditorClient.STATE, so drafts, summaries and the status
     * message stored there are not owned by this screen instance.
     */
    private final EditorState state = AlchemyEditorClient.STATE;
    private EditorDraft.Kind kind = EditorDraft.Kind.INGREDIENT;
    /**
     * Holds at most one open draft per kind; a missing entry for the current kind means no card is
     * open and the list is the main view.
     */
    private final EnumMap<EditorDraft.Kind, EditorDraft> selected = new EnumMap<>(EditorDraft.Kind.class);
    /**
     * The three filters are passed straight to state.list; an empty group means all substances,
     * and a null enabled means both states.
     */
    private String query = "";
    private String group = "";
    private Boolean enabled;
    /**
     * listScroll counts list rows of 29 px, while formScroll counts pixels of form content.
     */
    private int listScroll;
    private int formScroll;
    private EditorLayout.Rect listArea;
    private EditorLayout.Rect formArea;
    private class_342 search;
    /**
     * Widgets of the form card together with their virtual y offsets inside the form; cleared and
     * refilled on every rebuild.
     */
    private final List<Positioned> formWidgets = new ArrayList<>();
    /**
     * Rows of the current card; initCard and renderCard both walk this list and add row.height()
     * per row, so their y offsets line up only while both use the same list.
     */
    private List<EditorForm.Row> rows = List.of();
    /**
     * Hit rectangles of the substance filter cells; the first cell carries an empty id meaning all
     * substances.
     */
    private final List<GroupHit> groups = new ArrayList<>();
    /**
     * Buttons that send server requests (preview and save); render disables them every frame while
     * AlchemyEditorClient.busy() is true.
     */
    private final List<EditorTheme.Button> serverButtons = new ArrayList<>();

    /**
     * y is an offset from the top of the form content, not a screen coordinate; positionForm
     * converts it using formScroll.
     */
    private record Positioned(class_339 widget, int x, int y, int height) {}

    private record GroupHit(EditorLayout.Rect rect, String id) {}

    public AlchemyEditorScreen() {
        super("Алхимия · редактор");
    }

    private EditorDraft draft() {
        return selected.get(kind);
    }

    private boolean showList() {
        // In compact layouts the list and the card exclude each other, so the list shows only when
        // no card is open; wide layouts always show the list.
        return !layout.compact() || draft() == null;
    }

    private boolean showCard() {
        return draft() != null;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The widget lists are cleared first because every init appends to them; without this,
        // each rebuild would add another copy of every widget and hit rectangle.
        formWidgets.clear();
        groups.clear();
        serverButtons.clear();
        EditorLayout.Rect h = layout.header();
        // The tab buttons are highlighted by comparing against kind, so the highlight follows the
        // tab after each rebuild.
        button(h.x(), h.y() + 21, 105, "Ингредиенты", kind == EditorDraft.Kind.INGREDIENT, () -> tab(EditorDraft.Kind.INGREDIENT));
        button(h.x() + 110, h.y() + 21, 83, "Рецепты", kind == EditorDraft.Kind.RECIPE, () -> tab(EditorDraft.Kind.RECIPE));
        button(h.right() - 23, h.y() - 1, 23, "×", false, this::exit);
        // The list and card can both be built in wide layouts; the footer is always built and
        // adapts to whether a card is open.
        if (showList()) initList();
        if (showCard()) initCard();
        initFooter();
    }

    private void tab(EditorDraft.Kind target) {
        // Only the filters and scroll offsets reset; the selected drafts of both kinds stay in
        // selected, so returning to a tab reopens its card.
        kind = target;
        query = "";
        group = "";
        listScroll = 0;
        formScroll = 0;
        method_41843();
    }

    private void initList() {
        EditorLayout.Rect side = layout.sidebar();
        // The search text lives in query, not in the widget, so it survives rebuilds; the listener
        // also resets listScroll so a new filter starts at the top.
        search = method_37063(new class_342(field_22793, side.x() + 7, side.y() + 7, side.width() - 14, 18,
                class_2561.method_43470("Поиск")));
        search.method_1880(160);
        search.method_1852(query);
        search.method_47404(class_2561.method_43470("Название или ID"));
        search.method_1863(s -> { query = s; listScroll = 0; });
        int y = side.y() + 30;
        if (kind == EditorDraft.Kind.INGREDIENT) {
            // Ten cells (all plus the nine substances) are laid out in one row of 10 on wide
            // sidebars or two rows of 5 otherwise; for a sidebar 200 px wide, cell = 186 / 5 = 37
            // px.
            int columns = side.width() >= 270 ? 10 : 5;
            int cell = (side.width() - 14) / columns;
            for (int i = 0; i < 10; i++) {
                int x = side.x() + 7 + (i % columns) * cell;
                int gy = y + (i / columns) * 20;
                // Cell 0 is the all filter with an empty id; cell i maps to SUBSTANCES index i -
                // 1.
                groups.add(new GroupHit(new EditorLayout.Rect(x, gy, cell - 2, 18), i == 0 ? "" : EditorJson.SUBSTANCES.get(i - 1)));
            }
            // Advances past ceil(10 / columns) rows of 20 px plus a 3 px gap: 5 columns give 2
            // rows and 43 px, 10 columns give 23 px.
            y += ((10 + columns - 1) / columns) * 20 + 3;
        }
        // The button cycles the enabled filter null → TRUE → FALSE → null and resets the list
        // scroll, because the filtered list length changes.
        button(side.x() + 7, y, Math.min(118, side.width() - 14),
                enabled == null ? "Все состояния" : enabled ? "Включённые" : "Выключенные", false,
                () -> { enabled = enabled == null ? Boolean.TRUE : enabled ? Boolean.FALSE : null; listScroll = 0; method_41843(); });
        // Both variants open the same deleted list at offset 0; only the width and label change
        // for narrow sidebars.
        if (side.width() > 200) button(side.right() - 71, y, 64, "Корзина", false, () -> deleted(0));
        else button(side.right() - 52, y, 45, "Архив", false, () -> deleted(0));
        // The list area starts 24 px below the filter row and keeps a height of at least 12 px
        // even in very short sidebars.
        listArea = new EditorLayout.Rect(side.x() + 5, y + 24, side.width() - 10, Math.max(12, side.bottom() - y - 29));
    }

    private void initCard() {
        layout.card();
        formArea = layout.formViewport();
        EditorDraft d = draft();
        rows = EditorForm.rows(d);
        // Virtual y of the current row inside the form content, starting at 0 and growing by
        // row.height() exactly as in renderCard.
        int y = 0;
        for (EditorForm.Row row : rows) {
            int x = formArea.x(), w = formArea.width();
            switch (row.type()) {
                case TEXT, COLOR, TIME -> {
                    String initial = d.get(row.path());
                    // Times are stored in milliseconds and edited in seconds.
                    if (row.type() == EditorForm.Type.TIME) {
                        try {
                            initial = new BigDecimal(initial).movePointLeft(3).stripTrailingZeros().toPlainString();
                        } catch (RuntimeException e) {
                            // not a number: show the raw value
                        }
                    }
                    // Colour fields are 25 px narrower so the swatch that renderCard draws at the
                    // right edge, x + w - 20, is not covered.
                    class_342 field = field(x, y + 13, w - (row.type() == EditorForm.Type.COLOR ? 25 : 0), 20,
                            row.limit(), initial, value -> {
                                if (row.type() == EditorForm.Type.TIME) {
                                    try {
                                        // Seconds are converted back to whole milliseconds: "1.5"
                                        // stores 1500, but "1.0005" gives 1000.5, so
                                        // longValueExact throws and the catch stores "invalid" (or
                                        // "" for a blank field).
                                        d.value.addProperty(row.path(),
                                                new BigDecimal(value).movePointRight(3).longValueExact());
                                        d.error = "";
                                    } catch (RuntimeException error) {
                                        d.set(row.path(), value.isBlank() ? "" : "invalid");
                                    }
                                } else {
                                    d.set(row.path(), value);
                                }
                            });
                    // Only drafts created locally may change their id; renderCard marks the field
                    // of existing records as immutable in its label.
                    if (row.path().equals("id") && !d.create) field.method_1888(false);
                }
                case ENABLED -> formButton(x, y + 12, Math.min(w, 180), d.enabled() ? "Включён ✓" : "Выключен",
                        false, () -> {
                            // The button label reflects the enabled state, so the form is rebuilt
                            // after toggling to show the new label.
                            d.toggleEnabled();
                            method_41843();
                        });
                case SELECT -> {
                    // source.kind has two states shown as fixed labels and toggled in select();
                    // every other SELECT row holds a preparation id shown by its catalog name.
                    String label = row.path().equals("source.kind")
                            ? (d.get(row.path()).equals("mmoitems") ? "MMOItems" : "Обычный предмет")
                            : preparationName(d.get(row.path()));
                    formButton(x, y + 12, Math.min(w, 240), label, false, () -> select(row.path()));
                }
                case COMPOSITION -> {
                    int gap = 5;
                    // The nine substance fields form a 3×3 grid with 5 px gaps; for w = 310 each
                    // cell is 100 px, and rows sit 34 px apart starting 19 px below the row label.
                    int cell = (w - gap * 2) / 3;
                    for (int i = 0; i < 9; i++) {
                        String id = EditorJson.SUBSTANCES.get(i);
                        int cx = x + (i % 3) * (cell + gap);
                        int cy = y + 19 + (i / 3) * 34;
                        // Each field starts 20 px into its cell to leave room for the rune
                        // renderCard draws there, and shows "0" when the substance has no entry.
                        field(cx + 20, cy + 11, cell - 22, 18, 6, EditorJson.path(d.value, row.path() + "." + id, "0"),
                                value -> {
                                    // The value is written as the raw string, and the map is put
                                    // back under row.path() so d.value holds the updated map
                                    // whether or not object() returned the stored instance.
                                    JsonObject map = EditorJson.object(d.value, row.path());
                                    map.addProperty(id, value);
                                    d.value.add(row.path(), map);
                                    d.error = "";
                                });
                    }
                }
                case NAMED -> {
                    String id = row.label();
                    // The amount field starts at max(80, w / 2) and leaves 28 px for the remove
                    // button; for w = 300 it starts at 150 and is 122 px wide.
                    int fw = Math.max(40, w - Math.max(80, w / 2) - 28);
                    field(x + Math.max(80, w / 2), y + 3, fw, 19, 6, EditorJson.text(EditorJson.object(d.value, row.path()), id, "1"),
                            value -> {
                                EditorJson.object(d.value, row.path()).addProperty(id, value);
                                d.error = "";
                            });
                    formButton(x + w - 23, y + 3, 23, "×", false, () -> {
                        // Removing the ingredient entry changes the row set, so the form is
                        // rebuilt.
                        EditorJson.object(d.value, row.path()).remove(id);
                        method_41843();
                    });
                }
                case NAMED_ADD -> formButton(x, y + 4, Math.min(w, 230), "+ Ингредиент", false,
                        () -> pickIngredient(row.path()));
                case EFFECT -> formButton(x + w - 23, y + 2, 23, "×", false, () -> {
                    // An effect row's path is its index in the effects array as text; after a
                    // removal the rebuild renumbers the remaining rows.
                    EditorJson.array(d.value, "effects").remove(Integer.parseInt(row.path()));
                    method_41843();
                });
                case EFFECT_ADD -> formButton(x, y + 4, Math.min(w, 230), "+ Эффект из каталога", false, this::pickEffect);
                case LORE, EMOTE -> formButton(x, y + 12, Math.min(w, 240),
                        row.type() == EditorForm.Type.LORE ? "Редактировать описание…" : "Редактировать отыгровку…", false,
                        () -> editText(row.type() == EditorForm.Type.LORE));
                case HAND -> formButton(x, y + 4, Math.min(w, 240), "Из руки", true,
                        row.path().equals("result") ? this::captureResult
                                : row.path().equals("output") ? this::captureOutput : this::captureIntoDraft);
                default -> { }
            }
            y += row.height();
        }
        // Keeps formScroll within the new content height plus an 8 px margin; with 600 px of
        // content and a 400 px viewport the largest offset is 208.
        formScroll = Math.max(0, Math.min(formScroll, Math.max(0, y + 8 - formArea.height())));
        positionForm();
    }

    private class_342 field(int x, int virtualY, int w, int h, int max, String initial, Consumer<String> changed) {
        // The widget is created at y 0 because positionForm sets its real position from virtualY;
        // widths below 28 px are raised to 28.
        class_342 field = new class_342(field_22793, x, 0, Math.max(28, w), h,
                class_2561.method_43470("Поле редактора"));
        field.method_1880(max);
        field.method_1852(initial);
        field.method_1863(changed);
        field.method_1868(-2898258);
        field.method_1860(-6845837);
        method_25429(field);
        formWidgets.add(new Positioned(field, x, virtualY, h));
        return field;
    }

    private void formButton(int x, int y, int w, String label, boolean accent, Runnable action) {
        // Buttons use the same virtual positioning as fields, with a fixed height of 19.
        EditorTheme.Button b = method_25429(new EditorTheme.Button(x, 0, w, 19, label, accent, action));
        formWidgets.add(new Positioned(b, x, y, 19));
    }

    private void positionForm() {
        // formArea stays null until a card has been built, so there is nothing to position before
        // that.
        if (formArea == null) return;
        for (Positioned p : formWidgets) {
            // Screen y is formArea.y() + virtual y - formScroll; with formArea.y() = 40 and
            // formScroll = 60, a row at virtual 100 lands at 80.
            int y = formArea.y() + p.y() - formScroll;
            p.widget().method_46421(p.x());
            p.widget().method_46419(y);
            // A widget counts as shown only when its whole height fits in the viewport; a row that
            // is partly clipped gets both flags switched off, and hidden widgets also get
            // method_25365(false).
            p.widget().field_22764 = y >= formArea.y() && y + p.height() <= formArea.bottom();
            p.widget().field_22763 = p.widget().field_22764;
            if (!p.widget().field_22764) p.widget().method_25365(false);
        }
    }

    private void initFooter() {
        EditorLayout.Rect f = layout.footer();
        if (!showCard()) {
            // Without a card the footer holds three equal buttons of at most 94 px, each a third
            // of the width minus the gaps.
            int w = Math.min(94, (f.width() - 12) / 3);
            button(f.x(), f.y(), w, "+ Новый", true, this::create);
            button(f.x() + w + 5, f.y(), w, "Черновики", false, this::draftPicker);
            button(f.right() - w, f.y(), w, "Закрыть", false, this::method_25419);
            return;
        }
        // cardActions is read by index as back, preview, more and save, so it must provide at
        // least four rectangles in that order.
        List<EditorLayout.Rect> actions = layout.cardActions();
        EditorLayout.Rect back = actions.get(0);
        button(back.x(), back.y(), back.width(), "К списку", false, () -> {
            // Going back only deselects the draft; it stays in state.drafts and can be reopened
            // from the list or the drafts picker.
            selected.remove(kind);
            formScroll = 0;
            method_41843();
        });
        EditorLayout.Rect preview = actions.get(1);
        serverButtons.add(button(preview.x(), preview.y(), preview.width(), "Просмотр", false, this::preview));
        EditorLayout.Rect more = actions.get(2);
        button(more.x(), more.y(), more.width(), "Ещё…", false, this::more);
        EditorLayout.Rect save = actions.get(3);
        serverButtons.add(button(save.x(), save.y(), save.width(), "Сохранить", true, this::save));
        // Wide layouts keep the list visible next to the card, so create and drafts are repeated
        // under the sidebar, split into two halves.
        if (!layout.compact()) {
            int side = layout.sidebar().width();
            int bw = (side - 5) / 2;
            button(f.x(), f.y(), bw, "+ Новый", true, this::create);
            button(f.x() + bw + 5, f.y(), bw, "Черновики", false, this::draftPicker);
        }
    }

    private List<JsonObject> listed() {
        // Starts from the server summaries filtered by kind, query, group and enabled, and copies
        // them into a new list so local drafts can be inserted.
        List<JsonObject> result = new ArrayList<>(state.list(kind, query, group, enabled));
        for (EditorDraft d : state.drafts.values()) {
            // Only unsaved new drafts of the current kind are added here; drafts of existing
            // records are reached through the server entries with the same id.
            if (d.kind != kind || !d.create) continue;
            String name = d.get("name");
            String id = d.get("id");
            // The query matches the draft's "name id" text case-insensitively under Locale.ROOT; a
            // blank query lets every new draft through.
            if (!query.isBlank() && !(name + " " + id).toLowerCase(Locale.ROOT)
                    .contains(query.toLowerCase(Locale.ROOT))) continue;
            JsonObject item = d.value.deepCopy();
            // The copy is tagged with the draft key so a click can find the draft again under
            // kind.op + ":" + key; the deep copy keeps the tag out of the draft's own value.
            item.addProperty("_draft", d.key);
            // Each new draft is inserted at index 0, so new drafts come first, ahead of the server
            // entries.
            result.add(0, item);
        }
        return result;
    }

    @Override
    public void method_25394(class_332 c, int mx, int my, float delta) {
        background(c, "Алхимия · редактор");
        // Enablement of the server buttons is refreshed every frame, so they come back on as soon
        // as the pending request finishes.
        for (EditorTheme.Button b : serverButtons) b.field_22763 = !AlchemyEditorClient.busy();
        if (showList()) renderList(c, mx, my);
        if (showCard()) renderCard(c, mx, my);
        else if (!layout.compact()) renderWelcome(c);
        if (showCard()) {
            // Form widgets are drawn inside a clip rectangle over formArea, after renderCard has
            // painted the card background and labels.
            c.method_44379(formArea.x(), formArea.y(), formArea.right(), formArea.bottom());
            for (Positioned p : formWidgets) p.widget().method_25394(c, mx, my, delta);
            c.method_44380();
        }
        super.method_25394(c, mx, my, delta);
        if (showList()) for (GroupHit hit : groups) if (hit.rect().contains(mx, my)) {
            // The all cell has an empty id; other cells look up their display name at the same
            // index in SUBSTANCE_NAMES as in SUBSTANCES.
            String label = hit.id().isEmpty() ? "Все субстанции"
                    : EditorJson.SUBSTANCE_NAMES.get(EditorJson.SUBSTANCES.indexOf(hit.id()));
            c.method_51438(field_22793, class_2561.method_43470(label), mx, my);
        }
        if (showList() && listArea.contains(mx, my)) {
            // The hovered row index is the pixel offset divided by 29 plus listScroll; 30 px below
            // the top with listScroll 4 gives row 5.
            int n = (my - listArea.y()) / 29 + listScroll;
            List<JsonObject> values = listed();
            if (n < values.size()) c.method_51438(field_22793, class_2561.method_43470(EditorJson.text(values.get(n), "name", "")
                    + " · " + EditorJson.text(values.get(n), "id", "")), mx, my);
        }
        if (showCard() && formArea.contains(mx, my)) {
            int y = formArea.y() - formScroll;
            for (EditorForm.Row row : rows) {
                // Only the first 12 px of a row, where its label sits, trigger the label tooltip,
                // and only for rows with a non-blank label.
                if (my >= y && my < y + 12 && !row.label().isBlank()) {
                    c.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(row.label()),
                            Math.min(340, field_22789 - 30)), mx, my);
                    break;
                }
                y += row.height();
            }
        }
    }

    private void renderWelcome(class_332 c) {
        EditorLayout.Rect b = layout.card();
        EditorTheme.box(c, b);
        int x = b.x() + 18, y = b.y() + 18, w = b.width() - 36;
        EditorTheme.text(c, "Алхимическая мастерская", x, y, w, -1983111); y += 26;
        for (String line : List.of(
                "Выберите карточку в списке слева или создайте новую.",
                "«+ Новый» → «Из руки» заполнит карточку по предмету в руке.",
                "Состав хранится внутри заготовки; руны видит только алхимик.",
                "Для формул все количества задаются на одну готовую порцию.",
                "Назад и смена вкладки сохраняют локальные черновики.",
                "История и корзина позволяют восстановить сохранённые версии.")) {
            // Each hint line is wrapped to the panel width at 13 px per wrapped line, with 10 px
            // between hints.
            for (class_5481 wrapped : field_22793.method_1728(class_2561.method_43470(line), w)) {
                c.method_51430(field_22793, wrapped, x, y, -2898258, false);
                y += 13;
            }
            y += 10;
        }
        y += 8;
        EditorTheme.text(c, "Ингредиенты: " + state.ingredients.size() + " · Формулы: " + state.recipes.size(), x, y, w, -6845837);
        y += 20;
        // One rune per substance is drawn in a row, 25 px apart.
        for (int i = 0; i < EditorJson.SUBSTANCES.size(); i++) {
            EditorTheme.rune(c, EditorJson.SUBSTANCES.get(i), x + i * 25, y, 18);
        }
    }

    private void renderList(class_332 c, int mx, int my) {
        EditorTheme.box(c, layout.sidebar());
        for (GroupHit hit : groups) {
            EditorLayout.Rect r = hit.rect();
            // The active group cell gets a distinct fill and frame by comparing its id with the
            // group filter.
            c.method_25294(r.x(), r.y(), r.right(), r.bottom(), group.equals(hit.id()) ? -11978978 : -15396595);
            EditorTheme.frame(c, r.x(), r.y(), r.width(), r.height(), group.equals(hit.id()) ? -1983111 : -6391485);
            if (hit.id().isEmpty()) EditorTheme.text(c, "Все", r.x() + 3, r.y() + 5, r.width() - 4, -2898258);
            else EditorTheme.rune(c, hit.id(), r.x() + (r.width() - 16) / 2, r.y() + 1, 16);
        }
        List<JsonObject> values = listed();
        // count is the number of whole rows that fit, at least 1; with a 100 px area, count = 3,
        // and with 10 entries listScroll is clamped to 0..7.
        int count = Math.max(1, listArea.height() / 29);
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, values.size() - count)));
        c.method_44379(listArea.x(), listArea.y(), listArea.right(), listArea.bottom());
        // One extra row past count is drawn so a partly visible last row fills the clipped area.
        for (int n = 0; n < count + 1 && n + listScroll < values.size(); n++) {
            JsonObject p = values.get(n + listScroll);
            String id = EditorJson.text(p, "id", "");
            int y = listArea.y() + n * 29;
            // The open card is recognised by matching ids, so the highlight follows the draft's id
            // field.
            boolean current = draft() != null && draft().get("id").equals(id);
            boolean hover = listArea.contains(mx, my) && my >= y && my < y + 28;
            c.method_25294(listArea.x(), y, listArea.right(), y + 27, current ? -12044513 : hover ? -13293285 : -15396595);
            int x = listArea.x() + 5;
            if (kind == EditorDraft.Kind.INGREDIENT) {
                // Ingredients show their cached item icon; recipes show a colour swatch instead,
                // falling back to #5E86A8 when the entry has no colour.
                c.method_51427(EditorTheme.stack(state.icons.get(id)), x, y + 5);
                x += 21;
            } else {
                c.method_25294(x, y + 7, x + 12, y + 19, 0xff000000 | (int) safeColor(EditorJson.text(p, "color", "#5E86A8")));
                x += 18;
            }
            EditorDraft cached = state.draft(kind, id);
            String name = EditorJson.text(p, "name", "");
            if (name.isBlank()) name = "Новый черновик";
            // An asterisk marks unsaved new drafts and cached drafts of existing records that have
            // changes.
            if (p.has("_draft") || (cached != null && cached.dirty())) name = "* " + name;
            EditorTheme.text(c, name, x, y + 4, listArea.right() - x - 5,
                    EditorJson.bool(p, "enabled", true) ? -1983111 : -6845837);
            EditorTheme.text(c, id, x, y + 16, listArea.right() - x - 5, -6845837);
        }
        if (values.isEmpty()) EditorTheme.text(c, "Ничего не найдено", listArea.x() + 6, listArea.y() + 8,
                listArea.width() - 12, -6845837);
        c.method_44380();
        // The list scrollbar works in pixels, so row counts are multiplied by the 29 px row
        // height.
        drawScroll(c, listArea, values.size() * 29, listScroll * 29);
    }

    private void renderCard(class_332 c, int mx, int my) {
        EditorTheme.box(c, layout.card());
        EditorDraft d = draft();
        c.method_44379(formArea.x(), formArea.y(), formArea.right(), formArea.bottom());
        // Starts at the same scrolled origin as positionForm, so the labels drawn here sit above
        // the widgets placed there.
        int y = formArea.y() - formScroll;
        for (EditorForm.Row row : rows) {
            int x = formArea.x(), w = formArea.width();
            // Rows that do not overlap the viewport are skipped but still advance y, keeping later
            // rows aligned.
            if (y + row.height() >= formArea.y() && y <= formArea.bottom()) {
                switch (row.type()) {
                    case HEADING -> {
                        c.method_25294(x, y + 17, x + w, y + 18, -11781854);
                        EditorTheme.text(c, row.label(), x, y + 4, w, -1983111);
                    }
                    case COMPOSITION -> {
                        EditorTheme.text(c, row.label(), x, y + 2, w, -6845837);
                        int gap = 5;
                        int cell = (w - gap * 2) / 3;
                        for (int i = 0; i < 9; i++) {
                            int cx = x + (i % 3) * (cell + gap);
                            int cy = y + 19 + (i / 3) * 34;
                            EditorTheme.rune(c, EditorJson.SUBSTANCES.get(i), cx, cy + 11, 16);
                            EditorTheme.text(c, EditorJson.SUBSTANCE_NAMES.get(i), cx + 20, cy + 1, cell - 22, -2898258);
                        }
                    }
                    case NAMED -> {
                        // Ingredient rows show the registry name when the id is known and fall
                        // back to the raw id otherwise.
                        JsonObject p = state.ingredients.get(row.label());
                        EditorTheme.text(c, p == null ? row.label() : EditorJson.text(p, "name", row.label()),
                                x, y + 8, Math.max(70, w / 2 - 5), -2898258);
                    }
                    case EFFECT -> EditorTheme.text(c, row.label(), x, y + 7, w - 31, -6570880);
                    case HAND -> EditorTheme.text(c, row.label(), x, y + 30, w, -6845837);
                    case NAMED_ADD, EFFECT_ADD -> { }
                    case HELP -> EditorTheme.text(c, row.label(), x, y + 6, w, -6845837);
                    default -> {
                        String label = row.label();
                        if (row.path().equals("id") && !d.create) label += " · неизменяемый";
                        EditorTheme.text(c, label, x, y + 1, w, -6845837);
                        if (row.type() == EditorForm.Type.COLOR) {
                            // The swatch uses the draft colour through safeColor, so an unparsable
                            // colour shows the default instead of failing the frame.
                            int color = (int) safeColor(d.get("color"));
                            c.method_25294(x + w - 20, y + 14, x + w, y + 33, 0xff000000 | color);
                            EditorTheme.frame(c, x + w - 20, y + 14, 20, 19, -6391485);
                        }
                    }
                }
            }
            y += row.height();
        }
        c.method_44380();
        positionForm();
        drawScroll(c, formArea, EditorForm.height(d), formScroll);
        // The status line picks the first that applies: draft error, conflict notice, shared state
        // message, unsaved-changes note, else the saved revision.
        String error = !d.error.isBlank() ? d.error
                : d.conflict ? "Запись изменена. «Ещё → Сверить»; черновик сохранён."
                : !state.message.isBlank() ? state.message
                : d.dirty() ? "Есть несохранённые изменения" : "Сохранено · ревизия " + d.baseRevision;
        int ey = layout.card().bottom() - 22;
        EditorTheme.text(c, error, layout.card().x() + 8, ey, layout.card().width() - 16,
                d.error.isBlank() && !d.conflict ? -6845837 : -1205883);
        // Hovering the status line shows the full text as a tooltip wrapped to at most 340 px,
        // since the line itself may be cut to the card width.
        if (mx >= layout.card().x() && mx < layout.card().right() && my >= ey - 2 && my < ey + 14 && !error.isBlank()) {
            c.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(error), Math.min(340, field_22789 - 30)), mx, my);
        }
    }

    private void drawScroll(class_332 c, EditorLayout.Rect r, int total, int offset) {
        // No bar is drawn when the content fits; otherwise the thumb is proportional: track 200
        // and total 800 give a 50 px thumb, and offset 300 puts it at 150 * 300 / 600 = 75 px
        // down.
        if (total <= r.height()) return;
        int track = r.height();
        int thumb = Math.max(12, track * track / total);
        int y = r.y() + (track - thumb) * offset / Math.max(1, total - track);
        c.method_25294(r.right() - 2, r.y(), r.right(), r.bottom(), -13359080);
        c.method_25294(r.right() - 2, y, r.right(), Math.min(r.bottom(), y + thumb), -6391485);
    }

    private static long safeColor(String s) {
        // Parsed colours are masked to 24 RGB bits so callers can OR in 0xff000000 for full
        // opacity; any parse failure yields the default 0x5e86a8.
        try { return EditorDraft.parseColor(s) & 0xffffffL; } catch (RuntimeException ignored) { return 0x5e86a8L; }
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        // Only the left button is handled here, and only when the list is visible; other clicks
        // fall through to the base screen.
        if (button == 0 && showList()) {
            for (GroupHit hit : groups) if (hit.rect().contains(x, y)) {
                // Picking a group changes the filter without a rebuild because the cells read
                // group when they are drawn.
                group = hit.id();
                listScroll = 0;
                return true;
            }
            if (listArea.contains(x, y)) {
                List<JsonObject> values = listed();
                // Uses the same 29 px row arithmetic as the hover tooltip, so a click selects the
                // row under the pointer.
                int n = (int) (y - listArea.y()) / 29 + listScroll;
                if (n < values.size()) {
                    JsonObject item = values.get(n);
                    if (item.has("_draft")) {
                        // Tagged entries are local drafts and are looked up by the kind.op + ":" +
                        // key form used for every draft key in this screen.
                        selected.put(kind, state.drafts.get(kind.op + ":" + EditorJson.text(item, "_draft", "")));
                        formScroll = 0;
                        method_41843();
                    } else openCard(EditorJson.text(item, "id", ""));
                    return true;
                }
            }
        }
        return super.method_25402(x, y, button);
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        if (showCard() && formArea.contains(x, y)) {
            // The form scrolls 30 px per wheel step, clamped to the content height minus the
            // viewport, and only repositions widgets, so field contents are not rebuilt.
            formScroll = Math.max(0, Math.min(formScroll + (vertical > 0 ? -30 : 30),
                    Math.max(0, EditorForm.height(draft()) - formArea.height())));
            positionForm();
            return true;
        }
        if (showList() && listArea.contains(x, y)) {
            // The list offset is not clamped here; renderList clamps it on the next frame.
            listScroll += vertical > 0 ? -1 : 1;
            return true;
        }
        return super.method_25401(x, y, horizontal, vertical);
    }

    private void openCard(String id) {
        EditorDraft cached = state.draft(kind, id);
        // A cached draft is reused so local edits survive reopening the card without a server
        // round trip.
        if (cached != null) {
            selected.put(kind, cached);
            formScroll = 0;
            state.message = "";
            method_41843();
            return;
        }
        // The kind is captured so a reply that arrives after a tab switch is still filed under the
        // kind that asked; the view is refreshed only if that tab is still shown.
        EditorDraft.Kind requested = kind;
        AlchemyEditorClient.request(kind.op + ".get", EditorJson.of("id", id), data -> {
            EditorDraft d = state.card(requested, data);
            selected.put(requested, d);
            if (kind == requested) {
                formScroll = 0;
                method_41843();
            }
        });
    }

    private void create() {
        // The draft starts from the empty template for the current kind, with no capture token.
        EditorDraft d = state.create(kind, kind == EditorDraft.Kind.INGREDIENT
                ? EditorDraft.newIngredient() : EditorDraft.newRecipe(), null);
        selected.put(kind, d);
        formScroll = 0;
        state.message = "";
        method_41843();
    }

    private void captureIntoDraft() {
        EditorDraft target = draft();
        // Only an unsaved new ingredient draft is filled in place; any other case falls back to
        // capture(), which creates or opens a card on its own.
        if (target == null || !target.create || target.kind != EditorDraft.Kind.INGREDIENT) {
            capture();
            return;
        }
        AlchemyEditorClient.request("hand.capture", new JsonObject(), data -> {
            JsonObject value = EditorJson.object(data, "ingredient");
            String id = EditorJson.text(data, "existingId", "");
            if (id.isBlank()) {
                // A fresh item fills the target draft after readable() has cleaned the name and
                // derived an id.
                target.value = readable(value, target);
                target.captureToken = EditorJson.text(data, "captureToken", "");
                target.error = "";
                selected.put(EditorDraft.Kind.INGREDIENT, target);
                state.message = "Карточка заполнена по предмету в руке. Осталось указать обработку и состав.";
            } else {
                // The server already knows this item, so the empty new draft is dropped and the
                // existing record's card is opened instead.
                state.drafts.remove(target.kind.op + ":" + target.key);
                JsonObject full = EditorJson.of("ingredient", value, "icon",
                        EditorJson.object(data, "icon"), "preview", EditorJson.object(data, "preview"));
                EditorDraft d = state.card(EditorDraft.Kind.INGREDIENT, full);
                // The capture token is kept only when the opened card's source equals the captured
                // source, tying the token to the same item.
                if (EditorJson.object(d.value, "source").equals(EditorJson.object(value, "source"))) {
                    d.captureToken = EditorJson.text(data, "captureToken", "");
                }
                selected.put(EditorDraft.Kind.INGREDIENT, d);
                state.message = "Этот предмет уже есть в реестре — открыта его карточка.";
            }
            // The capture always ends on the ingredient tab, whichever tab started it.
            kind = EditorDraft.Kind.INGREDIENT;
            formScroll = 0;
            state.version += 1;
            method_41843();
        });
    }

    private JsonObject readable(JsonObject captured, EditorDraft target) {
        JsonObject v = captured.deepCopy();
        // A leading "[RP]" tag and surrounding spaces are removed from the captured name; a name
        // that ends up blank leaves the field as captured.
        String name = EditorJson.text(v, "name", "").replaceFirst("^\\s*\\[RP\\]\\s*", "").trim();
        if (!name.isBlank()) v.addProperty("name", name);
        JsonObject src = EditorJson.object(v, "source");
        // The id slug comes from the MMOItems id for mmoitems sources and from the material
        // otherwise.
        String raw = EditorJson.text(src, "kind", "").equals("mmoitems")
                ? EditorJson.text(src, "id", "")
                : EditorJson.text(src, "material", "");
        // Lower-cases the text, turns each run of characters outside a-z, 0-9, _, . and - into one
        // underscore, and strips leading characters that are not letters or digits; "Blaze Powder"
        // becomes "blaze_powder".
        String slug = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_")
                .replaceAll("^[^a-z0-9]+", "");
        if (slug.length() > 90) slug = slug.substring(0, 90);
        // Only an id that starts with "ingredient_" is replaced; when the slug is already used,
        // suffixes are tried from 2 upwards: "blaze_powder_2", then "blaze_powder_3".
        if (!slug.isBlank() && EditorJson.text(v, "id", "").startsWith("ingredient_")) {
            String unique = slug;
            int n = 2;
            while (taken(unique, target)) unique = slug + "_" + n++;
            v.addProperty("id", unique);
        }
        // origin is filled with the slug only when the capture left it blank.
        if (EditorJson.text(v, "origin", "").isBlank() && !slug.isBlank()) v.addProperty("origin", slug);
        return v;
    }

    private boolean taken(String id, EditorDraft except) {
        // An id is taken when it is in the ingredient registry or used by another ingredient
        // draft; the draft being filled is skipped so it does not collide with itself.
        if (state.ingredients.containsKey(id)) return true;
        for (EditorDraft d : state.drafts.values()) if (d != except && d.kind == EditorDraft.Kind.INGREDIENT
                && id.equals(d.get("id"))) return true;
        return false;
    }

    private void captureResult() {
        EditorDraft target = draft();
        // Result capture applies only to an open recipe draft; in any other case the request is
        // not sent.
        if (target == null || target.kind != EditorDraft.Kind.RECIPE) return;
        AlchemyEditorClient.request("hand.capture", new JsonObject(), data -> {
            JsonObject item = EditorJson.object(data, "ingredient");
            String ref = heldMmo(data);
            if (ref.isBlank()) {
                target.error = "В руке не предмет MMOItems";
                method_41843();
                return;
            }
            target.value.addProperty("resultItem", ref);
            String color = EditorJson.text(data, "potionColor", "");
            // The held potion's colour is adopted only when it is exactly # plus six hex digits,
            // stored upper-case, so "#a1b2c3" becomes "#A1B2C3".
            if (color.matches("#[0-9A-Fa-f]{6}")) target.value.addProperty("color", color.toUpperCase(Locale.ROOT));
            target.error = "";
            state.message = "Формула выдаёт " + EditorJson.text(item, "name", ref) + " · " + ref;
            formScroll = 0;
            state.version += 1;
            method_41843();
        });
    }

    private void captureOutput() {
        EditorDraft target = draft();
        // Output capture applies only to an open ingredient draft.
        if (target == null || target.kind != EditorDraft.Kind.INGREDIENT) return;
        AlchemyEditorClient.request("hand.capture", new JsonObject(), data -> {
            String ref = heldMmo(data);
            if (ref.isBlank()) {
                target.error = "В руке не предмет MMOItems";
                method_41843();
                return;
            }
            target.value.addProperty("outputItem", ref);
            target.error = "";
            state.message = "Обработка выдаёт " + ref;
            state.version += 1;
            method_41843();
        });
    }

    private static String heldMmo(JsonObject data) {
        // The explicit heldMmo field wins; otherwise a "type:id" reference is built from an
        // mmoitems source, and any other source yields an empty string, which the callers report
        // as not an MMOItems item.
        String ref = EditorJson.text(data, "heldMmo", "");
        if (!ref.isBlank()) return ref;
        JsonObject src = EditorJson.object(EditorJson.object(data, "ingredient"), "source");
        return EditorJson.text(src, "kind", "").equals("mmoitems")
                ? EditorJson.text(src, "type", "") + ":" + EditorJson.text(src, "id", "") : "";
    }

    private void capture() {
        AlchemyEditorClient.request("hand.capture", new JsonObject(), data -> {
            JsonObject value = EditorJson.object(data, "ingredient");
            String id = EditorJson.text(data, "existingId", "");
            if (id.isBlank()) {
                // A new item becomes a fresh ingredient draft that carries the capture token from
                // the reply.
                EditorDraft d = state.create(EditorDraft.Kind.INGREDIENT, value, EditorJson.text(data, "captureToken", ""));
                selected.put(EditorDraft.Kind.INGREDIENT, d);
            } else {
                JsonObject full = EditorJson.of("ingredient", value, "icon", EditorJson.object(data, "icon"),
                        "preview", EditorJson.object(data, "preview"));
                // A known item opens its registry card; the token is attached only if the card's
                // source matches the captured one.
                EditorDraft d = state.card(EditorDraft.Kind.INGREDIENT, full);
                if (EditorJson.object(d.value, "source").equals(EditorJson.object(value, "source"))) {
                    d.captureToken = EditorJson.text(data, "captureToken", "");
                }
                selected.put(EditorDraft.Kind.INGREDIENT, d);
            }
            kind = EditorDraft.Kind.INGREDIENT;
            formScroll = 0;
            state.message = "Предмет из руки захвачен сервером. Шаблон действует 5 минут.";
            method_41843();
        });
    }

    private void select(String path) {
        EditorDraft d = draft();
        if (path.equals("source.kind")) {
            // The item source is a two-way toggle: anything other than "mmoitems" flips to
            // "mmoitems", and "mmoitems" flips to "material".
            d.set(path, d.get(path).equals("mmoitems") ? "material" : "mmoitems");
            method_41843();
            return;
        }
        List<EditorPickerScreen.Option> opts = new ArrayList<>();
        // Every other select row is a preparation, chosen from the server's preparation list with
        // names falling back to ids.
        for (JsonObject p : EditorJson.objects(state.preparations)) {
            opts.add(new EditorPickerScreen.Option(EditorJson.text(p, "id", ""),
                    EditorJson.text(p, "name", EditorJson.text(p, "id", "")), "", ""));
        }
        field_22787.method_1507(new EditorPickerScreen(this, "Обработка ингредиента", opts, o -> {
            d.set(path, o.id());
            method_41843();
        }));
    }

    private String preparationName(String id) {
        // A linear search of the preparation list; an unknown id is shown as is.
        for (JsonObject p : EditorJson.objects(state.preparations))
            if (EditorJson.text(p, "id", "").equals(id)) return EditorJson.text(p, "name", id);
        return id;
    }

    private void pickIngredient(String path) {
        EditorDraft d = draft();
        List<EditorPickerScreen.Option> opts = new ArrayList<>();
        // The picker lists every registry ingredient and marks disabled ones in the detail text.
        for (JsonObject p : state.ingredients.values()) {
            String id = EditorJson.text(p, "id", "");
            opts.add(new EditorPickerScreen.Option(id, EditorJson.text(p, "name", id),
                    id + (EditorJson.bool(p, "enabled", true) ? "" : " · выключен"), ""));
        }
        field_22787.method_1507(new EditorPickerScreen(this, "Обязательный ингредиент · на порцию", opts, o -> {
            JsonObject map = EditorJson.object(d.value, path);
            // The chosen ingredient starts at quantity 1, and addProperty replaces the quantity if
            // that ingredient was already listed.
            map.addProperty(o.id(), 1);
            d.value.add(path, map);
            method_41843();
        }));
    }

    private void pickEffect() {
        EditorDraft d = draft();
        // The limit is 16 effects; the error is shown on the status line at the next frame,
        // without opening the picker.
        if (EditorJson.array(d.value, "effects").size() >= 16) {
            d.error = "Допускается не более 16 эффектов";
            return;
        }
        List<EditorPickerScreen.Option> opts = new ArrayList<>();
        for (JsonObject p : EditorJson.objects(state.effectCatalog)) {
            opts.add(new EditorPickerScreen.Option(EditorJson.text(p, "id", ""),
                    EditorJson.text(p, "displayName", EditorJson.text(p, "id", "")),
                    "Уровни 1–" + EditorJson.number(p, "maxTier", 20L), ""));
        }
        field_22787.method_1507(new EditorPickerScreen(this, "Реальные эффекты сервера", opts, o -> {
            // The catalog entry is looked up again by id; if it is missing, an empty object makes
            // maxTier fall back to 20.
            JsonObject effect = EditorJson.objects(state.effectCatalog).stream()
                    .filter(p -> EditorJson.text(p, "id", "").equals(o.id())).findFirst().orElse(new JsonObject());
            // The tier list runs from 1 to the effect's maxTier, capped at 20.
            int max = (int) Math.min(20L, EditorJson.number(effect, "maxTier", 20L));
            List<EditorPickerScreen.Option> tiers = new ArrayList<>();
            for (int i = 1; i <= max; i++) tiers.add(new EditorPickerScreen.Option(Integer.toString(i),
                    o.label() + " · уровень " + i, "", ""));
            field_22787.method_1507(new EditorPickerScreen(this, "Уровень эффекта", tiers, t -> {
                int tier = Integer.parseInt(t.id());
                JsonArray effects = EditorJson.array(d.value, "effects");
                // Tier 1 is stored as the bare effect id and higher tiers as "id (n)", so tier 3
                // appends " (3)".
                effects.add(o.id() + (tier == 1 ? "" : " (" + tier + ")"));
                d.value.add("effects", effects);
                method_41843();
            }));
        }));
    }

    private void editText(boolean lore) {
        EditorDraft d = draft();
        // Lore is an array edited as one text with a line per entry; emote is a single string
        // field.
        String initial = lore ? String.join("\n", EditorJson.strings(EditorJson.array(d.value, "lore"))) : d.get("emote");
        field_22787.method_1507(new EditorTextScreen(this, lore ? "Описание готового зелья" : "Отыгровка при применении",
                initial, lore, value -> {
                    // Splitting with limit -1 keeps trailing empty lines, so blank lines at the
                    // end of the lore are not lost.
                    if (lore) d.value.add("lore", EditorJson.strings(Arrays.asList(value.split("\n", -1))));
                    else d.set("emote", value);
                    method_41843();
                }));
    }

    private JsonObject payload(EditorDraft d) {
        // The payload nests the draft, normalised against the known effect ids, under the kind's
        // op name.
        JsonObject p = EditorJson.of(d.kind.op, d.normalized(state.effectIds()));
        // A capture token is sent only when present, linking the save to the item captured
        // earlier.
        if (d.captureToken != null && !d.captureToken.isBlank()) p.addProperty("captureToken", d.captureToken);
        return p;
    }

    private void save() {
        EditorDraft d = draft();
        // Saves are ignored while another request is pending or when no card is open.
        if (d == null || AlchemyEditorClient.busy()) return;
        // A draft in conflict must be compared or explicitly overwritten from the more menu first.
        if (d.conflict) {
            d.error = "Сначала сверить изменения через меню «Ещё»";
            return;
        }
        try {
            // An ingredient whose preparation is not "raw" must name an output item; throwing here
            // reuses the catch below to show the message.
            if (d.kind == EditorDraft.Kind.INGREDIENT && !d.get("preparation").equals("raw")
                    && d.get("outputItem").isBlank()) {
                throw new IllegalArgumentException(
                        "Обработка выдаёт предмет MMOItems — заполните «Результат обработки» («Из руки»)");
            }
            JsonObject p = payload(d);
            // A snapshot of the submitted value lets completeSave tell whether edits made while
            // the request was in flight still need saving.
            JsonObject submitted = d.value.deepCopy();
            p.addProperty("create", d.create);
            // The save carries the draft's base revision so the server can detect a concurrent
            // change.
            AlchemyEditorClient.request(d.kind.op + ".save", p, d.baseRevision, data -> {
                EditorDraft committed = state.completeSave(d, data, submitted);
                // The selection is replaced only if the user is still on the same draft, so a late
                // reply does not switch the open card.
                if (selected.get(d.kind) == d) selected.put(d.kind, committed);
                state.message = committed.dirty()
                        ? "Сохранено. Более поздние изменения остались в черновике." : "Сохранено";
                method_41843();
            }, error -> {
                d.error = error;
                // A failure whose message contains "Черновик сохранён" marks the draft as in
                // conflict, which enables the overwrite option and blocks plain saves.
                d.conflict = error.contains("Черновик сохранён");
            });
        } catch (RuntimeException error) {
            d.error = error.getMessage();
        }
    }

    private void preview() {
        EditorDraft d = draft();
        try {
            // Preview passes -1 as the revision argument and opens the preview screen with the
            // server reply.
            AlchemyEditorClient.request(d.kind.op + ".preview", payload(d), -1L,
                    data -> field_22787.method_1507(new EditorPreviewScreen(this, d, data)), error -> d.error = error);
        } catch (RuntimeException error) {
            d.error = error.getMessage();
        }
    }

    private void draftPicker() {
        List<EditorPickerScreen.Option> opts = new ArrayList<>();
        // Lists every stored draft of the current kind keyed by its state key, naming unnamed ones
        // "Новый черновик" and flagging changed ones.
        for (Map.Entry<String, EditorDraft> e : state.drafts.entrySet()) if (e.getValue().kind == kind) {
            opts.add(new EditorPickerScreen.Option(e.getKey(), e.getValue().get("name").isBlank() ? "Новый черновик"
                    : e.getValue().get("name"), e.getValue().get("id") + (e.getValue().dirty() ? " · изменён" : ""), ""));
        }
        field_22787.method_1507(new EditorPickerScreen(this, "Локальные черновики", opts, o -> {
            selected.put(kind, state.drafts.get(o.id()));
            formScroll = 0;
            method_41843();
        }));
    }

    private void more() {
        EditorDraft d = draft();
        List<EditorPickerScreen.Option> options = new ArrayList<>();
        // History, compare, reload and delete exist only for records already on the server;
        // overwrite is offered only during a conflict.
        if (!d.create) {
            options.add(option("history", "История и откат", "Серверный журнал изменений"));
            options.add(option("compare", "Сверить с сервером", "Черновик сохраняется"));
            if (d.conflict) options.add(option("overwrite", "Сохранить мой вариант поверх текущего",
                    "Требует отдельного подтверждения"));
            options.add(option("reload", "Загрузить серверный вариант", "Отменить изменения этой карточки"));
            options.add(option("delete", "Удалить", "С сохранением истории для восстановления"));
        }
        options.add(option("clone", kind == EditorDraft.Kind.INGREDIENT ? "Новая обработка / копия" : "Копия формулы",
                "Новый постоянный ID"));
        options.add(option("drafts", "Мои черновики", "Переключить карточку"));
        options.add(option("discard", "Отменить изменения карточки", "Сбросить только этот черновик"));
        options.add(option("exit", "Закрыть редактор", "Несохранённые изменения потребуют подтверждения"));
        field_22787.method_1507(new EditorPickerScreen(this, "Действия с карточкой", options, o -> {
            switch (o.id()) {
                case "history" -> history(d.kind, d.get("id"), 0);
                case "compare" -> AlchemyEditorClient.request(d.kind.op + ".get", EditorJson.of("id", d.get("id")), data -> {
                    // The reply goes through state.card, and the message then reads d.conflict
                    // after that call has processed the server version.
                    state.card(d.kind, data);
                    state.message = d.conflict
                            ? "Есть изменения на сервере. Сравните историю или загрузите серверный вариант."
                            : "Сверено. Изменений на сервере нет.";
                    method_41843();
                });
                case "overwrite" -> confirm("Перезаписать актуальную серверную карточку вашим черновиком?",
                        "Перезаписать", () -> {
                            // Overwrite rebases the draft onto the current server revision and
                            // clears the conflict so save() will send it.
                            d.baseRevision = state.revision(d.kind);
                            d.conflict = false;
                            save();
                        });
                case "reload" -> confirm("Отменить изменения этой карточки и загрузить сохранённую версию?",
                        "Загрузить", () -> {
                            // Reload drops the local draft and reopens the card through openCard.
                            state.drafts.remove(d.kind.op + ":" + d.key);
                            selected.remove(kind);
                            openCard(d.get("id"));
                        });
                case "delete" -> confirm("Удалить «" + d.get("name") + "»? История останется доступна в корзине.",
                        "Удалить", () -> AlchemyEditorClient.request(d.kind.op + ".delete",
                                EditorJson.of("id", d.get("id")), d.baseRevision, data -> {
                                    // After a successful delete the record leaves the summaries
                                    // and drafts, and its card closes.
                                    state.summaries(d.kind).remove(d.get("id"));
                                    state.drafts.remove(d.kind.op + ":" + d.key);
                                    selected.remove(d.kind);
                                    method_41843();
                                }, error -> d.error = error));
                case "clone" -> {
                    // The clone is a deep copy with a blank id and a copy suffix on the name,
                    // saved as a new record and carrying the source's capture token.
                    JsonObject value = d.value.deepCopy();
                    value.addProperty("id", "");
                    value.addProperty("name", d.get("name") + " · копия");
                    selected.put(kind, state.create(kind, value, d.captureToken));
                    formScroll = 0;
                    method_41843();
                }
                case "drafts" -> draftPicker();
                case "discard" -> confirm("Отменить все несохранённые изменения этой карточки?",
                        "Отменить", () -> {
                            state.drafts.remove(d.kind.op + ":" + d.key);
                            selected.remove(kind);
                            // A discarded draft of an existing record is reopened from the server;
                            // a discarded new draft simply disappears.
                            if (!d.create) openCard(d.get("id"));
                            else method_41843();
                        });
                case "exit" -> exit();
                default -> { }
            }
        }));
    }

    private static EditorPickerScreen.Option option(String id, String label, String detail) {
        // Picker options built here always have an empty fourth field.
        return new EditorPickerScreen.Option(id, label, detail, "");
    }

    private void confirm(String prompt, String accept, Runnable action) {
        field_22787.method_1507(new EditorDialogScreen(this, prompt, accept, action));
    }

    private void deleted(int offset) {
        // Captured kind so the history opened from this list uses the kind that was active when it
        // was requested.
        EditorDraft.Kind requested = kind;
        AlchemyEditorClient.request("deleted.list", EditorJson.of("kind", kind.op, "offset", offset), data -> {
            List<EditorPickerScreen.Option> options = new ArrayList<>();
            for (JsonObject p : EditorJson.objects(EditorJson.array(data, "entries"))) {
                options.add(option(EditorJson.text(p, "id", ""), EditorJson.text(p, "name", EditorJson.text(p, "id", "")),
                        EditorJson.text(p, "id", "") + " · удалено"));
            }
            // Pages hold 50 entries; "@prev" and "@next" are navigation entries, not record ids,
            // and are checked before treating a choice as an id.
            if (offset > 0) options.add(option("@prev", "← Предыдущая страница", ""));
            // A next page exists while offset + 50 is below the total: offset 50 with 120 deleted
            // entries shows it, offset 100 does not.
            if (offset + 50 < EditorJson.number(data, "total", 0L)) options.add(option("@next", "Следующая страница →", ""));
            field_22787.method_1507(new EditorPickerScreen(this, "Удалённые · восстановление из истории", options, o -> {
                if (o.id().equals("@prev")) deleted(Math.max(0, offset - 50));
                else if (o.id().equals("@next")) deleted(offset + 50);
                else history(requested, o.id(), 0);
            }));
        });
    }

    private void history(EditorDraft.Kind requested, String id, int offset) {
        AlchemyEditorClient.request(requested.op + ".history",
                EditorJson.of("id", id, "offset", offset), data -> {
                    // History pages step by 10 entries, and the next page is offered while offset
                    // plus the entries shown is below the reported total.
                    List<JsonObject> entries = EditorJson.objects(EditorJson.array(data, "entries"));
                    List<EditorPickerScreen.Option> options = new ArrayList<>();
                    for (JsonObject e : entries) {
                        JsonObject after = EditorJson.object(e, "after");
                        String details = EditorJson.text(e, "actorName", "") + " · " + EditorJson.text(e, "at", "");
                        // Each label reads "#revision · action · name", with " · удаление" when
                        // the entry has no after state.
                        String label = "#" + EditorJson.number(e, "revision", 0L) + " · "
                                + EditorJson.text(e, "action", "") + (after.isEmpty() ? " · удаление" : " · "
                                + EditorJson.text(after, "name", id));
                        options.add(option(Long.toString(EditorJson.number(e, "revision", 0L)), label, details));
                    }
                    if (offset > 0) options.add(option("@prev", "← Новее", ""));
                    if (offset + entries.size() < EditorJson.number(data, "total", 0L)) options.add(option("@next", "Старее →", ""));
                    field_22787.method_1507(new EditorPickerScreen(this, "История «" + id + "» · выберите версию", options, o -> {
                        if (o.id().equals("@prev")) { history(requested, id, Math.max(0, offset - 10)); return; }
                        if (o.id().equals("@next")) { history(requested, id, offset + 10); return; }
                        // The chosen entry is found again by its revision string; if none matches,
                        // the history screen gets an empty object.
                        JsonObject entry = entries.stream()
                                .filter(e -> Long.toString(EditorJson.number(e, "revision", 0L)).equals(o.id()))
                                .findFirst().orElse(new JsonObject());
                        // Confirming in the history screen sends a rollback for that revision
                        // together with the kind's current revision from state.
                        field_22787.method_1507(new EditorHistoryScreen(this, entry, () -> AlchemyEditorClient.request(
                                requested.op + ".rollback", EditorJson.of("id", id, "historyRevision",
                                        Long.parseLong(o.id())), state.revision(requested), result -> {
                                    // A reply with a record object opens the restored card and
                                    // switches to its tab; a reply without one removes the record
                                    // from the summaries and closes its card.
                                    if (result.has(requested.op) && result.get(requested.op).isJsonObject()) {
                                        EditorDraft d = state.card(requested, result);
                                        selected.put(requested, d);
                                        kind = requested;
                                    } else {
                                        state.summaries(requested).remove(id);
                                        selected.remove(requested);
                                    }
                                    state.message = "Версия восстановлена. Локальные изменённые черновики сохранены.";
                                    formScroll = 0;
                                    // Success and failure both return to this screen, and a
                                    // failure message is shown through state.message.
                                    field_22787.method_1507(this);
                                }, error -> {
                                    state.message = error;
                                    field_22787.method_1507(this);
                                })));
                    }));
                });
    }

    private void exit() {
        // Closing asks for confirmation only when some draft has unsaved changes; otherwise the
        // editor is left at once.
        if (state.hasDirty()) confirm("Закрыть редактор и удалить все несохранённые черновики?", "Закрыть",
                AlchemyEditorClient::leave);
        else AlchemyEditorClient.leave();
    }

    @Override
    public void method_25419() {
        // With a card open, closing acts as the back button; only the list view leads to exit and
        // its confirmation.
        if (draft() != null) {
            selected.remove(kind);
            formScroll = 0;
            method_41843();
        } else exit();
    }

}
