/*
 * Shows one history entry as a scrolling read-only list: a header with actor, time and action,
 * then the before and after cards flattened into labelled lines. The entry is deep-copied at
 * construction, and its lines are rebuilt and word-wrapped on every render. Restore asks for
 * confirmation in a dialog before running the supplied action, while Back and closing both return
 * to the parent screen.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/** Read-only view of one history entry with a restore action. */
final class EditorHistoryScreen extends EditorBaseScreen {
    private record Line(String text,int color){}
    private final EditorBaseScreen parent;
    private final JsonObject entry;
    private final Runnable restore;
    private int scroll;

    /**
     * The title shows the entry's revision, or 0 when it has none.
     */
    EditorHistoryScreen(EditorBaseScreen parent,JsonObject entry,Runnable restore){super("История · ревизия "+EditorJson.number(entry,"revision",0L));this.parent=parent;this.entry=entry.deepCopy();this.restore=restore;}

    @Override protected void method_25426(){
        // Each footer button is half the footer width less an 8-pixel gap, capped at 150.
        super.method_25426(); EditorLayout.Rect f=layout.footer(); int w=Math.min(150,(f.width()-8)/2);
        button(f.x(),f.y(),w,"Назад",false,this::method_25419);
        button(f.right()-w,f.y(),w,"Восстановить",true,()->field_22787.method_1507(new EditorDialogScreen(this,"Восстановить эту историческую версию? Текущая серверная карточка изменится; локальные черновики сохранятся.","Восстановить",restore)));
    }

    private List<Line> lines(){List<Line> lines=new ArrayList<>();lines.add(new Line(EditorJson.text(entry,"actorName","")+" · "+EditorJson.text(entry,"at","")+" · "+EditorJson.text(entry,"action",""),-6845837));
        // A side that is missing or not an object gets one removed-card line instead of fields,
        // and a blank line follows each present side.
        for(String side:List.of("before","after")){lines.add(new Line(side.equals("before")?"До изменения":"После изменения",-1983111));if(entry.has(side)&&entry.get(side).isJsonObject()){flatten(EditorJson.object(entry,side),"",lines);lines.add(new Line("",-6845837));}else lines.add(new Line("Карточка отсутствует / удалена",-1205883));}return lines;}

    /**
     * Nested objects recurse with a fixed two-space prefix. Array elements go one per indented
     * line, primitives as text and others as JSON, and a JSON null shows as a dash.
     */
    private static void flatten(JsonObject o,String prefix,List<Line> out){for(var e:o.entrySet()){String k=prefix+label(e.getKey());if(e.getValue().isJsonObject()){out.add(new Line(k,-6845837));flatten(e.getValue().getAsJsonObject(),"  ",out);}else if(e.getValue().isJsonArray()){out.add(new Line(k,-6845837));for(var a:e.getValue().getAsJsonArray())out.add(new Line("  "+(a.isJsonPrimitive()?a.getAsString():a.toString()),-2898258));}else out.add(new Line(k+": "+(e.getValue().isJsonNull()?"—":e.getValue().getAsString()),-2898258));}}

    /**
     * Substance keys are looked up by index in the parallel SUBSTANCE_NAMES list, and keys without
     * a label show unchanged.
     */
    private static String label(String k){int si=EditorJson.SUBSTANCES.indexOf(k);if(si>=0)return EditorJson.SUBSTANCE_NAMES.get(si);return switch(k){case"id"->"ID";case"name"->"Название";case"source"->"Источник";case"kind"->"Тип";case"type"->"Тип MMOItems";case"material"->"Материал";case"state"->"Состояние";case"preparation"->"Обработка";case"origin"->"Происхождение";case"composition"->"Состав";case"enabled"->"Включён";case"medium"->"Основа";case"color"->"Цвет";case"hotMillis"->"Горячая стадия, мс";case"coolingMillis"->"Остывание, мс";case"coldMillis"->"Холодная стадия, мс";case"hotSubstances"->"Горячие субстанции";case"coldSubstances"->"Холодные субстанции";case"hotNamed"->"Горячие ингредиенты";case"coldNamed"->"Холодные ингредиенты";case"effects"->"Эффекты";case"lore"->"Описание";case"emote"->"Отыгровка";case"durationSeconds"->"Длительность, с";case"intoxication"->"Интоксикация";default->k;};}

    /**
     * Lines wrap to the body width less 20 and take 14 pixels each. A 200-pixel body shows
     * (200-12)/14=13 lines plus one clipped line. Scroll is clamped here, to 0 when everything
     * fits, and empty lines are added again so each keeps a row.
     */
    @Override public void method_25394(class_332 c,int mx,int my,float delta){background(c,field_22785.getString());EditorLayout.Rect b=layout.body();EditorTheme.box(c,b);List<Line> wrapped=new ArrayList<>();for(Line l:lines()){for(var s:field_22793.method_1728(class_2561.method_43470(l.text()),b.width()-20)){StringBuilder out=new StringBuilder();s.accept((i,st,cp)->{out.appendCodePoint(cp);return true;});wrapped.add(new Line(out.toString(),l.color()));}if(l.text().isEmpty())wrapped.add(l);}int visible=Math.max(1,(b.height()-12)/14);scroll=Math.max(0,Math.min(scroll,wrapped.size()-visible));c.method_44379(b.x()+4,b.y()+4,b.right()-4,b.bottom()-4);for(int i=scroll;i<Math.min(wrapped.size(),scroll+visible+1);i++)EditorTheme.text(c,wrapped.get(i).text(),b.x()+8,b.y()+7+(i-scroll)*14,b.width()-16,wrapped.get(i).color());c.method_44380();super.method_25394(c,mx,my,delta);}
    /**
     * Inside the body, each wheel step moves three lines, up when v is positive; the bound is
     * applied on the next render.
     */
    @Override public boolean method_25401(double mx,double my,double h,double v){if(layout.body().contains(mx,my)){scroll+=v>0?-3:3;return true;}return super.method_25401(mx,my,h,v);}
    @Override public void method_25419(){field_22787.method_1507(parent);}
}
