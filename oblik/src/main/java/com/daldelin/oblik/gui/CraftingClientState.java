/*
 * Holds client-side crafting data in static fields: the recipe catalog, per-recipe details, the
 * crafting queue, CustomCrafting categories and recipes, and a 3×3 grid with cursor and result
 * stacks. Lists and maps are volatile references that start empty or null and are swapped as whole
 * objects. The grid array is final and filled slot by slot; within this class only
 * applyCraftStateFull and clearCraft write it, and both leave every slot non-null.
 */
package com.daldelin.oblik.gui;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Клиентский кэш данных крафта (CustomCrafting + MMOItems).
 * Pure data — без логики.
 */
public class CraftingClientState {
    public static volatile boolean hasRecipes = false;
    public static volatile int totalRecipeCount = 0;
    /**
     * Starts as an immutable empty list, so new data must replace the reference rather than be
     * added to it.
     */
    public static volatile List<RecipeCatalogEntry> recipes = Collections.emptyList();
    public static volatile List<RecipeCatalogEntry> recipesScratch = null;
    /**
     * ConcurrentHashMap rejects null keys and values, so an unknown detail has to stay absent
     * rather than be stored as null.
     */
    public static final Map<String, RecipeDetail> detailCache = new ConcurrentHashMap<>();
    public static volatile List<QueueEntry> queue = Collections.emptyList();

    /** Битовая маска слотов очереди, в которых можно забрать результат. */
    public static volatile int queueCollectableMask = -1;

    public record RecipeCatalogEntry(
            String recipeId, String station, String outputDisplayName,
            String outputType, String outputId, int outputAmount,
            String vanillaMaterial, int customModelData, boolean available, int potionColor, boolean isCustom
    ) {}

    public record RecipeDetail(
            String recipeId, int craftingTimeTicks,
            List<String> conditions, List<Boolean> conditionsHavePerm,
            List<Ingredient> ingredients
    ) {}

    public record Ingredient(boolean isMmo, String type, String id, int amount, String display) {}

    /** totalTicks — полная длительность, remainingTicks — снапшот остатка. */
    public record QueueEntry(int slot, String recipeId, int totalTicks, int remainingTicks, boolean completed) {}

    // --- CustomCrafting: категории и рецепты ---

    public static volatile List<CcCategory> ccCategories = Collections.emptyList();
    public static volatile List<CcRecipeEntry> ccRecipes = Collections.emptyList();
    public static volatile Map<String, String> ccDecorGroups = Collections.emptyMap();
    public static volatile List<CcRecipeEntry> ccRecipesScratch = null;
    /** true только после первого полного пакета с сервера (отличает «нет рецептов вам» от «данные ещё не пришли»). */
    public static volatile boolean ccRecipesReceived = false;

    public record CcCategory(String id, String displayName, String iconKey) {}

    /**
     * The grid array is stored by reference, and record equals compares arrays by identity, not by
     * content.
     */
    public record CcRecipeEntry(String recipeId, String categoryId, boolean available,
                                 net.minecraft.class_1799 output,
                                 net.minecraft.class_1799[] grid,
                                 int variantsCount, String roleName, int permittedVariants,
                                 int previewVariantIdx) {}

    // --- Сетка крафта 3×3 ---

    public static final net.minecraft.class_1799[] craftGrid = new net.minecraft.class_1799[9];
    /** Предмет в курсоре. */
    public static volatile net.minecraft.class_1799 craftCursor = net.minecraft.class_1799.field_8037;
    /** Результат крафта. */
    public static volatile net.minecraft.class_1799 craftResult = net.minecraft.class_1799.field_8037;
    /** Ревизия последнего применённого полного снимка сервера (-1 — не получен). */
    public static volatile int craftRevision = -1;

    static {
        // Fills every slot with the field_8037 stack at class load, so craftGrid never holds null.
        for (int i = 0; i < 9; i++) craftGrid[i] = net.minecraft.class_1799.field_8037;
    }

    /** Полная замена снимка с сервера. */
    public static void applyCraftStateFull(int revision, net.minecraft.class_1799[] grid9,
            net.minecraft.class_1799 cursor, net.minecraft.class_1799 result) {
        // grid9 needs at least nine elements, or this throws part-way and leaves some slots
        // updated. Null entries become field_8037, so a grid9 with only index 4 set leaves slots
        // 0–3 and 5–8 at field_8037.
        for (int i = 0; i < 9; i++) craftGrid[i] = grid9[i] != null ? grid9[i] : net.minecraft.class_1799.field_8037;
        craftCursor = cursor != null ? cursor : net.minecraft.class_1799.field_8037;
        craftResult = result != null ? result : net.minecraft.class_1799.field_8037;
        // The revision is written last, so a thread that reads the new volatile value also sees
        // the grid, cursor and result written before it.
        craftRevision = revision;
    }

    public static void clearCraft() {
        for (int i = 0; i < 9; i++) craftGrid[i] = net.minecraft.class_1799.field_8037;
        craftCursor = net.minecraft.class_1799.field_8037;
        craftResult = net.minecraft.class_1799.field_8037;
        // Returns to the same state as at class load, with every slot at field_8037 and the
        // revision at -1.
        craftRevision = -1;
    }
}
