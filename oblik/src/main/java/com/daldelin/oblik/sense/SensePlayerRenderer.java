package com.daldelin.oblik.sense;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5605;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

import org.joml.Matrix4f;

/**
 * Renders sensed players as coloured ESP models.
 *
 * <ul>
 *   <li>Players whose entity is in the client world are drawn as a live red
 *       model only when they are obstructed or invisible.</li>
 *   <li>Players without an entity are drawn as a static blue placeholder at
 *       their reported position.</li>
 *   <li>Spectators are drawn as a blue head only.</li>
 * </ul>
 *
 * Depth testing is disabled while drawing, so walls do not hide these models.
 */
public final class SensePlayerRenderer {

    private SensePlayerRenderer() {}

    private static final class_310 client = class_310.method_1551();

    // Models built once on first render.
    private static class_591<class_742> playerModel;
    private static class_591<class_742> slimModel;

    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final int RED_ARGB  = argb(0.7f, 1.0f, 0.2f, 0.2f);
    private static final int BLUE_ARGB = argb(0.7f, 0.2f, 0.6f, 1.0f);

    // Fallback skin when no player list entry is available.
    private static final class_2960 DEFAULT_SKIN =
            class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    // Per-frame HUD marker: 0=none, 1=behind wall or invisible, 2=placeholder.
    public static final byte MARKER_NONE = 0;
    public static final byte MARKER_WALL = 1;
    public static final byte MARKER_FAR  = 2;
    private static final Map<UUID, Byte> hudMarkers = new HashMap<>();

    /** Returns the per-frame HUD marker for the given player UUID. */
    public static byte hudMarker(UUID id) {
        // Any UUID not drawn in the latest frame, such as self or a player hidden by isolation,
        // has no entry and reads as MARKER_NONE.
        Byte v = hudMarkers.get(id);
        return v == null ? MARKER_NONE : v;
    }

