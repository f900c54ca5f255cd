package com.daldelin.oblik.mixin.client;

import com.daldelin.oblik.DaldelinOblikClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Нажатие кнопки мыши в игре (без открытого экрана и с захваченным курсором)
 * передаётся в {@link com.daldelin.oblik.DaldelinOblikClient#onSpellMousePress}.
 * Само событие не отменяется.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public class SpellMouseMixin {

    @Inject(method = "onMouseButton", at = @At("HEAD"))
    private void votiveoblik$spellPress(long window, int button, int action, int mods, CallbackInfo ci) {
        // Only presses are forwarded; releases and repeats are ignored.
        if (action != GLFW.GLFW_PRESS) return;
        class_310 mc = class_310.method_1551();
        // Ignores events from any window other than the game's main one.
        if (window != mc.method_22683().method_4490()) return;
        // Только без открытого экрана и оверлея.
        if (mc.field_1755 != null || mc.method_18506() != null) return;
        // The cursor must be captured, which excludes clicks while the mouse is released.
        if (!((class_312) (Object) this).method_1613()) return;
        DaldelinOblikClient.onSpellMousePress(button);
    }
}
