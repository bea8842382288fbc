// Stand-in for Minecraft's MapItemSavedData: just what the mod and the host call, no game logic.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map's 128x128 colours (row-major) and its markers. */
public class MapItemSavedData {
    public byte[] colors = new byte[128 * 128];
    private final Map<String, MapDecoration> decorations = new LinkedHashMap<>();
    /** The host's part: a marker as the server sends it. */
    public void addDecoration(String key, MapDecoration decoration) { decorations.put(key, decoration); }
}
