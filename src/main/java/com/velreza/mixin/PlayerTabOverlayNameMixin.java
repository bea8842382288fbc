package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows each tab list entry's name to the custom name service so it can look the player up. The
 * returned name is left as it is; the font hooks do the rewriting when it is drawn.
 */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayNameMixin {
    @Inject(method = "getNameForDisplay", at = @At("RETURN"))
    private void velreza$primeTabName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        // The returned name is only observed, never replaced, so the tab list shows whatever the
        // font hooks make of it.
        VelreZaClient.services().primePlayerListName(info, cir.getReturnValue());
    }
}
