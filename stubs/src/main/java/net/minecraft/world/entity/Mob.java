// Stand-in for Minecraft's Mob: just what the mod and the host call, no game logic.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Any plain mob the host spawns (zombie, skeleton, ...). */
public class Mob extends LivingEntity {
    public Mob(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
}
