// Stand-in for Minecraft's EntityRenderState: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** What one frame draws of an entity. */
public class EntityRenderState {
    public double x, y, z;
    public float shadowRadius;
    public final List<Object> shadowPieces = new ArrayList<>();
    public int outlineColor;
    public Component nameTag;
    public Vec3 nameTagAttachment;
}
