/*
 * Types the mod's chat commands into the test client as a player would, then checks the screens
 * opened, the links handed to the platform, local chat replies and saved config files. Every test
 * runs both the /velreza spelling and the /aa alias, so a change to either is caught. The tests
 * share one host, and disableModules switches off the only module a test enables. lastLocalLine
 * and assertRed read the newest chat line to check that error replies are coloured red.
 */
package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.velreza.gui.ArowosConfigScreen;
import com.velreza.gui.HudEditorScreen;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Jobs 3-7: the /velreza (and /aa) commands, typed in chat as a player does. */
class CommandsJobTest {
    /**
     * The find test turns item_last_seen on; switching it off after each test keeps later tests
     * from tracking items.
     */
    @AfterEach
    void disableModules() {
        TestHost.module("item_last_seen", false);
    }

    @Test
    void job03_velrezaOpensConfigScreenAndHudEditorOnNextTick() {
        Minecraft client = TestHost.start();
        client.typeChat("/velreza");
        assertNull(client.screen, "opened only on the next tick, after chat closes");
        client.tick();
        assertInstanceOf(ArowosConfigScreen.class, client.screen);

        client.setScreen(null);
        client.typeChat("/aa hud");
        client.tick();
        assertInstanceOf(HudEditorScreen.class, client.screen);
        // Escape closes the editor, and because it has no parent the screen becomes null instead
        // of returning to the config screen.
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.screen, "the HUD editor opened by command has no parent screen");
    }

    @Test
    void job04_linkOpensTheLinkPageForTheSignedInUser() {
        Minecraft client = TestHost.start();
        client.typeChat("/velreza link");
        // Copies the platform's record of opened links before later steps clear it.
        List<URI> links = List.copyOf(Util.getPlatform().openedLinks);
        assertEquals(1, links.size());
        // The link must carry the signed-in user's profile id and name as query parameters.
        assertTrue(links.get(0).toString().contains("uuid=" + client.getUser().getProfileId()), links.toString());
        assertTrue(links.get(0).toString().contains("name=Tester"), links.toString());
        assertEquals(List.of("[VelreZa] Opened the account link page for Tester in your browser."), TestHost.localChat(client));

        // Resets chat and links so the second run's checks see only its own output.
        client.gui.getChat().clearMessages();
        Util.getPlatform().openedLinks.clear();
        // With no user set, the command must open nothing and answer with a red error line.
        client.setUser(null);
        client.typeChat("/aa link");
        assertEquals(List.of(), Util.getPlatform().openedLinks);
        assertEquals(List.of("[VelreZa] No signed-in Minecraft account to link."), TestHost.localChat(client));
        assertRed(lastLocalLine(client));
    }

    @Test
    void job05_wikiOpensHomeSearchOrHeldItem() {
        Minecraft client = TestHost.start();
        client.typeChat("/velreza wiki");
        client.typeChat("/velreza wiki Hyperion Blade");
        client.typeChat("/aa wiki hand");
        // Only the third command replies in chat: the first two open links silently, and wiki hand
        // with an empty main hand gives this hint.
        assertEquals(List.of("[VelreZa] Hold an item first."), TestHost.localChat(client));
        client.player.setMainHandItem(TestHost.item(Items.DIAMOND_SWORD, "Aspect of the End", "ASPECT_OF_THE_END"));
        client.typeChat("/velreza wiki hand");
        // Three links in order: bare wiki opens the home page; free text is URL-encoded with %20
        // for spaces; hand searches the held item's id with underscores turned into spaces, not
        // its display name.
        assertEquals(List.of(
                URI.create("https://hypixelskyblock.minecraft.wiki/"),
                URI.create("https://hypixelskyblock.minecraft.wiki/w/Special:Search?search=Hyperion%20Blade"),
                URI.create("https://hypixelskyblock.minecraft.wiki/w/Special:Search?search=ASPECT%20OF%20THE%20END")),
                List.copyOf(Util.getPlatform().openedLinks));
    }

    @Test
    void job06_findReportsWhereItemWasSeen() {
        Minecraft client = TestHost.start();
        // Run before the module is on, find replies that the tracker is disabled.
        client.typeChat("/velreza find Giant's Sword");
        TestHost.module("item_last_seen", true);
        client.player.getInventory().setItem(3, TestHost.item(Items.DIAMOND_SWORD, "Giant's Sword", "GIANTS_SWORD"));
        TestHost.ticks(client, 5);
        // A lower-case query still finds Giant's Sword, so matching ignores case; inventory slot 3
        // is reported as hotbar slot 4, counted from one.
        client.typeChat("/velreza find giant's sword");
        // Midas Staff was never placed anywhere, so nothing is found for it.
        client.typeChat("/aa find Midas Staff");
        assertEquals(List.of(
                "[VelreZa] Item Last-Seen Tracker is disabled.",
                "[VelreZa] Found Giant's Sword in Hotbar (slot 4)!",
                "[VelreZa] No tracked location found for Midas Staff."), TestHost.localChat(client));
    }

    @Test
    void job07_assignNamesTheCurrentDungeonRoom() throws Exception {
        Minecraft client = TestHost.start();
        // Outside any mapped dungeon room the command refuses, and the reply is red.
        client.typeChat("/velreza assign Vent Room");
        assertEquals(List.of("[VelreZa] Stand inside a mapped dungeon room first."), TestHost.localChat(client));
        assertRed(lastLocalLine(client));

        // In Catacombs F2 holding the dungeon map: one trap room (18 px, map origin 11,11 on F2),
        // the player standing at its centre, a stone block making the room's fingerprint its own.
        TestHost.sidebar(client, "SKYBLOCK", "The Catacombs (F2)", "Time Elapsed: 01m 05s");
        MapItemSavedData map = new MapItemSavedData();
        // Fills map pixels 11 to 28 on both axes (an 18-pixel square from the F2 map origin) with
        // one colour value; index z * 128 + x walks the map's 128-pixel-wide rows.
        for (int z = 11; z < 29; z++) for (int x = 11; x < 29; x++) map.colors[z * 128 + x] = 62;
        client.level.setMapData(new MapId(7), map);
        // Puts a filled map with id 7, whose data was just registered, into inventory slot 8.
        client.player.getInventory().setItem(8, new ItemStack(Items.FILLED_MAP, 1).set(DataComponents.MAP_ID, new MapId(7)));
        client.level.setBlock(new BlockPos(-181, 72, -193), Blocks.STONE.defaultBlockState());
        client.player.setPos(-185, 70, -185);
        TestHost.ticks(client, 2);
        client.gui.getChat().clearMessages();
        client.typeChat("/velreza assign Vent Room");
        // Right after entering, the room has no fingerprint yet, so assign refuses.
        assertEquals(List.of("[VelreZa] Could not fingerprint the current room yet."), TestHost.localChat(client));

        // The room is fingerprinted over a few ticks after a short grace period.
        DungeonIntelligenceService rooms = VelreZaClient.services().dungeonIntelligence();
        // Polls for up to 10 s until the current room's signature is no longer blank.
        assertTrue(DungeonInput.tickUntil(client, 10_000, () -> !rooms.roomSignature(client, rooms.currentRoom(client)).isBlank()), "room never fingerprinted");
        client.gui.getChat().clearMessages();
        // Extra and trailing spaces are collapsed, so both the reply and the saved file use the
        // name Vent Room.
        client.typeChat("/aa assign   Vent   Room ");
        String shown = TestHost.localChat(client).get(0);
        assertTrue(shown.startsWith("[VelreZa] Assigned room Vent Room  •  "), shown);
        assertTrue(shown.endsWith("  •  Saved to config/velreza/room-names.json"), shown);
        // The file sits under the test host's config directory; the check only looks for the
        // quoted room name inside it.
        Path file = TestHost.CONFIG_DIR.resolve("velreza/room-names.json");
        assertTrue(Files.readString(file).contains("\"Vent Room\""), Files.readString(file));
    }

    /**
     * Takes the entry at the end of the chat's line list.
     */
    private static Component lastLocalLine(Minecraft client) {
        List<ChatComponent.Line> lines = client.gui.getChat().lines();
        return lines.get(lines.size() - 1).message();
    }

    private static void assertRed(Component line) {
        // Compares the line's top-level style colour, so red set only on a child component would
        // fail; the line's text is shown on failure.
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.RED), line.getStyle().getColor(), line.getString());
    }
}
