// Stand-in for Minecraft's GizmoStyle: just what the mod and the host call, no game logic.
package net.minecraft.gizmos;

/** How a gizmo's outline is drawn. */
public record GizmoStyle(int strokeArgb, float strokeWidth) {
    public static GizmoStyle stroke(int argb, float width) { return new GizmoStyle(argb, width); }
}
