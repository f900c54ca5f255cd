/*
 * Draws a scrollable column of the player's spells next to the customization frame and turns
 * clicks, wheel and keys on it into casts, scrolling and key binds. An optional SpellPanel is
 * drawn over the customization area and gets first claim on mouse input inside its rectangle. All
 * state is static and shared: render must run every frame, because it stamps the time that shown()
 * checks and stores the canvas origin that turns canvas mouse coordinates into screen coordinates
 * for the panel. A bind starts with a right click and ends with the next keyPressed or mouseBind
 * call.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.api.SpellPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Окно заклинаний в режиме кастомизации: столбец умений справа от рамки
 * (там, где вне кастомизации стоят пресеты персонажа).
 * ЛКМ по умению — применить; ПКМ — ждать клавишу или кнопку мыши для бинда
 * (Esc — отмена, Backspace/Delete — снять бинд).
 * Панель заклинания ({@link SpellPanel}) встаёт поверх панели кастомизации.
 * Все координаты — на холсте текстуры 512×512.
 */
public final class SpellWindow {

    /**
     * Column origin and width on the canvas; rowAt, mouseScrolled and renderList all measure from
     * these, so moving the column means changing only these values.
     */
    private static final int X = 452, Y = 174, W = 42;
    private static final int HEADER_H = 12;
    /**
     * Rows are 20 px tall and start every 22 px, which leaves a 2 px gap that rowAt treats as no
     * row.
     */
    private static final int ROW_H = 20, ROW_STEP = 22;
    private static final int VISIBLE_ROWS = 8;
    /** Высота заголовка панели заклинания. */
    private static final int TITLE_H = 12;
    /** Окно считается показанным, пока его рисуют не реже этого. */
    private static final long SHOWN_MS = 250L;

    /**
     * Owned by this class: whoever replaces or clears it goes through closePanel so the old panel
     * gets closed() exactly once.
     */
    private static SpellPanel panel;
    /** Умение, которому ждём клавишу; null — не ждём. */
    private static String bindingSpell;
    /**
     * Index of the first visible spell; clamped to 0..size-8 both when drawing and when scrolling.
     */
    private static int scroll;
    /**
     * Zero means never drawn or reset, which keeps shown() false.
     */
    private static long lastFrameMs;
    // Where the canvas was last drawn; panels get screen coordinates.
    private static int lastGuiX, lastGuiY;

    private SpellWindow() {}

    // ══════ Render ══════

    public static void render(class_332 ctx, int guiX, int guiY, int texMX, int texMY) {
        // Stamped before anything else so shown() stays true while the customization screen keeps
        // calling render.
        lastFrameMs = System.currentTimeMillis();
        lastGuiX = guiX;
        lastGuiY = guiY;
        class_327 tr = class_310.method_1551().field_1772;
        Map<String, String> spells = SpellClientState.spells;
        // With no spells the list is skipped, but an open panel is still drawn.
        if (!spells.isEmpty()) renderList(ctx, tr, guiX, guiY, texMX, texMY, spells);
        if (panel != null) renderPanel(ctx, tr, guiX, guiY, texMX, texMY);
    }

