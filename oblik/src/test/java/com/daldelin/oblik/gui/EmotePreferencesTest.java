/*
 * Opens the emote sub-tab through scripted TestClient commands at fixed screen points and checks
 * the single C2S payload that each click sends. sentPayload takes the one recorded send, decodes
 * its hex body with the codec that PayloadTypeRegistry holds for its channel, and checks that the
 * decoded payload reports the same channel id. click clears the record first, so only that click's
 * payload is counted. The test first checks the labels shown while EmoteBridge is unavailable,
 * then checks one selection payload and three flag toggles.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.TestClient;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The "Анимации" sub-tab of the customization panel sends EmoteBridge payloads; DaldelinEmotes is absent here. */
class EmotePreferencesTest {
    private static final String GEAR = "click 531 134", ANIM_TAB = "click 578 168";
    private static final String IDLE_NEXT = "click 596 213", DISABLE_OTHERS = "click 392 263", DISABLE_HAT = "click 392 279";

    /** The one payload sent since clear(), decoded through the codec registered for its channel. */
    private static class_8710 sentPayload() {
        List<String> sent = TestClient.sent();
        assertEquals(1, sent.size(), sent.toString());
        // In a recorded send, w[1] is the channel id and w[2] is the hex body; both feed the
        // decode and the channel check below.
        String[] w = sent.get(0).split(" ");
        byte[] bytes = HexFormat.of().parseHex(w[2]);
        class_8710 p = PayloadTypeRegistry.playC2S().<class_8710>get(class_2960.method_12829(w[1]))
                .decode(new class_9129(Unpooled.wrappedBuffer(bytes)));
        assertEquals(w[1], p.method_56479().comp_2242().toString());
        return p;
    }

    private static class_8710 click(String command) {
        TestClient.clear();
        TestClient.command(command);
        return sentPayload();
    }

    @AfterEach
    void close() { class_310.method_1551().method_1507(null); }

    @Test
    void choicesAndFlagsGoToTheServer() {
        TestClient.start();
        TestClient.command("key E", "tick", GEAR, ANIM_TAB);
        List<String> texts = TestClient.frameTexts();
        assertFalse(EmoteBridge.isAvailable());
        assertTrue(texts.containsAll(List.of("Ожидание", "Ходьба", "Отключить прочие кастомные анимации",
                "Отключить покачивание волос")), texts.toString());
        assertEquals(4, texts.stream().filter("Стандартная"::equals).count(), "only vanilla without DaldelinEmotes");

        // With vanilla as the only choice, stepping the idle row forward still lands on "vanilla"
        // and still sends a SelectionPayload for IDLE.
        assertEquals(new EmoteBridge.SelectionPayload("IDLE", "vanilla"), click(IDLE_NEXT));
        assertEquals(new EmoteBridge.FlagPayload("disable_others", true), click(DISABLE_OTHERS));
        // The frame redraws the panel between the two clicks on the same toggle, so the second
        // click acts on the value the panel now reads back.
        TestClient.command("frame");
        // Without DaldelinEmotes the flag reads back as last asked, so the next click turns it off.
        assertEquals(new EmoteBridge.FlagPayload("disable_others", false), click(DISABLE_OTHERS));
        assertEquals(new EmoteBridge.FlagPayload("disable_hat_physics", true), click(DISABLE_HAT));
    }
}
