package com.velreza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import com.velreza.account.AccountEndpoints;
import com.velreza.core.modules.ArowosModule;
import com.velreza.skyblock.context.MayorService;
import com.velreza.skyblock.pricing.SkyCoflPriceService;
import com.velreza.standin.FileServer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Starts the mod once per test JVM the way the stand-in host does (client entrypoints from
 * fabric.mod.json, mixins applied by the loader), joined to a Hypixel address, and feeds it what a
 * server would send.
 */
public final class TestHost {
    /**
     * A temp folder the mod's config is written under, via FabricLoader.CONFIG_DIR_PROPERTY.
     */
    public static final Path CONFIG_DIR;
    /**
     * The folder the stand-in server serves for the whole JVM: every base address the mod fetches
     * from points at it, so a test writes the documents it needs here by request path.
     */
    public static final Path SERVED;
    /**
     * Guarded by the synchronized start(), so the entrypoints run once per JVM.
     */
    private static boolean started;

    static {
        try {
            CONFIG_DIR = Files.createTempDirectory("velreza-test-config");
            SERVED = Files.createTempDirectory("velreza-test-served");
            // Port 0 lets the system pick a free port.
            String base = FileServer.start(SERVED, 0).baseUrl();
            // These are set in the static initializer, so they are in place before start() first
            // runs the entrypoints.
            for (String property : List.of(SkyCoflPriceService.API_BASE_PROPERTY, "velreza.minecraftServicesBase",
                    "velreza.mojangApiBase", AccountEndpoints.DATA_BASE_PROPERTY, MayorService.API_BASE_PROPERTY)) {
                System.setProperty(property, base);
            }
        } catch (IOException e) {
            // A failed setup fails class initialization. Later uses of TestHost then get
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty(FabricLoader.CONFIG_DIR_PROPERTY, CONFIG_DIR.toString());
    }

    private TestHost() {
    }

    /** Starts the mod once, then gives a fresh connection to mc.hypixel.net with clean records. */
    public static synchronized Minecraft start() {
        Minecraft client = Minecraft.getInstance();
        // Only the first call runs the entrypoints. Later calls only reconnect.
        if (!started) {
            started = true;
            for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                mod.onInitializeClient();
            }
        }
        // A disconnect then a fresh join gives each test a new connection and player.
        client.disconnect();
        client.join("mc.hypixel.net", "Tester");
        // The server reports a real ping, so the Performance HUD never probes the address itself.
        client.getConnection().getPlayerInfo(client.player.getUUID()).setLatency(20);
        client.gui.getChat().clearMessages();
        // Cleared so tests can compare the exact list of links opened.
        Util.getPlatform().openedLinks.clear();
        return client;
    }

    /** Turns a module on or off as its config screen row does. */
    @SuppressWarnings("unchecked")
    public static <T extends ArowosModule> T module(String id, boolean enabled) {
        ArowosModule module = VelreZaClient.services().modules().byId(id).orElseThrow();
        module.setEnabled(enabled);
        // Unchecked. A wrong T fails with ClassCastException where the caller assigns the result.
        return (T) module;
    }

    public static void ticks(Minecraft client, int count) {
        for (int i = 0; i < count; i++) client.tick();
    }

    /** The chat lines the client itself showed, as plain text. */
    public static List<String> localChat(Minecraft client) {
        List<String> out = new ArrayList<>();
        for (ChatComponent.Line line : client.gui.getChat().lines()) if (line.local()) out.add(line.message().getString());
        return out;
    }

    /** Shows a sidebar as Hypixel does: one team-prefixed fake entry per line, numbers hidden. */
    public static void sidebar(Minecraft client, String title, String... lines) {
        Scoreboard scoreboard = client.level.getScoreboard();
        Objective objective = new Objective("sidebar", Component.literal(title));
        // BlankFormat hides the score numbers, as Hypixel's sidebar does.
        objective.setNumberFormat(BlankFormat.INSTANCE);
        for (int i = 0; i < lines.length; i++) {
            // A colour code per line, plus one §r for each full 16. i = 17 gives §1§r, so every
            // owner is unique and draws as nothing.
            String owner = "\u00a7" + Integer.toHexString(i % 16) + "\u00a7r".repeat(i / 16);
            PlayerTeam team = new PlayerTeam("team_" + i);
            team.setPlayerPrefix(Component.literal(lines[i]));
            scoreboard.addPlayerToTeam(owner, team);
            // The first line gets the highest score, so it sits at the top of the sidebar.
            scoreboard.setScore(objective, owner, lines.length - i);
        }
        scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
    }

    /** Replaces the tab list with entries showing these lines, in this order. */
    public static void tabList(Minecraft client, String... lines) {
        for (PlayerInfo info : client.getConnection().getOnlinePlayers()) {
            // Keeps the player's own entry, with its latency, and drops every other.
            if (!info.getProfile().id().equals(client.player.getUUID())) client.getConnection().removePlayerInfo(info.getProfile().id());
        }
        for (int i = 0; i < lines.length; i++) {
            PlayerInfo info = new PlayerInfo(new GameProfile(UUID.randomUUID(), "!tab" + i));
            info.setTabListDisplayName(Component.literal(lines[i]));
            // The first line gets the highest order, to keep the given order.
            info.setTabListOrder(lines.length - i);
            client.getConnection().addPlayerInfo(info);
        }
    }

    /** Writes a document the stand-in server then serves at this request path. */
    public static void serve(String path, String body) {
        try {
            Path file = SERVED.resolve(path);
            // Creates nested folders for paths such as api/item/price/X/current.
            Files.createDirectories(file.getParent());
            Files.writeString(file, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A SkyBlock item as Hypixel sends it: custom name and an ExtraAttributes id, with further
     * attributes as key, value pairs (a String or an int).
     */
    public static ItemStack item(Item kind, String name, String id, Object... attributes) {
        CompoundTag extra = new CompoundTag();
        extra.putString("id", id);
        // Takes key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a value
        // neither Integer nor String throws ClassCastException.
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] instanceof Integer value) extra.putInt((String) attributes[i], value);
            else extra.putString((String) attributes[i], (String) attributes[i + 1]);
        }
        CompoundTag root = new CompoundTag();
        // The attributes go under ExtraAttributes inside the item's custom data.
        root.put("ExtraAttributes", extra);
        return new ItemStack(kind, 1).set(DataComponents.CUSTOM_NAME, Component.literal(name)).set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /** Fails unless one of the texts matches the pattern whole. */
    public static void assertMatches(List<String> texts, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // matches() needs the whole text to fit, not just a part.
        assertTrue(texts.stream().anyMatch(text -> pattern.matcher(text).matches()), regex + " not in " + texts);
    }
}
