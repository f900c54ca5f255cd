/*
 * Builds the ordered list of row descriptors that the editor form shows for a draft, and the pixel
 * height those rows stack to. rows reads the draft's kind, create flag and a few of its values, so
 * the set of rows changes as the draft is edited. Ingredients get source, preparation and
 * composition rows, while other kinds get stage, result and effect rows.
 */
package com.daldelin.oblik.alchemy.editor;

import java.util.ArrayList;
import java.util.List;

/** Row descriptors of the editor form and their stacked heights. */
public final class EditorForm {
    public enum Type { HEADING,HELP,TEXT,TIME,COLOR,ENABLED,SELECT,COMPOSITION,NAMED,NAMED_ADD,EFFECT,EFFECT_ADD,LORE,EMOTE,HAND }
    /**
     * path names the draft value the row edits, or the effect's index for EFFECT rows; limit is
     * 256 unless a row passes its own.
     */
    public record Row(Type type, String label, String path, int limit) {
        public int height() {
            // TEXT, TIME and COLOR rows fall to the default of 37 pixels, and COMPOSITION is the
            // tallest at 132.
            return switch(type){case HEADING,HELP->25;case ENABLED,SELECT->35;case COMPOSITION->132;case NAMED,EFFECT->28;case NAMED_ADD,EFFECT_ADD,LORE,EMOTE->34;case HAND->52;default->37;};
        }
    }
    private EditorForm(){}
    /**
     * Rows come in display order and depend on current draft values, so the list must be rebuilt
     * after edits to source.kind, preparation, resultItem, effects or the named objects.
     */
    public static List<Row> rows(EditorDraft d) {
        List<Row> out=new ArrayList<>();
        out.add(row(Type.HEADING,d.kind==EditorDraft.Kind.INGREDIENT?"Карточка ингредиента":"Формула зелья",""));
        if(d.kind==EditorDraft.Kind.INGREDIENT&&d.create) out.add(row(Type.HAND,"Возьмите предмет в руку: источник, название и иконка заполнятся сами.",""));
        out.add(new Row(Type.TEXT,"Постоянный ID","id",96)); out.add(new Row(Type.TEXT,"Название","name",160));
        out.add(row(Type.ENABLED,"Доступен в алхимии","enabled"));
        if(d.kind==EditorDraft.Kind.INGREDIENT) {
            out.add(row(Type.HEADING,"Источник и обработка","")); out.add(row(Type.SELECT,"Тип источника","source.kind"));
            // When source.kind is mmoitems, the row gets a type and ID pair; any other value gets
            // a single material row.
            if(d.get("source.kind").equals("mmoitems")){out.add(new Row(Type.TEXT,"Тип MMOItems","source.type",128));out.add(new Row(Type.TEXT,"ID MMOItems","source.id",128));}else out.add(new Row(Type.TEXT,"Материал Minecraft","source.material",128));
            out.add(new Row(Type.TEXT,"Состояние исходного предмета (ID)","source.state",64)); out.add(row(Type.SELECT,"Обработка","preparation"));
            out.add(new Row(Type.TEXT,"Происхождение / растение","origin",256));
            // A blank or raw preparation adds no output rows.
            String prep=d.get("preparation"); if(!prep.isBlank()&&!prep.equals("raw")) {
                out.add(row(Type.HEADING,"Результат обработки","")); out.add(row(Type.HAND,"Возьмите заготовку MMOItems в руку — ступка будет выдавать именно её.","output"));
                out.add(new Row(Type.TEXT,"Заготовка MMOItems (ТИП:ID)","outputItem",160));
            }
            out.add(row(Type.HEADING,"Субстанции внутри одного предмета","")); out.add(row(Type.COMPOSITION,"Не более 64 единиц суммарно","composition"));
            out.add(row(Type.HELP,"Это состав заготовки, отдельные субстанции не выдаются.",""));
        } else {
            out.add(row(Type.HELP,"Вода: 1 колба на порцию. Все количества — на 1 порцию.","")); stage(out,d,"hot","Горячая обработка"); out.add(row(Type.TIME,"Остывание, секунды","coolingMillis")); stage(out,d,"cold","Холодное смешивание (0с — без стадии)");
            out.add(row(Type.HEADING,"Готовое зелье","")); out.add(row(Type.HAND,"Возьмите зелье MMOItems в руку — котёл будет выдавать именно его.","result")); out.add(new Row(Type.TEXT,"Зелье MMOItems (ТИП:ID) · пусто — своё зелье","resultItem",160));
            out.add(row(Type.COLOR,"Цвет жидкости в котле, #RRGGBB","color"));
            out.add(new Row(Type.TEXT,"Интоксикация","intoxication",8));
            // Effect, duration, lore and emote rows appear only when resultItem is blank. Each
            // effect gets a row whose path is its position, starting at 0.
            if(d.get("resultItem").isBlank()){ out.add(new Row(Type.TEXT,"Длительность эффекта, секунды","durationSeconds",8));out.add(row(Type.HEADING,"Эффекты из серверного каталога","")); List<String> fx=EditorJson.strings(EditorJson.array(d.value,"effects")); for(int i=0;i<fx.size();i++)out.add(row(Type.EFFECT,fx.get(i),Integer.toString(i))); out.add(row(Type.EFFECT_ADD,"Добавить эффект","effects")); out.add(row(Type.LORE,"Описание предмета","lore")); out.add(row(Type.EMOTE,"Отыгровка при применении","emote")); }
            else out.add(row(Type.HELP,"Лор, тир, эффекты и отыгровка — у предмета MMOItems.",""));
        }
        return out;
    }
    /**
     * Adds one stage block for prefix s, called with hot and cold. It adds one NAMED row per key
     * of s+Named, labelled by that key, and ends with an add row.
     */
    private static void stage(List<Row> out,EditorDraft d,String s,String title){out.add(row(Type.HEADING,title,""));out.add(row(Type.TIME,"Длительность, секунды",s+"Millis"));out.add(row(Type.COMPOSITION,"Субстанции на порцию",s+"Substances"));out.add(row(Type.HEADING,"Обязательные ингредиенты на порцию","")); for(var e:EditorJson.object(d.value,s+"Named").entrySet()) out.add(row(Type.NAMED,e.getKey(),s+"Named")); out.add(row(Type.NAMED_ADD,"Добавить ингредиент",s+"Named"));}
    private static Row row(Type t,String l,String p){return new Row(t,l,p,256);}
    /**
     * Rebuilds the rows on each call and adds 12 pixels to their sum; for example, a HEADING, a
     * TEXT and an ENABLED row would add 25+37+35=97.
     */
    public static int height(EditorDraft d){return rows(d).stream().mapToInt(Row::height).sum()+12;}
}
