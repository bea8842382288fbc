/*
 * Checks the crypt highlight module on a generated dungeon map. Crypts stored in the config file
 * under a room signature are boxed at their world position after turning by the room's canonical
 * rotation, and their boxes vanish once the blocks are gone. A crypt broken near the player is
 * learned and saved when the tab list's crypt count goes up. The room fingerprint is read through
 * the intelligence service first, because the stored file is keyed by that signature. cryptBoxes
 * picks the module's boxes out of the rendered gizmos by colour.
 */
package com.velreza;

import static com.velreza.DungeonTestMap.A_X;
import static com.velreza.DungeonTestMap.A_Z;
import static com.velreza.DungeonTestMap.B_X;
import static com.velreza.DungeonTestMap.B_Z;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreza.skyblock.dungeon.DungeonIntelligenceService;
import com.velreza.skyblock.dungeon.DungeonRoomSignature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Job 43 (issue 7): crypt boxes from stored crypt shapes, and crypts learned when the count rises. */
class CryptHighlightJobTest {
    private static final BlockState STONE = Blocks.STONE.defaultBlockState(), AIR = Blocks.AIR.defaultBlockState();

    @AfterEach
    void disable() {
        // The test switches the module on partway through; it is switched off again after each
        // test.
        TestHost.module("crypt_highlight", false);
    }

    @Test
    void job43_storedCryptsAreBoxedWhileStandingAndNewCryptsAreLearned() throws IOException {
        Minecraft client = TestHost.start();
        DungeonIntelligenceService intelligence = VelreZaClient.services().dungeonIntelligence();
        DungeonInput.sidebar(client, "F7", 312, 20);
        // The crypt count given to the tab list starts at 0 here and is raised to 1 further down.
        DungeonInput.tab(client, 12, "41.5%", 0, 0);
        DungeonTestMap.standard().hold(client);
        client.player.setPos(B_X, 70, B_Z);
        // With this block on room B's sample grid its canonical frame is a quarter turn from the world's.
        client.level.setBlock(new BlockPos(B_X - 12, 70, B_Z), STONE);
        DungeonRoomSignature.Fingerprint[] fingerprint = new DungeonRoomSignature.Fingerprint[1];
        // The one-slot array lets the lambda keep the last fingerprint read, so its rotation can
        // be checked after polling.
        assertTrue(DungeonInput.tickUntil(client, 3000, () -> !(fingerprint[0] =
                intelligence.roomFingerprint(client, intelligence.currentRoom(client))).signature().isBlank()));
        assertEquals(1, fingerprint[0].canonicalRotation());

        // A crypt stored for this room at canonical (2, 69, 10)-(2, 69, 11), turned: (-10, 2)-(-11, 2).
        Path file = TestHost.CONFIG_DIR.resolve("velreza/crypt-locations.json");
        Files.createDirectories(file.getParent());
        // Writes a file keyed by this room's signature that holds one crypt made of two stone
        // blocks at canonical offsets.
        Files.writeString(file, "{\"schemaVersion\":1,\"rooms\":{\"" + fingerprint[0].signature() + "\":[{\"blocks\":["
                + "{\"dx\":2,\"y\":69,\"dz\":10,\"block\":\"minecraft:stone\"},{\"dx\":2,\"y\":69,\"dz\":11,\"block\":\"minecraft:stone\"}]}]}}");
        // With rotation 1, a canonical dz becomes a negative world x offset and dx becomes the z
        // offset: (2, 10) lands at (B_X - 10, B_Z + 2).
        List<BlockPos> stored = List.of(new BlockPos(B_X - 10, 69, B_Z + 2), new BlockPos(B_X - 11, 69, B_Z + 2));
        // The blocks are placed before the module is turned on, so its first tick finds the crypt
        // standing.
        stored.forEach(pos -> client.level.setBlock(pos, STONE));
        TestHost.module("crypt_highlight", true);
        client.tick();
        List<GizmoProperties> boxes = cryptBoxes(client);
        // One box covers both blocks: x from B_X - 11 to B_X - 9 spans the two columns, while y 69
        // to 70 and z B_Z + 2 to B_Z + 3 are one block each.
        assertEquals(List.of(new AABB(B_X - 11, 69, B_Z + 2, B_X - 9, 70, B_Z + 3)), boxes.stream().map(g -> g.box).toList());
        assertTrue(boxes.getFirst().alwaysOnTop());
        // Turning the blocks to air removes the box on the next tick, so boxes follow the live
        // blocks and not only the stored entry.
        stored.forEach(pos -> client.level.setBlock(pos, AIR));
        client.tick();
        assertEquals(List.of(), cryptBoxes(client));

        // A crypt is broken near the player and the crypt count goes up: its blocks are learned.
        List<BlockPos> crypt = List.of(new BlockPos(B_X + 3, 71, B_Z - 3), new BlockPos(B_X + 3, 72, B_Z - 3), new BlockPos(B_X + 4, 71, B_Z - 3));
        // The crypt stands for ten ticks and is then removed for ten ticks before the count rises.
        crypt.forEach(pos -> client.level.setBlock(pos, STONE));
        TestHost.ticks(client, 10);
        crypt.forEach(pos -> client.level.setBlock(pos, AIR));
        TestHost.ticks(client, 10);
        // The crypt count goes from 0 to 1.
        DungeonInput.tab(client, 12, "41.5%", 1, 0);
        client.tick();
        assertEquals(List.of("[VelreZa] Crypt location saved to config/velreza/crypt-locations.json"), TestHost.localChat(client));

        // Next visit, with that crypt standing again, it is boxed where it was.
        client.player.setPos(A_X, 70, A_Z);
        client.tick();
        // The crypt blocks are placed back while the player is away in room A.
        crypt.forEach(pos -> client.level.setBlock(pos, STONE));
        client.player.setPos(B_X, 70, B_Z);
        client.tick();
        // The expected box spans x B_X + 3 to B_X + 5, y 71 to 73 and z B_Z - 3 to B_Z - 2, the
        // bounds of all three learned blocks.
        assertEquals(List.of(new AABB(B_X + 3, 71, B_Z - 3, B_X + 5, 73, B_Z - 2)),
                cryptBoxes(client).stream().map(g -> g.box).toList());
    }

    /** The boxes drawn this frame in the crypt module's default colour. */
    private static List<GizmoProperties> cryptBoxes(Minecraft client) {
        // Only gizmos with a box count; lines in the same colour are left out.
        return client.renderFrame().gizmos().stream().filter(g -> g.box != null && g.argb == 0xFFFF5555).toList();
    }
}
