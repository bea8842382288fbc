// Stand-in for the game's start (Minecraft and Fabric Loader): the host's part only, no game logic.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * The start: calls each mod's client entrypoint (as Fabric Loader does), joins the server given by
 * --server, then reads lines. A line starting with / is typed in chat; any other line arrives from
 * the server as a game message. Each line is followed by a tick and a frame; the local chat lines,
 * opened links, commands sent to the server and screen changes that result are printed.
 * Options: --server ADDRESS (default mc.hypixel.net), --username NAME, --config DIR.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        String server = "mc.hypixel.net", username = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--server" -> server = args[i + 1];
                case "--username" -> username = args[i + 1];
                case "--config" -> System.setProperty(FabricLoader.CONFIG_DIR_PROPERTY, args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Minecraft client = Minecraft.getInstance();
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
        client.join(server, username);
        client.tick();
        client.renderFrame();
        int chatSeen = client.gui.getChat().lines().size(), linksSeen = 0, commandsSeen = 0;
        Object screen = client.screen;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Unlike the game's own loop, each input line drives one tick and one frame.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (line.startsWith("/")) client.typeChat(line);
            else client.receiveGameMessage(Component.literal(line), false);
            client.tick();
            client.renderFrame();
            List<ChatComponent.Line> chat = client.gui.getChat().lines();
            for (ChatComponent.Line shown : chat.subList(Math.min(chatSeen, chat.size()), chat.size())) {
                if (shown.local()) System.out.println("[chat] " + shown.message().getString());
            }
            chatSeen = chat.size();
            List<java.net.URI> links = List.copyOf(Util.getPlatform().openedLinks);
            for (java.net.URI link : links.subList(linksSeen, links.size())) System.out.println("[link] " + link);
            linksSeen = links.size();
            if (client.getConnection() != null) {
                List<String> sent = List.copyOf(client.getConnection().sentCommands);
                for (String command : sent.subList(Math.min(commandsSeen, sent.size()), sent.size())) System.out.println("[server] /" + command);
                commandsSeen = sent.size();
            }
            if (client.screen != screen) {
                screen = client.screen;
                System.out.println("[screen] " + (screen == null ? "closed" : screen.getClass().getSimpleName()));
            }
            System.out.flush();
        }
        client.disconnect();
        System.exit(0);
    }
}
