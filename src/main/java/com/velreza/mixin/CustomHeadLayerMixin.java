/*
 * Cancels the custom head layer for an entity whose highlight request asks for a solid fill with a
 * non-zero alpha, so worn head items are not drawn over the flat highlight. The highlight is
 * looked up from the entity's render state through the client services before any head rendering
 * happens.
 */
package com.velreza.mixin;

import com.velreza.VelreZaClient;
import com.velreza.rendering.HighlightRequest;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CustomHeadLayer.class)
public abstract class CustomHeadLayerMixin {
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void velreza$suppressHeadOverSolidHighlight(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int packedLight,
            LivingEntityRenderState state,
            float yRot,
            float xRot,
            CallbackInfo ci
    ) {
        // A null result means the entity has no highlight, so the head layer renders unchanged.
        HighlightRequest highlight = VelreZaClient.services().highlights().highlightFor(state);
        if (highlight == null || !highlight.solidFill()) {
            return;
        }
        // Only the top byte (alpha) of the ARGB model color is tested; a fully transparent solid
        // fill such as 0x00FF5A5A leaves the head layer rendering.
        if ((highlight.modelArgb() & 0xff000000) != 0) {
            ci.cancel();
        }
    }
}
