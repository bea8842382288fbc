// Stand-in for Minecraft's MapItem: just what the mod and the host call, no game logic.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** The filled map item; map data is kept by the level. */
public class MapItem extends Item {
    public MapItem() { super("Map"); }
    public static MapItemSavedData getSavedData(MapId id, Level level) { return id == null || level == null ? null : level.getMapData(id); }
}
