/*
 * Fabric client entry point that connects game events and chat commands to one shared
 * ArowosServices instance, which does the real work. onInitializeClient initialises the services
 * first, then registers callbacks that pass tooltips, entity render layers, world extraction,
 * chat, sent commands, disconnects, screen setup, key presses and client ticks on to it. The two
 * command trees either set a screen-request flag or call a handler that reports back in local
 * chat. The flags are read and cleared on the end-of-tick callback, which is where screens are
 * actually opened. Handlers return 1 on success and 0 otherwise as the Brigadier result.
 */
package com.velreza;

import com.velreza.core.ArowosServices;
import com.velreza.gui.ArowosConfigScreen;
import com.velreza.gui.HudEditorScreen;
import com.velreza.modules.general.ItemLastSeenTrackerModule;
import com.velreza.rendering.ArowosTintOverlayLayer;
import com.velreza.skyblock.context.ClientChatSender;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;
import com.velreza.skyblock.links.SkyBlockWebLinks;
import com.velreza.skyblock.parsing.SkyBlockItemParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class VelreZaClient implements ClientModInitializer {
    public static final String MOD_ID = "velreza";

    /**
     * Created when the class loads and returned by services(); it is only initialised once
     * onInitializeClient calls init.
     */
    private static final ArowosServices SERVICES = new ArowosServices();
    /**
     * Within this class only openWikiHand uses it, to read the held stack's internal id and
     * display name.
     */
    private static final SkyBlockItemParser ITEM_PARSER = new SkyBlockItemParser();

    /**
     * Set by the command handlers and cleared by the end-tick callback, so a command only records
     * the request and the screen opens on the following tick.
     */
    private static boolean configScreenRequested;
    private static boolean hudEditorRequested;

    public static ArowosServices services() {
        return SERVICES;
    }

    @Override
    public void onInitializeClient() {
        // Runs before any callback below is registered, so none of the lambdas can reach the
        // services before init has finished.
        SERVICES.init();

        // Only the stack and the mutable tooltip list are passed on; the tooltip context and type
        // are ignored.
        ItemTooltipCallback.EVENT.register((stack, context, type, tooltip) ->
                SERVICES.appendPriceTooltip(stack, tooltip));

        // The entity type is not checked, so every living-entity renderer this callback reports
        // gets a tint overlay layer.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, renderer, helper, context) ->
                registerTintOverlay(renderer, helper));

        LevelRenderEvents.END_EXTRACTION.register(context -> SERVICES.collectWorldGizmos(Minecraft.getInstance(), context));
        // The callback returns true whatever the services do, so they observe game messages but
        // never suppress them.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            SERVICES.onGameMessage(message.getString(), overlay);
            // Overlay text is primed by GuiNameReferenceMixin; chat lines are primed here.
            if (!overlay) SERVICES.primePlayerNameReferences(message);
            return true;
        });
        ClientSendMessageEvents.COMMAND.register(SERVICES::onClientCommand);
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> SERVICES.onDisconnect());
        // Fabric keyboard events are bound to one screen instance, so the key-press listener is
        // attached again each time a screen finishes init.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            SERVICES.inventoryRandomImage().onScreenInitialized(client, screen, scaledWidth, scaledHeight);
            ScreenKeyboardEvents.afterKeyPress(screen).register((currentScreen, event) ->
                    SERVICES.onScreenKeyPress(client, currentScreen, event));
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Services tick before any requested screen is opened in the same tick.
            SERVICES.tick(client);
            // Screens requested by commands are opened here on the client tick.
            if (hudEditorRequested) {
                hudEditorRequested = false;
                configScreenRequested = false;
                client.setScreen(new HudEditorScreen(null));
                return;
            }
            if (configScreenRequested) {
                configScreenRequested = false;
                client.setScreen(new ArowosConfigScreen(client.screen));
            }
        });

        // The "velreza" and "aa" trees are built separately but must stay identical; a
        // subcommand added to one and not the other makes the short alias behave differently.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // The greedy string arguments take the rest of the input, spaces included, so room
            // names and item queries can be several words. find and assign have no executes of
            // their own, so they run only with an argument. Typing exactly wiki hand matches the
            // literal node and looks up the held item instead of searching for the word.
            dispatcher.register(ClientCommands.literal("velreza")
                    .executes(context -> requestConfigScreen())
                    .then(ClientCommands.literal("hud")
                            .executes(context -> requestHudEditor()))
                    .then(ClientCommands.literal("link")
                            .executes(context -> linkAccount()))
                    .then(ClientCommands.literal("wiki")
                            .executes(context -> openWikiHome())
                            .then(ClientCommands.literal("hand")
                                    .executes(context -> openWikiHand()))
                            .then(ClientCommands.argument("item", StringArgumentType.greedyString())
                                    .executes(context -> openWikiItem(StringArgumentType.getString(context, "item")))))
                    .then(ClientCommands.literal("find")
                            .then(ClientCommands.argument("item", StringArgumentType.greedyString())
                                    .executes(context -> findItem(StringArgumentType.getString(context, "item")))))
                    .then(ClientCommands.literal("assign")
                            .then(ClientCommands.argument("room_name", StringArgumentType.greedyString())
                                    .executes(context -> assignRoom(StringArgumentType.getString(context, "room_name"))))));
            // Mirror of the velreza tree under the short name aa, calling the same handlers.
            dispatcher.register(ClientCommands.literal("aa")
                    .executes(context -> requestConfigScreen())
                    .then(ClientCommands.literal("hud")
                            .executes(context -> requestHudEditor()))
                    .then(ClientCommands.literal("link")
                            .executes(context -> linkAccount()))
                    .then(ClientCommands.literal("wiki")
                            .executes(context -> openWikiHome())
                            .then(ClientCommands.literal("hand")
                                    .executes(context -> openWikiHand()))
                            .then(ClientCommands.argument("item", StringArgumentType.greedyString())
                                    .executes(context -> openWikiItem(StringArgumentType.getString(context, "item")))))
                    .then(ClientCommands.literal("find")
                            .then(ClientCommands.argument("item", StringArgumentType.greedyString())
                                    .executes(context -> findItem(StringArgumentType.getString(context, "item")))))
                    .then(ClientCommands.literal("assign")
                            .then(ClientCommands.argument("room_name", StringArgumentType.greedyString())
                                    .executes(context -> assignRoom(StringArgumentType.getString(context, "room_name"))))));
        });

        // Each addLast appends after the elements already registered, so the mask pop title added
        // next is drawn over the notifications.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "notifications"),
                (graphics, deltaTracker) -> SERVICES.notifications().render(graphics));
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "mask_pop_title"),
                (graphics, deltaTracker) -> SERVICES.renderMaskPopTitle(graphics));
    }

    /**
     * The callback hands over a renderer with unknown generic parameters, so the raw cast to
     * RenderLayerParent is what lets the overlay layer's constructor accept it; the suppressed
     * warnings come from that cast.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void registerTintOverlay(
            LivingEntityRenderer renderer,
            LivingEntityRenderLayerRegistrationCallback.RegistrationHelper helper) {
        helper.register(new ArowosTintOverlayLayer<>((RenderLayerParent) renderer));
    }

    /**
     * Returns 1 at once even though the screen only opens on the next end-of-tick callback.
     */
    private static int requestConfigScreen() {
        configScreenRequested = true;
        return 1;
    }

    private static int requestHudEditor() {
        hudEditorRequested = true;
        return 1;
    }

    /**
     * Delegates to the services with the current client, and reports success whatever the link
     * attempt does.
     */
    private static int linkAccount() {
        SERVICES.startAccountLink(Minecraft.getInstance());
        return 1;
    }

    private static int openWikiHome() {
        SkyBlockWebLinks.openWikiHome();
        return 1;
    }

    /**
     * Returns 0 in three cases: no player, an empty main hand, or a blank query. Only the empty
     * hand shows a chat message; the other two fail without feedback.
     */
    private static int openWikiHand() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return 0;
        }
        ItemStack stack = client.player.getMainHandItem();
        if (stack == null || stack.isEmpty()) {
            ClientChatSender.showLocal(client, Component.literal("[VelreZa] ").withStyle(ChatFormatting.AQUA)
                    .append(Component.literal("Hold an item first.").withStyle(ChatFormatting.GRAY)));
            return 0;
        }
        // The query is derived from both the internal id and the display name, and a blank result
        // means nothing is opened.
        String query = SkyBlockWebLinks.wikiQueryFromItemId(ITEM_PARSER.internalId(stack), ITEM_PARSER.displayName(stack));
        if (query.isBlank()) {
            return 0;
        }
        SkyBlockWebLinks.openWikiSearch(query);
        return 1;
    }

    /**
     * Brigadier normally passes a non-empty greedy argument, but a null or blank query still falls
     * back to the wiki home page.
     */
    private static int openWikiItem(String query) {
        if (query == null || query.isBlank()) {
            return openWikiHome();
        }
        SkyBlockWebLinks.openWikiSearch(query);
        return 1;
    }

    /**
     * A missing tracker returns 0 without a message, while a failed lookup shows the tracker's own
     * error text in gray.
     */
    private static int findItem(String query) {
        Minecraft client = Minecraft.getInstance();
        ItemLastSeenTrackerModule tracker = SERVICES.itemLastSeen();
        if (tracker == null) {
            return 0;
        }
        ItemLastSeenTrackerModule.FindResult result = tracker.find(query);
        if (!result.found()) {
            ClientChatSender.showLocal(client, Component.literal("[VelreZa] ").withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(result.error()).withStyle(ChatFormatting.GRAY)));
            return 0;
        }

        // Produces a line like "[VelreZa] Found Hyperion in Ender Chest!", with the item name in
        // gold and the place in green.
        Component message = Component.literal("[VelreZa] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal("Found ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(result.itemName()).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" in ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(result.place()).withStyle(ChatFormatting.GREEN))
                .append(Component.literal("!").withStyle(ChatFormatting.WHITE));
        ClientChatSender.showLocal(client, message);
        return 1;
    }

    /**
     * On success the chat line shows the name, the room signature and the service message,
     * separated by bullets. On failure the prefix turns red and only the message is shown.
     */
    private static int assignRoom(String roomName) {
        Minecraft client = Minecraft.getInstance();
        DungeonIntelligenceService.RoomNameAssignment result = SERVICES.dungeonIntelligence().assignCurrentRoom(client, roomName);
        if (result.success()) {
            Component message = Component.literal("[VelreZa] ").withStyle(ChatFormatting.AQUA)
                    .append(Component.literal("Assigned room ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(result.name()).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                    .append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(result.signature()).withStyle(ChatFormatting.DARK_AQUA))
                    .append(Component.literal("  •  " + result.message()).withStyle(ChatFormatting.GRAY));
            ClientChatSender.showLocal(client, message);
            return 1;
        }
        ClientChatSender.showLocal(client, Component.literal("[VelreZa] ").withStyle(ChatFormatting.RED)
                .append(Component.literal(result.message()).withStyle(ChatFormatting.GRAY)));
        return 0;
    }
}
