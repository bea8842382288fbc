// Stand-in for Minecraft's Camera: just what the mod and the host call, no game logic.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the world is seen from. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    public Vec3 position() { return position; }
    public void setPosition(Vec3 position) { this.position = position; }
}
