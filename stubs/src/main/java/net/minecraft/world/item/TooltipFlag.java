// Stand-in for Minecraft's TooltipFlag: just what the mod and the host call, no game logic.
package net.minecraft.world.item;

/** Whether advanced tooltips are shown. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    boolean isAdvanced();
}
