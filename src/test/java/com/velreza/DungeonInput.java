package com.velreza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.velreza.config.Setting;
import com.velreza.core.modules.ArowosModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** What Hypixel shows during a Catacombs run, fed to the host, and what the player then sees. */
public final class DungeonInput {
    /** Map pixel at the centre of the half-tile (0, 0) room with the 16 px layout of floors 4 to 7. */
    public static final int ROOM_CENTER_PIXEL = 13 * 128 + 13;
    /**
     * Clock state behind the sidebar, kept static across calls. It is redrawn only while
     * client.level is still the world it was set in.
     */
    private static ClientLevel clockLevel;
    private static String clockFloor;
    private static long clockStart;
    private static int clockCleared;

    private DungeonInput() {
    }

    /**
     * The dungeon sidebar: floor, run clock and cleared percentage, as Hypixel writes them. The
     * clock starts at the given elapsed seconds and, like Hypixel's, keeps running: {@link #tickUntil}
     * rewrites it before each tick while the client stays in the same world.
     */
    public static void sidebar(Minecraft client, String floor, int elapsedSeconds, int clearedPercent) {
        clockLevel = client.level;
        clockFloor = floor;
        // Back-dated so the clock reads the given time at once: 312 s shows as 05m 12s. The long
        // factor keeps large inputs from int overflow.
        clockStart = System.currentTimeMillis() - elapsedSeconds * 1000L;
        clockCleared = clearedPercent;
        showSidebar(client);
    }

    private static void showSidebar(Minecraft client) {
        // Whole seconds since the back-dated start, recomputed on every redraw so the clock runs.
        long elapsed = (System.currentTimeMillis() - clockStart) / 1000L;
        TestHost.sidebar(client, "SKYBLOCK",
                "07/14/25 m12AB",
                " ",
                "R Jan 2nd",
                "\u23e3 The Catacombs (" + clockFloor + ")",
                "  ",
                String.format("Time Elapsed: %02dm %02ds", elapsed / 60, elapsed % 60),
                "Cleared: " + clockCleared + "%",
                "   ",
                "www.hypixel.net");
    }

    /** The dungeon tab list: party, then run stats and puzzle rows. */
    public static void tab(Minecraft client, int completedRooms, String secretsPercent, int crypts, int deaths, String... puzzleRows) {
        // The Puzzles count is the number of puzzle rows given, and those rows follow it.
        List<String> lines = new ArrayList<>(List.of(
                "Party (2)",
                "[392] [MVP+] Tester \u2672 (Mage L)",
                "[301] [VIP] Steve (Berserk XXXVII)",
                "Dungeon: Catacombs",
                "Completed Rooms: " + completedRooms,
                "Secrets Found: " + secretsPercent,
                "Crypts: " + crypts,
                "Deaths: (" + deaths + ")",
                "Puzzles: (" + puzzleRows.length + ")"));
        lines.addAll(List.of(puzzleRows));
        TestHost.tabList(client, lines.toArray(String[]::new));
    }

    /** A flawless state on a late floor: every room, secret and crypt, no deaths, puzzles done; a running clock is kept. */
    public static void perfectRun(Minecraft client, String floor) {
        // In the same world and floor, keep the running clock and only raise Cleared to 100.
        // Otherwise start a fresh clock at 312 s.
        if (client.level == clockLevel && floor.equals(clockFloor)) {
            clockCleared = 100;
            showSidebar(client);
        } else {
            sidebar(client, floor, 312, 100);
        }
        tab(client, 30, "100%", 5, 0, "Three Weirdos: [\u2714]", "Ice Path: [\u2714]", "Higher Or Lower: [\u2714]");
    }

    public static void chat(Minecraft client, String text) {
        client.receiveGameMessage(Component.literal(text), false);
    }

    /** Every text drawn in one frame. */
    public static List<String> frameTexts(Minecraft client) {
        List<String> out = new ArrayList<>();
        // Each call renders a new frame.
        for (GuiGraphicsExtractor.Text text : client.renderFrame().gui().texts()) out.add(text.text());
        return out;
    }

    /** Ticks the client (50 ms apart) until the condition holds; false after the timeout. */
    public static boolean tickUntil(Minecraft client, long timeoutMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The clock is redrawn only in the world it was started in, so another world never
            // gets this run's sidebar.
            if (client.level == clockLevel) showSidebar(client);
            client.tick();
            // The condition is checked before the deadline, so one met on the last tick still
            // counts. A timed-out wait can run up to one tick and 50 ms past the limit.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            sleep(50);
        }
    }

    /** The party chat commands ("pc ...") the client has sent on this connection. */
    public static List<String> partyMessages(Minecraft client) {
        List<String> out = new ArrayList<>();
        // Copied under the list's lock so the result is a snapshot. The 3-character "pc " prefix
        // is cut off.
        synchronized (client.getConnection().sentCommands) {
            for (String command : client.getConnection().sentCommands) if (command.startsWith("pc ")) out.add(command.substring(3));
        }
        return out;
    }

    /** Waits (ticking) until the file holds the text, then gives the file's text; fails after 10 s. */
    public static String awaitFile(Minecraft client, Path file, String contains) {
        // A missing or unreadable file reads as empty, so the wait simply goes on. The file is
        // read again for the result.
        assertTrue(tickUntil(client, 10_000, () -> read(file).contains(contains)), () -> file + " never held " + contains);
        return read(file);
    }

    /**
     * Puts a dungeon map in hotbar slot 9 holding one normal room on half-tile (0, 0), world centre
     * (-185, -185), and stands the player in it. Returns the map so a test can recolour it.
     */
    public static MapItemSavedData holdMapWithOneRoom(Minecraft client) {
        MapItemSavedData data = new MapItemSavedData();
        // Pixels 5 to 20 on both axes make one 16 px room in the first cell, in colour 63 like
        // DungeonTestMap.NORMAL.
        for (int z = 5; z <= 20; z++) for (int x = 5; x <= 20; x++) data.colors[z * 128 + x] = (byte) 63;
        // Same id and slot as DungeonTestMap.hold, so whichever is called last is the map shown.
        MapId id = new MapId(1024);
        client.level.setMapData(id, data);
        client.player.getInventory().setItem(8, new ItemStack(Items.FILLED_MAP, 1).set(DataComponents.MAP_ID, id));
        // Half a block off the room's world centre (-185, -185), still inside the room.
        client.player.setPos(-185.5, 70.0, -185.5);
        return data;
    }

    /** Sets a module's setting by key, as its settings panel would. */
    @SuppressWarnings("unchecked")
    public static void setting(String moduleId, String key, Object value) {
        // Throws when no module has this id.
        ArowosModule module = VelreZaClient.services().modules().byId(moduleId).orElseThrow();
        // The value must already be of the setting's type, because the cast does not check it.
        for (Setting<?> setting : module.settings()) {
            if (setting.key().equals(key)) {
                ((Setting<Object>) setting).set(value);
                return;
            }
        }
        throw new IllegalArgumentException(moduleId + " has no setting " + key);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    private static String read(Path file) {
        try {
            // A missing or unreadable file gives an empty string and never throws.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            return "";
        }
    }
}
