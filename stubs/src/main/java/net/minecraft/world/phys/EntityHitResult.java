// Stand-in for Minecraft's EntityHitResult: just what the mod and the host call, no game logic.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** The crosshair on an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;
    public EntityHitResult(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
