// Stand-in for Minecraft's TextureAtlasSprite: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.texture;

/** A sprite in an atlas. */
public class TextureAtlasSprite {}
