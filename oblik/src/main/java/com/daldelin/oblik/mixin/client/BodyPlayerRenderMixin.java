/*
 * Extends the player renderer. At the end of its constructor it adds a BodyLayer and then a
 * BandageLayer. Two head injections cancel first-person arm rendering for amputated arms, and they
 * use require = 0, so a missing target method does not stop loading.
 */
package com.daldelin.oblik.mixin.client;

import com.daldelin.oblik.render.BandageClientState;
import com.daldelin.oblik.render.BandageLayer;
import com.daldelin.oblik.render.BodyLayer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_1007.class, priority = 900)
public abstract class BodyPlayerRenderMixin
        extends class_922<class_742, class_591<class_742>> {

    /**
     * Exists only so the class compiles against its superclass constructor; mixin code is merged
     * into the target class, not instantiated on its own.
     */
    public BodyPlayerRenderMixin(class_5617.class_5618 ctx,
                                  class_591<class_742> model, float shadow) {
        super(ctx, model, shadow);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void onInitAddBodyLayer(CallbackInfo ci) {
        this.method_4046(new BodyLayer(this));
        // Если есть playerAnimator, помечаем слой повязок как не относящийся к верхней
        // части тела; без библиотеки вызов молча пропускается.
        BandageLayer bandageLayer = new BandageLayer(this);
        // Reflection keeps the optional animation library off the compile path. Class.forName
        // fails without the library, and invoke fails if BandageLayer does not implement that
        // interface. Any exception is swallowed, and the layer is still added.
        try {
            Class<?> iface = Class.forName("dev.kosmx.playerAnim.impl.IUpperPartHelper");
            iface.getMethod("setUpperPart", boolean.class).invoke(bandageLayer, false);
        } catch (Exception ignored) {}
        // Added after BodyLayer, so it comes later in this renderer's layer list.
        this.method_4046(bandageLayer);
    }

    /** Не рисует правую руку от первого лица, если она ампутирована. */
    @Inject(method = "renderRightArm", at = @At("HEAD"), cancellable = true, require = 0)
    private void daldelin$hideAmputatedRightArm(class_4587 matrices, class_4597 vcp, int light,
                                               class_742 player, CallbackInfo ci) {
        if (BandageClientState.isAmputated(player.method_5667(), BandageClientState.BodyPart.RIGHT_ARM)) ci.cancel();
    }

    /** Не рисует левую руку от первого лица, если она ампутирована. */
    @Inject(method = "renderLeftArm", at = @At("HEAD"), cancellable = true, require = 0)
    private void daldelin$hideAmputatedLeftArm(class_4587 matrices, class_4597 vcp, int light,
                                              class_742 player, CallbackInfo ci) {
        if (BandageClientState.isAmputated(player.method_5667(), BandageClientState.BodyPart.LEFT_ARM)) ci.cancel();
    }
}
