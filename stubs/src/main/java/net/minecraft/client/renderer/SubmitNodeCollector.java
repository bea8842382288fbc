// Stand-in for Minecraft's SubmitNodeCollector: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer;

/** Takes what a frame draws. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    OrderedSubmitNodeCollector order(int order);
}
