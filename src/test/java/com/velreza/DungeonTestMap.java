package com.velreza;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * The dungeon map of a floor 7 run in hotbar slot 8, drawn as Hypixel draws it (16 px rooms 4 px
 * apart, the grid's first room at pixel 5). Room cell (i, j) has its world centre at
 * (-185 + 32i, -185 + 32j).
 *
 * <p>The default layout: the entrance at (0, 0), a door down (drawn in entrance green; the grid is
 * read from the entrance room's first row, the map's first green run of 16 pixels or more) to room
 * A, a 2x2 normal room on cells (0, 1) to (1, 2) with a door on its right into unmapped space at
 * cell (2, 1), and a door down from A to B, a 1x1 normal room at (0, 3).
 */
final class DungeonTestMap {
    /**
     * Map colour bytes. ENTRANCE matches DungeonMapTopologyTest's entrance colour.
     */
    static final int ENTRANCE = 30, NORMAL = 63, CHECKMARK = 34;
    /** World centre of room A (mean of its four cell centres) and of room B. */
    static final int A_X = -169, A_Z = -137, B_X = -185, B_Z = -89;

    /**
     * Every builder call paints into this one map and returns this.
     */
    final MapItemSavedData data = new MapItemSavedData();

    private DungeonTestMap() {
    }

    static DungeonTestMap standard() {
        return new DungeonTestMap()
                .room(0, 0, 1, 1, ENTRANCE).doorDown(0, 0, ENTRANCE)
                .room(0, 1, 2, 2, NORMAL).doorRight(1, 1, NORMAL)
                .doorDown(0, 2, NORMAL).room(0, 3, 1, 1, NORMAL);
    }

    /** A room covering w x h cells from cell (i, j), its gaps filled so the cells form one room. */
    DungeonTestMap room(int i, int j, int w, int h, int color) {
        // Cells are 20 px apart with 16 px rooms. room(0, 1, 2, 2) paints x 5 to 40 and z 25 to
        // 60, 36 px each way, including the gap between its cells.
        return fill(5 + 20 * i, 5 + 20 * j, 20 * w - 4, 20 * h - 4, color);
    }

    DungeonTestMap doorDown(int i, int j, int color) {
        // The door below cell (i, j) is 5 px wide, centred on the cell's middle column (x 11 to 15
        // for i = 0). It fills the gap rows 21 to 24.
        return fill(11 + 20 * i, 21 + 20 * j, 5, 4, color);
    }

    DungeonTestMap doorRight(int i, int j, int color) {
        // The same door turned, in the gap right of the cell.
        return fill(21 + 20 * i, 11 + 20 * j, 4, 5, color);
    }

    /** The checkmark Hypixel draws in the middle of a cleared cell. */
    DungeonTestMap checkmark(int i, int j) {
        return centre(i, j, CHECKMARK);
    }

    /** The pixel in the middle of cell (i, j), which carries the room's state. */
    DungeonTestMap centre(int i, int j, int color) {
        // 13 + 20i is the cell's middle pixel, since cell 0 spans 5 to 20.
        return fill(13 + 20 * i, 13 + 20 * j, 1, 1, color);
    }

    /** A player marker on cell (i, j)'s centre. */
    DungeonTestMap marker(String key, int i, int j) {
        // Decoration coordinates are half pixels from the map centre 64. Cell (0, 3) gives (13 -
        // 64) * 2 = -102 and (73 - 64) * 2 = 18.
        data.addDecoration(key, new MapDecoration(MapDecorationTypes.PLAYER,
                (byte) ((13 + 20 * i - 64) * 2), (byte) ((13 + 20 * j - 64) * 2), (byte) 0));
        return this;
    }

    private DungeonTestMap fill(int x, int z, int w, int h, int color) {
        for (int dz = 0; dz < h; dz++) for (int dx = 0; dx < w; dx++) data.colors[(z + dz) * 128 + x + dx] = (byte) color;
        return this;
    }

    /** Shows the map in hotbar slot 8, as Hypixel gives it during a run. */
    DungeonTestMap hold(Minecraft client) {
        // The fixed id 1024 means holding another map replaces this one's data, which is how tests
        // change the map mid-run.
        client.level.setMapData(new MapId(1024), data);
        client.player.getInventory().setItem(8, new ItemStack(Items.FILLED_MAP, 1).set(DataComponents.MAP_ID, new MapId(1024)));
        return this;
    }
}
