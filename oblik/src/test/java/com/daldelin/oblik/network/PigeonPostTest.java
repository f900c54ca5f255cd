/*
 * Checks the client side of the pigeon post channel: the hello handshake, the destination picker,
 * toasts and the status of the pigeon on the shoulder. Each packet begins with a type byte; server
 * packets open or update PigeonMapScreen and PigeonShoulderState, and picks, cancels and sends go
 * back on the same channel. Broken or truncated packets must leave the screen and state untouched.
 */
package com.daldelin.oblik.network;

import com.daldelin.oblik.TestClient;
import com.daldelin.oblik.gui.CarryClientState;
import com.daldelin.oblik.gui.PigeonMapScreen;
import com.daldelin.oblik.gui.PigeonShoulderState;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Pigeon Post destination picker and toasts, shoulder pigeon status (channel votivepigeonpost:main). */
class PigeonPostTest {
    private static final String CH = "votivepigeonpost:main";

    /**
     * Expected outgoing packets are built with the same encoder the mod uses, so they compare as
     * hex strings.
     */
    private static String c2s(Object... fields) { return "C2S " + CH + " " + HexFormat.of().formatHex(TestClient.bytes(null, fields)); }

    private static void s2c(Object... fields) { TestClient.s2cOn(CH, TestClient.bytes(null, fields)); }

    private static List<String> pigeonSent() { return TestClient.events().stream().filter(s -> s.startsWith("C2S " + CH)).toList(); }

