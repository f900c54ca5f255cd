/*
 * Builds the client-to-server messages sent on the votiveoblik:data payload. Each public method
 * hands send a lambda that writes, in a fixed order, an action name with writeUTF and then its
 * arguments. send collects those bytes, wraps them in an OblikPayload and passes it to
 * ClientPlayNetworking, and the codec carries the bytes unchanged. Two paths read shared client
 * state: sendSetCharacter may append a byte from CharacterPresetClientState, and both carry-mode
 * methods return early unless OblikCaps reports CARRY.
 */
package com.daldelin.oblik.network;

import com.daldelin.oblik.gui.CharacterPresetClientState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * All C2S packet builders. Each payload starts with a UTF action name followed by
 * its arguments and is sent via ClientPlayNetworking.
 */
public class OblikPackets {

    /** Fabric custom payload backed by raw bytes (action name + body). */
    public record OblikPayload(byte[] data) implements class_8710 {
        /**
         * Routing id under namespace votiveoblik, path data, returned by method_56479 for every
         * OblikPayload.
         */
        public static final class_8710.class_9154<OblikPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votiveoblik", "data"));
        /**
         * The encoder writes the array with no length prefix and the decoder copies every readable
         * byte, so a decoded payload is exactly the bytes that send built, and an empty array
         * stays empty.
         */
        public static final class_9139<class_2540, OblikPayload> CODEC =
                class_9139.method_56438(
                        (p, b) -> b.method_52983(p.data),
                        b -> { byte[] arr = new byte[b.readableBytes()]; b.method_52979(arr); return new OblikPayload(arr); }
                );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Lets each builder supply only its body, as a lambda that may throw IOException; send owns
     * the streams and the error handling.
     */
    @FunctionalInterface
    private interface PacketWriter {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Body after the name: a 4-byte int slot index, then the action as another UTF string.
     */
    public static void sendAccessoryClick(int slotIndex, String action) {
        send(out -> { out.writeUTF("accessory_click"); out.writeInt(slotIndex); out.writeUTF(action); });
    }
    public static void sendAccessoryAbility(int slot, int index) {
        send(out -> { out.writeUTF("accessory_ability"); out.writeInt(slot); out.writeInt(index); });
    }
    public static void requestAccessories() {
        send(out -> out.writeUTF("request_accessories"));
    }
    public static void requestCharacter() {
        send(out -> out.writeUTF("request_character"));
    }
    public static void requestDice() {
        send(out -> out.writeUTF("request_dice"));
    }
    public static void sendSetCharacter(String stat, String value) {
        send(out -> { out.writeUTF("set_character"); out.writeUTF(stat); out.writeUTF(value);
            // Active preset index, only appended when the server supports presets.
            if (CharacterPresetClientState.supported) {
                // writeByte keeps only the low 8 bits, so active 3 goes out as 0x03 and 258 would
                // go out as 0x02.
                out.writeByte(CharacterPresetClientState.active);
            }
        });
    }
    /** Sends a character preset change along with a request id. */
    public static void sendCharacterPreset(int target, int count, int active, int requestId) {
        // Defaults to the update action (delete false), so the same byte layout is written.
        sendCharacterPreset(target, count, active, requestId, false);
    }
    /** {@code delete} selects the delete action instead of the preset update. */
    public static void sendCharacterPreset(int target, int count, int active, int requestId, boolean delete) {
        // Both action names share one body: three single bytes, then a 4-byte request id. For
        // example target 1, count 3, active 0 and id 7 give the bytes 01 03 00 00 00 00 07 after
        // the name.
        send(out -> { out.writeUTF(delete ? "delete_character_preset" : "character_preset");
            out.writeByte(target); out.writeByte(count); out.writeByte(active); out.writeInt(requestId); });
    }
    /** Asks the server to send the character preset snapshot. */
    public static void requestCharacterPresetSnapshot(int requestId) {
        send(out -> { out.writeUTF("request_character_presets"); out.writeInt(requestId); });
    }
    public static void sendSkinSwitch(int slot) {
        send(out -> { out.writeUTF("skin_switch"); out.writeInt(slot); });
    }
    public static void sendRequestSkin() {
        send(out -> out.writeUTF("request_skin"));
    }

    public static void sendWalkSelect(int walkId) {
        send(out -> { out.writeUTF("walk_select"); out.writeInt(walkId); });
    }
    public static void sendAttackSelect(int attackId) {
        send(out -> { out.writeUTF("attack_select"); out.writeInt(attackId); });
    }

    public static void requestBody() {
        send(out -> out.writeUTF("request_body"));
    }

    public static void requestHealth() {
        send(out -> out.writeUTF("request_health"));
    }

    public static void requestSkills() {
        send(out -> out.writeUTF("request_skills"));
    }

    public static void requestSpells() {
        send(out -> out.writeUTF("request_spells"));
    }

