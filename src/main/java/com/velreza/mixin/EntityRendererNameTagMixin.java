package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the name tag a living entity would show with the mod's version of it. A null result
 * leaves the entity without a name tag for the frame.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererNameTagMixin {
    /**
     * Other entities, such as dropped items, keep their tag untouched.
     */
    @Inject(
            method = "getNameTag(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/network/chat/Component;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void velreza$transformNameTag(Entity entity, CallbackInfoReturnable<Component> cir) {
        // Only living entities are handed on, so the service's parameter is never another kind of
        // entity.
        if (entity instanceof LivingEntity living) {
            // Runs at RETURN, so the service gets the renderer's own tag, which may be null. Its
            // result, null included, replaces that tag.
            cir.setReturnValue(VelreZaClient.services().transformEntityNameTag(living, cir.getReturnValue()));
        }
    }
}