    /**
     * Draws all sensed players (or only the isolated one, if set) relative
     * to the camera position, and records their HUD markers for this frame.
     */
    public static void render(class_4587 matrices, float tickDelta,
                              class_4184 camera,
                              class_4597.class_4598 vertexConsumers) {
        // These checks return before any render state is touched, so the depth and blend settings
        // need no restore on this path. They also skip the clear below, so the previous frame's
        // markers stay readable.
        if (!SenseClientState.grantReceived)                             return;
        if (!SenseClientState.withSense
                || !SenseClientState.senseEnabled)                       return;
        if (client.field_1687 == null || client.field_1724 == null)      return;

        // Both models are built together, so checking playerModel alone covers slimModel too.
        if (playerModel == null) {
            playerModel = new class_591<>(
                    class_591.method_32028(class_5605.field_27715, false)
                            .method_32111()
                            .method_32112(64, 64),
                    false);
            slimModel   = new class_591<>(
                    class_591.method_32028(class_5605.field_27715, true)
                            .method_32111()
                            .method_32112(64, 64),
                    true);
        }

        class_243 cameraPos = camera.method_19326();

        UUID isolated = SenseClientState.isolatedUuid;
        Map<UUID, SenseClientState.SensePlayerData> data = SenseClientState.getSensePlayers();
        UUID selfUuid = client.field_1724.method_5667();

        // Map of player entities currently present in the client world.
        Map<UUID, class_742> entityByUuid = new HashMap<>();
        // One lookup map per frame, instead of a scan of the world's player list for each sensed
        // player.
        for (class_742 p : client.field_1687.method_18456())
            entityByUuid.put(p.method_5667(), p);

        // Depth testing stays off until the end of this method. The loop has no early exit, so the
        // restore below always runs once this point is reached.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Clear marker map for this frame.
        hudMarkers.clear();

        for (SenseClientState.SensePlayerData senseData : data.values()) {
            // Skip self.
            if (senseData.uuid().equals(selfUuid)) continue;
            // Only render the isolated player, if one is set.
            if (isolated != null && !senseData.uuid().equals(isolated)) continue;

            // Spectators: head-only placeholder at the reported position.
            if (senseData.isSpectator()) {
                hudMarkers.put(senseData.uuid(), MARKER_FAR);
                drawPlaceholder(matrices, senseData, cameraPos, vertexConsumers);
                continue;
            }

            class_742 entity = entityByUuid.get(senseData.uuid());
            if (entity != null) {
                // Entity in world: overlay the live model only when it is
                // obstructed from the local player or invisible.
                boolean overlayModel = !isVisible(client.field_1724, entity)
                        || entity.method_5767();
                hudMarkers.put(senseData.uuid(),
                        overlayModel ? MARKER_WALL : MARKER_NONE);
                drawLive(matrices, entity, tickDelta, cameraPos, vertexConsumers,
                         senseData, overlayModel);
            } else {
                // No entity in world: static blue placeholder.
                hudMarkers.put(senseData.uuid(), MARKER_FAR);
                drawPlaceholder(matrices, senseData, cameraPos, vertexConsumers);
            }
        }

        // The batched geometry must be drawn here, while depth testing is still off. Buffers drawn
        // after the restore would be hidden by walls again.
        vertexConsumers.method_22993();

        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Line-of-sight check from the viewer's eye to the target's eye. The
     * target counts as visible when the raycast misses, or hits within a
     * squared distance of 0.5 of the target's eye, and no furniture blocks
     * the line.
     */
    private static boolean isVisible(class_742 viewer,
                                     class_742 target) {
        // Without a world the target counts as visible, so it gets no overlay and MARKER_NONE.
        if (client.field_1687 == null) return true;
        class_243 eye       = viewer.method_5836(1.0f);
        class_243 targetEye = target.method_5836(1.0f);
        class_239 hit = client.field_1687.method_17742(
            new class_3959(
                eye, targetEye,
                class_3959.class_3960.field_23142,
                class_3959.class_242.field_1348,
                viewer
            )
        );
        // method_1025 gives the squared distance, so 0.5 lets the hit land up to about 0.71 blocks
        // from the target's eye, for example on the target's own block space.
        boolean clear = hit.method_17783() == class_239.class_240.field_1333
                     || hit.method_17784().method_1025(targetEye) < 0.5;
        // Also hidden if placed furniture sits on the line.
        return clear && !FurnitureSight.blocked(eye, targetEye);
    }

    /**
     * Entity in world: translates to the interpolated camera-relative
     * position and draws the live model when the overlay is needed.
     */
    private static void drawLive(class_4587 matrices,
                                  class_742 player,
                                  float tickDelta,
                                  class_243 cameraPos,
                                  class_4597.class_4598 vertexConsumers,
                                  SenseClientState.SensePlayerData senseData,
                                  boolean overlayModel) {
        matrices.method_22903();

        // Camera-relative position from the player's interpolated tick position.
        double x = class_3532.method_16436(tickDelta, player.field_6038, player.method_23317()) - cameraPos.field_1352;
        double y = class_3532.method_16436(tickDelta, player.field_5971, player.method_23318()) - cameraPos.field_1351;
        double z = class_3532.method_16436(tickDelta, player.field_5989, player.method_23321()) - cameraPos.field_1350;
        matrices.method_22904(x, y, z);

        if (overlayModel) {
            renderPlayerModel(matrices, player, tickDelta, vertexConsumers);
        }

        matrices.method_22909();
    }

    /**
     * Places a coloured placeholder at the reported packet position.
     * Non-spectators: static body at rest.
     * Spectators: head only, using packet pitch/yaw.
     */
    private static void drawPlaceholder(class_4587 matrices,
                                         SenseClientState.SensePlayerData senseData,
                                         class_243 cameraPos,
                                         class_4597.class_4598 vertexConsumers) {
        matrices.method_22903();

        double x = senseData.x() - cameraPos.field_1352;
        double y = senseData.y() - cameraPos.field_1351;
        double z = senseData.z() - cameraPos.field_1350;
        matrices.method_22904(x, y, z);

        class_2960 skin = resolveSkin(senseData.uuid());

        if (senseData.isSpectator()) {
            renderHeadOnly(matrices, senseData, skin, vertexConsumers);
        } else {
            renderStaticBody(matrices, senseData, skin, vertexConsumers);
        }

        matrices.method_22909();
    }

    private static class_2960 resolveSkin(UUID uuid) {
        if (client.method_1562() != null) {
            class_640 entry = client.method_1562().method_2871(uuid);
            if (entry != null) {
                try {
                    // Any failure while reading the entry's skin falls back to DEFAULT_SKIN.
                    return entry.method_52810().comp_1626();
                } catch (Exception ignored) {}
            }
        }
        return DEFAULT_SKIN;
    }

    private static void renderPlayerModel(class_4587 matrices,
                                           class_742 player,
                                           float tickDelta,
                                           class_4597.class_4598 vertexConsumers) {
        matrices.method_22903();

        // Interpolated body/head yaw and pitch.
        float bodyYaw = class_3532.method_17821(tickDelta, player.field_6220, player.field_6283);
        float headYaw = class_3532.method_17821(tickDelta, player.field_6259, player.field_6241);
        float pitch   = class_3532.method_16439(tickDelta, player.field_6004, player.method_36455());

        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - bodyYaw));
        // Flipping both X and Y turns the model upright and keeps its handedness, because two
        // mirrored axes cancel out.
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        // Offset so the model's feet sit at the entity position.
        matrices.method_22904(0.0, -1.501f, 0.0);

