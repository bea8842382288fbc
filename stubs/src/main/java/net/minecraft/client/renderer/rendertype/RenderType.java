// Stand-in for Minecraft's RenderType: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How a model is drawn: a kind and a texture. */
public record RenderType(String name, Identifier texture) {}
