/*
 * Client entry point that registers the shared payload types and turns each server packet into
 * writes on static client-side state holders. The global receiver takes the payload's byte array
 * and queues handlePacket on the client with execute. handlePacket reads a type string, then that
 * type's fields in a fixed order through DataInputStream. Helpers such as initialCapacity,
 * checkedLength, extendedRecipeBytes and markersTimed size collections, or probe optional trailing
 * fields, against the bytes still left in the packet. Connection events reset session state on
 * join and on disconnect. Entity load and unload events keep subscriptions to other players in
 * step with the entities the client has loaded.
 */
package com.daldelin.oblik;

import com.daldelin.oblik.alchemy.editor.AlchemyEditorClient;
import com.daldelin.oblik.body.BodyData;
import com.daldelin.oblik.body.BodyEditorState;
import com.daldelin.oblik.body.MainArmAuto;
import com.daldelin.oblik.gui.CarryClientState;
import com.daldelin.oblik.gui.CharacterPresetClientState;
import com.daldelin.oblik.gui.CraftingClientState;
import com.daldelin.oblik.gui.DiceData;
import com.daldelin.oblik.gui.EmoteBridge;
import com.daldelin.oblik.gui.HealthClientState;
import com.daldelin.oblik.gui.InspectClientState;
import com.daldelin.oblik.gui.PickpocketClientState;
import com.daldelin.oblik.gui.SatietyClientState;
import com.daldelin.oblik.gui.SkillClientState;
import com.daldelin.oblik.gui.SkinClientState;
import com.daldelin.oblik.gui.SkinHeadCache;
import com.daldelin.oblik.gui.SpellClientState;
import com.daldelin.oblik.gui.SpellWindow;
import com.daldelin.oblik.gui.SubscriptionClientState;
import com.daldelin.oblik.gui.TabCharacter;
import com.daldelin.oblik.gui.TabCrafting;
import com.daldelin.oblik.health.IntoxicationSymptoms;
import com.daldelin.oblik.map.MapClientState;
import com.daldelin.oblik.map.MapDataFetcher;
import com.daldelin.oblik.map.MapTileCache;
import com.daldelin.oblik.network.CompanionsNet;
import com.daldelin.oblik.network.OblikCaps;
import com.daldelin.oblik.network.OblikPackets;
import com.daldelin.oblik.network.PigeonPostNet;
import com.daldelin.oblik.render.BandageClientState;
import com.daldelin.oblik.render.BandagePlacementMode;
import com.daldelin.oblik.sense.SenseClientState;
import com.daldelin.oblik.sense.SenseHud;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Daldelin's Oblik — client entry point.
 * <p>
 * Registers the payload types, receives server packets and dispatches them
 * into the client-side state holders.
 */
public final class DaldelinOblik implements ModInitializer {
    /**
     * MOD_ID also prefixes CHANNEL, so changing it changes both constants at once; CHANNEL
     * evaluates to MOD_ID followed by ":data".
     */
    public static final String MOD_ID = "votiveoblik";
    public static final String CHANNEL = MOD_ID + ":data";

