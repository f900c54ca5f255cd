/*
 * Runs after the player model's setAngles and clears field_3665 on parts of a bandaged or
 * amputated player, so the changes hold until the model is drawn. Amputated limbs are hidden at
 * any distance. Hiding the second skin layer under bandages applies only within 24 blocks of the
 * local player, and so does the placement-mode preview, which hides one more part.
 */
package com.daldelin.oblik.mixin.client;

import com.daldelin.oblik.render.BandageClientState;
import com.daldelin.oblik.render.BandagePlacementMode;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Прячет ампутированные конечности и части слоя-двойника скина (hat/jacket/sleeve/pants)
 * по данным о повязках. Вызывается после {@code setAngles}, поэтому правки живут до рендера.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public class BandageOverlayMixin {

    /** Квадрат дальности (24 блока), дальше которой оверлей под повязками не трогаем. */
    private static final double BANDAGE_FADE_END_SQ = 24.0 * 24.0;

    @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void hideBandagedOverlay(class_1309 entity, float limbAngle, float limbDistance,
                                      float animationProgress, float headYaw, float headPitch,
                                      CallbackInfo ci) {
        // Only player entities carry bandage state here; other living entities keep the angles
        // setAngles produced.
        if (!(entity instanceof class_742 player)) return;
        class_310 mc = class_310.method_1551();
        // Without a local player there is nothing to measure distance from, so in that case even
        // amputated limbs are left untouched.
        if (mc.field_1724 == null) return;

        UUID uuid = player.method_5667();
        // The mixin instance is the model itself, so casting this reaches its fields.
        class_591<?> model = (class_591<?>) (Object) this;

        // Ампутированная конечность: гасим и саму часть, и её слой скина.
        if (BandageClientState.isAmputated(uuid, BandageClientState.BodyPart.LEFT_ARM)) {
            model.field_27433.field_3665 = false;
            model.field_3484.field_3665 = false;
        }
        if (BandageClientState.isAmputated(uuid, BandageClientState.BodyPart.RIGHT_ARM)) {
            model.field_3401.field_3665 = false;
            model.field_3486.field_3665 = false;
        }
        if (BandageClientState.isAmputated(uuid, BandageClientState.BodyPart.LEFT_LEG)) {
            model.field_3397.field_3665 = false;
            model.field_3482.field_3665 = false;
        }
        if (BandageClientState.isAmputated(uuid, BandageClientState.BodyPart.RIGHT_LEG)) {
            model.field_3392.field_3665 = false;
            model.field_3479.field_3665 = false;
        }

        // Оверлей под повязками прячем только у игроков поблизости.
        double distSq = mc.field_1724.method_5858(player);
        // Squared distances are compared, so no square root is needed. At 20 blocks distSq is 400
        // ≤ 576 and hiding continues; at 30 blocks it is 900 > 576 and the method returns, which
        // also skips the placement preview.
        if (distSq > BANDAGE_FADE_END_SQ) return;

        // Each part's overlay is checked on its own, with the same part-to-field mapping as
        // hideOverlayForPart.
        if (BandageClientState.shouldHideOverlay(uuid, BandageClientState.BodyPart.HEAD)) {
            model.field_3394.field_3665 = false;
        }
        if (BandageClientState.shouldHideOverlay(uuid, BandageClientState.BodyPart.BODY)) {
            model.field_3483.field_3665 = false;
        }
        if (BandageClientState.shouldHideOverlay(uuid, BandageClientState.BodyPart.LEFT_ARM)) {
            model.field_3484.field_3665 = false;
        }
        if (BandageClientState.shouldHideOverlay(uuid, BandageClientState.BodyPart.RIGHT_ARM)) {
            model.field_3486.field_3665 = false;
        }
        if (BandageClientState.shouldHideOverlay(uuid, BandageClientState.BodyPart.LEFT_LEG)) {
            model.field_3482.field_3665 = false;
        }
        if (BandageClientState.shouldHideOverlay(uuid, BandageClientState.BodyPart.RIGHT_LEG)) {
            model.field_3479.field_3665 = false;
        }

        // Режим наложения: у цели гасим оверлей на части тела предпросматриваемого слота.
        // Нет слота (previewSlot == null) → оверлей как обычно.
        if (BandagePlacementMode.isActive() && BandagePlacementMode.getTarget() == player) {
            // Reached only when placement mode is active and its target is this exact player
            // instance, compared by reference.
            BandageClientState.BandageSlot previewSlot = BandagePlacementMode.getPreviewSlot();
            if (previewSlot != null) {
                hideOverlayForPart(model, previewSlot.getBodyPart());
            }
        }
    }

    /** Гасит слой-двойник скина ровно на части тела предпросматриваемого слота. */
    private static void hideOverlayForPart(class_591<?> model, BandageClientState.BodyPart part) {
        // Covers all six body parts. Arms and legs map to the layer parts, not to the base limb
        // parts cleared for amputation.
        switch (part) {
            case HEAD -> model.field_3394.field_3665 = false;
            case BODY -> model.field_3483.field_3665 = false;
            case LEFT_ARM -> model.field_3484.field_3665 = false;
            case RIGHT_ARM -> model.field_3486.field_3665 = false;
            case LEFT_LEG -> model.field_3482.field_3665 = false;
            case RIGHT_LEG -> model.field_3479.field_3665 = false;
        }
    }
}
