// Stand-in for Minecraft's Gizmos: just what the mod and the host call, no game logic.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Debug shapes collected for the current frame; the host clears and reads them. */
public final class Gizmos {
    private static final List<GizmoProperties> COLLECTED = java.util.Collections.synchronizedList(new ArrayList<>());
    private Gizmos() {}
    public static GizmoProperties cuboid(AABB box, GizmoStyle style) { return add(new GizmoProperties(box, null, null, style.strokeArgb(), style.strokeWidth())); }
    public static GizmoProperties line(Vec3 from, Vec3 to, int argb, float width) { return add(new GizmoProperties(null, from, to, argb, width)); }
    private static GizmoProperties add(GizmoProperties gizmo) { COLLECTED.add(gizmo); return gizmo; }
    /** The host's part: the gizmos of the last frame. */
    public static List<GizmoProperties> collected() { synchronized (COLLECTED) { return List.copyOf(COLLECTED); } }
    public static void clear() { COLLECTED.clear(); }
}