        class_8685 skins = player.method_52814();
        class_2960 skinTexture = skins.comp_1626();
        boolean slim = skins.comp_1629() == class_8685.class_7920.field_41122;

        class_1921 renderLayer = EspRenderLayer.of(skinTexture);

        class_4588 consumer = vertexConsumers.getBuffer(renderLayer);
        class_591<class_742> model = slim ? slimModel : playerModel;

        // The model takes head yaw relative to the body, not the absolute yaw.
        float netHeadYaw = headYaw - bodyYaw;
        float limbSwing = 0.0f;
        float limbSwingProgress = 0.0f;
        // Both values stay 0 unless both player checks pass, which leaves the limbs unanimated.
        if (!player.method_5765() && player.method_5805()) {
            limbSwingProgress = Math.min(1.0f, player.field_42108.method_48566());
            limbSwing = player.field_42108.method_48569() - player.field_42108.method_48566() * (1.0f - tickDelta);
        }

        // The model is shared by every player and placeholder, so these flags are set on each call
        // to keep one player's state from carrying over to the next.
        model.field_3449 = player.method_5765();
        model.field_3448 = player.method_6109();
        model.field_3400 = player.method_5715();

        if (player.method_6115()) {
            if (player.method_6058() == class_1268.field_5808)
                model.field_3395 = class_572.class_573.field_3410;
            else
                model.field_3399 = class_572.class_573.field_3410;
        } else {
            model.field_3395 = class_572.class_573.field_3409;
            model.field_3399 = class_572.class_573.field_3409;
        }

        // Animate and pose the model, then draw it in a single pass.
        model.method_17086(player, limbSwing, limbSwingProgress, tickDelta);
        model.method_17087(player, limbSwing, limbSwingProgress,
                        player.field_6012 + tickDelta, netHeadYaw, pitch);
        // FULL_BRIGHT packs 0xF0 into both light halves, so the model ignores world lighting.
        model.method_2828(matrices, consumer, FULL_BRIGHT, class_4608.field_21444, RED_ARGB);

