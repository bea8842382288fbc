/*
 * Dungeon floors, each with a master-mode flag and a floor number; UNKNOWN and E both carry number
 * 0, and the F and M floors share numbers 1 to 7.
 */
package com.velreza.skyblock.context;

public enum DungeonFloor {
    UNKNOWN(false, 0),
    E(false, 0),
    F1(false, 1), F2(false, 2), F3(false, 3), F4(false, 4), F5(false, 5), F6(false, 6), F7(false, 7),
    M1(true, 1), M2(true, 2), M3(true, 3), M4(true, 4), M5(true, 5), M6(true, 6), M7(true, 7);

    private final boolean master;
    private final int number;

    DungeonFloor(boolean master, int number) {
        this.master = master;
        this.number = number;
    }

    public boolean master() {
        return master;
    }

    public int number() {
        return number;
    }
}
