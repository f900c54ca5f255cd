/*
 * Checks that CcRolesConfig.reload writes cc_roles.json with the built-in role names and tooltip
 * templates when the file is missing, and that whatever the file holds after a reload reaches the
 * tooltip of a CustomCrafting recipe needing a role. The test deletes the file, reloads and reads
 * the defaults back, then opens the CRAFTING tab, hovers the bread recipe and checks the rendered
 * line. tooltipAfter then rewrites the file, reloads and resends the recipe so the tooltip is
 * rebuilt. The finally block writes the saved defaults back and reloads, so later tests see the
 * built-in config.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** config/votiveoblik/cc_roles.json: created with the built-in roles, read into the recipe tooltips of the CRAFTING tab. */
class CcRolesConfigTest {
    /**
     * Resolved against the working directory; the test deletes and overwrites this real file,
     * which is why the finally block must put the defaults back.
     */
    private static final Path FILE = Path.of("test-run", "config", "votiveoblik", "cc_roles.json");

    /** A CustomCrafting recipe (bread, no grid) that needs the role the player lacks: "!have.cook". */
    private static void recipeNeedingCook() {
        // 3 + 3 + 8 covers the fourteen leading values, 9 the nine false entries (no grid) and 4
        // the trailing group: 27 slots, filled in order through k.
        Object[] f = new Object[3 + 3 + 8 + 9 + 4];
        int k = 0;
        // "bread" here is what the later hover finds as a minecraft:bread item event.
        for (Object o : new Object[]{1, 0, 1, "cc_bread", "food", true, true, "bread", 1, "Хлебец", 0, -1, "", ""}) f[k++] = o;
        for (int i = 0; i < 9; i++) f[k++] = false;
        for (Object o : new Object[]{1, "!have.cook", 0, 0}) f[k++] = o;
        TestClient.s2c("cc_recipes_data", f);
    }

    /**
     * Takes no hover step of its own, so it only gives the right tooltip after the scroll in the
     * test has put the cursor on the bread.
     */
    private static List<String> tooltipAfter(String json) throws IOException {
        Files.writeString(FILE, json);
        CcRolesConfig.reload();
        recipeNeedingCook();                                 // a new entry: the tooltip is built anew
        return TestClient.frameTexts();
    }

    @Test
    void createdWithDefaultsThenReadIntoTheRecipeTooltip() throws IOException {
        TestClient.start();
        // Deleting first sends reload down the missing-file path, which writes the defaults read
        // back below.
        Files.deleteIfExists(FILE);
        CcRolesConfig.reload();
        // Kept so the finally block can restore exactly this content.
        String defaults = Files.readString(FILE);
        JsonObject root = JsonParser.parseString(defaults).getAsJsonObject();
        assertEquals("Повар", root.getAsJsonObject("roles").get("have.cook").getAsString());
        assertEquals("§c✗ Требуется роль: §c{role}", root.getAsJsonObject("templates").get("required").getAsString());
        try {
            TestClient.s2c("skills_data", 0, 0, true);
            recipeNeedingCook();
            TestClient.command("key E", "tick", "click 462 134", "frame", "click 140 196", "frame");     // CRAFTING, "Все категории"
            // Item events read "item x y id …", so words 1 and 2 are the slot's screen corner;
            // adding 8 lands inside the slot, e.g. an item at 88 241 is hovered at 96 249.
            String bread = TestClient.events().stream().filter(e -> e.startsWith("item ") && e.contains("minecraft:bread"))
                    .findFirst().orElseThrow();
            String[] w = bread.split(" ");
            TestClient.command("scroll " + (Integer.parseInt(w[1]) + 8) + " " + (Integer.parseInt(w[2]) + 8) + " 0");
            // The expected text has no §c, so the colour codes of the default template are absent
            // from frame texts.
            assertTrue(TestClient.frameTexts().contains("✗ Требуется роль: Повар"), TestClient.events().toString());

            // An edited file: own names and templates; the old deny mark ⛔ becomes ✗; a non-text role is skipped.
            List<String> texts = tooltipAfter("{\"templates\":{\"required\":\"⛔ Нужен: {role}\"},"
                    + "\"roles\":{\"have.cook\":\"Кухарь\",\"have.x\":{\"a\":1}}}");
            assertTrue(texts.contains("✗ Нужен: Кухарь"), texts.toString());
            // A broken file keeps what was read before; an empty "roles" means the built-in ones.
            assertTrue(tooltipAfter("{ not json").contains("✗ Нужен: Кухарь"));
            assertTrue(tooltipAfter("{\"templates\":{\"required\":\"Нужна роль {role}\"},\"roles\":{}}").contains("Нужна роль Повар"));
        } finally {
            // Runs even when an assertion fails, so the defaults are back on disk and reloaded for
            // other tests.
            class_310.method_1551().method_1507(null);
            Files.writeString(FILE, defaults);
            CcRolesConfig.reload();
        }
    }
}
