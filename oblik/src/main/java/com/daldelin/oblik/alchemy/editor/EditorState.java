/*
 * Client-side mirror of the editor data: ingredient and recipe summaries keyed by id, icons,
 * previews, catalog arrays, and drafts keyed by kind.op, a colon and the id. Packets enter through
 * open (full reset then load), catalog (revisions plus lists replaced only when present) and card
 * (one entity reconciled with its draft). Save results go through completeSave, which calls saved,
 * which calls card. Each mutating method increments version, so readers can compare it to notice
 * changes.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EditorState {
    public String session = "",
            message = "";
    /**
     * Every mutation increments version; one open adds 3 (clear, catalog, then open itself).
     */
    public long ingredientRevision,
            recipeRevision,
            version;
    public JsonArray substances = new JsonArray(),
            preparations = new JsonArray(),
            effectCatalog = new JsonArray();
    public JsonObject limits = new JsonObject();
    public final Map<String, JsonObject> ingredients = new LinkedHashMap<>(), recipes = new LinkedHashMap<>();
    public final Map<String, EditorDraft> drafts = new LinkedHashMap<>();
    public final Map<String, JsonObject> icons = new HashMap<>(), previews = new HashMap<>();

    public boolean active() {
        return !session.isEmpty();
    }

    /**
     * Revisions and limits are not reset here; open replaces limits right after.
     */
    public void clear() {
        session = "";
        ingredients.clear();
        recipes.clear();
        drafts.clear();
        icons.clear();
        previews.clear();
        substances = new JsonArray();
        preparations = new JsonArray();
        effectCatalog = new JsonArray();
        message = "";
        ++version;
    }

    public void open(JsonObject packet) {
        clear();
        session = EditorJson.text(packet, "session", "");
        catalog(packet);
        JsonObject data = EditorJson.object(packet, "data");
        substances = EditorJson.array(data, "substances");
        preparations = EditorJson.array(data, "preparations");
        effectCatalog = EditorJson.array(data, "effectCatalog");
        limits = EditorJson.object(data, "limits");
        ++version;
    }

    public void catalog(JsonObject packet) {
        // A packet without a revision field keeps the current value, because that value is passed
        // as the default.
        ingredientRevision = EditorJson.number(packet, "ingredientRevision", ingredientRevision);
        recipeRevision = EditorJson.number(packet, "recipeRevision", recipeRevision);
        JsonObject data = EditorJson.object(packet, "data");
        // A list is replaced only when the packet carries its key, and entries with a blank id are
        // skipped. A repeated id replaces the earlier entry but keeps its first position in the
        // map.
        if (data.has("ingredients")) {
            ingredients.clear();
            for (JsonObject p : EditorJson.objects(EditorJson.array(data, "ingredients"))) {
                String id = EditorJson.text(p, "id", "");
                if (!id.isBlank()) {
                    ingredients.put(id, p.deepCopy());
                    if (p.has("icon")) icons.put(id, EditorJson.object(p, "icon"));
                }
            }
        }
        if (data.has("recipes")) {
            recipes.clear();
            for (JsonObject p : EditorJson.objects(EditorJson.array(data, "recipes"))) {
                String id = EditorJson.text(p, "id", "");
                if (!id.isBlank()) recipes.put(id, p.deepCopy());
            }
        }
        if (data.has("effectCatalog")) effectCatalog = EditorJson.array(data, "effectCatalog");
        ++version;
    }

    public long revision(EditorDraft.Kind kind) {
        return kind == EditorDraft.Kind.INGREDIENT ? ingredientRevision : recipeRevision;
    }

    public Map<String, JsonObject> summaries(EditorDraft.Kind kind) {
        return kind == EditorDraft.Kind.INGREDIENT ? ingredients : recipes;
    }

    public EditorDraft draft(EditorDraft.Kind kind, String id) {
        return drafts.get(kind.op + ":" + id);
    }

    /**
     * A blank id gets the key "new_" plus a random UUID, so several unsaved new drafts never share
     * a key; the draft's base is the current revision for its kind.
     */
    public EditorDraft create(EditorDraft.Kind kind, JsonObject value, String token) {
        String id = EditorJson.text(value, "id", "");
        String key = id.isBlank() ? "new_" + UUID.randomUUID() : id;
        EditorDraft created = new EditorDraft(kind, key, true, revision(kind), value);
        created.captureToken = token;
        drafts.put(kind.op + ":" + key, created);
        ++version;
        return created;
    }

    /**
     * The server copy always replaces the summary. An existing dirty draft is kept: it is marked
     * as a conflict when its original differs from the server entity, otherwise its base revision
     * advances. In every other case a clean draft built from the entity takes its place.
     */
    public EditorDraft card(EditorDraft.Kind kind, JsonObject data) {
        JsonObject entity = EditorJson.object(data, kind.op);
        String id = EditorJson.text(entity, "id", "");
        EditorDraft old = draft(kind, id);
        summaries(kind).put(id, entity.deepCopy());
        if (data.has("icon")) icons.put(id, EditorJson.object(data, "icon"));
        if (data.has("preview")) previews.put(kind.op + ":" + id, EditorJson.object(data, "preview"));
        if (old != null && old.dirty()) {
            old.conflict = !old.original.equals(entity);
            if (!old.conflict) old.baseRevision = revision(kind);
            ++version;
            return old;
        }
        EditorDraft created = new EditorDraft(kind, id, false, revision(kind), entity);
        drafts.put(kind.op + ":" + id, created);
        ++version;
        return created;
    }

    /**
     * Removing the draft under its own key (a "new_" key for unsaved drafts) first means card
     * builds a fresh draft under the server id instead of reconciling with this dirty one.
     */
    public void saved(EditorDraft draft, JsonObject data) {
        drafts.remove(draft.kind.op + ":" + draft.key);
        card(draft.kind, data);
        ++version;
    }

    /**
     * The draft value is copied before saved removes the draft, so edits made while the save was
     * in flight survive. They go onto the committed draft, or into a new draft when their id no
     * longer matches the saved one.
     */
    public EditorDraft completeSave(EditorDraft draft, JsonObject data, JsonObject submitted) {
        JsonObject latest = draft.value.deepCopy();
        boolean edited = !latest.equals(submitted);
        saved(draft, data);
        EditorDraft committed = draft(draft.kind,
                EditorJson.text(EditorJson.object(data, draft.kind.op), "id", ""));
        if (edited) {
            if (!EditorJson.text(latest, "id", "").equals(committed.get("id")))
                return create(draft.kind, latest, null);
            committed.value = latest;
        }
        return committed;
    }

    public boolean hasDirty() {
        return drafts.values().stream().anyMatch(EditorDraft::dirty);
    }

    /**
     * Primitives are read as strings, and objects by id with name as the fallback; the set drops
     * duplicates and keeps first-seen order.
     */
    public Set<String> effectIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement e : effectCatalog) {
            if (e.isJsonPrimitive()) ids.add(e.getAsString());
            else if (e.isJsonObject())
                ids.add(EditorJson.text(e.getAsJsonObject(), "id", EditorJson.text(e.getAsJsonObject(), "name", "")));
        }
        return ids;
    }

    /**
     * The search matches case-insensitively inside "id name", so "Ash " becomes "ash" and matches
     * id "ash_root". A null enabled accepts either state, and a missing enabled flag counts as
     * true. The group filter applies to ingredients only and keeps those whose composition value
     * for that group is above 0. The sort by lower-cased name is stable, so equal names keep map
     * order. search and group must not be null.
     */
    public List<JsonObject> list(EditorDraft.Kind kind, String search, String group, Boolean enabled) {
        String needle = search.toLowerCase(Locale.ROOT).trim();
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject p : summaries(kind).values()) {
            if (!needle.isEmpty() && !(EditorJson.text(p, "id", "") + " " + EditorJson.text(p, "name", ""))
                    .toLowerCase(Locale.ROOT).contains(needle)) continue;
            if (enabled != null && EditorJson.bool(p, "enabled", true) != enabled) continue;
            if (kind == EditorDraft.Kind.INGREDIENT && !group.isEmpty()
                    && EditorJson.number(EditorJson.object(p, "composition"), group, 0) <= 0) continue;
            result.add(p);
        }
        result.sort(Comparator.comparing(entry -> EditorJson.text(entry, "name", "").toLowerCase(Locale.ROOT)));
        return result;
    }
}