    private static void renderList(class_332 ctx, class_327 tr, int guiX, int guiY, int texMX, int texMY,
                                   Map<String, String> spells) {
        // Row indexes are positions in the map's key order; rowAt and mouseClicked rebuild the
        // same list, so a click maps to the drawn row only while that order is the same between
        // the frame and the click.
        List<String> ids = new ArrayList<>(spells.keySet());
        // Example: 10 spells allow scroll 0..2; with 5 spells size-8 is -3 and the outer max pins
        // scroll to 0.
        scroll = Math.max(0, Math.min(scroll, ids.size() - VISIBLE_ROWS));
        int x = guiX + X, y = guiY + Y;
        String header = "Умения";
        // Centres the header in the 42 px column: with a 30 px wide string it starts at x + 6.
        ctx.method_51433(tr, header, x + (W - tr.method_1727(header)) / 2, y + 2, 0xFFD4AA70, true);

        int hoveredRow = rowAt(texMX, texMY);
        // Example: 10 spells at scroll 2 give min(8, 8) = 8 rows; at scroll 0 with 3 spells, 3
        // rows.
        int rows = Math.min(VISIBLE_ROWS, ids.size() - scroll);
        for (int i = 0; i < rows; i++) {
            String id = ids.get(scroll + i);
            // Row i's top edge: y + 12 + 22·i, so the eighth row (i = 7) starts 166 px below the
            // header top.
            int ry = y + HEADER_H + i * ROW_STEP;
            boolean binding = id.equals(bindingSpell);
            int border = binding ? 0xFFD1B080 : 0xFF8C7761;
            // The waiting-for-key look wins over hover.
            int fill = binding ? 0xFF69513A : (hoveredRow == scroll + i ? 0xFF443C34 : 0xFF2D2925);
            ctx.method_25294(x, ry, x + W, ry + ROW_H, border);
            ctx.method_25294(x + 1, ry + 1, x + W - 1, ry + ROW_H - 1, fill);
            // Name on the first line, the bound key on the second.
            ctx.method_51433(tr, tr.method_27523(name(id, spells), W - 4), x + 2, ry + 2, 0xFFDACDC5, false);
            // While this spell waits for a key the bind label is replaced by an ellipsis.
            String key = binding ? "…" : SpellBinds.label(id);
            ctx.method_51433(tr, tr.method_27523(key, W - 4), x + 2, ry + 11, binding ? 0xFFFFE0AE : 0xFFA8946E, false);
        }
        // Marks that more spells sit below or above the visible rows.
        if (scroll + rows < ids.size())
            ctx.method_51433(tr, "▼", x + W - 6, y + 2, 0xFF8C7761, false);
        else if (scroll > 0)
            ctx.method_51433(tr, "▲", x + W - 6, y + 2, 0xFF8C7761, false);

        // hoveredRow is already an absolute index (scroll included), so it indexes ids directly;
        // the tooltip is skipped when something else holds the cursor.
        if (hoveredRow >= 0 && !OblikTooltip.cursorBusy()) {
            String id = ids.get(hoveredRow);
            List<class_2561> lines = new ArrayList<>();
            lines.add(class_2561.method_43470(name(id, spells)));
            if (id.equals(bindingSpell)) {
                lines.add(class_2561.method_43470("Нажмите клавишу или кнопку мыши"));
                lines.add(class_2561.method_43470("Esc — отмена, Backspace — снять"));
            } else {
                lines.add(class_2561.method_43470("Клавиша: " + SpellBinds.label(id)));
                lines.add(class_2561.method_43470("ЛКМ — применить"));
                lines.add(class_2561.method_43470("ПКМ — назначить клавишу"));
            }
            // The tooltip gets screen coordinates: canvas origin plus canvas mouse position.
            OblikTooltip.render(ctx, tr, lines, guiX + texMX, guiY + texMY);
        }
    }

    private static void renderPanel(class_332 ctx, class_327 tr, int guiX, int guiY, int texMX, int texMY) {
        // The panel rectangle is read as {x, y, width, height} in canvas coordinates; inPanel and
        // inClose read the same entry.
        int[] r = TabCharacter.regions[20];
        int px = guiX + r[0], py = guiY + r[1], pw = r[2], ph = r[3];
        ctx.method_25294(px, py, px + pw, py + ph, 0xFF48433E);
        ctx.method_25294(px + 1, py + 1, px + pw - 1, py + ph - 1, 0xF0242220);
        String title = panel.title() == null ? "" : panel.title();
        // The title is trimmed to width - 20 so it never runs under the close mark drawn 10 px
        // from the right edge.
        ctx.method_51433(tr, tr.method_27523(title, pw - 20), px + 5, py + 3, 0xFFD4AA70, false);
        ctx.method_51433(tr, "×", px + pw - 10, py + 3, inClose(texMX, texMY) ? 0xFFFFE0AE : 0xFFC4BAA8, false);
        ctx.method_25294(px + 4, py + TITLE_H + 1, px + pw - 4, py + TITLE_H + 2, 0xFF48433E);
        // Content area is inset 4 px and starts below the title and its divider line: for a 100 px
        // tall panel it begins 16 px down and is 80 px tall.
        panel.render(ctx, px + 4, py + TITLE_H + 4, pw - 8, ph - TITLE_H - 8);
    }

    // ══════ Mouse ══════

    public static boolean mouseClicked(int texMX, int texMY, int button) {
        // Checked before the list, so a panel lying over the spell column takes the click.
        if (panel != null && inPanel(texMX, texMY)) {
            // Only a left click on the 12 px close area closes; any other button there goes to the
            // panel, in screen coordinates built from the origin stored by the last render.
            if (button == 0 && inClose(texMX, texMY)) closePanel();
            else panel.mouseClicked(texMX + lastGuiX, texMY + lastGuiY, button);
            // Clicks inside the panel never reach the customization underneath.
            return true;
        }
        int row = rowAt(texMX, texMY);
        if (row < 0) return false;
        // row is absolute, so it indexes the freshly built key list without adding scroll.
        String id = new ArrayList<>(SpellClientState.spells.keySet()).get(row);
        if (button == 0) {
            // A left click casts right away.
            SpellClientState.cast(id);
            return true;
        }
        if (button == 1) {
            // A right click starts waiting for a bind and replaces any spell that was already
            // waiting.
            bindingSpell = id;
            return true;
        }
        // Middle and other buttons are left to the customization screen.
        return false;
    }

    public static boolean mouseScrolled(int texMX, int texMY, double amount) {
        if (panel != null && inPanel(texMX, texMY)) {
            panel.mouseScrolled(texMX + lastGuiX, texMY + lastGuiY, amount);
            return true;
        }
        int size = SpellClientState.spells.size();
        // The wheel area is the column from its top edge through the header and eight row steps, Y
        // to Y + 188, including row gaps that rowAt ignores.
        if (size == 0 || texMX < X || texMX >= X + W
                || texMY < Y || texMY >= Y + HEADER_H + VISIBLE_ROWS * ROW_STEP) return false;
        // One row per wheel event whatever its size; a positive amount lowers scroll, so the list
        // moves towards its start.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(amount), size - VISIBLE_ROWS));
        return true;
    }

