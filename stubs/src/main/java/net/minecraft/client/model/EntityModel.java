// Stand-in for Minecraft's EntityModel: just what the mod and the host call, no game logic.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** An entity's model. */
public class EntityModel<S extends EntityRenderState> extends Model<S> {}