    /**
     * Registers every payload type before attaching the receiver for OblikPayload, which Fabric
     * requires for a payload id that gets a receiver. It then adds the connection and entity
     * hooks. It runs once, when the mod initialises.
     */
    @Override
    public void onInitialize() {
        // One OblikPayload id and codec serve both directions. The server-to-client bytes always
        // begin with the type string that handlePacket switches on.
        PayloadTypeRegistry.playC2S().register(OblikPackets.OblikPayload.ID, OblikPackets.OblikPayload.CODEC);
        // S2C payloads (server -> client)
        PayloadTypeRegistry.playS2C().register(OblikPackets.OblikPayload.ID, OblikPackets.OblikPayload.CODEC);

        // Emote selection relay
        PayloadTypeRegistry.playC2S().register(EmoteBridge.SelectionPayload.ID, EmoteBridge.SelectionPayload.CODEC);
        // Emote flags relay
        PayloadTypeRegistry.playC2S().register(EmoteBridge.FlagPayload.ID, EmoteBridge.FlagPayload.CODEC);

        // The byte array is taken out of the payload before queueing. handlePacket then runs as a
        // task passed to the client's execute, so every state write it makes happens inside that
        // task, in the order the tasks are queued.
        ClientPlayNetworking.registerGlobalReceiver(OblikPackets.OblikPayload.ID, (payload, context) -> {
            // Handle the packet on the client thread
            byte[] bytes = payload.data();
            context.client().execute(() -> handlePacket(bytes));
        });

        PigeonPostNet.register();
        CompanionsNet.register();
        AlchemyEditorClient.register();

        // Reset session state on join and subscribe through the given sender
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Join clears only the per-session tab flags, the body editor, both intoxication
            // stages, the caps and the sense retry. Map, recipe, skin and subscription caches are
            // cleared in the disconnect handler instead, so a join that follows a disconnect
            // already finds them empty.
            TabCharacter.resetSessionFlags();
            BodyEditorState.reset();
            HealthClientState.intoxicationStage = 0;
            InspectClientState.intoxicationStage = 0;
            com.daldelin.oblik.network.OblikCaps.reset();
            DaldelinOblikClient.resetSenseRetry();
            // Подписка и handshake идут через переданный sender.
            if (client.field_1724 != null) {
                SubscriptionClientState.subscribeViaSender(sender, client.field_1724.method_5667());
                com.daldelin.oblik.sense.SenseClientNet.handshakeViaSender(sender);
            }
        });

        // Entity load/unload subscriptions for other players
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Only class_742 entities count, and the local field_1724 is excluded by comparing
            // method_5667 ids. The local player's own id is subscribed once, through
            // subscribeViaSender on join, and never here.
            if (entity instanceof net.minecraft.class_742) {
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc.field_1724 != null && !entity.method_5667().equals(mc.field_1724.method_5667())) {
                    SubscriptionClientState.subscribe(entity.method_5667());
                }
            }
        });
        // Applies the same filter as the load handler, so the local player is never unsubscribed
        // by entity unload.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof net.minecraft.class_742) {
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc.field_1724 != null && !entity.method_5667().equals(mc.field_1724.method_5667())) {
                    SubscriptionClientState.unsubscribe(entity.method_5667());
                }
            }
        });

        // Clear caches on disconnect
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // BodyEditorState.reset is queued onto the client with execute, while every other
            // reset in this handler runs directly inside the callback.
            TabCharacter.resetSessionFlags();
            client.execute(BodyEditorState::reset);
            HealthClientState.intoxicationStage = 0;
            InspectClientState.intoxicationStage = 0;
            SpellClientState.reset();
            SpellWindow.reset();
            SkinHeadCache.clearAll();
            SubscriptionClientState.reset();
            BandageClientState.clearAll();
            MapTileCache.reset();
            MapDataFetcher.clearTileQueue();
            // With centerComputed false, the next map_markers packet recomputes the map centre.
            // The two crafting flags reset to false so the crafting tab treats the decor list as
            // neither requested nor received.
            MapClientState.centerComputed = false;
            TabCrafting.ccRecipesRequestedGlobal = false;
            CraftingClientState.ccRecipesReceived = false;
            CraftingClientState.ccRecipes = java.util.Collections.emptyList();
            CraftingClientState.ccDecorGroups = java.util.Collections.emptyMap();
            CraftingClientState.ccCategories = java.util.Collections.emptyList();
            // Dropping ccRecipesScratch discards any chunked list that was only partly received,
            // so the next session builds its list from an offset-0 chunk.
            CraftingClientState.ccRecipesScratch = null;
            CraftingClientState.clearCraft();
            OblikCaps.reset();
            // Clearing the bitmask lets each accessory slot log a failed decode once more in the
            // next session.
            degradedAccessoryLogged = 0;
            SenseClientState.reset();
            DaldelinOblikClient.resetSenseRetry();
        });
    }

    /**
     * Parses one server packet: a modified-UTF type string followed by that type's fields. Later
     * fields are located only by position, so every read must match the server's layout byte for
     * byte. A type with no matching case is ignored. An IOException from a short packet ends
     * parsing silently, and any state assigned earlier in the same case stays assigned.
     */
    private void handlePacket(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            String type = in.readUTF();

            switch (type) {
                case "self_arms" -> {
                    // Two booleans are read in order and passed to MainArmAuto.apply; Java
                    // evaluates arguments left to right, so the first one read is the first
                    // argument.
                    MainArmAuto.apply(in.readBoolean(), in.readBoolean());
                }
                case "menu_text" -> {
                    // The four base strings are always present; an older layout ends right after
                    // role and takes the branch that calls the four-argument setCharacterData.
                    String name = in.readUTF();
                    String race = in.readUTF();
                    String age = in.readUTF();
                    String role = in.readUTF();

                    // Extended data (two more strings, ageVerified, seal, presets)
                    if (in.available() > 0) {
                        String fatnessLevel = in.readUTF();
                        String fatnessLanguage = in.readUTF();
                        // The && short-circuit skips readBoolean on an exhausted stream, so a
                        // missing flag counts as false.
                        boolean ageVerified = in.available() > 0 && in.readBoolean();
                        // Appearance seal. Absent on older servers — default adult.
                        String appearance = in.available() > 0 ? in.readUTF() : "adult";

                        // Optional character-preset suffix (marker byte 1).
                        boolean hasPresets = false;
                        // These defaults of false and zero are what accept receives when no marker
                        // byte remains or the marker is not 1. A marker of any other value is
                        // still consumed.
                        int presetTotal = 0;
                        int activePreset = 0;
                        int presetVersion = 0;
                        // The four preset fields follow only marker 1: a boolean, two unsigned
                        // bytes in the range 0 to 255, and an int. For example, bytes 1, 1, 3, 0
                        // and then an int of 7 give presets enabled, a total of 3, active preset 0
                        // and version 7.
                        if (in.available() > 0 && in.readUnsignedByte() == 1) {
                            hasPresets = in.readBoolean();
                            presetTotal = in.readUnsignedByte();
                            activePreset = in.readUnsignedByte();
                            presetVersion = in.readInt();
                        }

                        // Extended character fields are applied only when
                        // CharacterPresetClientState.accept returns true, so a refused packet
                        // leaves the tab unchanged. The short layout in the else branch is applied
                        // without this check.
                        if (CharacterPresetClientState.accept(hasPresets, presetTotal, activePreset, presetVersion)) {
                            TabCharacter.setCharacterData(name, race, age, role, fatnessLevel, fatnessLanguage);
                            TabCharacter.setAgeVerified(ageVerified);
                            TabCharacter.setSealVariant(appearance);
                        }
                    } else {
                        TabCharacter.setCharacterData(name, race, age, role);
                    }
                }
                case "dice_data" -> {
                    // Each of count groups carries a bonus type, a value and its own list of entry
                    // strings. setBonus is called once per group, and nothing in this case removes
                    // bonus types the packet leaves out.
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        String bonusType = in.readUTF();
                        int bonusValue = in.readInt();
                        int entryCount = in.readInt();
                        List<String> entries = new ArrayList<>();
                        for (int j = 0; j < entryCount; j++) {
                            entries.add(in.readUTF());
                        }
                        DiceData.setBonus(bonusType, bonusValue, entries);
                    }
                }
                case "skin_data" -> {
                    // activeSlot is required. hasAlt and the pair of head URLs are separate
                    // optional tails, and each keeps its previous value when its tail is absent.
                    SkinClientState.activeSlot = in.readInt();
                    // hasAlt — если поле отсутствует (старый сервер),
                    // hasAlt остаётся прежним
                    if (in.available() > 0) {
                        SkinClientState.hasAlt = in.readBoolean();
                    }
                    // URL голов обоих слотов — необязательный хвост.
                    if (in.available() > 0) {
                        // The two URLs form a single tail: main first, then alt, both read
                        // whenever any byte remains.
                        SkinClientState.headUrlMain = in.readUTF();
                        SkinClientState.headUrlAlt  = in.readUTF();
                    }
                }
                // body_data applies to the local player, passed as a null target. body_sync first
                // carries the target's UUID string. Both then share handleBodyData's field layout.
                case "body_data" -> handleBodyData(in, null);
                case "body_sync" -> {
                    String uuidStr = in.readUTF();
                    handleBodyData(in, java.util.UUID.fromString(uuidStr));
                }
                case "health_data" -> {
                    // In the no-data layout only the intoxication stage follows the flag. The
                    // disease, symptom and injury lists are emptied, and break leaves the switch
                    // before any of the full-layout reads.
                    boolean hasData = in.readBoolean();
                    HealthClientState.hasData = hasData;
                    if (!hasData) {
                        // Даже без HealthData сервер шлёт stage интоксикации
                        HealthClientState.intoxicationStage = IntoxicationSymptoms.readStage(in);
                        HealthClientState.hasDisease = false;
                        HealthClientState.diseaseSymptoms = java.util.Collections.emptyList();
                        HealthClientState.diseaseSymptomDescriptions = java.util.Collections.emptyList();
                        HealthClientState.injuries = java.util.Collections.emptyList();
                        break;
                    }
                    boolean hasDisease = in.readBoolean();
                    HealthClientState.hasDisease = hasDisease;
                    // Disease fields come in a fixed order: id, name, severity, stage, total
                    // stages, stage start time, and duration per stage. When hasDisease is false,
                    // the symptom lists are emptied and the other disease fields keep their
                    // earlier values.
                    if (hasDisease) {
                        HealthClientState.diseaseId          = in.readUTF();
                        HealthClientState.diseaseDisplayName = in.readUTF();
                        HealthClientState.diseaseSeverity    = in.readInt();
                        HealthClientState.diseaseStage       = in.readInt();
                        HealthClientState.diseaseTotalStages = in.readInt();
                        HealthClientState.diseaseStageStartedAtMs = in.readLong();
                        HealthClientState.diseaseDurationPerStageTicks = in.readInt();
                        // sc counts symptom pairs, each a name and a description read one after
                        // the other, so both lists end with equal length. initialCapacity caps the
                        // preallocation at the bytes left: sc = 1,000,000 with 300 bytes remaining
                        // preallocates 300 slots, and the loop then hits EOF at the first missing
                        // string.
                        int sc = in.readInt();
                        java.util.List<String> symps = new java.util.ArrayList<>(initialCapacity(in, sc));
                        java.util.List<String> symptomDescs = new java.util.ArrayList<>(initialCapacity(in, sc));
                        for (int i = 0; i < sc; i++) {
                            symps.add(in.readUTF());
                            symptomDescs.add(in.readUTF());
                        }
                        HealthClientState.diseaseSymptoms = symps;
                        HealthClientState.diseaseSymptomDescriptions = symptomDescs;
                    } else {
                        HealthClientState.diseaseSymptoms = java.util.Collections.emptyList();
                        HealthClientState.diseaseSymptomDescriptions = java.util.Collections.emptyList();
                    }
                    // Each injury is nine fields in the order of the Injury constructor.
                    // inspect_health_data reads exactly the same layout, so the two must change
                    // together.
                    int ic = in.readInt();
                    java.util.List<HealthClientState.Injury> inj = new java.util.ArrayList<>(initialCapacity(in, ic));
                    for (int i = 0; i < ic; i++) {
                        int injId = in.readInt();
                        String t  = in.readUTF();
                        String bp = in.readUTF();
                        int sev = in.readInt();
                        String state = in.readUTF();
                        long stateChangedAtMs = in.readLong();
                        int  healingHours     = in.readInt();
                        long receivedAtMs     = in.readLong();      // когда пришла игроку
                        int  remainingH       = in.readInt();
                        inj.add(new HealthClientState.Injury(injId, t, bp, sev, state, stateChangedAtMs, healingHours, receivedAtMs, remainingH));
                    }
                    // The injury list is published first, then bandage slots for the local player
                    // are rebuilt from it. Both happen before the optional tails below are read.
                    HealthClientState.injuries = inj;

                    // Обновить бинты по травмам (FRACTURE пропускаются)
                    updateBandagesFromInjuries(inj);

                    // Пролежни
                    int uc = (in.available() > 0) ? in.readInt() : 0;
                    // The ulcer count is an optional tail; when no bytes remain it becomes 0 and
                    // ulcers becomes an empty list. Each ulcer carries its own symptom list after
                    // a count, so the symptoms of one ulcer sit between its fixed fields and the
                    // next ulcer.
                    java.util.List<HealthClientState.Ulcer> ulcerList = new java.util.ArrayList<>(initialCapacity(in, uc));
                    for (int i = 0; i < uc; i++) {
                        int uId    = in.readInt();
                        int uParent = in.readInt();
                        String uBp = in.readUTF();
                        int uStage = in.readInt();
                        int uTotal = in.readInt();
                        long uStartedAt = in.readLong();
                        boolean uLeper = in.readBoolean();
                        int usc = in.readInt();
                        java.util.List<String> uSymps = new java.util.ArrayList<>(initialCapacity(in, usc));
                        for (int j = 0; j < usc; j++) uSymps.add(in.readUTF());
                        ulcerList.add(new HealthClientState.Ulcer(uId, uParent, uBp, uStage, uTotal, uStartedAt, uLeper, uSymps));
                    }
                    // painMaskUntilMs needs a full 8-byte long left and is otherwise 0. The
                    // intoxication stage is always read last, by IntoxicationSymptoms.readStage,
                    // in both the full and the no-data layout.
                    HealthClientState.ulcers = ulcerList;
                    // Маскировка боли
                    HealthClientState.painMaskUntilMs = (in.available() >= 8) ? in.readLong() : 0;

                    // Stage интоксикации
                    HealthClientState.intoxicationStage = IntoxicationSymptoms.readStage(in);
                }
                // These cases hand the stream to their state holder, which reads its own layout.
                // The two-field cases rely on Java's left-to-right argument evaluation to read the
                // fields in wire order.
                case "spells_data" -> SpellClientState.read(in);
                case "spell_result" -> SpellClientState.applyResult(in.readUTF(), in.readUTF());
                case "body_editor_open" -> BodyEditorState.read(in);
                case "body_editor_result" -> BodyEditorState.applyResult(in.readBoolean(), in.readUTF());
                case "skills_data" -> {
                    // The whole list is built before any SkillClientState field is assigned. A
                    // short packet therefore leaves the previous points, skills and flags in
                    // place, and hasData becomes true only after a complete parse.
                    int pts = in.readInt();
                    int cnt = in.readInt();
                    java.util.List<SkillClientState.SkillEntry> skills = new java.util.ArrayList<>(initialCapacity(in, cnt));
                    for (int i = 0; i < cnt; i++) {
                        String id = in.readUTF();
                        boolean learned   = in.readBoolean();
                        boolean available = in.readBoolean();
                        boolean adminOnly = in.readBoolean();
                        skills.add(new SkillClientState.SkillEntry(id, learned, available, adminOnly));
                    }
                    // Trailing flag: использован ли халявный первый сброс. Отсутствует на старых серверах.
                    boolean freeUsed = (in.available() > 0) && in.readBoolean();
                    // The trailing free-reset flag counts as false when no byte remains after the
                    // skill entries.
                    SkillClientState.points = pts;
                    SkillClientState.skills = skills;
                    SkillClientState.freeResetUsed = freeUsed;
                    SkillClientState.hasData = true;
                }
                case "recipes_data" -> {
                    // Format: int totalCount, int offset, int chunkCount, then chunkCount entries.
                    // Список готов, когда в scratch набралось totalCount записей.
                    int totalCount = in.readInt();
                    int offset     = in.readInt();
                    int chunkCount = in.readInt();

                    // На первом чанке создаём scratch с нужной ёмкостью.
                    // На следующих — добираем в существующий.
                    if (offset == 0) {
                        // Offset 0 starts a fresh scratch and records totalCount. Later chunks
                        // append to the stored scratch. The offset value is compared only with
                        // zero and never used as a position, so chunks must arrive in order.
                        CraftingClientState.recipesScratch = new java.util.ArrayList<>(initialCapacity(in, totalCount));
                        CraftingClientState.totalRecipeCount = totalCount;
                    }
                    java.util.List<CraftingClientState.RecipeCatalogEntry> scratch =
                            CraftingClientState.recipesScratch != null
                                    ? CraftingClientState.recipesScratch
                                    : new java.util.ArrayList<>(initialCapacity(in, totalCount));

                    // extendedRecipeBytes probes the rest of the packet before the real reads, to
                    // learn whether each entry ends with 5, 4 or 0 extra bytes. This works because
                    // the chunk's entries are the last thing in the packet.
                    int extended = extendedRecipeBytes(in, chunkCount);
                    for (int ri = 0; ri < chunkCount; ri++) {
                        String recipeId = in.readUTF();
                        String station  = in.readUTF();
                        String outName  = in.readUTF();
                        String outType  = in.readUTF();
                        String outId    = in.readUTF();
                        int outAmount   = in.readInt();
                        String vanMat   = in.readUTF();
                        int cmd         = in.readInt();
                        boolean avail   = in.readBoolean();
                        // Extended fields (fallback to defaults on older servers)
                        int potionColor = (extended >= 4) ? in.readInt() : -1;
                        // With 4 extra bytes only potionColor follows the base fields. With 5, the
                        // isCustom boolean follows as well. With 0, potionColor is -1 and isCustom
                        // is false.
                        boolean isCustom = (extended == 5) && in.readBoolean();
                        scratch.add(new CraftingClientState.RecipeCatalogEntry(recipeId, station, outName, outType, outId, outAmount, vanMat, cmd, avail, potionColor, isCustom));
                    }

                    // Completion uses >=, so an empty catalogue (totalCount 0, offset 0,
                    // chunkCount 0) completes at once and publishes an empty list.
                    boolean complete = scratch.size() >= totalCount;
                    if (complete) {
                        // Финальный чанк — меняем ссылку.
                        CraftingClientState.recipes = scratch;
                        CraftingClientState.hasRecipes = true;
                        // Clearing detailCache when a new catalogue completes means no recipe
                        // detail from the previous list survives the swap.
                        CraftingClientState.detailCache.clear();
                        CraftingClientState.recipesScratch = null;
                    }
                }
                case "recipe_detail" -> {
                    // The condition list is read as pairs of a condition string and a permission
                    // flag, interleaved, so detConds and detCondsHavePerm stay the same length.
                    String detId = in.readUTF();
                    int detCraftTime = in.readInt();
                    int detCondCount = in.readInt();
                    java.util.List<String> detConds = new java.util.ArrayList<>(initialCapacity(in, detCondCount));
                    java.util.List<Boolean> detCondsHavePerm = new java.util.ArrayList<>(initialCapacity(in, detCondCount));
                    for (int ci = 0; ci < detCondCount; ci++) {
                        detConds.add(in.readUTF());
                        detCondsHavePerm.add(in.readBoolean());
                    }
                    int detIngrCount = in.readInt();
                    java.util.List<CraftingClientState.Ingredient> detIngrs = new java.util.ArrayList<>(initialCapacity(in, detIngrCount));
                    for (int ii = 0; ii < detIngrCount; ii++) {
                        // Формат: isMmo + typeOrMat + id + amount + displayName
                        boolean isMmo = in.readBoolean();
                        // Each ingredient's fields are read in the order of the Ingredient
                        // constructor: isMmo, type or material, id, amount and display name.
                        String iType  = in.readUTF();
                        String iId    = in.readUTF();
                        int iAmount   = in.readInt();
                        String iDisplay = in.readUTF();
                        detIngrs.add(new CraftingClientState.Ingredient(isMmo, iType, iId, iAmount, iDisplay));
                    }
                    // Details are cached by recipe id, and a later packet for the same id replaces
                    // the cached entry.
                    CraftingClientState.detailCache.put(detId, new CraftingClientState.RecipeDetail(
                            detId, detCraftTime, detConds, detCondsHavePerm, detIngrs));
                }
                case "cc_categories" -> {
                    // Each category is three strings: id, name and icon. The new list replaces
                    // ccCategories whole.
                    int catCount = in.readInt();
                    java.util.List<CraftingClientState.CcCategory> cats = new java.util.ArrayList<>(initialCapacity(in, catCount));
                    for (int ci = 0; ci < catCount; ci++) {
                        String cid = in.readUTF();
                        String cname = in.readUTF();
                        String cicon = in.readUTF();
                        cats.add(new CraftingClientState.CcCategory(cid, cname, cicon));
                    }
                    CraftingClientState.ccCategories = cats;
                }
                case "cc_decor_groups" -> {
                    // Format: int total, int offset, int count, (recipeId, displayName)*count
                    // На offset=0 — первый чанк, новая мапа. На последующих — добавляем к существующей.
                    int total = in.readInt();
                    int offset = in.readInt();
                    int count = in.readInt();
                    // Offset 0 starts an empty map sized at least 16, or twice the capped total.
                    // Later chunks copy the published map and add to the copy, so a duplicate
                    // recipe id in a later chunk overwrites the earlier display name.
                    java.util.Map<String, String> groups = offset == 0
                            ? new java.util.HashMap<>(Math.max(16, initialCapacity(in, total) * 2))
                            : new java.util.HashMap<>(CraftingClientState.ccDecorGroups);
                    for (int gi = 0; gi < count; gi++) {
                        String rid = in.readUTF();
                        String dn = in.readUTF();
                        groups.put(rid, dn);
                    }
                    // The map is published as an unmodifiable view after every chunk, so readers
                    // see groups grow chunk by chunk.
                    CraftingClientState.ccDecorGroups = java.util.Collections.unmodifiableMap(groups);
                    // Инвалидируем кеш сетки — карточки нужно перестроить
                    // с учётом новых displayName.
                    net.minecraft.class_437 s = net.minecraft.class_310.method_1551().field_1755;
                    if (s instanceof com.daldelin.oblik.gui.OblikScreen os) {
                        os.invalidateCraftingCache();
                    }
                }
                case "cc_recipes_data" -> {
                    // Multi-chunk: client builds full scratch, swaps on final chunk.
                    int ccTotal = in.readInt();
                    int ccOffset = in.readInt();
                    int ccChunk = in.readInt();
                    // Offset 0 also empties ccDecorGroups. Decor groups for a list must therefore
                    // arrive after that list's first chunk, or this step wipes them.
                    if (ccOffset == 0) {
                        CraftingClientState.ccRecipesScratch = new java.util.ArrayList<>(initialCapacity(in, ccTotal));
                        CraftingClientState.ccDecorGroups = java.util.Collections.emptyMap();
                    }
                    java.util.List<CraftingClientState.CcRecipeEntry> ccScratch =
                            CraftingClientState.ccRecipesScratch != null
                                    ? CraftingClientState.ccRecipesScratch
                                    : new java.util.ArrayList<>(initialCapacity(in, ccTotal));
                    for (int ri = 0; ri < ccChunk; ri++) {
                        String rid = in.readUTF();
                        String catId = in.readUTF();
                        boolean avail = in.readBoolean();
                        // Each entry holds an output stack, then exactly nine grid stacks in
                        // readCcStack's layout, then the variant count, role name, permitted
                        // variants and preview index.
                        net.minecraft.class_1799 out = readCcStack(in);
                        net.minecraft.class_1799[] grid = new net.minecraft.class_1799[9];
                        for (int s = 0; s < 9; s++) grid[s] = readCcStack(in);
                        int variantsCount = in.readInt();
                        String roleName = in.readUTF();
                        int permittedVariants = in.readInt();
                        int previewVariantIdx = in.readInt();
                        ccScratch.add(new CraftingClientState.CcRecipeEntry(
                                rid, catId, avail, out, grid, variantsCount, roleName,
                                permittedVariants, previewVariantIdx));
                    }
                    // On the final chunk the list is published, marked received and the scratch
                    // dropped. The open OblikScreen, if any, rebuilds its crafting cache.
                    if (ccScratch.size() >= ccTotal) {
                        CraftingClientState.ccRecipes = ccScratch;
                        CraftingClientState.ccRecipesReceived = true;
                        CraftingClientState.ccRecipesScratch = null;
                        net.minecraft.class_437 s = net.minecraft.class_310.method_1551().field_1755;
                        if (s instanceof com.daldelin.oblik.gui.OblikScreen os) {
                            os.invalidateCraftingCache();
                        }
                    }
                }
                case "cc_recipes_invalidate" -> {
                    // Сервер сообщает что decor-рецепты изменились.
                    // Сбрасываем guard'ы — следующий заход на вкладку «Создание» запросит свежие.
                    TabCrafting.ccRecipesRequestedGlobal = false;
                    CraftingClientState.ccRecipesReceived = false;
                    net.minecraft.class_437 s = net.minecraft.class_310.method_1551().field_1755;
                    if (s instanceof com.daldelin.oblik.gui.OblikScreen os) {
                        os.invalidateCraftingCache();
                    }
                }
                case "recipes_invalidate" -> {
                    // Сервер сообщает, что рецепты изменились. Сбрасываем guard —
                    // следующий заход на вкладку запросит свежий список.
                    TabCrafting.recipesRequestedGlobal = false;
                }
                case "queue_data" -> {
                    // Each queue entry is slot, recipe id, total ticks, remaining ticks and a
                    // completed flag. The new list replaces the old one whole.
                    int qCount = in.readInt();
                    java.util.List<CraftingClientState.QueueEntry> qList = new java.util.ArrayList<>(initialCapacity(in, qCount));
                    for (int qi = 0; qi < qCount; qi++) {
                        int slot = in.readInt();
                        String qRecipeId = in.readUTF();
                        int totalTicks = in.readInt();
                        int remainTicks = in.readInt();
                        boolean completed = in.readBoolean();
                        qList.add(new CraftingClientState.QueueEntry(slot, qRecipeId, totalTicks, remainTicks, completed));
                    }
                    // queueCollectableMask becomes -1 when fewer than 4 bytes remain after the
                    // list.
                    CraftingClientState.queue = qList;
                    // Если сервер маску не прислал — -1.
                    CraftingClientState.queueCollectableMask = (in.available() >= 4) ? in.readInt() : -1;
                }
                case "craft_state_full" -> {
                    // Формат: int revision + 9 grid + cursor + result + (опц.) OblikCaps.
                    int rev = in.readInt();
                    net.minecraft.class_1799[] grid = new net.minecraft.class_1799[9];
                    for (int i = 0; i < 9; i++) grid[i] = readItemStack(in);
                    net.minecraft.class_1799 cursor = readItemStack(in);
                    net.minecraft.class_1799 result = readItemStack(in);
                    // Capabilities читаем всегда, независимо от того, открыта ли сессия крафта.
                    if (com.daldelin.oblik.gui.TabCrafting.isCraftSessionOpen()) {
                        com.daldelin.oblik.gui.CraftingClientState.applyCraftStateFull(rev, grid, cursor, result);
                    }
                    // Caps are set only when a full 4-byte int remains; otherwise OblikCaps keeps
                    // its current value.
                    if (in.available() >= 4) OblikCaps.set(in.readInt());
                }
                case "craft_result" -> {
                    // [success, message] — показываем сообщение в чате
                    in.readBoolean(); // success flag (diagnostic)
                    // The success flag is read and discarded. A non-empty message is wrapped by
                    // class_2561.method_43470 and passed to method_7353 on the local class_746,
                    // and is dropped when field_1724 is null.
                    String msg = in.readUTF();
                    if (!msg.isEmpty()) {
                        net.minecraft.class_746 p = net.minecraft.class_310.method_1551().field_1724;
                        if (p != null) p.method_7353(net.minecraft.class_2561.method_43470(msg), false);
                    }
                }
                case "skill_result" -> {
                    in.readBoolean(); // success flag (diagnostic)
                    // Same layout and handling as craft_result: a discarded flag, then a message
                    // that is shown only if it is non-empty and a local player exists.
                    String msg = in.readUTF();
                    if (!msg.isEmpty()) {
                        net.minecraft.class_746 p = net.minecraft.class_310.method_1551().field_1724;
                        if (p != null) p.method_7353(net.minecraft.class_2561.method_43470(msg), false);
                    }
                }
                // ── Сведения о цели (окно инспекта) ─────────────────────────
                case "inspect_character_data" -> {
                    // The target UUID and six strings are stored unconditionally and replace the
                    // previous target. inspect_health_data later compares its own UUID against
                    // this targetUuid.
                    java.util.UUID tUuid = java.util.UUID.fromString(in.readUTF());
                    String iName   = in.readUTF();
                    String iRace   = in.readUTF();
                    String iAge    = in.readUTF();
                    String iGender = in.readUTF();
                    String iDesc   = in.readUTF();
                    String iRumors = in.readUTF();
                    InspectClientState.targetUuid  = tUuid;
                    InspectClientState.name        = iName;
                    InspectClientState.race        = iRace;
                    InspectClientState.age         = iAge;
                    InspectClientState.gender      = iGender;
                    InspectClientState.description = iDesc;
                    InspectClientState.rumors      = iRumors;
                    // Флаг возраста — необязательный хвост.
                    if (in.available() > 0) InspectClientState.ageVerified = in.readBoolean();
                    // Печать возраста — необязательный хвост, по умолчанию "adult".
                    if (in.available() > 0) {
                        // Optional tails come in order: age flag, seal, carry mode, then pockets.
                        // The seal falls back to "adult", while an absent age flag or carry mode
                        // keeps its previous value.
                        InspectClientState.sealVariant = in.readUTF();
                    } else {
                        InspectClientState.sealVariant = "adult";
                    }
                    // Режим переноски цели — необязательный хвост.
                    if (in.available() > 0) InspectClientState.carryMode = in.readByte();
                    // Открыты ли карманы. Если флага нет — pocketsKnown не меняется.
                    if (in.available() > 0) {
                        InspectClientState.pocketsOpen = in.readBoolean();
                        InspectClientState.pocketsKnown = true;
                    }
                    // hasCharacter is set only after every optional tail is read, so an
                    // IOException in a tail leaves it unchanged.
                    InspectClientState.hasCharacter = true;
                }
                case "inspect_health_data" -> {
                    // A packet for a different UUID than the current inspect target is dropped
                    // before anything is read past the UUID.
                    java.util.UUID tUuid = java.util.UUID.fromString(in.readUTF());
                    // Игнорируем пакет если это цель уже не та
                    if (!tUuid.equals(InspectClientState.targetUuid)) break;
                    boolean ihd = in.readBoolean();
                    InspectClientState.hasHealth = ihd;
                    if (ihd) {
                        boolean ihDisease = in.readBoolean();
                        InspectClientState.hasDisease = ihDisease;
                        if (ihDisease) {
                            // The ignored fields are still read so that the stream stays aligned
                            // with the symptoms that follow.
                            in.readUTF(); // diseaseId — игнорируем
                            InspectClientState.diseaseDisplayName = in.readUTF();
                            in.readInt();  // severityOrdinal — игнорируем в инспекте
                            InspectClientState.diseaseStage       = in.readInt();
                            InspectClientState.diseaseTotalStages = in.readInt();
                            in.readLong(); // stageStartedAtMs — не нужен в инспекте
                            in.readInt();  // diseaseDurationPerStageTicks — не нужен в инспекте
                            int sc = in.readInt();
                            java.util.List<String> symps = new java.util.ArrayList<>(initialCapacity(in, sc));
                            java.util.List<String> symptomDescs = new java.util.ArrayList<>(initialCapacity(in, sc));
                            for (int i = 0; i < sc; i++) {
                                symps.add(in.readUTF());
                                symptomDescs.add(in.readUTF());
                            }
                            InspectClientState.diseaseSymptoms = symps;
                            InspectClientState.diseaseSymptomDescriptions = symptomDescs;
                            // Hidden symptoms have their own count after the symptom pairs, and
                            // are present only when the target has a disease.
                            int hsc = in.readInt();
                            java.util.List<String> hidden = new java.util.ArrayList<>(initialCapacity(in, hsc));
                            for (int i = 0; i < hsc; i++) hidden.add(in.readUTF());
                            InspectClientState.hiddenSymptoms = hidden;
                        } else {
                            InspectClientState.diseaseDisplayName      = "";
                            InspectClientState.diseaseSymptoms         = java.util.Collections.emptyList();
                            InspectClientState.diseaseSymptomDescriptions = java.util.Collections.emptyList();
                            InspectClientState.hiddenSymptoms          = java.util.Collections.emptyList();
                        }
                        // Injuries use the same nine-field layout as health_data and are stored in
                        // InspectClientState.
                        int iic = in.readInt();
                        java.util.List<HealthClientState.Injury> iinj = new java.util.ArrayList<>(initialCapacity(in, iic));
                        for (int i = 0; i < iic; i++) {
                            int id2 = in.readInt();
                            String t2 = in.readUTF(); String bp2 = in.readUTF();
                            int sev2 = in.readInt(); String state2 = in.readUTF();
                            long scAt2 = in.readLong(); int hh2 = in.readInt();
                            long rcAt2 = in.readLong(); int remH2 = in.readInt();
                            iinj.add(new HealthClientState.Injury(id2, t2, bp2, sev2, state2, scAt2, hh2, rcAt2, remH2));
                        }
                        InspectClientState.injuries = iinj;

                        // Пролежни цели (без симптомов).
                        int iUc = in.readInt();
                        // Unlike health_data, the ulcer count here is required, and ulcers carry
                        // no symptom list on the wire, so each one gets an empty list.
                        java.util.List<HealthClientState.Ulcer> iUlcers = new java.util.ArrayList<>(initialCapacity(in, iUc));
                        for (int i = 0; i < iUc; i++) {
                            int uId = in.readInt();
                            int uParent = in.readInt();
                            String uBp = in.readUTF();
                            int uStage = in.readInt();
                            int uTotal = in.readInt();
                            long uStartedAt = in.readLong();
                            boolean uLeper = in.readBoolean();
                            iUlcers.add(new HealthClientState.Ulcer(uId, uParent, uBp, uStage, uTotal,
                                    uStartedAt, uLeper, java.util.Collections.emptyList()));
                        }
                        InspectClientState.ulcers = iUlcers;

                        // Скрытые признаки травм: пары (текст, часть тела).
                        int hsc = in.readInt();
                        // Hidden injury signs are pairs of text and body part, each stored as a
                        // two-element array in that order.
                        java.util.List<String[]> hsigns = new java.util.ArrayList<>(initialCapacity(in, hsc));
                        for (int i = 0; i < hsc; i++) {
                            String hsText = in.readUTF();
                            String hsBp   = in.readUTF();
                            hsigns.add(new String[]{hsText, hsBp});
                        }
                        InspectClientState.hiddenInjurySigns = hsigns;

                        // Температура, риск и ранги травника/медика.
                        InspectClientState.temperatureCelsius = in.readInt();
                        // Temperature, risk points, the two ranks and the masked flag are all
                        // required whenever health data is present.
                        InspectClientState.riskPoints = in.readInt();
                        InspectClientState.travnikRank = in.readInt();
                        InspectClientState.medikRank = in.readInt();
                        // Признак маскировки.
                        InspectClientState.masked = in.readBoolean();
                    } else {
                        // Without health data, the lists are emptied. The disease name,
                        // descriptions, hidden symptoms and numeric fields keep earlier values,
                        // and the intoxication stage below is still read.
                        InspectClientState.hasDisease = false;
                        InspectClientState.diseaseSymptoms = java.util.Collections.emptyList();
                        InspectClientState.injuries = java.util.Collections.emptyList();
                        InspectClientState.ulcers = java.util.Collections.emptyList();
                        InspectClientState.hiddenInjurySigns = java.util.Collections.emptyList();
                    }
                    // Stage интоксикации цели — в конце пакета.
                    InspectClientState.intoxicationStage = IntoxicationSymptoms.readStage(in);
                }
                case "target_injuries" -> {
                    // Сервер шлёт травмы цели для BandagePlacementMode
                    java.util.UUID tiUuid = java.util.UUID.fromString(in.readUTF());
                    // Each target injury carries only five fields: id, type, body part, severity
                    // and state. setCachedInjuries stores them for the UUID.
                    int tic = in.readInt();
                    java.util.List<BandagePlacementMode.TargetInjury> tiList = new java.util.ArrayList<>(initialCapacity(in, tic));
                    for (int i = 0; i < tic; i++) {
                        int tiId = in.readInt();
                        String tiType  = in.readUTF();
                        String tiBp    = in.readUTF();
                        int tiSev      = in.readInt();
                        String tiState = in.readUTF();
                        tiList.add(new BandagePlacementMode.TargetInjury(tiId, tiType, tiBp, tiSev, tiState));
                    }
                    BandagePlacementMode.setCachedInjuries(tiUuid, tiList);
                }
                case "bandage_sync" -> {
                    // Each bandage is six fields. Unknown part names are skipped only after all
                    // six are read, so one bad entry does not shift the ones after it.
                    java.util.UUID targetUuid = java.util.UUID.fromString(in.readUTF());
                    int count = in.readInt();
                    java.util.List<BandageClientState.PlacedBandage> list = new java.util.ArrayList<>(initialCapacity(in, count));
                    for (int i = 0; i < count; i++) {
                        java.util.UUID bandageId = java.util.UUID.fromString(in.readUTF());
                        String partName  = in.readUTF();
                        String modelGroup = in.readUTF();
                        float boneT      = in.readFloat();
                        boolean mirrored = in.readBoolean();
                        int bInjuryId    = in.readInt();
                        try {
                            BandageClientState.BodyPart part = BandageClientState.BodyPart.valueOf(partName);
                            list.add(new BandageClientState.PlacedBandage(bandageId, part, modelGroup, boneT, mirrored, bInjuryId));
                        } catch (IllegalArgumentException ignored) {}
                    }
                    // Опциональное поле: версия состояния бинтов. Если его нет — -1.
                    long bandageVersion = (in.available() >= 8) ? in.readLong() : -1;
                    // Устаревший bandage_sync не откатывает более свежее состояние.
                    if (bandageVersion >= 0 && !SubscriptionClientState.tryUpdateBandageVersion(targetUuid, bandageVersion)) {
                        // A stale packet leaves the switch here, before soiled, amputated or the
                        // bandage list are touched, so all three keep their newer state.
                        break;
                    }
                    // Опциональное поле: запачканные бинты.
                    java.util.Set<java.util.UUID> soiled = new java.util.HashSet<>();
                    // Soiled bandages are an optional tail, sent as a count followed by that many
                    // UUID strings. When it is absent the set stays empty.
                    if (in.available() >= 4) {
                        int sc = in.readInt();
                        for (int i = 0; i < sc; i++) soiled.add(java.util.UUID.fromString(in.readUTF()));
                    }
                    // Опциональное поле: отсутствующие конечности.
                    java.util.Set<BandageClientState.BodyPart> amputated = new java.util.HashSet<>();
                    // Amputated zones are an optional tail. Unknown names are skipped, and HEAD
                    // and BODY are dropped even when the server lists them.
                    if (in.available() >= 4) {
                        int ac = in.readInt();
                        for (int i = 0; i < ac; i++) {
                            String zone = in.readUTF();
                            try {
                                BandageClientState.BodyPart p = BandageClientState.BodyPart.valueOf(zone);
                                // Голова и туловище не бывают отсутствующими.
                                if (p != BandageClientState.BodyPart.HEAD
                                        && p != BandageClientState.BodyPart.BODY) amputated.add(p);
                            } catch (IllegalArgumentException ignored) {}
                        }
                    }
                    // All three setters run even with empty collections, so a packet with no
                    // bandages, no soiled ids or no amputations clears the earlier state for that
                    // target.
                    BandageClientState.replaceAll(targetUuid, list);
                    BandageClientState.setSoiled(targetUuid, soiled);
                    BandageClientState.setAmputated(targetUuid, amputated);
                }
                case "amputation_zones" -> {
                    // Сервер прислал зоны существа — открываем AmputationScreen
                    java.util.UUID azTargetUuid = java.util.UUID.fromString(in.readUTF());
                    String azType = in.readUTF();
                    // Each zone is a name plus two ints, status and maximum severity, passed
                    // through unchanged to ZoneEntry.
                    int azCount = in.readInt();
                    java.util.List<com.daldelin.oblik.gui.AmputationScreen.ZoneEntry> azZones = new java.util.ArrayList<>(initialCapacity(in, azCount));
                    for (int i = 0; i < azCount; i++) {
                        String zoneName = in.readUTF();
                        int status = in.readInt();
                        int maxSev = in.readInt();
                        azZones.add(new com.daldelin.oblik.gui.AmputationScreen.ZoneEntry(zoneName, status, maxSev));
                    }
                    // The zone list is complete before method_1507 of the class_310 instance
                    // receives a new AmputationScreen for this target.
                    net.minecraft.class_310.method_1551().method_1507(
                            new com.daldelin.oblik.gui.AmputationScreen(azTargetUuid, azType, azZones));
                }
                // pain_flash carries no fields after the type string.
                case "pain_flash" -> com.daldelin.oblik.gui.PainFlashOverlay.trigger();
                case "map_config" -> {
                    String worldName = in.readUTF();
                    String mapName = in.readUTF();
                    // The centre is three doubles and the background colour an ARGB int. Nine
                    // doubles for worldToMap follow.
                    double cx = in.readDouble();
                    double cy = in.readDouble();
                    double cz = in.readDouble();
                    int bgArgb = in.readInt();
                    double[] w2m = new double[9];
                    for (int i = 0; i < 9; i++) w2m[i] = in.readDouble();
                    // Если сервер прислал пустую матрицу — берём матрицу по умолчанию.
                    boolean valid = false;
                    // The matrix counts as valid if any element is finite and nonzero. For
                    // example, nine zeros, or only NaN and infinities, fall back to the built-in
                    // matrix, while a single 1.0 among zeros keeps the server's matrix.
                    for (double v : w2m) if (v != 0.0 && Double.isFinite(v)) { valid = true; break; }
                    if (!valid) w2m = new double[]{ 4, 0, 0, 0, 0,  4, 0, -4, 0 };

                    // Config fields are assigned only after the matrix check, and configLoaded is
                    // set together with them.
                    MapClientState.worldName         = worldName;
                    MapClientState.mapName           = mapName;
                    MapClientState.worldCenterX      = cx;
                    MapClientState.worldCenterY      = cy;
                    MapClientState.worldCenterZ      = cz;
                    MapClientState.mapBackgroundArgb = bgArgb;
                    MapClientState.worldToMap        = w2m;
                    MapClientState.configLoaded      = true;
                    // Флаг isAdmin — опциональный хвост, без него false.
                    MapClientState.isAdmin = in.available() >= 1 && in.readBoolean();
                }
                case "map_areas" -> {
                    // Every set is parsed into fresh before MapClientState.areas is touched, so a
                    // short packet leaves the previous areas in place.
                    int setCount = in.readInt();
                    java.util.Map<String, java.util.List<MapClientState.Area>> fresh = new java.util.LinkedHashMap<>();
                    for (int si = 0; si < setCount; si++) {
                        String setId = in.readUTF();
                        int ac = in.readInt();
                        java.util.List<MapClientState.Area> list = new java.util.ArrayList<>(initialCapacity(in, ac));
                        for (int ai = 0; ai < ac; ai++) {
                            String aId = in.readUTF();
                            String label = in.readUTF();
                            String desc = in.readUTF();
                            int n = in.readInt();
                            // checkedLength requires 16 bytes per point, two doubles each, among
                            // the bytes left. For example, n = 7 with 100 bytes left fails,
                            // because 100 / 16 = 6, and the packet is abandoned before either
                            // array is filled.
                            double[] xs = new double[checkedLength(in, n, 16)];
                            double[] zs = new double[n];
                            for (int i = 0; i < n; i++) { xs[i] = in.readDouble(); zs[i] = in.readDouble(); }
                            int fillCol = in.readInt();
                            int lineCol = in.readInt();
                            int weight = in.readInt();
                            double fo = in.readDouble();
                            double lo = in.readDouble();
                            double ytop = in.readDouble();
                            list.add(new MapClientState.Area(aId, label, desc, xs, zs, fillCol, lineCol, weight, fo, lo, ytop));
                        }
                        fresh.put(setId, list);
                    }
                    // Удаляем исчезнувшие наборы и обновляем остальные.
                    MapClientState.areas.keySet().retainAll(fresh.keySet());
                    // retainAll drops sets missing from this packet, then putAll replaces or adds
                    // the rest. Areas always equals the packet's sets, while the map object itself
                    // stays the same instance.
                    MapClientState.areas.putAll(fresh);
                }
                case "map_admin_ack" -> {
                    // Сервер подтверждает/отклоняет admin-операцию с меткой.
                    // Клиент сохраняет ack вместе со временем получения.
                    boolean ok = in.readBoolean();
                    String err = in.readUTF();
                    String newId = in.readUTF();
                    // The ack is stamped with the client's own receipt time from
                    // System.currentTimeMillis, not a server time.
                    MapClientState.lastAdminAck = new MapClientState.AdminAck(
                            ok, err, newId, System.currentTimeMillis());
                }
                case "map_icon_list" -> {
                    // Каталог id иконок для редактора меток.
                    // Формат: count + каждый: idStr + label.
                    int n = in.readInt();
                    // The icon list is cleared before reading. A short packet therefore leaves
                    // only the icons read before the failure.
                    MapClientState.availableIcons.clear();
                    for (int i = 0; i < n; i++) {
                        String id = in.readUTF();
                        String lbl = in.readUTF();
                        MapClientState.availableIcons.add(new MapClientState.IconEntry(id, lbl));
                    }
                }
                case "map_markers" -> {
                    // Формат: наборы меток, в каждом — id, подпись и список маркеров.
                    int setCount = in.readInt();
                    java.util.Map<String, MapClientState.MarkerSet> fresh = new java.util.LinkedHashMap<>();
                    // Центр карты — средняя точка всех маркеров, вычисляется один раз.
                    // Если маркеров нет — остаётся центр из конфига.
                    double sumX = 0, sumZ = 0;
                    int totalMarkers = 0;
                    // markersTimed decides once for the whole packet whether every marker ends
                    // with an 8-byte creation time, before any marker is read.
                    boolean timed = markersTimed(in, setCount);
                    for (int si = 0; si < setCount; si++) {
                        String setId = in.readUTF();
                        String setLabel = in.readUTF();
                        MapClientState.MarkerSet set = new MapClientState.MarkerSet(setId, setLabel);
                        int mc = in.readInt();
                        for (int mi = 0; mi < mc; mi++) {
                            String mId = in.readUTF();
                            String mLabel = in.readUTF();
                            String icon = in.readUTF();
                            String desc = in.readUTF();
                            boolean markup = in.readBoolean();
                            double x = in.readDouble();
                            double y = in.readDouble();
                            double z = in.readDouble();
                            int dim = in.readInt();
                            // Время создания метки (мс эпохи). Если его нет — 0.
                            long createdMs = timed ? in.readLong() : 0L;
                            // Markers are keyed by id within their set, so a repeated id in the
                            // same set keeps the last marker read. The sum still counts every
                            // marker read.
                            set.markers.put(mId, new MapClientState.Marker(
                                    mId, mLabel, icon, desc, markup, x, y, z, dim, createdMs));
                            sumX += x; sumZ += z; totalMarkers++;
                        }
                        fresh.put(setId, set);
                    }
                    // As with areas, sets missing from this packet are removed and the rest are
                    // replaced, after the whole packet has parsed.
                    MapClientState.sets.keySet().retainAll(fresh.keySet());
                    MapClientState.sets.putAll(fresh);
                    // Авто-центрирование один раз при первом получении marker'ов.
                    if (totalMarkers > 0 && !MapClientState.centerComputed) {
                        // The centre is the mean of all marker positions, computed once per
                        // session and only when markers exist. For example, markers at (x 0, z 10)
                        // and (x 100, z 30) give a centre of 50, 20; Y keeps the config value.
                        MapClientState.worldCenterX = sumX / totalMarkers;
                        MapClientState.worldCenterZ = sumZ / totalMarkers;
                        MapClientState.centerComputed = true;
                    }
                }
                case "map_update" -> {
                    // map_update is three required fields: an int tick count and two weather
                    // flags.
                    MapClientState.serverTimeTicks = in.readInt();
                    MapClientState.hasStorm        = in.readBoolean();
                    MapClientState.isThundering    = in.readBoolean();
                }
                case "map_tile" -> {
                    // Тайл карты приходит чанками; сборку выполняет MapTileCache.
                    in.readUTF();      // world
                    in.readUTF();      // map name
                    int tx         = in.readInt();
                    int tz         = in.readInt();
                    in.readBoolean();  // flag, not used
                    int totalLen   = in.readInt();
                    int chunkIdx   = in.readInt();
                    int totalChunks = in.readInt();
                    int chunkLen   = in.readInt();
                    // The chunk stays null when chunkLen is 0 or negative. Otherwise checkedLength
                    // ensures the bytes are there before readFully.
                    byte[] chunk = null;
                    if (chunkLen > 0) {
                        chunk = new byte[checkedLength(in, chunkLen, 1)];
                        in.readFully(chunk);
                    }
                    // Zoom — опциональный хвост, без него 0.
                    int zoom = 0;
                    // When no int remains, readInt throws, the catch leaves zoom at 0, and
                    // acceptTileChunk still runs.
                    try { zoom = in.readInt(); } catch (Exception ignored) { /* старый сервер */ }
                    MapTileCache.acceptTileChunk(tx, tz, zoom, totalLen, chunkIdx, totalChunks, chunk);
                }
                case "map_icon" -> {
                    // Формат: String id + int len + bytes. len <= 0 — иконки нет.
                    String iconName = in.readUTF();
                    int len = in.readInt();
                    // A zero or negative length reports the icon as missing by passing null data
                    // and true; the id is still delivered.
                    if (len <= 0) {
                        MapTileCache.acceptIcon(iconName, null, true);
                        break;
                    }
                    byte[] data = new byte[checkedLength(in, len, 1)];
                    in.readFully(data);
                    MapTileCache.acceptIcon(iconName, data, false);
                }
                case "pickpocket_state" -> {
                    // allowed is required and marks the state known. The thief flag is optional
                    // and keeps its previous value when absent.
                    PickpocketClientState.allowed = in.readBoolean();
                    PickpocketClientState.known = true;
                    if (in.available() > 0) {
                        PickpocketClientState.thief = in.readBoolean();
                    }
                }
                case "carry_mode_state" -> {
                    // Свой режим переноски.
                    CarryClientState.mode = in.readByte();
                    CarryClientState.known = true;
                }
                case "satiety_data" -> {
                    // Three required fields: known, then the remaining and maximum times as longs.
                    SatietyClientState.known = in.readBoolean();
                    SatietyClientState.remainingMs = in.readLong();
                    SatietyClientState.maxMs = in.readLong();
                }
                case "accessory_data" -> {
                    // Формат: count, затем на каждый слот флаг наличия
                    // и (если есть) имя слота + стак.
                    int count = in.readInt();
                    // Без мира предметы не декодируются — тогда слоты не трогаем.
                    net.minecraft.class_310 mcAcc = net.minecraft.class_310.method_1551();
                    // Without field_1687, stacks are still read so the stream stays aligned, but
                    // no slot is set or cleared.
                    boolean canDecode = mcAcc.field_1687 != null;
                    for (int i = 0; i < count; i++) {
                        boolean hasItem = in.readBoolean();
                        if (hasItem) {
                            String slotName = in.readUTF();
                            // readItemStack consumes its bytes whether or not it can decode them,
                            // so the loop stays aligned even when a stack comes back empty.
                            net.minecraft.class_1799 stack = readItemStack(in);
                            if (canDecode) {
                                // An empty stack in a slot marked as holding an item counts as a
                                // failed decode. The slot then shows a field_8077 stack with a
                                // name and lore, named after SLOT_DISPLAY_NAMES for indices in
                                // range and after the raw slot name otherwise.
                                if (stack.method_7960()) {
                                    // Нечитаемый предмет заменяем BARRIER с пояснением для игрока.
                                    String shownSlot = (i >= 0 && i < com.daldelin.oblik.gui.AccessoryData.SLOT_DISPLAY_NAMES.length)
                                            ? com.daldelin.oblik.gui.AccessoryData.SLOT_DISPLAY_NAMES[i]
                                            : slotName;
                                    stack = new net.minecraft.class_1799(net.minecraft.class_1802.field_8077);
                                    stack.method_57379(net.minecraft.class_9334.field_49631,
                                            net.minecraft.class_2561.method_43470(
                                                    "§cПредмет не читается (" + shownSlot + ")"));
                                    stack.method_57379(net.minecraft.class_9334.field_49632,
                                            new net.minecraft.class_9290(List.of(
                                                    net.minecraft.class_2561.method_43470(
                                                            "§7Снимите его и обратитесь к администрации"))));
                                    // Each slot is logged at most once per session; see
                                    // logDegradedAccessory.
                                    logDegradedAccessory(i, slotName);
                                }
                                com.daldelin.oblik.gui.AccessoryData.setSlotItem(i, stack);
                            }
                        } else if (canDecode) {
                            // A slot flagged empty is cleared, but only when a world is present.
                            com.daldelin.oblik.gui.AccessoryData.clearSlot(i);
                        }
                    }
                    // Опциональный хвост: возможности (OblikCaps).
                    if (in.available() >= 4) OblikCaps.set(in.readInt());
                }
                case "sense_grant" -> {
                    boolean ws = in.readBoolean();
                    // rn, rs and ut are declared in one statement, so Java reads them left to
                    // right in wire order.
                    int rn = in.readInt(), rs = in.readInt(), ut = in.readInt();
                    SenseClientState.applyGrant(ws, rn, rs, ut);
                    // The muted hint is considered only after the grant has been applied.
                    SenseHud.maybeShowMutedHint();
                }
                case "sense_data" -> {
                    // Если чутьё выключено — пакет игнорируется.
                    if (!SenseClientState.senseEnabled) break;
                    int sdCount = in.readInt();
                    // Capacity is twice the capped count. Each UUID is rebuilt from its most and
                    // least significant longs, and the finished snapshot replaces the old one in
                    // one call.
                    java.util.Map<java.util.UUID, SenseClientState.SensePlayerData> snap = new HashMap<>(initialCapacity(in, sdCount) * 2);
                    for (int i = 0; i < sdCount; i++) {
                        long msb = in.readLong();
                        long lsb = in.readLong();
                        java.util.UUID u = new java.util.UUID(msb, lsb);
                        String sys = in.readUTF();
                        String orp = in.readUTF();
                        double x = in.readDouble();
                        double y = in.readDouble();
                        double z = in.readDouble();
                        float yaw = in.readFloat();
                        float pitch = in.readFloat();
                        byte gm = in.readByte();
                        snap.put(u, new SenseClientState.SensePlayerData(u, sys, orp, x, y, z, yaw, pitch, gm));
                    }
                    SenseClientState.setSensePlayers(snap);
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Читает стак рецепта поле-по-полю.
     */
    private static net.minecraft.class_1799 readCcStack(DataInputStream in) throws IOException {
        // A false presence flag yields field_8037 after reading only that flag. Otherwise all
        // seven fields are read before any check, so the stream stays aligned even when the stack
        // is discarded.
        boolean present = in.readBoolean();
        if (!present) return net.minecraft.class_1799.field_8037;
        String material = in.readUTF();
        int amount = in.readInt();
        String displayName = in.readUTF();
        int cmd = in.readInt();
        int pc = in.readInt();
        String mmoType = in.readUTF();
        String mmoId = in.readUTF();
        // An empty material or a non-positive amount yields field_8037, after the fields have
        // already been consumed.
        if (material == null || material.isEmpty() || amount <= 0) return net.minecraft.class_1799.field_8037;
        try {
            // The material is lower-cased and split at the first colon when it has one past index
            // 0. For example, "MyMod:Thing" gives namespace mymod and path thing, "STONE" gives
            // minecraft and stone, and ":x" keeps minecraft and the whole ":x" as the path.
            String matLow = material.toLowerCase();
            String namespace = "minecraft";
            String path = matLow;
            int colon = matLow.indexOf(':');
            if (colon > 0) {
                namespace = matLow.substring(0, colon);
                path = matLow.substring(colon + 1);
            }
            // The item is looked up in class_7923.field_41178 by that id. Any exception from the
            // lookup or from building the stack falls through to the field_8077 fallback.
            net.minecraft.class_1792 item = net.minecraft.class_7923.field_41178
                    .method_10223(net.minecraft.class_2960.method_60655(namespace, path));
            net.minecraft.class_1799 stack = new net.minecraft.class_1799(item, amount);
            // A cmd of 0 adds no field_49637 component. A pc of 0 or more adds a class_1844 whose
            // only set part is the colour pc, so -1 means no colour.
            if (cmd != 0) stack.method_57379(net.minecraft.class_9334.field_49637,
                    new net.minecraft.class_9280(cmd));
            if (pc >= 0) stack.method_57379(net.minecraft.class_9334.field_49651,
                    new net.minecraft.class_1844(java.util.Optional.empty(),
                            java.util.Optional.of(pc), java.util.List.of()));
            if (displayName != null && !displayName.isEmpty()) {
                stack.method_57379(net.minecraft.class_9334.field_49631,
                        com.daldelin.oblik.gui.TabCrafting.parseSectionCodes(displayName));
            }
            // MMO tags are written only when both type and id are non-empty, as two string keys in
            // one class_2487 set as field_49628.
            if (!mmoType.isEmpty() && !mmoId.isEmpty()) {
                net.minecraft.class_2487 mmoNbt = new net.minecraft.class_2487();
                mmoNbt.method_10582("MMOITEMS_ITEM_TYPE", mmoType);
                mmoNbt.method_10582("MMOITEMS_ITEM_ID", mmoId);
                stack.method_57379(net.minecraft.class_9334.field_49628,
                        net.minecraft.class_9279.method_57456(mmoNbt));
            }
            return stack;
        } catch (Exception e) {
            return new net.minecraft.class_1799(net.minecraft.class_1802.field_8077);
        }
    }

    /** Битовая маска слотов, о которых уже писали в лог. Сбрасывается при отключении. */
    private static int degradedAccessoryLogged = 0;
    /**
     * Keeps a 32-bit mask with one bit per slot. For example, slot 3 uses bit 8: the first failure
     * logs and sets it, and later failures return early. Slots outside 0 to 31 are never logged.
     */
    private static void logDegradedAccessory(int slotIdx, String rawSlotName) {
        if (slotIdx < 0 || slotIdx >= 32) return;
        int bit = 1 << slotIdx;
        if ((degradedAccessoryLogged & bit) != 0) return;
        degradedAccessoryLogged |= bit;
        System.err.println("[DaldelinOblik] аксессуар слота " + slotIdx + " ("
                + rawSlotName + ") не распаковался — показана заглушка BARRIER");
    }

    /** Начальная ёмкость коллекции по счётчику из пакета: не больше числа оставшихся байт. */
    private static int initialCapacity(DataInputStream in, int count) throws IOException {
        // Clamps a wire count into 0 to the remaining bytes. For example, a count of -5 gives 0,
        // and 1,000,000 with 40 bytes left gives 40. This bounds only the preallocation; the read
        // loops still use the raw count.
        return Math.max(0, Math.min(count, in.available()));
    }

    /**
     * Bytes of extended fields after each entry of a recipes_data chunk: 5 (potion colour and custom
     * flag), 4 (colour only) or 0 (older servers), whichever makes the chunk's entries end exactly at
     * the packet's end. The stream is left where it was.
     */
    private static int extendedRecipeBytes(DataInputStream in, int count) throws IOException {
        // Tries 5 before 4 so that the longer layout wins when both would end exactly at the
        // packet's end.
        for (int extended : new int[] {5, 4}) {
            // mark and reset act on the wrapped byte array, whose mark ignores the read limit.
            // finally rewinds after every attempt, including a failed one.
            in.mark(Integer.MAX_VALUE);
            try {
                for (int i = 0; i < count; i++) {
                    // Per entry, five length-prefixed UTF strings are skipped, then the 4-byte
                    // amount, the material string, then 4 bytes for cmd, 1 for avail and the extra
                    // bytes being tested.
                    for (int f = 0; f < 5; f++) in.skipNBytes(in.readUnsignedShort());
                    in.skipNBytes(4);
                    in.skipNBytes(in.readUnsignedShort());
                    in.skipNBytes(4 + 1 + extended);
                }
                // An attempt that overruns throws EOFException and is swallowed. One that stops
                // short leaves bytes over, and either way the next width is tried.
                if (in.available() == 0) return extended;
            } catch (IOException ignored) {
            } finally {
                in.reset();
            }
        }
        // When neither 5 nor 4 ends exactly at the packet's end, the older layout without extended
        // fields is assumed.
        return 0;
    }

    /**
     * Whether each marker of a map_markers packet carries its creation time: true when the sets end
     * exactly at the packet's end with it, false for older servers. The stream is left where it was.
     */
    private static boolean markersTimed(DataInputStream in, int setCount) throws IOException {
        // The position is marked right after setCount, so the probe walks the sets from their
        // start and reset rewinds to it for the real reads.
        in.mark(Integer.MAX_VALUE);
        try {
            for (int si = 0; si < setCount; si++) {
                in.skipNBytes(in.readUnsignedShort());
                in.skipNBytes(in.readUnsignedShort());
                for (int mi = in.readInt(); mi > 0; mi--) {
                    // Per marker, the four UTF strings are skipped (id, label, icon, description),
                    // then 1 byte markup, 24 bytes for x, y and z, 4 for dim and 8 for the
                    // creation time.
                    for (int f = 0; f < 4; f++) in.skipNBytes(in.readUnsignedShort());
                    in.skipNBytes(1 + 3 * 8 + 4 + 8);
                }
            }
            // Timed only when the walk ends exactly at the packet's end; leftover bytes or an
            // overrun mean markers carry no time.
            return in.available() == 0;
        } catch (IOException e) {
            return false;
        } finally {
            in.reset();
        }
    }

    /** Длина массива из пакета; данных под неё должно хватать в остатке пакета. */
    private static int checkedLength(DataInputStream in, int len, int bytesPerElement) throws IOException {
        // Throws EOFException when len is negative or needs more elements than the remaining bytes
        // hold. For example, len 10 with 4 bytes per element needs at least 40 bytes left.
        if (len < 0 || len > in.available() / bytesPerElement) throw new java.io.EOFException();
        return len;
    }

    private static net.minecraft.class_1799 readItemStack(DataInputStream in) throws IOException {
        // Reads a 4-byte length and that many bytes. A length of 0 yields field_8037, and a
        // negative length throws out of this method before the decode try.
        int len = in.readInt();
        if (len == 0) return net.minecraft.class_1799.field_8037;
        byte[] data = new byte[checkedLength(in, len, 1)];
        in.readFully(data);
        try {
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(data);
            // The bytes are consumed by readFully before decoding, so a decode failure below never
            // shifts the caller's stream.
            net.minecraft.class_2487 nbt = net.minecraft.class_2507.method_10629(bais,
                    net.minecraft.class_2505.method_53898());
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // Decoding needs the registries of field_1687. With no world, the stack is logged as
            // lost and field_8037 is returned.
            net.minecraft.class_5455 registries = mc.field_1687 != null ? mc.field_1687.method_30349() : null;
            if (registries == null) {
                // Без мира нет registries — стак не декодировать, возвращаем EMPTY.
                System.err.println("[DaldelinOblik] readItemStack: registries недоступны (mc.world == null), стак потерян");
                return net.minecraft.class_1799.field_8037;
            }
            // A parse that produces no stack also yields field_8037, as does any exception, which
            // is logged with its message.
            return net.minecraft.class_1799.method_57360(registries, nbt).orElse(net.minecraft.class_1799.field_8037);
        } catch (Exception e) {
            System.err.println("[DaldelinOblik] readItemStack failed: " + e.getMessage());
            return net.minecraft.class_1799.field_8037;
        }
    }

    /** Выставляет слоты бинтов своего игрока по перевязанным и заживающим травмам. */
    private void updateBandagesFromInjuries(java.util.List<HealthClientState.Injury> injuries) {
        // Rebuilds the local player's bandage slots from scratch, and returns without changes when
        // field_1724 is null.
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        if (player == null) return;

        java.util.Set<BandageClientState.BandageSlot> slots = java.util.EnumSet.noneOf(
                BandageClientState.BandageSlot.class);

        for (HealthClientState.Injury inj : injuries) {
            // Показываем для BANDAGED и HEALING; FRACTURE пропускаем.
            boolean isPainGroup = "BANDAGED".equals(inj.state()) || "HEALING".equals(inj.state());
            // Only BANDAGED or HEALING injuries count, and FRACTURE injuries are skipped whatever
            // their state.
            if (!(isPainGroup) || "FRACTURE".equals(inj.type())) continue;
            // Arms map to their lower slot and legs to their V1 slot, while EYES and HEAD both map
            // to HEAD. Body parts not listed add nothing.
            switch (inj.bodyPart()) {
                case "HEAD"      -> slots.add(BandageClientState.BandageSlot.HEAD);
                case "TORSO"     -> slots.add(BandageClientState.BandageSlot.TORSO);
                case "LEFT_ARM"  -> slots.add(BandageClientState.BandageSlot.LEFT_ARM_LOWER);
                case "RIGHT_ARM" -> slots.add(BandageClientState.BandageSlot.RIGHT_ARM_LOWER);
                case "LEFT_LEG"  -> slots.add(BandageClientState.BandageSlot.LEFT_LEG_V1);
                case "RIGHT_LEG" -> slots.add(BandageClientState.BandageSlot.RIGHT_LEG_V1);
                case "EYES"      -> slots.add(BandageClientState.BandageSlot.HEAD);
            }
        }

        // The set replaces the previous slots, so an injury list with no qualifying entries clears
        // every slot.
        BandageClientState.set(player.method_5667(), slots);
    }

    private void handleBodyData(java.io.DataInputStream in, java.util.UUID targetUuid) throws IOException {
        // All fourteen fields are read before the target is resolved, so the stream is fully
        // consumed even when the update is dropped.
        boolean breastEnabled = in.readBoolean();
        float bustSize = in.readFloat();
        boolean breastPhysics = in.readBoolean();
        float bounce = in.readFloat();
        float floppy = in.readFloat();
        float xOff = in.readFloat();
        float yOff = in.readFloat();
        float zOff = in.readFloat();
        boolean uniboob = in.readBoolean();
        float cleavage = in.readFloat();
        boolean hidden = in.readBoolean();
        boolean showInArmor = in.readBoolean();
        String heightPreset = in.readUTF();
        float heightCm = in.readFloat();
        // Версия документа сервера — опционально. Старый сервер не шлёт → -1.
        long version = (in.available() >= 8) ? in.readLong() : -1;

        // A null target means the local player. The packet is dropped when none exists yet, after
        // its fields have been read.
        java.util.UUID uuid = targetUuid;
        if (uuid == null) {
            net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
            if (player == null) return;
            uuid = player.method_5667();
        }
        // Поздний устаревший пакет не откатывает свежее состояние тела.
        if (version >= 0 && !SubscriptionClientState.tryUpdateBodyVersion(uuid, version)) return;
        // Past the version check, every field is written onto the BodyData for that UUID.
        // getOrCreate supplies the instance, and the four breast-geometry values and uniboob go
        // through getBreasts().
        BodyData data = BodyData.getOrCreate(uuid);
        data.setBreastEnabled(breastEnabled);
        data.setBustSize(bustSize);
        data.setBreastPhysics(breastPhysics);
        data.setBounceMultiplier(bounce);
        data.setFloppiness(floppy);
        data.getBreasts().setXOffset(xOff);
        data.getBreasts().setYOffset(yOff);
        data.getBreasts().setZOffset(zOff);
        data.getBreasts().setUniboob(uniboob);
        data.getBreasts().setCleavage(cleavage);
        data.setHidden(hidden);
        data.setShowInArmor(showInArmor);
        data.setHeightPreset(heightPreset);
        data.setHeightCm(heightCm);
    }
}
