/*
 * Hides armor on a player's amputated limbs by pairing two injections: the head of renderArmor
 * records whose armor is being drawn in a static field, and the tail of setVisible reads it to
 * clear field_3665 on each limb part that BandageClientState.isAmputated flags. The pairing relies
 * on renderArmor starting before setVisible for the same wearer, and the one static field is
 * shared by every instance.
 */
package com.daldelin.oblik.mixin.client;

import com.daldelin.oblik.render.BandageClientState;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Прячет части брони на ампутированных конечностях игрока: после выбора видимых
 * частей модели брони гасит руки/ноги, отмеченные в {@link BandageClientState}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_970.class)
public abstract class AmputatedArmorMixin {

    /** UUID игрока, чья броня сейчас рендерится; null, если это не игрок. */
    @Unique
    private static UUID daldelin$wearer;

    @Inject(method = "renderArmor", at = @At("HEAD"))
    private void daldelin$captureWearer(class_4587 matrices, class_4597 vcp, class_1309 entity,
            class_1304 slot, int light, class_572<?> model, CallbackInfo ci) {
        // Non-player entities store null, so a following setVisible call for a mob leaves the
        // model exactly as setVisible set it.
        daldelin$wearer = (entity instanceof class_1657) ? entity.method_5667() : null;
    }

    @Inject(method = "setVisible", at = @At("TAIL"))
    private void daldelin$hideAmputated(class_572<?> model, class_1304 slot, CallbackInfo ci) {
        UUID id = daldelin$wearer;
        // Null means the latest renderArmor call was for a non-player.
        if (id == null) return;
        if (BandageClientState.isAmputated(id, BandageClientState.BodyPart.RIGHT_ARM))
            model.field_3401.field_3665 = false;
        if (BandageClientState.isAmputated(id, BandageClientState.BodyPart.LEFT_ARM))
            model.field_27433.field_3665 = false;
        if (BandageClientState.isAmputated(id, BandageClientState.BodyPart.RIGHT_LEG))
            model.field_3392.field_3665 = false;
        if (BandageClientState.isAmputated(id, BandageClientState.BodyPart.LEFT_LEG))
            model.field_3397.field_3665 = false;
    }
}
