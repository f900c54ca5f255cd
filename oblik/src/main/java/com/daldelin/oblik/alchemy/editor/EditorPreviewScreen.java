/*
 * Turns a response into a read-only, scrollable text preview of an editor draft. The constructor
 * flattens the data into coloured lines once. For an ingredient it builds two views, ordinary and
 * alchemist, each with name, lore and glyph rows; otherwise it builds a recipe summary with stage
 * timings, substances, effects and lore. Each draw wraps those lines to the body width, clamps the
 * scroll offset and paints the visible slice. The wheel only changes scroll, and the back button
 * returns to the parent.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

final class EditorPreviewScreen extends EditorBaseScreen {
    private final EditorBaseScreen parent;
    private final List<Line> lines = new ArrayList<>();
    private int scroll;

    /**
     * A line with non-empty runes is drawn as a row of glyphs followed by its text, and it is
     * never wrapped.
     */
    private record Line(String text, int color, List<String> runes) {}

    EditorPreviewScreen(EditorBaseScreen parent, EditorDraft draft, JsonObject data) {
        super("Предпросмотр"); this.parent = parent;
        if (draft.kind == EditorDraft.Kind.INGREDIENT) {
            JsonObject preview = EditorJson.object(data, "preview");
            for (String viewer : List.of("ordinary","alchemist")) {
                JsonObject view = EditorJson.object(preview, viewer);
                lines.add(new Line(viewer.equals("ordinary") ? "Обычное описание" : "Описание для алхимика", 0xFF978A73, List.of()));
                lines.add(new Line(EditorJson.text(view,"name", draft.get("name")), 0xFFE1BD79, List.of()));
                for (String line : EditorJson.strings(EditorJson.array(view, "lore")))
                    lines.add(new Line(line, 0xFFD3C6AE, List.of()));
                List<String> glifs = EditorJson.strings(EditorJson.array(view,"runes"));
                // Glyphs are split into rows of at most 12, so 30 glyphs give rows of 12, 12 and
                // 6.
                if (!glifs.isEmpty()) for (int offset=0; offset<glifs.size(); offset += 12)
                    lines.add(new Line("", 0xFFD3C6AE, glifs.subList(offset, Math.min(offset + 12, glifs.size()))));
                // An empty line separates the two views.
                lines.add(new Line("", 0xFFD3C6AE, List.of()));
            }
        } else {
            // Prefers the recipe object from the response and otherwise falls back to the draft's
            // own value.
            JsonObject recipe = data.has("recipe") ? EditorJson.object(data,"recipe") : draft.value;
            lines.add(new Line(EditorJson.text(recipe,"name",""), 0xFFE1BD79, List.of()));
            lines.add(new Line("Формула проверена сервером", 0xFF9BBC80, List.of()));
            lines.add(new Line("Вода: 1 колба на порцию", 0xFFD3C6AE, List.of()));
            for (String stage : List.of("hot","cold")) {
                lines.add(new Line((stage.equals("hot")?"Горячая стадия: ":"Холодная стадия: ")
                        + EditorJson.number(recipe,stage+"Millis",0L)/1000.0 + " с", 0xFF978A73, List.of()));
                for (var entry : EditorJson.object(recipe,stage+"Substances").entrySet()) {
                    // A known substance key is shown as the name at the same index of
                    // SUBSTANCE_NAMES, and an unknown key is shown as it is. The key also becomes
                    // the line's only rune, so that line is drawn with a glyph.
                    int index=EditorJson.SUBSTANCES.indexOf(entry.getKey());
                    lines.add(new Line((index<0?entry.getKey():EditorJson.SUBSTANCE_NAMES.get(index))+" × "
                            +entry.getValue().getAsString(), 0xFFD3C6AE, List.of(entry.getKey())));
                }
                for (var entry : EditorJson.object(recipe,stage+"Named").entrySet())
                    lines.add(new Line(entry.getKey()+" × "+entry.getValue().getAsString(), 0xFFD3C6AE, List.of()));
            }
            lines.add(new Line("Остывание: "+EditorJson.number(recipe,"coolingMillis",0L)/1000.0+" с",
                    0xFF978A73, List.of()));
            lines.add(new Line("Цвет "+EditorJson.text(recipe,"color","")+" · Интоксикация "
                    +EditorJson.number(recipe,"intoxication",0L), 0xFFD3C6AE, List.of()));
            for (String effect : EditorJson.strings(EditorJson.array(recipe,"effects")))
                lines.add(new Line(effect, 0xFF9BBC80, List.of()));
            for (String line : EditorJson.strings(EditorJson.array(recipe,"lore")))
                lines.add(new Line(line, 0xFFD3C6AE, List.of()));
            lines.add(new Line(EditorJson.text(recipe,"emote",""), 0xFF978A73, List.of()));
        }
    }

    @Override protected void method_25426() {
        super.method_25426(); EditorLayout.Rect footer=layout.footer();
        button(footer.x(),footer.y(),100,"К карточке",false,this::method_25419);
    }

    @Override public void method_25394(class_332 context,int mouseX,int mouseY,float delta){
        background(context,"Предпросмотр — серверная проверка"); EditorLayout.Rect body=layout.body();
        EditorTheme.box(context,body);
        // Wrapping is redone on every draw against the current body width, so the lines built by
        // the constructor never need rebuilding.
        java.util.List<Line> wrapped=new ArrayList<>();
        for (Line line : lines) {
            if (!line.runes().isEmpty()) { wrapped.add(line); continue; }
            class_5250 text = class_2561.method_43470(line.text());
            for (class_5481 part : field_22793.method_1728(text, body.width()-20))
                wrapped.add(new Line(orderedToString(part), line.color(), List.of()));
            // Empty-text lines are appended unchanged after whatever the wrapping produced, so a
            // spacer line keeps at least one row.
            if (line.text().isEmpty()) wrapped.add(line);
        }
        // With a 200-pixel body, (200-16)/20 = 9 rows count as visible. Scroll is then limited so
        // the last line can reach the bottom row but no further.
        int lineHeight=20, visible=Math.max(1,(body.height()-16)/lineHeight);
        scroll=Math.max(0,Math.min(scroll,Math.max(0,wrapped.size()-visible)));
        context.method_44379(body.x()+4, body.y()+4, body.right()-4, body.bottom()-4);
        // One row beyond visible is drawn, so a row that only partly fits at the bottom is filled
        // rather than left blank.
        for (int i=scroll; i<wrapped.size() && i<scroll+visible+1; i++) {
            Line line=wrapped.get(i); int y=body.y()+8+(i-scroll)*lineHeight,x=body.x()+9;
            // Each glyph advances x by 19, and text that follows glyphs gets a further 4-pixel
            // gap.
            for (String glif : line.runes()) { EditorTheme.rune(context,glif,x,y-3,16); x+=19; }
            if (!line.text().isEmpty()) EditorTheme.text(context,line.text(),x+(line.runes().isEmpty()?0:4),
                    y,body.right()-x-12,line.color());
        }
        context.method_44380(); super.method_25394(context,mouseX,mouseY,delta);
    }

    private String orderedToString(class_5481 text) {
        // Rebuilds plain text by appending each code point the sequence passes in, dropping its
        // style; the lambda returns true for every code point.
        StringBuilder result = new StringBuilder(); text.accept((index, style, codePoint) -> {
            result.appendCodePoint(codePoint); return true;});
        return result.toString();
    }

    @Override public boolean method_25401(double x,double y,double horizontal,double vertical){
        // Moves two wrapped lines per wheel event; the next draw clamps the result.
        if(layout.body().contains(x,y)){scroll+=vertical>0?-2:2;return true;}
        return super.method_25401(x,y,horizontal,vertical);
    }

    @Override public void method_25419(){field_22787.method_1507(parent);}
}
