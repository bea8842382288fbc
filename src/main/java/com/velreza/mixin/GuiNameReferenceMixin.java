/*
 * Hooks the HUD's overlay message, title, subtitle and now-playing setters and passes each
 * incoming Component to primePlayerNameReferences before the vanilla setter uses it. Every hook
 * returns the same message object, so nothing shown on screen is altered here; only the priming
 * side effect runs.
 */
package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Gui.class)
public abstract class GuiNameReferenceMixin {
    /**
     * argsOnly with ordinal 0 selects the first Component parameter, and injecting at HEAD runs
     * the priming before the vanilla method body sees the text.
     */
    @ModifyVariable(method = "setOverlayMessage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component velreza$primeOverlay(Component message) {
        VelreZaClient.services().primePlayerNameReferences(message);
        return message;
    }

    @ModifyVariable(method = "setTitle", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component velreza$primeTitle(Component message) {
        VelreZaClient.services().primePlayerNameReferences(message);
        return message;
    }

    @ModifyVariable(method = "setSubtitle", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component velreza$primeSubtitle(Component message) {
        VelreZaClient.services().primePlayerNameReferences(message);
        return message;
    }

    @ModifyVariable(method = "setNowPlaying", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component velreza$primeNowPlaying(Component message) {
        VelreZaClient.services().primePlayerNameReferences(message);
        return message;
    }
}