    /** Where one frame draws the text, as {x, y}. */
    private static int[] textAt(String text) {
        TestClient.clear();
        TestClient.command("frame");
        for (String e : TestClient.events()) {
            String[] p = e.split(" ", 4);
            if (p[0].equals("text") && p[3].equals(text)) return new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2])};
        }
        throw new AssertionError("not drawn: " + text);
    }


    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    @Test
    void helloGoesOutOnlyWhenTheServerRegistersTheChannel() {
        class_310 mc = TestClient.start();
        TestClient.clear();
        // A registration of a different channel must not trigger the hello.
        C2SPlayChannelEvents.REGISTER.invoker().onChannelRegister(mc.method_1562(), ClientPlayNetworking::send, mc,
                List.of(class_2960.method_12829("votiveoblik:data")));
        // Registration handling is queued on the client, so runTasks is needed before anything is
        // sent.
        mc.runTasks();
        assertEquals(List.of(), pigeonSent());
        C2SPlayChannelEvents.REGISTER.invoker().onChannelRegister(mc.method_1562(), ClientPlayNetworking::send, mc,
                List.of(PigeonPostNet.CHANNEL));
        mc.runTasks();
        // The hello is type 3 followed by the int 2.
        assertEquals(List.of(c2s((byte) 3, 2)), pigeonSent());
    }

    @Test
    void mapV2ListsLoftsByDistanceAndAPickAnswersOnce() {
        // Type 4 carries the request id 77, header strings, a slot count, the bridge label, then
        // two lofts of nine fields each.
        s2c((byte) 4, 77L, "Почта", "Сизарь", 2, "Мост", 2,
                11L, "Дальняя", "Ann", 100, 200, 500, 60, (byte) 1, 3,
                12L, "Ближняя", "Bob", 10, 20, 40, 5, (byte) 2, 0);
        assertInstanceOf(PigeonMapScreen.class, class_310.method_1551().field_1755);
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.containsAll(List.of("Почта", "Сизарь", "2 слота", "Мост")), texts.toString());
        int[] far = textAt("Дальняя");
        // The second loft, listed later in the packet, is drawn higher up, so the list is
        // reordered rather than shown in packet order.
        assertTrue(textAt("Ближняя")[1] < far[1], "nearest loft first");
        TestClient.clear();
        TestClient.command("click " + far[0] + " " + far[1]);
        assertNull(class_310.method_1551().field_1755);
        // A pick is type 1 with the request id and loft id, and it closes the screen.
        assertEquals(List.of(c2s((byte) 1, 77L, 11L)), pigeonSent());

        TestClient.clear();
        s2c((byte) 2, "Голубь улетел");
        // An empty toast text shows nothing, so only one actionbar line appears.
        s2c((byte) 2, "");
        assertEquals(List.of("actionbar Голубь улетел"), TestClient.events().stream().filter(e -> e.startsWith("actionbar")).toList());
    }

    @Test
    void searchEnterPicksTheFilteredLoftAndEscCancelsOnce() {
        // The loft list has a count of 2, then two lofts of seven fields each, without the extra
        // fields of type 4.
        Object[] lofts = {2, 21L, "Мельница", "Bob", 0, 0, 300, 30, 22L, "Кузня", "Ann", 0, 0, 20, 2};
        s2c(concat(new Object[]{(byte) 1, 5L}, lofts));
        TestClient.clear();
        // Typing "bob" matches only the loft whose owner is Bob, so Enter picks id 21.
        TestClient.command("type bob", "key ENTER");
        assertEquals(List.of(c2s((byte) 1, 5L, 21L)), pigeonSent());

        // A trailing string after the lofts becomes the prompt shown on the screen.
        s2c(concat(new Object[]{(byte) 1, 6L}, lofts, new Object[]{"Куда?"}));
        assertTrue(TestClient.frameTexts().contains("Куда?"));
        TestClient.clear();
        TestClient.command("type x", "key ESCAPE");
        assertInstanceOf(PigeonMapScreen.class, class_310.method_1551().field_1755, "first Esc only clears the filter");
        TestClient.command("key ESCAPE");
        assertNull(class_310.method_1551().field_1755);
        // Cancel is type 2 with the request id and is sent only once, by the second Escape.
        assertEquals(List.of(c2s((byte) 2, 6L)), pigeonSent());
    }

    @Test
    void brokenMapPacketsOpenNothing() {
        TestClient.start();
        // The packet declares one loft but stops after its name, so no screen opens.
        s2c((byte) 4, 9L, "Почта", "Сизарь", 1, "Мост", 1, 11L, "Обрыв");
        assertNull(class_310.method_1551().field_1755);
        // A negative loft count still opens the picker, with an empty list.
        s2c((byte) 1, 9L, -5);
        assertInstanceOf(PigeonMapScreen.class, class_310.method_1551().field_1755);
        assertTrue(TestClient.frameTexts().contains("Нет адресов"));
    }

    @Test
    void shoulderPigeonIsQueriedShownAndSent() {
        TestClient.start();
        TestClient.clear();
        TestClient.command("key E", "tick");
        // Opening the inventory queries the shoulder pigeon with type 5.
        assertEquals(List.of(c2s((byte) 5)), pigeonSent());
        s2c((byte) 3, (byte) 1, "Сизарь", "rock_dove", 2, (byte) 1, "Мост", 125, false, "Ждёт ветра");
        int k = CarryClientState.known ? 1 : 0;
        // The button sits one row higher when carry state is known: with k = 0 the click is at
        // (641, 302), with k = 1 at (641, 281).
        String button = "click " + (171 + 461 + 9) + " " + (330 - 21 * (k + 1) - 16 + 9);
        TestClient.clear();
        TestClient.command(button);
        assertEquals(List.of(), pigeonSent(), "a pigeon that cannot fly is not sent");
        List<String> tip = TestClient.frameTexts();
        // The value 125 is shown as 2 minutes 5 seconds.
        assertTrue(tip.containsAll(List.of("Голубь на плече: Сизарь", "в пути, 2 мин 5 с", "Ждёт ветра")), tip.toString());

        s2c((byte) 3, (byte) 1, "Сизарь", "rock_dove", 2, (byte) 0, "Мост", 0, true, "");
        // The card ends right after the breed name, so the earlier card stays in place.
        s2c((byte) 3, (byte) 1, "Ворон");
        assertEquals("Сизарь", PigeonShoulderState.breedName(), "a truncated card changes nothing");
        TestClient.clear();
        TestClient.command(button);
        // A send is type 4 with no fields.
        assertEquals(List.of(c2s((byte) 4)), pigeonSent());

        s2c((byte) 3, (byte) 0);
        assertFalse(PigeonShoulderState.present());
        assertFalse(TestClient.frameTexts().contains("Голубь на плече: Сизарь"));
    }

    private static Object[] concat(Object[]... parts) {
        // Joins the field arrays in order into one flat array for the packet encoder.
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray();
    }
}
