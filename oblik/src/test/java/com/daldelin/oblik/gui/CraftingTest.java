package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Recipe catalogue and MMO crafting queue on the CRAFTING tab. */
class CraftingTest {
    private static final Object[] SWORD = {"r_sword", "weapon", "Меч", "SWORD", "IRON", 1, "IRON_SWORD", 0, true, -1, false};
    private static final Object[] SHIELD = {"r_shield", "weapon", "Щит", "SHIELD", "OAK", 1, "PAPER", 0, false, -1, true};

    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    private static String c2s(String type, Object... fields) {
        return ("C2S votiveoblik:data " + type + " " + HexFormat.of().formatHex(TestClient.bytes(null, fields))).trim();
    }

    /** What the mod sent, less the map poller's background requests. */
    private static List<String> sent() {
        return TestClient.events().stream().filter(s -> s.startsWith("C2S ") && !s.contains(" map_req_")).toList();
    }

    private static Object[] concat(Object[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray();
    }

    /** Skills data lets the tab draw its windows; E opens the screen, then the CRAFTING tab is clicked and drawn. */
    private static void openCraftingTab() {
        TestClient.s2c("skills_data", 0, 0);
        TestClient.command("key E", "tick", "click 462 134", "frame");
    }

    @Test
    void catalogueIsRequestedShownAndCraftedFromTheMmoTabAndTheWorkbench() {
        TestClient.start();
        TestClient.s2c("recipes_invalidate");
        TestClient.s2c("cc_recipes_invalidate");
        TestClient.clear();
        openCraftingTab();
        assertTrue(sent().containsAll(List.of(c2s("request_recipes"), c2s("request_cc_recipes"))));

        TestClient.s2c("recipes_data", concat(new Object[]{2, 0, 1}, SHIELD));
        TestClient.s2c("recipes_data", concat(new Object[]{2, 1, 1}, SWORD));
        TestClient.s2c("queue_data", 2, 0, "r_sword", 100, 0, true, 1, "r_shield", 100, 40, false, 1);
        // MMO tab: the available recipe is sorted first, the queue shows both slots.
        TestClient.clear();
        TestClient.command("click 185 174", "frame");
        List<String> events = TestClient.events();
        assertTrue(events.contains("item 88 241 minecraft:iron_sword x1"), events.toString());
        assertTrue(events.contains("item 109 241 minecraft:paper x1"), events.toString());
        assertTrue(events.contains("item 106 332 minecraft:iron_sword x1"), events.toString());
        assertTrue(events.contains("item 125 332 minecraft:paper x1"), events.toString());

        TestClient.clear();
        TestClient.command("click 96 249", "frame", "frame", "click 114 340", "click 133 340", "key left_shift", "click 133 340", "tick");
        assertEquals(List.of(c2s("craft_mmo", "r_sword"), c2s("request_recipe_detail", "r_sword"),
                c2s("collect_craft", 0), c2s("cancel_craft", 1)), sent());

        // Workbench tab, "all categories" filter: a CustomCrafting recipe is autofilled.
        Object[] absent = {false, false, false, false, false, false, false, false, false};
        TestClient.s2c("cc_recipes_data", concat(new Object[]{1, 0, 1, "cc_bread", "food", true,
                true, "BREAD", 2, "", 0, -1, "", ""}, absent, new Object[]{1, "", 1, 0}));
        TestClient.command("click 110 174", "click 140 196", "frame");
        TestClient.clear();
        TestClient.command("click 96 236");
        assertEquals(List.of(c2s("craft_autofill", "cc_bread", false)), sent());
    }

    @Test
    void catalogueChunksGuardsQueueMaskAndResultMessage() {
        TestClient.start();
        openCraftingTab();
        // A catalogue is published only once all its chunks are in.
        Object[] axe = {"r_axe", "tools", "Топор", "AXE", "IRON", 1, "IRON_PICKAXE", 0, true};
        Object[] bow = {"r_bow", "weapon", "Лук", "BOW", "OAK", 1, "STICK", 0, false, 7, true};
        TestClient.s2c("recipes_data", concat(new Object[]{2, 0, 1}, axe));
        assertFalse(CraftingClientState.recipes.stream().anyMatch(r -> r.recipeId().equals("r_axe")));
        TestClient.s2c("recipes_data", concat(new Object[]{2, 1, 1}, bow));
        assertEquals(List.of("r_axe", "r_bow"), CraftingClientState.recipes.stream()
                .map(CraftingClientState.RecipeCatalogEntry::recipeId).toList());
        // Entries from older servers lack the potion colour and custom flag.
        assertEquals(-1, CraftingClientState.recipes.get(0).potionColor());
        assertFalse(CraftingClientState.recipes.get(0).isCustom());
        assertTrue(CraftingClientState.recipes.get(1).isCustom());
        // An older server's chunk of two such entries: the first does not take the second's bytes.
        TestClient.s2c("recipes_data", concat(new Object[]{2, 0, 2}, axe, java.util.Arrays.copyOf(bow, 9)));
        assertEquals(List.of("r_axe", "r_bow"), CraftingClientState.recipes.stream()
                .map(CraftingClientState.RecipeCatalogEntry::recipeId).toList());
        assertEquals(-1, CraftingClientState.recipes.get(1).potionColor());
        // The open MMO list follows a newer catalogue: the now available bow moves first.
        TestClient.command("click 185 174", "frame");
        Object[] availableBow = bow.clone(), unavailableAxe = axe.clone();
        availableBow[8] = true;
        unavailableAxe[8] = false;
        TestClient.s2c("recipes_data", concat(new Object[]{2, 0, 1}, unavailableAxe));
        TestClient.s2c("recipes_data", concat(new Object[]{2, 1, 1}, availableBow));
        TestClient.clear();
        TestClient.command("frame");
        assertTrue(TestClient.events().contains("item 88 241 minecraft:stick x1"), TestClient.events().toString());

        // The catalogue is asked for once; an invalidation makes the next draw ask again.
        TestClient.clear();
        TestClient.command("frame");
        assertFalse(sent().contains(c2s("request_recipes")));
        TestClient.s2c("recipes_invalidate");
        TestClient.command("frame");
        assertTrue(sent().contains(c2s("request_recipes")));

        // Without the trailing mask every slot counts as unknown (-1).
        TestClient.s2c("queue_data", 1, 0, "r_sword", 100, 0, true, 4);
        assertEquals(4, CraftingClientState.queueCollectableMask);
        TestClient.s2c("queue_data", 0);
        assertEquals(-1, CraftingClientState.queueCollectableMask);
        assertTrue(CraftingClientState.queue.isEmpty());

        TestClient.clear();
        TestClient.s2c("craft_result", true, "Скрафчено: Меч");
        TestClient.s2c("craft_result", false, "");
        assertEquals(List.of("chat Скрафчено: Меч"), TestClient.events().stream().filter(e -> e.startsWith("chat ")).toList());
    }
}
