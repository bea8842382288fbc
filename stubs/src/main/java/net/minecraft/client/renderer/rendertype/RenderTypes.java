// Stand-in for Minecraft's RenderTypes: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** The render types the mod asks for. */
public final class RenderTypes {
    private RenderTypes() {}
    public static RenderType eyes(Identifier texture) { return new RenderType("eyes", texture); }
    /**
     * The outline flag is ignored here.
     */
    public static RenderType entityTranslucent(Identifier texture, boolean outline) { return new RenderType("entity_translucent", texture); }
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
}
