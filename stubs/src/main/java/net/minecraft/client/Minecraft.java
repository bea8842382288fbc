// Stand-in for Minecraft's Minecraft: just what the mod and the host call, no game logic.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.HitResult;

/**
 * The client: its state as the server sent it, and the host's loop (tick, frame, input, chat)
 * firing Fabric's events where the game does. Nothing is drawn; each frame is recorded.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360;

    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui();
    public Screen screen;
    public final Options options = new Options();
    public HitResult hitResult;
    public final Font font = new Font();
    public MultiPlayerGameMode gameMode;
    public boolean tabListShown;
    public int mouseX, mouseY;

    private User user;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Camera camera = new Camera();
    private final Map<EntityType<?>, LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>>> renderers = new HashMap<>();
    private final NameTagFeatureRenderer nameTagRenderer = new NameTagFeatureRenderer();
    private CommandDispatcher<FabricClientCommandSource> dispatcher;
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();

    public static Minecraft getInstance() { return INSTANCE; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public ClientPacketListener getConnection() { return connection; }
    public ServerData getCurrentServer() { return currentServer; }
    /** The frames renderFrame() drew in the last second, the one being drawn included. */
    public int getFps() {
        // The count comes from a sliding one-second window taken at the moment of the call, so it
        // can change from one frame to the next. Minecraft's own counter is refreshed only once a
        // second.
        dropFramesOlderThanASecond(System.nanoTime());
        return frameTimes.size();
    }
    private void dropFramesOlderThanASecond(long now) {
        while (!frameTimes.isEmpty() && now - frameTimes.peekFirst() >= 1_000_000_000L) frameTimes.pollFirst();
    }
    public TextureManager getTextureManager() { return textureManager; }
    /** Runs the task on the client thread at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Closes the old screen, then builds the new one and fires AFTER_INIT, as Fabric does. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // Here a null screen stays null. Minecraft's own setScreen opens the title screen instead
        // when no world is loaded, and the death screen when the player is dead.
        screen = next;
        if (next != null) {
            // Only AFTER_INIT fires here. Fabric also fires ScreenEvents.BEFORE_INIT ahead of
            // init, which this stub never does.
            ScreenEvents.clearScreenEvents(next);
            // The screen always gets the fixed 640×360 GUI size. Minecraft passes the window's
            // GUI-scaled width and height instead.
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    // ---- The host's part: what the game and the server do. ----

    /** Joins a server: a fresh world, connection and player, and client commands registered. */
    public LocalPlayer join(String address, String playerName) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        user = new User(playerName, id);
        currentServer = new ServerData("Server", address);
        level = new ClientLevel();
        connection = new ClientPacketListener();
        gameMode = new MultiPlayerGameMode();
        player = new LocalPlayer(level, new GameProfile(id, playerName));
        level.addEntity(player);
        connection.addPlayerInfo(new PlayerInfo(player.getGameProfile()));
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.commands.CommandBuildContext() {});
        return player;
    }

    /** Leaves the server: Fabric's DISCONNECT, then the world and connection go. */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        setScreen(null);
        connection = null; level = null; player = null; gameMode = null; currentServer = null; hitResult = null;
    }

    /** One client tick: queued tasks, the open screen, the overlay's timers, then END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (screen != null) screen.tick();
        gui.tick();
        // Only END_CLIENT_TICK fires. Fabric's START_CLIENT_TICK, which the game fires at the
        // start of each tick, is never invoked here.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** A line typed in chat: a client command when its first word is one, else sent to the server. */
    public void typeChat(String line) {
        if (!line.startsWith("/")) { if (connection != null) connection.sendChat(line); return; }
        String command = line.substring(1);
        String root = command.split(" ", 2)[0];
        if (dispatcher != null && dispatcher.getRoot().getChild(root) != null) {
            try {
                dispatcher.execute(command, commandSource());
            } catch (CommandSyntaxException e) {
                gui.getChat().addClientSystemMessage(Component.literal(e.getMessage()).withStyle(net.minecraft.ChatFormatting.RED));
            }
        } else if (connection != null) {
            connection.sendCommand(command);
        }
    }

    /** A game message from the server: to the action bar or chat, unless a listener drops it. */
    public void receiveGameMessage(Component message, boolean overlay) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        if (overlay) gui.setOverlayMessage(message, false); else gui.getChat().addMessage(message);
    }

    /** The tooltip of an item, as built when it is hovered. */
    public List<Component> tooltipOf(ItemStack stack) {
        List<Component> lines = new ArrayList<>(stack.getTooltipLines());
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines;
    }

    /** The player attacks an entity. */
    public void attack(Entity target) { gameMode.attack(player, target); }

    public boolean pressKey(int key) {
        if (screen == null) return false;
        Screen current = screen;
        KeyEvent event = new KeyEvent(key);
        // Fabric's allowKeyPress and beforeKeyPress screen events are not fired, so no listener
        // can cancel or pre-empt the key before the screen sees it.
        boolean handled = current.keyPressed(event);
        ScreenKeyboardEvents.afterKeyPress(current).invoker().afterKeyPress(current, event);
        return handled;
    }
    public boolean typeCharacter(char c) { return screen != null && screen.charTyped(new CharacterEvent(c, 0)); }
    public boolean click(double x, double y, int button) {
        if (screen == null) return false;
        mouseX = (int) x; mouseY = (int) y;
        // Fabric's ScreenMouseEvents (allow, before and after a click) are not fired for clicks,
        // drags, releases or scrolls here.
        return screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
    }
    public boolean drag(double x, double y, int button, double dx, double dy) {
        mouseX = (int) x; mouseY = (int) y;
        return screen != null && screen.mouseDragged(new MouseButtonEvent(x, y, button), dx, dy);
    }
    public boolean release(double x, double y, int button) { return screen != null && screen.mouseReleased(new MouseButtonEvent(x, y, button)); }
    public boolean scroll(double x, double y, double amount) { return screen != null && screen.mouseScrolled(x, y, 0, amount); }

    /** What one frame drew: the world's submissions and gizmos, and the GUI. */
    public record Frame(SubmitNodeCollection world, List<net.minecraft.gizmos.GizmoProperties> gizmos, GuiGraphicsExtractor gui) {}

    /** Renders one frame: the world (entities, END_EXTRACTION, name tags), then HUD, action bar and titles, chat, tab list and screen. */
    public Frame renderFrame() {
        long frameStart = System.nanoTime();
        dropFramesOlderThanASecond(frameStart);
        frameTimes.addLast(frameStart);
        synchronized (Font.DRAWN) { Font.DRAWN.clear(); }
        Gizmos.clear();
        SubmitNodeCollection nodes = new SubmitNodeCollection();
        DeltaTracker delta = DeltaTracker.ONE;
        if (level != null && player != null) {
            // The eye sits at the fixed standing height of 1.62. The game's camera uses the
            // entity's interpolated eye height, which is lower when sneaking or swimming.
            camera.setPosition(player.position().add(0, 1.62, 0));
            PoseStack pose = new PoseStack();
            for (Entity entity : level.entitiesForRendering()) {
                // The local player and all non-living entities are never submitted. Minecraft also
                // renders non-living entities, and renders the local player in third-person views.
                if (!(entity instanceof LivingEntity living) || entity == player) continue;
                var renderer = rendererFor(entity.getType());
                LivingEntityRenderState state = renderer.createRenderState();
                renderer.extractRenderState(living, state, 1.0F);
                renderer.submit(state, pose, nodes);
            }
            LevelRenderEvents.END_EXTRACTION.invoker().endExtraction(new LevelExtractionContext() {
                @Override public DeltaTracker deltaTracker() { return delta; }
                @Override public Camera camera() { return camera; }
            });
            nameTagRenderer.renderTranslucent(nodes, new MultiBufferSource.BufferSource(), font);
        }
        List<net.minecraft.gizmos.GizmoProperties> gizmos = Gizmos.collected();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        if (level != null) {
            HudElementRegistry.elements().forEach(element -> element.render(graphics, delta));
            gui.extractRenderState(graphics, font);
            gui.getChat().extractRenderState(graphics, font);
            if (tabListShown && connection != null) gui.getTabList().extractRenderState(graphics, font, connection);
        }
        if (screen != null) {
            screen.extractRenderState(graphics, mouseX, mouseY, 1.0F);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, mouseX, mouseY, 1.0F);
        }
        return new Frame(nodes, gizmos, graphics);
    }

    /** Each living kind's renderer: a model and a head layer, then the mods' layers (Fabric's callback). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> rendererFor(EntityType<?> type) {
        if (renderers.isEmpty()) {
            for (EntityType<?> kind : BuiltInRegistries.ENTITY_TYPE) {
                if (kind == EntityType.ITEM) continue;
                LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> renderer = new LivingEntityRenderer<>(new EntityModel<>());
                // Every type gets a CustomHeadLayer here. In Minecraft only some renderers carry
                // that layer.
                renderer.addLayer(new CustomHeadLayer<>(renderer));
                LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers((EntityType) kind, renderer,
                        new LivingEntityRenderLayerRegistrationCallback.RegistrationHelper() {
                            @Override public <S extends LivingEntityRenderState, M extends EntityModel<S>> void register(net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> layer) {
                                renderer.addLayer((net.minecraft.client.renderer.entity.layers.RenderLayer) layer);
                            }
                        }, new EntityRendererProvider.Context());
                renderers.put(kind, renderer);
            }
        }
        return renderers.get(type);
    }

    private FabricClientCommandSource commandSource() {
        Minecraft client = this;
        return new FabricClientCommandSource() {
            @Override public Minecraft getClient() { return client; }
            @Override public void sendFeedback(Component message) { gui.getChat().addClientSystemMessage(message); }
            @Override public void sendError(Component message) { gui.getChat().addClientSystemMessage(message); }
        };
    }
}
