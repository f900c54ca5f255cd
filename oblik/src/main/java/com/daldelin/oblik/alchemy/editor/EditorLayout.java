/*
 * Computes the editor window geometry from the viewport size: a centred window split into header,
 * body and footer strips. In a wide window the body holds a list sidebar and a detail card side by
 * side; in a narrow one both take the whole body. Helpers then derive list rows, footer buttons
 * and a form area from those rectangles, and a text helper shortens labels.
 */
package com.daldelin.oblik.alchemy.editor;

import java.util.List;

/** Единая геометрия окна редактора. */
public record EditorLayout(Rect window, Rect header, Rect body, Rect sidebar, Rect card, Rect footer, boolean compact) {
    /**
     * Rectangles are half-open: contains accepts points up to but not including right() and
     * bottom(), so two rects sharing an edge never both claim a point. inset shrinks every side
     * and clamps the size at zero.
     */
    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
        public Rect inset(int value) {
            return new Rect(x + value, y + value, Math.max(0, width - value * 2), Math.max(0, height - value * 2));
        }
    }

    public static EditorLayout of(int viewportWidth, int viewportHeight) {
        // Example for a 1280×720 viewport: margin 12, window 1080×696 at (100,12), body 1062×600,
        // not compact, sidebar 252 wide, and the card 10 pixels after it at 800 wide.
        int margin = viewportWidth < 480 ? 5 : 12;
        int width = Math.min(1080, viewportWidth - margin * 2);
        int height = Math.min(710, viewportHeight - margin * 2);
        int x = (viewportWidth - width) / 2;
        int y = (viewportHeight - height) / 2;
        Rect window = new Rect(x, y, width, height);
        Rect header = new Rect(x + 9, y + 8, width - 18, 42);
        Rect footer = new Rect(x + 9, y + height - 35, width - 18, 27);
        Rect body = new Rect(x + 9, y + 55, width - 18, height - 96);
        // Below 620 pixels the sidebar and card both span the whole body, so they occupy the same
        // area.
        boolean compact = width < 620;
        int sidebarWidth = compact ? body.width : Math.min(252, Math.max(180, body.width / 3));
        Rect sidebar = new Rect(body.x, body.y, sidebarWidth, body.height);
        Rect card = new Rect(compact ? body.x : body.x + sidebarWidth + 10, body.y,
                compact ? body.width : body.width - sidebarWidth - 10, body.height);
        return new EditorLayout(window, header, body, sidebar, card, footer, compact);
    }

    public int visibleListRows() {
        // Reserves 104 pixels of the sidebar and gives each row 27; a 600-high sidebar yields
        // (600-104)/27 = 18 rows, and never fewer than 1.
        return Math.max(1, (sidebar.height - 104) / 27);
    }

    public List<Rect> cardActions() {
        int actionY = footer.y;
        int left = compact ? footer.x : card.x;
        int available = compact ? footer.width : card.width;
        int gap = 4;
        // Four buttons share the row with three 4-pixel gaps, and the last one takes whatever
        // width remains. With 800 available each is 197 and the last is 800-603 = 197, so it
        // absorbs any rounding remainder.
        int width = Math.max(39, (available - gap * 3) / 4);
        return List.of(
                new Rect(left, actionY, width, 19),
                new Rect(left + width + gap, actionY, width, 19),
                new Rect(left + (width + gap) * 2, actionY, width, 19),
                new Rect(left + (width + gap) * 3, actionY, Math.max(40, available - (width + gap) * 3), 19));
    }

    public Rect formViewport() {
        int topGlifs = 6;
        return new Rect(card.x + 8, card.y + topGlifs, card.width - 16, Math.max(20, card.height - 34));
    }

    /**
     * Strings up to limit characters are kept as they are; longer ones become limit-1 characters
     * plus an ellipsis, so "abcdefg" at 5 gives "abcd…". At least one character survives even for
     * a limit of 0 or 1.
     */
    public static String ellipsis(String value, int limit) {
        if (value == null) return "";
        return value.length() <= limit ? value : value.substring(0, Math.max(1, limit - 1)) + "…";
    }
}
