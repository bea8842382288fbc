// Stand-in for Minecraft's GizmoProperties: just what the mod and the host call, no game logic.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** One collected gizmo: a box or a line, its colour and width, and whether it shows through walls. */
public final class GizmoProperties {
    public final AABB box;
    public final Vec3 from, to;
    public final int argb;
    public final float width;
    private boolean alwaysOnTop;
    GizmoProperties(AABB box, Vec3 from, Vec3 to, int argb, float width) { this.box = box; this.from = from; this.to = to; this.argb = argb; this.width = width; }
    public GizmoProperties setAlwaysOnTop() { alwaysOnTop = true; return this; }
    public boolean alwaysOnTop() { return alwaysOnTop; }
}
