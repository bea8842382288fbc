// Stand-in for Minecraft's RenderPipelines: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The pipelines the mod draws with. */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
    private RenderPipelines() {}
}
