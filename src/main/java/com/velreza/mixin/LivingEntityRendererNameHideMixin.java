package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers false from shouldShowName for entities a name hider claims, so the renderer never
 * builds their name tag.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererNameHideMixin {
    /**
     * Only ever hides: an entity no hider claims keeps the renderer's own answer.
     */
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z", at = @At("HEAD"), cancellable = true)
    private void velreza$hideClaimedName(
            LivingEntity entity,
            double distanceToCameraSq,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Checked at HEAD, before the renderer's own distance and visibility rules run. When
        // nothing claims the entity, the original method runs untouched.
        if (VelreZaClient.services().highlights().shouldHideName(entity)) {
            // On this cancellable inject, setting the return value also skips the rest of the
            // original method.
            cir.setReturnValue(false);
        }
    }
}
