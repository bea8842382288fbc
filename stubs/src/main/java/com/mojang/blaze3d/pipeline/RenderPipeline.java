// Stand-in for Minecraft's RenderPipeline: just what the mod and the host call, no game logic.
package com.mojang.blaze3d.pipeline;

/** A named GPU pipeline. */
public record RenderPipeline(String name) {}
