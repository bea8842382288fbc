// Stand-in for Minecraft's MapDecorationTypes: just what the mod and the host call, no game logic.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

/** The map marker kinds: the player's own arrow (FRAME on Hypixel's dungeon map) and others. */
public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> PLAYER = Holder.direct(new MapDecorationType("player"));
    public static final Holder<MapDecorationType> FRAME = Holder.direct(new MapDecorationType("frame"));
    private MapDecorationTypes() {}
}
