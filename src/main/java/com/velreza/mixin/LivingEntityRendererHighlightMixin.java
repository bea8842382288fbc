package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each living entity's freshly extracted render state to the highlight service, which
 * attaches the tint request the overlay layer and the head layer read later in the frame.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererHighlightMixin {
    /**
     * Runs at TAIL, after the shadow and outline are set, because capture overwrites both for a
     * highlighted entity.
     */
    @Inject(
            method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL")
    )
    private void velreza$captureHighlight(
            LivingEntity entity,
            LivingEntityRenderState state,
            float partialTick,
            CallbackInfo ci
    ) {
        // The entity is passed along with its state, so the highlight decision is made here from
        // the live entity. The layers later only read what capture left on the state.
        VelreZaClient.services().highlights().capture(entity, state);
    }
}