    public static void sendSpellCast(String spellId) {
        // A null id is sent as an empty string, because DataOutputStream.writeUTF throws
        // NullPointerException on null.
        send(out -> { out.writeUTF("spell_cast"); out.writeUTF(spellId == null ? "" : spellId); });
    }

    public static void sendLearnSkill(String skillId) {
        // Unlike sendSpellCast there is no null mapping here: a null id throws inside the lambda,
        // send prints the error, and nothing is sent.
        send(out -> { out.writeUTF("learn_skill"); out.writeUTF(skillId); });
    }

    /** Requests a free skill reset. */
    public static void sendFreeReset() {
        send(out -> out.writeUTF("free_reset"));
    }

    // ---- CRAFTING ----
    public static void requestRecipes() { send(out -> out.writeUTF("request_recipes")); }
    public static void requestCcRecipes() { send(out -> out.writeUTF("request_cc_recipes")); }
    public static void requestRecipeDetail(String id) {
        send(out -> { out.writeUTF("request_recipe_detail"); out.writeUTF(id); });
    }
    public static void sendCraftMmo(String id) {
        send(out -> { out.writeUTF("craft_mmo"); out.writeUTF(id); });
    }
    public static void sendCancelCraft(int queueSlot) {
        send(out -> { out.writeUTF("cancel_craft"); out.writeInt(queueSlot); });
    }
    public static void sendCollectCraft(int queueSlot) {
        send(out -> { out.writeUTF("collect_craft"); out.writeInt(queueSlot); });
    }
    public static void sendVanillaCraftApply(String id) {
        send(out -> { out.writeUTF("vanilla_craft_apply"); out.writeUTF(id); });
    }

    // ---- INVENTORY ----
    public static void sendCraftOpen() { send(out -> out.writeUTF("craft_open")); }
    public static void sendCraftClick(int slotRef, int button, int actionType) {
        // Sends a clientStack of 0 through the four-argument form.
        sendCraftClick(slotRef, button, actionType, 0);
    }
    public static void sendCraftClick(int slotRef, int button, int actionType, int clientStack) {
        // Four 4-byte ints, 16 bytes after the name, in the order slotRef, button, actionType,
        // clientStack.
        send(out -> { out.writeUTF("craft_click"); out.writeInt(slotRef);
            out.writeInt(button); out.writeInt(actionType); out.writeInt(clientStack); });
    }
    public static void sendCraftClose() { send(out -> out.writeUTF("craft_close")); }
    public static void sendCraftAutofill(String id, boolean craftMax) {
        send(out -> { out.writeUTF("craft_autofill"); out.writeUTF(id); out.writeBoolean(craftMax); });
    }
    public static void sendCraftDrag(int button, int[] slots) {
        // The slot count comes before the slots, so {3, 4} with button 1 writes the ints 1, 2, 3,
        // 4.
        send(out -> { out.writeUTF("craft_drag"); out.writeInt(button); out.writeInt(slots.length);
            for (int s : slots) out.writeInt(s); });
    }

    // ---- SKIN EDITOR ----
    public static void sendSetBody(String key, String value) {
        send(out -> { out.writeUTF("set_body"); out.writeUTF(key); out.writeUTF(value); });
    }
    public static void sendSetHeight(String key, String value) {
        send(out -> { out.writeUTF("set_height"); out.writeUTF(key); out.writeUTF(value); });
    }
    public static void sendBodyEditorApply(float[] values) {
        // No count is written, so the receiver must already know how many floats to read; five
        // values give 20 bytes after the name.
        send(out -> { out.writeUTF("body_editor_apply"); for (float v : values) out.writeFloat(v); });
    }

    // ---- PICKPOCKET ----
    public static void requestPickpocketState() { send(out -> out.writeUTF("pickpocket_query")); }
    public static void togglePickpocket() { send(out -> out.writeUTF("pickpocket_toggle")); }

    // ---- CARRY MODE (caps-gated) ----
    public static void requestCarryMode() {
        // Skipped unless the server advertises capability 8.
        if (!OblikCaps.has(OblikCaps.CARRY)) return;
        send(out -> out.writeUTF("carry_mode_query"));
    }
    public static void setCarryMode(byte mode) {
        // Same capability gate as requestCarryMode, so no mode byte goes out unless the server has
        // announced CARRY.
        if (!OblikCaps.has(OblikCaps.CARRY)) return;
        send(out -> { out.writeUTF("carry_mode_set"); out.writeByte(mode); });
    }

    public static void requestSatiety() {
        send(out -> out.writeUTF("request_satiety"));
    }

    /**
     * The writer runs before anything is sent, so if it throws, no partial payload goes out.
     */
    private static void send(PacketWriter writer) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            writer.write(out);
            ClientPlayNetworking.send(new OblikPayload(byteStream.toByteArray()));
        } catch (IOException | RuntimeException e) {
            // An IllegalStateException is dropped without output, while other IOExceptions and
            // RuntimeExceptions are printed to System.err; Errors are not caught.
            if (!(e instanceof IllegalStateException)) System.err.println("[DaldelinOblik] send failed: " + e);
        }
    }
}
