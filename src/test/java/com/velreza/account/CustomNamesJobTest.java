package com.velreza.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.velreza.TestHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Job 45: custom display names. The name-to-id lookup and the profile files are served from
 * {@link TestHost#SERVED}; each test uses its own player names, since found names stay cached for
 * the JVM.
 */
class CustomNamesJobTest {
    @AfterEach
    void tearDown() {
        // The second test turns the tab list on; switching it off here keeps it from being drawn
        // in later tests.
        Minecraft.getInstance().tabListShown = false;
    }

    @Test
    void job45_nameDiscoveredInTextIsLookedUpAndShownAsItsCustomName() throws Exception {
        Minecraft client = TestHost.start();
        // Both names are served before any text mentions them, so the first lookup finds them.
        servePlayer("Orrin_Vale", "\u00a7bThe Navigator");
        servePlayer("Wren_Holt", "\u00a7aThe Cartographer");

        // Nobody of either name is in the world or the tab list: only a chat line names one, with a
        // click on the name that opens their profile.
        client.receiveGameMessage(Component.literal("Wren_Holt is in The Hub")
                .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/viewprofile Wren_Holt"))), false);
        // The chat line is received once and only ticks follow. The action bar line below is
        // instead sent again before every tick while waiting.
        List<String> chat = awaitDrawn(client, texts -> texts.contains("The Cartographer is in The Hub"), () -> { });
        assertTrue(chat.contains("The Cartographer is in The Hub"), chat::toString);

        // The same for the action bar.
        List<String> shown = awaitDrawn(client, texts -> texts.contains("The Navigator is in the Dungeon Hub"),
                () -> client.receiveGameMessage(Component.literal("Orrin_Vale is in the Dungeon Hub"), true));
        assertTrue(shown.contains("The Navigator is in the Dungeon Hub"), shown::toString);
    }

    @Test
    void job45_playerWithServedProfileShowsCustomNameInChatTabListAndCentredTag() throws Exception {
        Minecraft client = TestHost.start();
        // A random id gives a profile file path no earlier run has used, since found names stay
        // cached for the JVM.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Oswin_Tarr");
        serveProfile(profile.id(), "\u00a76\u00a7lCaptain");
        RemotePlayer oswin = new RemotePlayer(client.level, profile);
        oswin.setPos(2, 0, 0);
        client.level.addEntity(oswin);
        client.getConnection().addPlayerInfo(new PlayerInfo(profile));
        // A hologram naming the player: its tag is rewritten only as the font draws it.
        ArmorStand label = new ArmorStand(client.level);
        label.setInvisible(true);
        label.setPos(-3, 2.55, 0);
        label.setCustomName(Component.literal("Spawned by: Oswin_Tarr"));
        client.level.addEntity(label);
        // The rank prefix is a separate, differently styled component. The name to replace sits at
        // the start of the second sibling, with text after it, and the prefix must survive
        // unchanged.
        client.receiveGameMessage(Component.literal("[MVP+] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal("Oswin_Tarr: anyone up for F7?").withStyle(ChatFormatting.WHITE)), false);
        // Set so the tab list entries appear among the drawn GUI texts.
        client.tabListShown = true;

        List<String> shown = awaitDrawn(client, texts -> texts.contains("[MVP+] Captain: anyone up for F7?"), () -> { });
        assertTrue(shown.contains("[MVP+] Captain: anyone up for F7?"), shown::toString);
        // The tab list: the local player's entry and the custom name.
        assertTrue(shown.contains("Captain") && shown.contains("Tester") && !shown.contains("Oswin_Tarr"), shown::toString);

        // The world is drawn first, in entity order. The player's tag is the custom name, gold and
        // bold; each tag is moved from where the real text was centred by half the width change.
        Minecraft.Frame frame = client.renderFrame();
        // Oswin was added to the level before the armor stand, so in entity order his tag comes
        // first.
        Component tag = frame.world().nameTags.getFirst().text();
        assertEquals("Captain", tag.getString());
        // Only the first flat run is checked: it must carry gold and bold from the served "§6§l"
        // codes.
        assertEquals(Style.EMPTY.applyFormat(ChatFormatting.GOLD).applyFormat(ChatFormatting.BOLD), tag.toFlatList().getFirst().getStyle());
        // Font.DRAWN keeps the same entity order: index 0 is the player's tag, index 1 the
        // hologram's.
        assertCentred(client, Font.DRAWN.get(0), "Oswin_Tarr", "Captain");
        assertCentred(client, Font.DRAWN.get(1), "Spawned by: Oswin_Tarr", "Spawned by: Captain");
    }

    @Test
    void job45_localPlayersRemovedProfileRevertsToTheRealName() throws Exception {
        Minecraft client = TestHost.start();
        // A service of its own, so its first tick reads the local profile at once.
        ArowosCustomNameService names = new ArowosCustomNameService();
        UUID local = client.getUser().getProfileId();
        Path profile = serveProfile(local, "\u00a7dThe Archivist");
        try {
            assertEquals("The Archivist", awaitLocalName(client, names, "The Archivist", 5_000));
            // The player removes the name: the file answers 404 at the next refresh, 30 s later.
            Files.delete(profile);
            // Allows for the 30 s refresh plus margin before the name falls back to the real one.
            assertEquals("Tester", awaitLocalName(client, names, "Tester", 40_000));
        } finally {
            // This file belongs to the local player's id, which every test shares, so it is
            // removed even when an assertion fails.
            Files.deleteIfExists(profile);
        }
    }

    @Test
    void legacyNameCodesGiveStyledRuns() {
        // A colour code drops the bold before it, a decoration adds to the colour, §r drops
        // everything, an unknown code vanishes.
        assertEquals(Component.empty()
                        .append(Component.literal("Cap").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                        .append(Component.literal("tain").withStyle(ChatFormatting.RED))
                        .append(Component.literal(" X").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC))
                        .append(Component.literal("Y")),
                MinecraftLegacyNameFormatter.parse("\u00a76\u00a7lCap\u00a7ctain\u00a7o X\u00a7r\u00a7zY"));
        // Codes with only whitespace between them leave no visible text, and the parser then gives
        // null.
        assertNull(MinecraftLegacyNameFormatter.parse("\u00a76\u00a7l \u00a7r"));
    }

    /**
     * Ticks and draws frames until the GUI text drawn passes the check (at most about 5 s), running
     * {@code each} before every tick; gives the last frame's GUI text.
     */
    private static List<String> awaitDrawn(Minecraft client, Predicate<List<String>> done, Runnable each)
            throws InterruptedException {
        List<String> texts = List.of();
        // 100 rounds of about 50 ms is the roughly 5 s limit. The check runs on the previous
        // frame's texts, so the loop always draws at least once. The last texts are returned even
        // on timeout, and the caller's assertion reports them.
        for (int i = 0; i < 100 && !done.test(texts); i++) {
            each.run();
            client.tick();
            Thread.sleep(50);
            texts = client.renderFrame().gui().texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
        }
        return texts;
    }

    /** Ticks the service until the local player's name is drawn as {@code expected}; gives the last. */
    private static String awaitLocalName(Minecraft client, ArowosCustomNameService names, String expected,
            long timeoutMillis) throws InterruptedException {
        String shown = "";
        // The sleep sits in the update clause, so the first tick happens without delay.
        for (long end = System.currentTimeMillis() + timeoutMillis; !shown.equals(expected)
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            names.tick(client);
            // The real name and component are passed in, so without a custom name the result is
            // "Tester" itself.
            shown = names.transform(client.getUser().getProfileId(), "Tester", Component.literal("Tester")).getString();
        }
        return shown;
    }

    private static void assertCentred(Minecraft client, Font.Drawn drawn, String real, String custom) {
        float realWidth = client.font.width(real), customWidth = client.font.width(custom);
        assertEquals(custom, drawn.text());
        // The expected x reduces to -customWidth / 2: with real 60 and custom 40, -30 + 10 = -20.
        // The custom text stays centred where the real text was.
        assertEquals(-realWidth / 2 + (realWidth - customWidth) / 2, drawn.x(), 0.001F, custom);
    }

    /** Mojang's name-to-id answer for a new player of this name, then that player's profile file. */
    private static void servePlayer(String name, String formattedName) throws NoSuchAlgorithmException {
        UUID id = UUID.randomUUID();
        // Ids in the name-to-id answer have no dashes, as in Mojang's API.
        TestHost.serve("minecraft/profile/lookup/name/" + name,
                "{\"id\":\"" + id.toString().replace("-", "") + "\",\"name\":\"" + name + "\"}");
        serveProfile(id, formattedName);
    }

    /** The profile file the name service fetches for this player; gives where it is served from. */
    private static Path serveProfile(UUID id, String formattedName) throws NoSuchAlgorithmException {
        // The file name is the lowercase hex SHA-256 of the prefix plus the dashless id. It must
        // match the path the service requests, or the fetch finds nothing.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(("arowos-custom-name-v1:" + id.toString().replace("-", "")).getBytes(StandardCharsets.UTF_8));
        String path = "names/p/" + HexFormat.of().formatHex(hash) + ".json";
        TestHost.serve(path, "{\"schemaVersion\":2,\"name\":\"" + formattedName + "\"}");
        // Returned so a test can delete the file to simulate a removed name.
        return TestHost.SERVED.resolve(path);
    }
}
