package com.velreza.mixin;

import com.velreza.VelreZaClient;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports every attack the local player makes, before it is sent, as a hint for the slayer boss
 * tracker. The attack itself goes ahead unchanged.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeAttackMixin {
    @Inject(method = "attack", at = @At("HEAD"))
    private void velreza$reportAttack(Player player, Entity target, CallbackInfo ci) {
        // Runs at HEAD, before the attack is sent. Only the target is reported; the attacking
        // player argument is not used.
        VelreZaClient.services().onPlayerAttack(target);
    }
}
