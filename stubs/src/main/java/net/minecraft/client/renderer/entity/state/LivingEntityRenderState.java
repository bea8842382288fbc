// Stand-in for Minecraft's LivingEntityRenderState: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

/** What one frame draws of a living entity. */
public class LivingEntityRenderState extends EntityRenderState {
    public ItemStack headItem = ItemStack.EMPTY;
}
