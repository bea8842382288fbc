// Stand-in for Minecraft's WitherBoss: just what the mod and the host call, no game logic.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A wither (the dungeon's boss-fight withers). */
public class WitherBoss extends Mob {
    public WitherBoss(Level level) { super(EntityType.WITHER, level); setSize(0.9F, 3.5F); }
}
