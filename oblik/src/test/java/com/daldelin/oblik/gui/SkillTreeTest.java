/*
 * Checks the skill tree on the crafting tab. skills() sends skills_data with two leading numbers,
 * six nodes of a name and three flags each, and a free-reset flag. openBranch() opens the window,
 * clicks the tab and then the branch title. node() scrolls the skill panel until a node's row can
 * be clicked. A learnable node opens a prompt whose confirm button sends learn_skill, while
 * learned, closed and admin-only nodes open none. The free reset button sends free_reset and
 * disappears once reported used. Click positions come from the latest frame's text events.
 */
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

/** skills_data → the skill tree of the CRAFTING tab; a learnable node, confirmed, sends learn_skill; skill_result → chat. */
class SkillTreeTest {
    /** Branch 0 as the server sees it: learned, learnable and closed nodes. */
    private static void skills(boolean freeResetUsed) {
        // sword2 and ranger2 have the second flag set and are the learnable nodes; hunter alone
        // has the third.
        TestClient.s2c("skills_data", 2, 6,
                "sword1", true, false, false, "sword2", false, true, false, "sword3", false, false, false,
                "ranger1", true, false, false, "ranger2", false, true, false, "hunter", false, false, true,
                freeResetUsed);
    }

    /** A click on the text drawn by the last frame. */
    private static String on(String text) {
        int[] at = drawn(text);
        if (at == null) throw new AssertionError(text + " not drawn");
        // A 3 px offset puts the click just inside the text's top-left corner.
        return "click " + (at[0] + 3) + " " + (at[1] + 3);
    }

    private static int[] drawn(String text) {
        // reduce((a, b) -> b) keeps the last match, i.e. the latest draw of that string; split("
        // ", 4) keeps spaces inside the text.
        return TestClient.events().stream().filter(t -> t.startsWith("text ") && t.split(" ", 4)[3].equals(text))
                .reduce((a, b) -> b).map(t -> t.split(" ", 4))
                .map(e -> new int[]{Integer.parseInt(e[1]), Integer.parseInt(e[2])}).orElse(null);
    }

    /** A click on a node row, scrolling the 64 px high skill panel (screen y 174..238) down to it. */
    private static String node(String name) {
        // At most 12 attempts, each drawing a frame and scrolling one notch down while the row is
        // outside the panel.
        for (int i = 0; i < 12; i++) {
            TestClient.frameTexts();
            int[] at = drawn(name);
            // at[1] − 2 aims just above the text, and the point is accepted only within screen y
            // 174..238, so the click stays inside the scroll area.
            if (at != null && at[1] - 2 >= 174 && at[1] - 2 <= 238) return "click " + (at[0] + 3) + " " + (at[1] - 2);
            TestClient.command("scroll 513 200 -1");
        }
        throw new AssertionError(name + " not reached");
    }

    private static List<String> skillSent() {
        // Both skill packet kinds are kept, so the cancel and reset checks would see any unwanted
        // send.
        return TestClient.sent().stream().filter(e -> e.contains("learn_skill") || e.contains("free_reset")).toList();
    }

    private static void openBranch() {
        // click 462 134 opens the tab holding the tree; the following frame makes its branch
        // titles available to on().
        TestClient.command("key E", "tick", "click 462 134", "frame");
        TestClient.command(on("Военное мастерство"));
        TestClient.frameTexts();
    }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    @Test
    void learnableNodeIsLearnedAfterConfirm() {
        TestClient.start();
        skills(true);
        openBranch();
        TestClient.command(node("Ратник II"));
        assertTrue(TestClient.frameTexts().containsAll(List.of("\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a?", "Ратник II")));
        // The button is located before clear(), because clear() empties the events that on()
        // reads.
        String yes = on("\u0418\u0437\u0443\u0447\u0438\u0442\u044c");
        TestClient.clear();
        TestClient.command(yes);
        // The payload carries the node id "sword2", not its display name, in TestClient.bytes
        // encoding.
        assertEquals(List.of("C2S votiveoblik:data learn_skill " + HexFormat.of().formatHex(TestClient.bytes(null, "sword2"))), skillSent());
        // The server's answer goes to chat.
        TestClient.s2c("skill_result", true, "Навык изучен: Ратник II");
        assertTrue(TestClient.events().contains("chat Навык изучен: Ратник II"), TestClient.events().toString());
    }

    @Test
    void closedAndLearnedNodesCancelAndFreeReset() {
        TestClient.start();
        skills(false);
        openBranch();
        for (String name : List.of("Ратник I", "Ратник III", "Охотник")) {   // learned, closed, admin-only
            TestClient.command(node(name));
            assertFalse(TestClient.frameTexts().contains("\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a?"), name);
        }
        TestClient.command(node("Рейнджер II"));
        assertTrue(TestClient.frameTexts().contains("\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a?"));
        // The second prompt button is found the same way; clicking it sends nothing and removes
        // the prompt.
        String no = on("\u041e\u0442\u043c\u0435\u043d\u0430");
        TestClient.clear();
        TestClient.command(no);
        assertEquals(List.of(), skillSent());
        assertFalse(TestClient.frameTexts().contains("\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a?"));

        // The free reset, offered while unused.
        String reset = on("↺");
        TestClient.command(reset);
        assertTrue(TestClient.frameTexts().contains("\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0439 \u0441\u0431\u0440\u043e\u0441?"));
        String yes = on("\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c");
        TestClient.clear();
        TestClient.command(yes);
        assertEquals(List.of("C2S votiveoblik:data free_reset"), skillSent());
        // Once used, the button is gone.
        skills(true);
        assertFalse(TestClient.frameTexts().contains("↺"));
        // Clicking the old position again shows that nothing left there still opens the reset
        // prompt.
        TestClient.command(reset);
        assertFalse(TestClient.frameTexts().contains("\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0439 \u0441\u0431\u0440\u043e\u0441?"));
    }
}
