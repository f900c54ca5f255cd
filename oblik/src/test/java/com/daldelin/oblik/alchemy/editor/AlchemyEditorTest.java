/*
 * Feeds JSON packets to the alchemy editor channel and checks the screen it opens, the requests it
 * sends and the chat it prints. The helpers build open and result messages, decode the hex of each
 * sent editor_c2s line back into JSON, and pick chat events out of the log. The tests cover an
 * open, load and save round trip with revisions, rejection of bad versions and sessions,
 * reassembly of a chunked open, revocation after a mismatched reply, and the EditorJson read and
 * write helpers.
 */
package com.daldelin.oblik.alchemy.editor;

import com.daldelin.oblik.TestClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server-driven alchemy editor on votivealchemy:editor_s2c / editor_c2s. */
class AlchemyEditorTest {
    /**
     * One full ingredient card, used both as the server's reply and as the payload the save is
     * expected to send.
     */
    private static final String CARD = """
            {"id":"celostel","name":"Целостель","enabled":true,"preparation":"raw","origin":"",
             "source":{"kind":"material","material":"PAPER","state":"raw"},"composition":{"salt":2,"life":1}}""";

    @AfterEach
    void closeScreen() { class_310.method_1551().method_1507(null); }

    private static void s2c(String json) {
        // Editor packets are raw UTF-8 JSON, not the DataOutput form used on votiveoblik:data.
        TestClient.s2cOn("votivealchemy:editor_s2c", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String open(String session, int version) {
        // The version is a parameter so that a test can send an unsupported one;
        // ingredientRevision 3 is the base the save is later checked against.
        return """
                {"v":%d,"type":"open","session":"%s","ingredientRevision":3,"recipeRevision":1,"data":{
                 "substances":[],"preparations":[{"id":"raw","name":"Сырой"}],"effectCatalog":[],"limits":{},
                 "ingredients":[{"id":"celostel","name":"Целостель","enabled":true}],"recipes":[]}}"""
                .formatted(version, session);
    }

    /** The editor requests sent since clear(), as JSON. */
    private static List<JsonObject> requests() {
        String prefix = "C2S votivealchemy:editor_c2s ";
        // Each matching line is the prefix followed by the hex of the UTF-8 JSON body.
        return TestClient.events().stream().filter(e -> e.startsWith(prefix))
                .map(e -> new String(HexFormat.of().parseHex(e.substring(prefix.length())), StandardCharsets.UTF_8))
                .map(s -> JsonParser.parseString(s).getAsJsonObject()).toList();
    }

    private static void reply(String session, JsonObject request, String op, int revision, String data) {
        // The reply echoes the request's requestId but takes the op from the caller, so a test can
        // also answer with an op the request did not name.
        s2c("""
                {"v":1,"type":"result","session":"%s","requestId":"%s","op":"%s","ok":true,"ingredientRevision":%d,"data":%s}"""
                .formatted(session, request.get("requestId").getAsString(), op, revision, data));
    }

    private static List<String> chat() {
        return TestClient.events().stream().filter(e -> e.startsWith("chat ")).toList();
    }

    @Test
    void openPacketShowsTheEditorAndACardIsLoadedAndSaved() {
        TestClient.start();
        String session = UUID.randomUUID().toString();
        s2c(open(session, 1));
        assertInstanceOf(AlchemyEditorScreen.class, class_310.method_1551().field_1755);
        assertTrue(TestClient.frameTexts().contains("Целостель"));

        // A click on the list row asks for the full card.
        TestClient.clear();
        // These fixed coordinates depend on the window size TestClient.start passes; a layout
        // change needs new numbers here.
        TestClient.command("click 100 170");
        JsonObject get = requests().get(0);
        assertEquals(1, get.get("v").getAsInt());
        assertEquals("ingredient.get", get.get("op").getAsString());
        assertEquals(session, get.get("session").getAsString());
        assertEquals("celostel", get.getAsJsonObject("payload").get("id").getAsString());
        // Request ids are expected to be native_ followed by digits.
        assertTrue(get.get("requestId").getAsString().matches("native_\\d+"));
        // A read sends no expectedRevision; only the save below carries one.
        assertFalse(get.has("expectedRevision"));
        reply(session, get, "ingredient.get", 3, "{\"ingredient\":" + CARD + "}");

        // "Сохранить" sends the card against the revision it was loaded at.
        TestClient.clear();
        // Also a fixed point at this window size, aimed at the save button.
        TestClient.command("click 765 442");
        JsonObject save = requests().get(0);
        assertEquals("ingredient.save", save.get("op").getAsString());
        // The 3 comes from the revision in the get reply above.
        assertEquals(3, save.get("expectedRevision").getAsLong());
        JsonObject payload = save.getAsJsonObject("payload");
        assertFalse(payload.get("create").getAsBoolean());
        assertEquals(JsonParser.parseString(CARD), payload.get("ingredient"));
        reply(session, save, "ingredient.save", 4, "{\"ingredient\":" + CARD + "}");
        // The save reply's revision 4 becomes the client's current revision.
        assertEquals(4, AlchemyEditorClient.STATE.ingredientRevision);
        assertTrue(TestClient.frameTexts().contains("Сохранено"));

        // The server closes the session: the editor goes away with its reason in chat.
        TestClient.clear();
        s2c("{\"v\":1,\"type\":\"close\",\"session\":\"" + session + "\",\"reason\":\"Сессия завершена\"}");
        // A close for the session removes the screen and prints its reason in chat.
        assertNull(class_310.method_1551().field_1755);
        assertEquals(List.of("chat Сессия завершена"), chat());
    }

    @Test
    void badVersionsSessionsAndRepliesRevokeChunksAreReassembled() {
        TestClient.start();
        TestClient.clear();
        // Version 2 is refused, and so is an upper-case session id; neither opens a screen.
        s2c(open(UUID.randomUUID().toString(), 2));
        s2c(open(UUID.randomUUID().toString().toUpperCase(), 1));
        assertNull(class_310.method_1551().field_1755);
        assertEquals(List.of("chat Ответ редактора повреждён: Неподдерживаемая версия редактора",
                "chat Ответ редактора повреждён: Некорректная сессия редактора"), chat());

        // An open split in two chunks arriving out of order opens the editor.
        String session = UUID.randomUUID().toString(), transfer = UUID.randomUUID().toString();
        byte[] whole = open(session, 1).getBytes(StandardCharsets.UTF_8);
        // Split at the byte midpoint: a 400-byte message would give chunks of bytes 0 to 199 and
        // 200 to 399.
        int half = whole.length / 2;
        // Part 1 is sent before part 0 to show that arrival order does not matter.
        for (int part : new int[]{1, 0}) {
            byte[] data = java.util.Arrays.copyOfRange(whole, part == 0 ? 0 : half, part == 0 ? half : whole.length);
            s2c("{\"v\":1,\"type\":\"chunk\",\"session\":\"%s\",\"transferId\":\"%s\",\"parts\":2,\"part\":%d,\"data\":\"%s\"}"
                    .formatted(session, transfer, part, Base64.getEncoder().encodeToString(data)));
        }
        assertInstanceOf(AlchemyEditorScreen.class, class_310.method_1551().field_1755);
        assertEquals(session, AlchemyEditorClient.STATE.session);

        // A reply naming another op than the request is corrupt traffic: the session is revoked for good.
        TestClient.clear();
        TestClient.command("click 100 170");
        // The get request is answered with the op recipe.get.
        reply(session, requests().get(0), "recipe.get", 3, "{}");
        assertNull(class_310.method_1551().field_1755);
        assertEquals(List.of("chat Ответ редактора повреждён: Ответ не соответствует запросу"), chat());
        // The same session id is still refused after the revocation.
        s2c(open(session, 1));
        assertNull(class_310.method_1551().field_1755);
    }

    @Test
    void jsonReadsFallBackToDefaultsAndDottedPathsAreWritten() {
        JsonObject o = JsonParser.parseString("""
                {"n":1500,"s":"5","b":true,"nul":null,"obj":{"k":"v"},"arr":[1,{"x":2},"t"]}""").getAsJsonObject();
        // A number is read as text, while a missing key, a null, an object value or a null parent
        // gives the default.
        assertEquals("1500", EditorJson.text(o, "n", "d"));
        assertEquals("d", EditorJson.text(o, "missing", "d"));
        assertEquals("d", EditorJson.text(o, "nul", "d"));
        assertEquals("d", EditorJson.text(o, "obj", "d"));
        assertEquals("d", EditorJson.text(null, "n", "d"));
        assertEquals(1500, EditorJson.number(o, "n", -1));
        // A numeric string is not parsed, so "5" yields the default -1.
        assertEquals(-1, EditorJson.number(o, "s", -1));
        assertTrue(EditorJson.bool(o, "b", false));
        assertFalse(EditorJson.bool(o, "s", false));
        assertEquals("v", EditorJson.text(EditorJson.object(o, "obj"), "k", ""));
        // object() on a non-object returns an empty object that is not attached to o, so adding to
        // it leaves o unchanged.
        JsonObject detached = EditorJson.object(o, "arr");
        assertTrue(detached.isEmpty());
        detached.addProperty("k", 1);
        assertFalse(o.get("arr").isJsonObject());
        assertTrue(EditorJson.array(o, "nul").isEmpty());
        // strings() renders non-string elements as JSON text, while objects() keeps only the one
        // object element.
        assertEquals(List.of("1", "{\"x\":2}", "t"), EditorJson.strings(EditorJson.array(o, "arr")));
        assertEquals(1, EditorJson.objects(EditorJson.array(o, "arr")).size());

        assertEquals("v", EditorJson.path(o, "obj.k", "d"));
        // A path through a non-object, or one that goes past a leaf, gives the default.
        assertEquals("d", EditorJson.path(o, "n.k", "d"));
        assertEquals("d", EditorJson.path(o, "obj.k.z", "d"));
        // set creates the missing source object, and for n.x the number at n is replaced by an
        // object, while the sibling obj.k stays untouched.
        EditorJson.set(o, "source.kind", "mmoitems");
        EditorJson.set(o, "n.x", "7");
        assertEquals("mmoitems", EditorJson.path(o, "source.kind", ""));
        assertEquals("7", EditorJson.path(o, "n.x", ""));
        assertEquals("v", EditorJson.path(o, "obj.k", ""));
    }
}
