// Stand-in for Minecraft's LivingEntity: just what the mod and the host call, no game logic.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A mob or player, with health and a held item. */
public abstract class LivingEntity extends Entity {
    private float health = 20, maxHealth = 20;
    private ItemStack mainHand = ItemStack.EMPTY;
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
    /**
     * Not clamped to 0..max, unlike Minecraft's setHealth.
     */
    public float getHealth() { return health; } public void setHealth(float value) { health = value; }
    public float getMaxHealth() { return maxHealth; } public void setMaxHealth(float value) { maxHealth = value; }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }
    public ItemStack getMainHandItem() { return mainHand; } public void setMainHandItem(ItemStack stack) { mainHand = stack; }
}
