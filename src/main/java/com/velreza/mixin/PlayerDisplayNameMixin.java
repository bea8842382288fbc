package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows each player's display name to the custom name service so it can look the player up. The
 * returned name is left as it is; the font hooks do the rewriting when it is drawn.
 */
@Mixin(Player.class)
public abstract class PlayerDisplayNameMixin {
    @Inject(method = "getDisplayName", at = @At("RETURN"))
    private void velreza$primeDisplayName(CallbackInfoReturnable<Component> cir) {
        // The cast through Object is the usual mixin form, since this class is not a Player to the
        // Java compiler. The return value is only read, never replaced.
        VelreZaClient.services().primePlayerEntityName((Player) (Object) this, cir.getReturnValue());
    }
}
