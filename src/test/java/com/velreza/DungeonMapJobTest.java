/*
 * Checks room identification from start to finish, and separately checks the map parser and the
 * room-name store. The first test holds the standard map, adds a block that makes the room
 * distinct, and follows the drawn text from identifying, to unknown, to a name guessed from the
 * action bar's secret count, and then to a name the user assigned. The parser test builds map
 * pixels directly and checks rooms, states, adjacency and door types. The store test edits the
 * shared room-names file in the test config directory and writes its valid content back at the
 * end.
 */
package com.velreza;

import static com.velreza.DungeonTestMap.A_X;
import static com.velreza.DungeonTestMap.A_Z;
import static com.velreza.DungeonInput.frameTexts;
import static com.velreza.DungeonInput.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velreza.skyblock.dungeon.DungeonRoomNameStore;
import com.velreza.skyblock.dungeonmap.DungeonMapTopology;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;

/** Job 41: the dungeon map is read into rooms, the current room fingerprinted and named. */
class DungeonMapJobTest {
    @AfterEach
    void disable() {
        // Runs after each test even on failure, since the client and module switches are shared.
        TestHost.module("dungeon_floor", false);
    }

    @Test
    void job41_currentRoomIsIdentifiedFromMapFingerprintAndNames() {
        Minecraft client = TestHost.start();
        TestHost.module("dungeon_floor", true);
        DungeonInput.sidebar(client, "F7", 312, 20);
        DungeonTestMap.standard().hold(client);
        // A block on the fingerprint's sample grid makes this room unlike other tests' rooms.
        client.level.setBlock(new BlockPos(A_X + 12, 68, A_Z), Blocks.register("sea_lantern").defaultBlockState());
        // Stands the player inside room A, which covers cells (0, 1) to (1, 2).
        client.player.setPos(A_X + 3, 70, A_Z - 5);

        client.tick();
        assertTrue(frameTexts(client).contains("Identifying Room"));
        // Within 3 s of ticking, the fingerprint must be taken and match no known room.
        assertTrue(tickUntil(client, 3000, () -> frameTexts(client).contains("Unknown Room")));
        // The action bar gives the room's secret total; a 2x2 room with 8 secrets is Cathedral.
        client.receiveGameMessage(Component.literal("1200/1200\u2764     0/8 Secrets"), true);
        client.tick();
        assertTrue(frameTexts(client).contains("Cathedral"), () -> frameTexts(client).toString());

        // A name the player assigned (kept in the user table) wins over the built-in guess.
        client.typeChat("/velreza assign Big   Hall");
        client.tick();
        assertTrue(frameTexts(client).contains("Big Hall"), () -> frameTexts(client).toString());
    }

    @Test
    void mapParserKeepsDoorLinkedRoomsApartAndReadsRoomAndDoorStates() {
        // Adds a cleared 1x1 room at cell (2, 1) behind A's right door, a door down from it in
        // colour 119, and cell (2, 2) in colour 66 with centre pixel 18, then parses for floor 7.
        DungeonMapTopology.Snapshot map = DungeonMapTopology.parse(DungeonTestMap.standard()
                .room(2, 1, 1, 1, DungeonTestMap.NORMAL).checkmark(2, 1)
                .doorDown(2, 1, 119).room(2, 2, 1, 1, 66).centre(2, 2, 18).data.colors, 7);
        // Rooms are looked up by world point: cell (2, 1) is at (-185 + 64, -185 + 32) = (-121,
        // -153), and cell (2, 2) is at (-121, -121).
        DungeonMapTopology.Room a = map.roomAtWorld(A_X, A_Z);
        DungeonMapTopology.Room c = map.roomAtWorld(-121, -153);
        DungeonMapTopology.Room puzzle = map.roomAtWorld(-121, -121);
        // Entrance, A, B and the two added rooms make five; the door between c and the puzzle does
        // not merge them.
        assertEquals(5, map.rooms().size());
        assertEquals(8, a.nodes().size());
        assertEquals(DungeonMapTopology.RoomType.NORMAL, c.type());
        assertEquals(DungeonMapTopology.RoomState.CLEARED, c.state());
        assertEquals(DungeonMapTopology.RoomType.PUZZLE, puzzle.type());
        assertEquals(DungeonMapTopology.RoomState.FAILED, puzzle.state());
        // c borders A through A's right door and the puzzle through the new door, in that order.
        assertEquals(List.of(a, puzzle), map.adjacentRooms(c));
        // With A's right door now leading to a mapped room, no door opens onto unmapped space.
        assertTrue(map.frontierDoors().isEmpty());
        // The door drawn in 119 reads as a wither door, with c as roomA and the puzzle as roomB.
        DungeonMapTopology.Door wither = map.doors().stream().filter(door -> door.type() == DungeonMapTopology.DoorType.WITHER).findFirst().orElseThrow();
        assertEquals(c.id(), wither.roomA());
        assertEquals(puzzle.id(), wither.roomB());
    }

    @Test
    void userRoomNamesFileIsReadWithNamesCleaned() throws IOException {
        Path file = TestHost.CONFIG_DIR.resolve("velreza/room-names.json");
        Files.createDirectories(file.getParent());
        // The file may already hold other entries, so it is read and extended rather than
        // replaced.
        JsonObject root = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        if (!root.has("assignments")) root.add("assignments", new JsonObject());
        root.getAsJsonObject("assignments").addProperty("test-signature-named", "  Old   Trap ");
        // A non-string value checks that a malformed entry gives an empty name rather than an
        // error.
        root.getAsJsonObject("assignments").add("test-signature-broken", new JsonObject());
        Files.writeString(file, root.toString());

        DungeonRoomNameStore store = new DungeonRoomNameStore();
        // Surrounding spaces are trimmed and inner runs collapsed.
        assertEquals("Old Trap", store.name("test-signature-named"));
        assertEquals("", store.name("test-signature-broken"));

        // A file that no longer parses is not saved over: a new name is refused and the file kept.
        String edited = root.toString().substring(0, root.toString().length() - 1);
        Files.writeString(file, edited);
        assertFalse(new DungeonRoomNameStore().assign("test-signature-new", "New Trap"));
        assertEquals(edited, Files.readString(file));
        // Writes the valid table back so later tests and runs read a parseable file.
        Files.writeString(file, root.toString());
    }
}