    /** Ждём кнопку мыши для бинда: любая кнопка, кроме 0..7, отменяет ожидание. */
    public static boolean mouseBind(int button) {
        // Goes through waitingForKey, so a bind left pending while the window is not being drawn
        // does not swallow mouse clicks.
        if (!waitingForKey()) return false;
        String id = bindingSpell;
        // Cleared before the button test, so a button outside 0..7 still ends the wait without
        // binding.
        bindingSpell = null;
        // SpellBinds encodes only mouse buttons 0..7.
        if (button >= 0 && button <= 7) SpellBinds.set(id, SpellBinds.mouse(button));
        return true;
    }

    // ══════ Keys ══════

    public static boolean waitingForKey() {
        return bindingSpell != null && shown();
    }

    public static boolean keyPressed(int keyCode) {
        // Unlike mouseBind, this does not check shown(): any pending bind takes the next key.
        if (bindingSpell == null) return false;
        String id = bindingSpell;
        bindingSpell = null;
        // Esc and a negative code (GLFW reports unknown keys as -1) cancel without changing the
        // bind, yet still consume the key.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode < 0) return true;
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) SpellBinds.clear(id);
        else SpellBinds.set(id, keyCode);
        return true;
    }

    /** Клавиши открытой панели; Esc закрывает её. */
    public static boolean panelKeyPressed(int keyCode) {
        // Keys reach the panel only while the window is drawn, so a panel left open behind a
        // closed screen stays silent.
        if (panel == null || !shown()) return false;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closePanel();
            return true;
        }
        // The panel's own answer decides whether the key is consumed.
        return panel.keyPressed(keyCode);
    }

    public static boolean panelCharTyped(char chr) {
        if (panel == null || !shown()) return false;
        return panel.charTyped(chr);
    }

    // ══════ Panel ══════

    /** Окно рисуется прямо сейчас (открыта кастомизация). */
    public static boolean shown() {
        // Example: drawn 100 ms ago gives true; 300 ms ago gives false, as it does right after
        // reset.
        return lastFrameMs != 0L && System.currentTimeMillis() - lastFrameMs < SHOWN_MS;
    }

    /** Новая панель заменяет прежнюю; прежняя получает {@link SpellPanel#closed()}. */
    public static void openPanel(SpellPanel p) {
        // Reopening the same panel is a no-op; otherwise it would get closed() and then stay open.
        if (p == panel) return;
        // The previous panel is told it closed before the new one takes its place.
        closePanel();
        panel = p;
    }

    public static void closePanel() {
        SpellPanel p = panel;
        // The field is cleared before closed() runs, so a closed() that calls closePanel or
        // openPanel finds no panel to close a second time.
        panel = null;
        if (p != null) p.closed();
    }

    public static SpellPanel panel() {
        return panel;
    }

    /** Закрытие экрана или отключение: ожидание бинда и панель сбрасываются. */
    public static void reset() {
        bindingSpell = null;
        closePanel();
        scroll = 0;
        // Zeroing the stamp makes shown() false at once instead of after 250 ms.
        lastFrameMs = 0L;
    }

    // ══════ Helpers ══════

    /** Индекс умения под курсором в списке или -1. */
    private static int rowAt(int texMX, int texMY) {
        int size = SpellClientState.spells.size();
        if (size == 0 || texMX < X || texMX >= X + W) return -1;
        // Example: texMY = Y + 37 gives dy = 25, row 1; texMY = Y + 33 gives dy = 21, 21 % 22 = 21
        // ≥ 20, a gap.
        int dy = texMY - (Y + HEADER_H);
        // The 2 px gap between rows hits nothing.
        if (dy < 0 || dy % ROW_STEP >= ROW_H) return -1;
        int row = dy / ROW_STEP;
        // Rows beyond the eighth or past the last spell are empty space; the result includes
        // scroll.
        if (row >= VISIBLE_ROWS || scroll + row >= size) return -1;
        return scroll + row;
    }

    private static boolean inPanel(int texMX, int texMY) {
        int[] r = TabCharacter.regions[20];
        return texMX >= r[0] && texMX < r[0] + r[2] && texMY >= r[1] && texMY < r[1] + r[3];
    }

    private static boolean inClose(int texMX, int texMY) {
        int[] r = TabCharacter.regions[20];
        // The close area is the rightmost 12 px of the panel's 12 px title strip.
        return texMX >= r[0] + r[2] - 12 && texMX < r[0] + r[2] && texMY >= r[1] && texMY < r[1] + TITLE_H;
    }

    private static String name(String id, Map<String, String> spells) {
        String n = spells.get(id);
        // A missing or empty display name falls back to the spell id.
        return n == null || n.isEmpty() ? id : n;
    }
}
