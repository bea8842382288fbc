/*
 * Mixin accessor that exposes the container screen's private hoveredSlot field, so callers can
 * read which slot is under the cursor.
 */
package com.velreza.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("hoveredSlot")
    Slot velreza$getHoveredSlot();
}
