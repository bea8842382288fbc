// Stand-in for Minecraft's Bat: just what the mod and the host call, no game logic.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A bat. */
public class Bat extends Mob {
    public Bat(Level level) { super(EntityType.BAT, level); setSize(0.5F, 0.9F); }
}
