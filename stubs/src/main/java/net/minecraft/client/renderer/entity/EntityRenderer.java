// Stand-in for Minecraft's EntityRenderer: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Turns an entity into a render state each frame. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius = 0.5F;
    public abstract S createRenderState();
    /** Position, shadow and, when shown, the name tag. */
    public void extractRenderState(T entity, S state, float partialTick) {
        // partialTick is ignored here, so positions are not interpolated between ticks as
        // Minecraft does.
        state.x = entity.getX(); state.y = entity.getY(); state.z = entity.getZ();
        state.shadowRadius = shadowRadius;
        state.shadowPieces.clear();
        state.shadowPieces.add(entity.blockPosition());
        state.outlineColor = 0;
        double distance = net.minecraft.client.Minecraft.getInstance().player == null ? 0 : entity.distanceToSqr(net.minecraft.client.Minecraft.getInstance().player);
        state.nameTag = shouldShowName(entity, distance) ? getNameTag(entity) : null;
        state.nameTagAttachment = state.nameTag == null ? null : entity.position().add(0, entity.getBoundingBox().maxY - entity.getY() + 0.5, 0);
    }
    /** Named entities show their name within 64 blocks. */
    protected boolean shouldShowName(T entity, double distanceToCameraSq) { return entity.hasCustomName() && distanceToCameraSq < 4096; }
    protected Component getNameTag(T entity) { return entity.getDisplayName(); }
}
