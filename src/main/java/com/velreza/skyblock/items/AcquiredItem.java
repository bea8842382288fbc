package com.velreza.skyblock.items;

import net.minecraft.world.item.ItemStack;

/**
 * An item gained in the player's inventory, with its fingerprint and the time the gain was seen.
 */
public record AcquiredItem(ItemStack stack, String fingerprint, long atMillis) {
}
