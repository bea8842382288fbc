// Stand-in for Minecraft's PoseStack: just what the mod and the host call, no game logic.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** A stack of model transforms. */
public class PoseStack {
    /**
     * Only one matrix ever exists here, while Minecraft's PoseStack also has pushPose and popPose.
     */
    private final java.util.ArrayDeque<Matrix4f> stack = new java.util.ArrayDeque<>(java.util.List.of(new Matrix4f()));
    public void translate(double x, double y, double z) { stack.peek().translate((float) x, (float) y, (float) z); }
    public Matrix4f pose() { return stack.peek(); }
}
