package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velreza.skyblock.dungeonmap.DungeonMapTopology;
import com.velreza.skyblock.dungeonmap.DungeonMapTopology.Layout;

import org.junit.jupiter.api.Test;

/** The map grid is read from the entrance room, even when a door of its colour leaves its side. */
class DungeonMapTopologyTest {
    /**
     * Same entrance colour as DungeonTestMap.ENTRANCE.
     */
    private static final byte ENTRANCE = 30;

    /**
     * Corners are first + (size + 4) * cell. On floor 2 that is 11 + 22 = 33 and 11 + 44 = 55; on
     * floor 5 it is 5 + 40 = 45 and 5 + 60 = 65.
     */
    @Test
    void calibrateReadsEntranceRoomNotTheRowThroughItsSideDoor() {
        // Floor 2: 18 px rooms from (11, 11); entrance in cell (1, 2) with a door on its right.
        assertEquals(new Layout(18, 11, 11), DungeonMapTopology.calibrate(entrance(33, 55, 18, false), 2));
        // Floor 5: 16 px rooms from (5, 5); entrance in cell (2, 3) with a door on its left.
        assertEquals(new Layout(16, 5, 5), DungeonMapTopology.calibrate(entrance(45, 65, 16, true), 5));
    }

    /** A map with only the entrance room and a 4x4 entrance-coloured door across the gap on one side. */
    private static byte[] entrance(int cornerX, int cornerZ, int size, boolean doorLeft) {
        byte[] colors = new byte[128 * 128];
        fill(colors, cornerX, cornerZ, size, size);
        // The door's 4 rows carry the colour past the room. On floor 2 such a row runs 33 + 18 +
        // 4, 22 px instead of 18.
        fill(colors, doorLeft ? cornerX - 4 : cornerX + size, cornerZ + size / 2 - 2, 4, 4);
        return colors;
    }

    private static void fill(byte[] colors, int x, int z, int w, int h) {
        for (int dz = 0; dz < h; dz++) for (int dx = 0; dx < w; dx++) colors[(z + dz) * 128 + x + dx] = ENTRANCE;
    }
}