        matrices.method_22909();
    }

    /**
     * Head-only placeholder for spectator players, using packet pitch+yaw.
     */
    private static void renderHeadOnly(class_4587 matrices,
                                        SenseClientState.SensePlayerData senseData,
                                        class_2960 skin,
                                        class_4597.class_4598 vertexConsumers) {
        matrices.method_22903();

        // The translate, rotate, flip and translate-back sequence turns the head about a pivot
        // above the reported position, not about the feet.
        matrices.method_22904(0.0, 1.0, 0.0);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - senseData.yaw()));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(senseData.pitch()));
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        matrices.method_22904(0.0, -1.0, 0.0);

        class_1921 renderLayer = EspRenderLayer.of(skin);

        class_4588 consumer = vertexConsumers.getBuffer(renderLayer);
        // Always the wide model, whatever the player's skin type.
        class_591<class_742> model = playerModel;

        // These parts still hold the pose from the last live render. The rotation here comes only
        // from the matrix stack, so the part angles are zeroed to avoid rotating twice.
        model.field_3398.field_3654 = 0.0f;
        model.field_3398.field_3675 = 0.0f;
        model.field_3398.field_3674 = 0.0f;
        model.field_3394.field_3654 = 0.0f;
        model.field_3394.field_3675 = 0.0f;
        model.field_3394.field_3674 = 0.0f;

        model.field_3398.method_22699(matrices, consumer, FULL_BRIGHT, class_4608.field_21444, BLUE_ARGB);
        model.field_3394.method_22699(matrices, consumer, FULL_BRIGHT, class_4608.field_21444, BLUE_ARGB);

        matrices.method_22909();
    }

    /**
     * Static placeholder for players whose entity is not in the world.
     * Body parts posed at rest.
     */
    private static void renderStaticBody(class_4587 matrices,
                                          SenseClientState.SensePlayerData senseData,
                                          class_2960 skin,
                                          class_4597.class_4598 vertexConsumers) {
        matrices.method_22903();

        // Yaw rotation then feet offset.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - senseData.yaw()));
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        matrices.method_22904(0.0, -1.501f, 0.0);

        class_1921 renderLayer = EspRenderLayer.of(skin);

        class_4588 consumer = vertexConsumers.getBuffer(renderLayer);
        class_591<class_742> model = playerModel;

        // The shared model is reset to a neutral pose, because the last live render left its
        // flags, arm poses and limb angles behind.
        model.field_3449 = false;
        model.field_3448 = false;
        model.field_3400 = false;
        model.field_3399 = class_572.class_573.field_3409;
        model.field_3395 = class_572.class_573.field_3409;

        // Converts degrees to the radians the parts expect. A pitch of 90 gives about 1.571.
        float pitchRad = senseData.pitch() * (float)(Math.PI / 180.0);

        // Head gets packet pitch; body and limbs stay at rest so the
        // placeholder reads as a standing figure.
        model.field_3398.field_3654 = pitchRad;
        // The second part takes the same pitch so it moves with the head.
        model.field_3394.field_3654 = pitchRad;
        model.field_3398.field_3675 = 0.0f;
        model.field_3398.field_3674 = 0.0f;
        model.field_3391.field_3654 = 0.0f;
        model.field_3391.field_3675 = 0.0f;
        model.field_3391.field_3674 = 0.0f;
        model.field_27433.field_3654 = 0.0f;
        model.field_3401.field_3654 = 0.0f;
        model.field_3397.field_3654 = 0.0f;
        model.field_3392.field_3654 = 0.0f;

        model.method_2828(matrices, consumer, FULL_BRIGHT, class_4608.field_21444, BLUE_ARGB);

        matrices.method_22909();
    }

    // -- nametag ------------------------------------------------------------

    private static void renderNameTag(class_4587 matrices,
                                       String orpName,
                                       String systemName,
                                       class_4597.class_4598 vertexConsumers) {
        class_327 textRenderer = client.field_1772;

        matrices.method_22903();
        // The tag sits 2.65 above the entity origin and turns with the camera rotation, so it
        // always faces the viewer.
        matrices.method_22904(0.0, 2.65, 0.0);
        matrices.method_22907(client.field_1773.method_19418().method_23767());
        // At 0.025, a 40-pixel line is one block wide. The negative X and Y make the text read
        // upright rather than mirrored.
        float scale = 0.025f;
        matrices.method_22905(-scale, -scale, scale);

        Matrix4f matrix = matrices.method_23760().method_23761();
        // Same packed light value as FULL_BRIGHT.
        int brightness = 0x00F000F0;

        // Display name with formatting stripped (red).
        String cleanOrp = class_124.method_539(orpName);
        // A null result from the strip becomes an empty line rather than a failure.
        class_2561 orpText = class_2561.method_43470(cleanOrp != null ? cleanOrp : "");
        int orpW = textRenderer.method_27525(orpText);
        // Centres the line on the tag. A 40-pixel width starts at -20.
        float x = -orpW / 2.0f;
        // The background is drawn immediately, while the text goes into vertexConsumers and
        // appears only when that buffer is flushed. So the background always lands first.
        drawBg(matrix, x - 1.0f, -1.0f, x + orpW + 1.0f, 9.0f);
        textRenderer.method_30882(orpText, x, 0.0f, 0xFFFF4444, false,
                matrix, vertexConsumers, class_327.class_6415.field_33994,
                0, brightness);

        // System name (gray) on the second line.
        class_2561 sysText = class_2561.method_43470(systemName);
        int sysW = textRenderer.method_27525(sysText);
        x = -sysW / 2.0f;
        // The second line's box starts at 10, leaving one pixel between it and the first box,
        // which ends at 9.
        drawBg(matrix, x - 1.0f, 10.0f, x + sysW + 1.0f, 20.0f);
        textRenderer.method_30882(sysText, x, 11.0f, 0xFF888888, false,
                matrix, vertexConsumers, class_327.class_6415.field_33994,
                0, brightness);

        matrices.method_22909();
    }

    private static void drawBg(Matrix4f matrix,
                                 float x1, float y1, float x2, float y2) {
        // Untextured coloured quads, drawn one tag line at a time outside the batched buffers.
        RenderSystem.setShader(class_757::method_34540);
        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_60827(class_293.class_5596.field_27382,
                                        class_290.field_1576);
        // Black at alpha 0.5, a half-transparent backdrop.
        buf.method_22918(matrix, x1, y1, 0).method_22915(0f, 0f, 0f, 0.5f);
        buf.method_22918(matrix, x1, y2, 0).method_22915(0f, 0f, 0f, 0.5f);
        buf.method_22918(matrix, x2, y2, 0).method_22915(0f, 0f, 0f, 0.5f);
        buf.method_22918(matrix, x2, y1, 0).method_22915(0f, 0f, 0f, 0.5f);
        class_286.method_43433(buf.method_60800());
    }

    // -- utilities ----------------------------------------------------------

    private static int argb(float a, float r, float g, float b) {
        // Channels scale 0 to 1 onto 0 to 255, and the cast truncates. Alpha 0.7 gives 178 (0xB2),
        // so RED_ARGB is 0xB2FF3333 and BLUE_ARGB is 0xB23399FF. The mask keeps each channel to
        // one byte.
        int ai = (int)(a * 255) & 0xFF;
        int ri = (int)(r * 255) & 0xFF;
        int gi = (int)(g * 255) & 0xFF;
        int bi = (int)(b * 255) & 0xFF;
        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }
}
