// Stand-in for Minecraft's ArmorStand: just what the mod and the host call, no game logic.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An armor stand, which Hypixel uses for floating labels. */
public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level) { super(EntityType.ARMOR_STAND, level); setSize(0.5F, 1.975F); }
}
