/*
 * Wires the client mod together. It builds the shared services once, registers the feature modules
 * in `init`, and gives game hooks entry points for chat, commands, ticks, key presses, rendering,
 * name tags and disconnects. Services such as the context service, slayer tracker, price service
 * and notification manager are passed into modules or called beside them. Each tick advances these
 * services before the modules run. Until `init` runs, the module fields stay null and the guarded
 * hook methods skip them, so `init` must come first for full behaviour.
 */
package com.velreza.core;

import com.velreza.account.ArowosAccountLinkService;
import com.velreza.account.ArowosCustomNameService;
import com.velreza.config.ConfigManager;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleRegistry;
import com.velreza.gui.UiRender;
import com.velreza.hud.HudManager;
import com.velreza.mixin.AbstractContainerScreenAccessor;
import com.velreza.modules.dungeon.BatHighlightModule;
import com.velreza.modules.dungeon.BossDamageWindowsModule;
import com.velreza.modules.dungeon.CryptHighlightModule;
import com.velreza.modules.dungeon.DeathCounterModule;
import com.velreza.modules.dungeon.DungeonMinibossHighlightModule;
import com.velreza.modules.dungeon.DungeonScoreAnnouncementModule;
import com.velreza.modules.dungeon.DungeonSecretsSummaryModule;
import com.velreza.modules.dungeon.DungeonSplitsModule;
import com.velreza.modules.dungeon.DuplicateClearWarningModule;
import com.velreza.modules.dungeon.EndRunPartyStatsModule;
import com.velreza.modules.dungeon.MaskTimerModule;
import com.velreza.modules.dungeon.PersonalBestTimerModule;
import com.velreza.modules.dungeon.RoomPersonalBestModule;
import com.velreza.modules.dungeon.SidebarHudModule;
import com.velreza.modules.dungeon.SkeletonMaster5050AlertModule;
import com.velreza.modules.dungeon.StarredMobHighlightModule;
import com.velreza.modules.dungeon.UncoveredBranchIndicatorModule;
import com.velreza.modules.dungeon.WitherKeyHighlightModule;
import com.velreza.modules.general.HideMobNametagsModule;
import com.velreza.modules.general.ItemLastSeenTrackerModule;
import com.velreza.modules.general.ItemPriceTooltipModule;
import com.velreza.modules.general.ItemWikiShortcutModule;
import com.velreza.modules.general.MobHighlightModule;
import com.velreza.modules.general.PerformanceHudModule;
import com.velreza.modules.general.RareDropAlertsModule;
import com.velreza.modules.general.SlayerDamageCooldownModule;
import com.velreza.modules.general.SlayerHealthHudModule;
import com.velreza.modules.general.ValuableGroundItemGuardModule;
import com.velreza.modules.misc.DebugModeModule;
import com.velreza.modules.misc.DowntimeModule;
import com.velreza.modules.misc.GuiSettingsModule;
import com.velreza.modules.misc.InventoryRandomImageModule;
import com.velreza.notification.NotificationManager;
import com.velreza.rendering.EntityHighlightService;
import com.velreza.rendering.WorldGizmoProvider;
import com.velreza.skyblock.context.ClientChatSender;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.context.SkyBlockContextService;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;
import com.velreza.skyblock.entities.ClientEntityLabelResolver;
import com.velreza.skyblock.items.InventoryAcquisitionService;
import com.velreza.skyblock.pricing.SkyCoflPriceService;
import com.velreza.skyblock.slayer.SlayerBossTracker;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ArowosServices {
    private final ConfigManager config = new ConfigManager();
    private final ArowosAccountLinkService accountLink = new ArowosAccountLinkService();
    private final ArowosCustomNameService customNames = new ArowosCustomNameService();
    private final ModuleRegistry modules = new ModuleRegistry();
    private final SkyBlockContextService context = new SkyBlockContextService();
    private final InventoryAcquisitionService acquisitions = new InventoryAcquisitionService();
    private final DungeonIntelligenceService dungeonIntelligence =
            new DungeonIntelligenceService();
    private final NotificationManager notifications = new NotificationManager();
    /**
     * Assigned in the constructor rather than inline because it takes the config instance; field
     * initializers run before the constructor body, so `config` already exists here.
     */
    private final HudManager hud;
    private final EntityHighlightService highlights = new EntityHighlightService();
    private final SkyCoflPriceService prices = new SkyCoflPriceService();
    private final SlayerBossTracker slayerBossTracker = new SlayerBossTracker();
    /**
     * Filled by `init` and walked in insertion order by `collectWorldGizmos`; while empty, gizmo
     * collection does nothing.
     */
    private final List<WorldGizmoProvider> worldGizmos = new ArrayList<>();
    /**
     * These modules are kept as fields because hook methods call them directly outside the
     * registry loop; they are null until `init` assigns them, which is why each use is
     * null-checked.
     */
    private RareDropAlertsModule rareDrops;
    private InventoryRandomImageModule inventoryRandomImage;
    private MaskTimerModule maskTimer;
    private ItemLastSeenTrackerModule itemLastSeen;
    private SlayerHealthHudModule slayerHealth;
    private SlayerDamageCooldownModule slayerDamageCooldown;
    private ItemPriceTooltipModule itemPriceTooltip;
    private ItemWikiShortcutModule itemWikiShortcut;

    public ArowosServices() {
        this.hud = new HudManager(this.config);
    }

    public void init() {
        // Registration order fixes the order of `modules.all()`, which in turn sets the order of
        // config application, enabling and per-tick updates below.
        MobHighlightModule mobHighlight = this.modules.register(new MobHighlightModule());
        HideMobNametagsModule hideNametags = this.modules.register(new HideMobNametagsModule());
        this.rareDrops = this.modules.register(new RareDropAlertsModule());
        PerformanceHudModule performance = this.modules.register(new PerformanceHudModule());
        this.itemLastSeen = this.modules.register(new ItemLastSeenTrackerModule());
        this.itemPriceTooltip = this.modules.register(new ItemPriceTooltipModule(this.prices));
        this.itemWikiShortcut = this.modules.register(new ItemWikiShortcutModule());
        ValuableGroundItemGuardModule valuableGroundItems = this.modules.register(new ValuableGroundItemGuardModule(this.prices));
        this.slayerHealth = this.modules.register(new SlayerHealthHudModule(this.slayerBossTracker));
        this.slayerDamageCooldown = this.modules.register(new SlayerDamageCooldownModule(this.slayerBossTracker));
        SkeletonMaster5050AlertModule skeletonMaster = this.modules.register(new SkeletonMaster5050AlertModule());
        StarredMobHighlightModule starred = this.modules.register(new StarredMobHighlightModule());
        DungeonMinibossHighlightModule miniboss = this.modules.register(new DungeonMinibossHighlightModule());
        CryptHighlightModule crypt = this.modules.register(new CryptHighlightModule());
        BatHighlightModule bats = this.modules.register(new BatHighlightModule());
        DungeonSplitsModule dungeonSplits = this.modules.register(new DungeonSplitsModule());
        this.maskTimer = this.modules.register(new MaskTimerModule());
        // Shows "Boss" once `bossStartedAtMillis` is positive; otherwise it asks dungeon
        // intelligence for the current room label. For example, a value of 0 falls through to the
        // room lookup.
        SidebarHudModule floor = this.modules.register(new SidebarHudModule(
                "dungeon_floor",
                "Current Room HUD",
                "Show the canonical dungeon room name when it can be identified. Unresolved rooms remain Unknown Room rather than showing a room type.",
                "ROOM",
                "Waterfall",
                value -> value.bossStartedAtMillis() > 0 ? "Boss"
                        : this.dungeonIntelligence.currentRoomLabel(Minecraft.getInstance()),
                SkyBlockContext::dungeon,
                value -> UiRender.ACCENT,
                List.of("room", "current room", "dungeon", "puzzle", "trap")));
        // A negative score means no score is known: it renders "UNKNOWN" in the dim colour. A
        // score of 301 renders "301" in the normal text colour.
        SidebarHudModule score = this.modules.register(new SidebarHudModule(
                "dungeon_score",
                "Dungeon Score HUD",
                "Show the live dungeon score from combined scoreboard/TAB telemetry with a local fallback calculator.",
                "DUNGEON SCORE",
                "301",
                value -> value.score() < 0 ? "UNKNOWN" : Integer.toString(value.score()),
                SkyBlockContext::dungeon,
                value -> value.score() < 0 ? UiRender.DIM : UiRender.TEXT,
                List.of("score", "dungeon", "270", "300")));
        DeathCounterModule deaths = this.modules.register(new DeathCounterModule());
        // A blank secrets string renders as "UNKNOWN". Unlike the two HUDs above, this one passes
        // no colour function.
        SidebarHudModule secrets = this.modules.register(new SidebarHudModule(
                "secret_counter",
                "Secret Counter",
                "Show dungeon secret progress from combined TAB and scoreboard telemetry.",
                "SECRETS", "87%",
                value -> value.secrets().isBlank() ? "UNKNOWN" : value.secrets(),
                SkyBlockContext::dungeon,
                List.of("secret", "counter")));
        // Registered without keeping a reference because nothing else in this class calls these
        // modules directly; they take part only through the registry loops.
        this.modules.register(new DungeonScoreAnnouncementModule());
        this.modules.register(new DungeonSecretsSummaryModule());
        PersonalBestTimerModule personalBest = this.modules.register(new PersonalBestTimerModule());
        WitherKeyHighlightModule witherKey = this.modules.register(new WitherKeyHighlightModule());
        RoomPersonalBestModule roomPersonalBest = this.modules.register(
                new RoomPersonalBestModule());
        DuplicateClearWarningModule duplicateClear = this.modules.register(
                new DuplicateClearWarningModule());
        UncoveredBranchIndicatorModule uncoveredBranch = this.modules.register(
                new UncoveredBranchIndicatorModule());
        BossDamageWindowsModule bossDamageWindows = this.modules.register(
                new BossDamageWindowsModule());
        this.modules.register(new EndRunPartyStatsModule());
        this.modules.register(new GuiSettingsModule());
        this.modules.register(new DowntimeModule());
        this.inventoryRandomImage = this.modules.register(new InventoryRandomImageModule());
        DebugModeModule debug = this.modules.register(new DebugModeModule());

        // Settings are loaded and applied to every module before any `onEnable` runs, so
        // `enabled()` below reflects the stored configuration rather than defaults.
        this.config.load();
        for (ArowosModule module : this.modules.all()) {
            this.config.apply(module);
        }
        for (ArowosModule module : this.modules.all()) {
            if (!module.enabled()) {
                continue;
            }
            // A failing `onEnable` is logged to standard error with the module id and does not
            // stop the remaining modules or the rest of `init`.
            try {
                module.onEnable();
            } catch (Exception exception) {
                System.err.println("[VelreZa] Module enable failed: " + module.id());
                exception.printStackTrace(System.err);
            }
        }
        // Tint providers and gizmo providers are attached after enabling, so they are in place
        // before the first tick or render that uses them.
        this.highlights.registerTintProvider(miniboss);
        this.highlights.registerTintProvider(bats);
        this.highlights.registerTintProvider(starred);
        this.highlights.registerTintProvider(mobHighlight);
        this.worldGizmos.add(witherKey);
        this.worldGizmos.add(crypt);
        this.worldGizmos.add(valuableGroundItems);
        // The highlight service is itself a gizmo provider and is added last, so its gizmos are
        // collected after the three module providers.
        this.worldGizmos.add(this.highlights);
        // The decision to hide a name stays with the module; the highlight service only holds a
        // method reference to it.
        this.highlights.registerNameHider(hideNametags::shouldHide);
        this.hud.register(performance);
        this.hud.register(this.slayerHealth);
        this.hud.register(dungeonSplits);
        this.hud.register(this.maskTimer);
        this.hud.register(floor);
        this.hud.register(score);
        this.hud.register(secrets);
        this.hud.register(personalBest);
        this.hud.register(roomPersonalBest);
        this.hud.register(duplicateClear);
        this.hud.register(uncoveredBranch);
        this.hud.register(bossDamageWindows);
        this.hud.register(debug);
        // Called only after every HUD element is registered, so the manager starts with the full
        // set.
        this.hud.init();
        // Each acquisition is handed first to the Skeleton Master alert and then to the rare-drop
        // alerts; both post through the same notification manager.
        this.acquisitions.listen(acquired -> {
            skeletonMaster.acquired(acquired, this.notifications);
            this.rareDrops.acquired(acquired, this.notifications);
        });
    }

    /**
     * The context and dungeon-intelligence services see each message before the mask-timer and
     * rare-drop modules. The null checks cover messages that arrive before `init`. The overlay
     * flag is passed through unchanged.
     */
    public void onGameMessage(String text, boolean overlay) {
        this.context.onGameMessage(text, overlay);
        this.dungeonIntelligence.onGameMessage(text, overlay);
        if (this.maskTimer != null) {
            this.maskTimer.onGameMessage(text, overlay, this.notifications);
        }
        if (this.rareDrops != null) {
            this.rareDrops.onGameMessage(text, overlay, this.notifications);
        }
    }

    public void onClientCommand(String command) {
        this.context.onClientCommand(command);
    }

    /**
     * Providers run in the order `init` added them; before `init` the list is empty and nothing is
     * collected.
     */
    public void collectWorldGizmos(Minecraft client,
            LevelExtractionContext context) {
        for (WorldGizmoProvider provider : this.worldGizmos) {
            provider.collectGizmos(client, context);
        }
    }

    public void tick(Minecraft client) {
        // The context ticks first so the completion and secret events read just after it belong to
        // this tick. Dungeon intelligence then gets the fresh context snapshot.
        this.context.tick(client);
        this.dungeonIntelligence.captureCompletion(this.context.completionEvent());
        this.dungeonIntelligence.tick(client, this.context.get(), this.context.secretEvent());
        ClientEntityLabelResolver.tick(client);
        this.highlights.tick(client);
        this.acquisitions.tick(client);
        this.prices.tick();
        // The last argument is true if either slayer module is enabled. For example, with the
        // health HUD off and the damage cooldown on, it is still true.
        this.slayerBossTracker.tick(client, this.context.get(),
                (this.slayerHealth != null && this.slayerHealth.enabled())
                        || (this.slayerDamageCooldown != null && this.slayerDamageCooldown.enabled()));
        // Modules tick after the shared services, so they see state updated in this same tick.
        // Disabled modules are skipped, and an exception in one module is logged without affecting
        // the others.
        for (ArowosModule module : this.modules.all()) {
            if (!module.enabled()) {
                continue;
            }
            try {
                module.tick(client);
            } catch (Exception exception) {
                System.err.println("[VelreZa] Module tick failed: " + module.id());
                exception.printStackTrace(System.err);
            }
        }
        // Chat sending, notifications and config updates run after the modules, so work the
        // modules queued this tick is handled in the same tick.
        ClientChatSender.tick(client);
        this.notifications.tick();
        this.config.tick();
        // Custom names are only updated while a play connection exists.
        if (client != null && client.getConnection() != null) {
            this.customNames.tick(client);
        }
    }

    /**
     * Handles a key press over an item in a container screen. It returns early for null arguments,
     * non-container screens, no hovered slot, or an empty stack.
     */
    public void onScreenKeyPress(Minecraft client, Screen screen, KeyEvent event) {
        if (client == null || screen == null || event == null) {
            return;
        }
        if (!(screen instanceof AbstractContainerScreen<?> container)) {
            return;
        }
        // The hovered slot is read through the accessor interface applied to the container screen.
        Slot slot = ((AbstractContainerScreenAccessor) container).velreza$getHoveredSlot();
        if (slot == null) {
            return;
        }
        ItemStack stack = slot.getItem();
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // The price tooltip gets the key first; if it reports the key as handled, the wiki
        // shortcut is not consulted for that press.
        if (this.itemPriceTooltip != null
                && this.itemPriceTooltip.handleHoveredKey(client, event.key(), stack)) {
            return;
        }
        if (this.itemWikiShortcut != null) {
            this.itemWikiShortcut.handleHoveredKey(client, event.key(), stack);
        }
    }

    /**
     * Clears per-connection state in the context, dungeon intelligence and custom-name services.
     * The mask timer's `onDisable` is called whether or not that module is enabled, and the queued
     * party messages are dropped.
     */
    public void onDisconnect() {
        this.context.clear();
        this.dungeonIntelligence.clear();
        this.customNames.onPlayConnectionClosed();
        if (this.maskTimer != null) {
            this.maskTimer.onDisable();
        }
        ClientChatSender.clearPartyQueue();
    }

    public void startAccountLink(Minecraft client) {
        this.accountLink.start(client);
    }

    public ConfigManager config() {
        return this.config;
    }

    public ModuleRegistry modules() {
        return this.modules;
    }

    public SkyBlockContextService context() {
        return this.context;
    }

    public DungeonIntelligenceService dungeonIntelligence() {
        return this.dungeonIntelligence;
    }

    public NotificationManager notifications() {
        return this.notifications;
    }

    /**
     * Draws nothing before `init` has created the mask timer.
     */
    public void renderMaskPopTitle(GuiGraphicsExtractor graphics) {
        if (this.maskTimer != null) {
            this.maskTimer.renderPopTitle(graphics);
        }
    }

    public HudManager hud() {
        return this.hud;
    }

    public EntityHighlightService highlights() {
        return this.highlights;
    }

    public InventoryRandomImageModule inventoryRandomImage() {
        return this.inventoryRandomImage;
    }

    public ItemLastSeenTrackerModule itemLastSeen() {
        return this.itemLastSeen;
    }

    /**
     * Adds price lines to the tooltip list in place using the global client instance; before
     * `init` the list is left untouched.
     */
    public void appendPriceTooltip(ItemStack stack, List<Component> tooltip) {
        if (this.itemPriceTooltip != null) {
            this.itemPriceTooltip.appendTooltip(Minecraft.getInstance(), stack, tooltip);
        }
    }

    /**
     * Returns null when the slayer health HUD owns the entity's nametag, so the tag is not drawn
     * over the entity. Otherwise a player's tag goes through the custom-name service while
     * connected. If the damage-cooldown module owns a timer for the entity, its timer tag replaces
     * the result; it can receive null, for example for an entity owned by both slayer modules.
     */
    public Component transformEntityNameTag(LivingEntity entity, Component original) {
        boolean movedToHud = this.slayerHealth != null && this.slayerHealth.ownsNametag(entity);
        Component result = movedToHud ? null : original;
        if (result != null && entity instanceof Player player) {
            Minecraft client = Minecraft.getInstance();
            if (client.getConnection() != null) {
                result = this.customNames.transformWorldNameTag(client, player, result);
            }
        }
        if (this.slayerDamageCooldown != null && this.slayerDamageCooldown.ownsTimerNametag(entity)) {
            return this.slayerDamageCooldown.timerNametag(result);
        }
        return result;
    }

    /**
     * Passes the name to the custom-name service without using any result. It is skipped for null
     * input or when there is no play connection. The two methods below follow the same rule for
     * tab-list entries and for name references in components.
     */
    public void primePlayerEntityName(Player player, Component original) {
        if (player == null || original == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) {
            return;
        }
        this.customNames.transform(player, original);
    }

    /**
     * Unlike the player-entity variant, only the component is null-checked; `info` is passed on as
     * given.
     */
    public void primePlayerListName(PlayerInfo info, Component original) {
        if (original == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) {
            return;
        }
        this.customNames.transformTabEntry(client, info, original);
    }

    public void primePlayerNameReferences(Component original) {
        if (original == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) {
            return;
        }
        this.customNames.transformReferences(client, original);
    }

    /**
     * Returns the input unchanged when it is null or when not connected; otherwise the custom-name
     * service substitutes known names. The two methods below do the same for formatted text and
     * character sequences.
     */
    public String transformFontString(String original) {
        Minecraft client = Minecraft.getInstance();
        if (original == null || client.getConnection() == null) {
            return original;
        }
        return this.customNames.transformKnownString(original);
    }

    public FormattedText transformFontFormattedText(FormattedText original) {
        Minecraft client = Minecraft.getInstance();
        if (original == null || client.getConnection() == null) {
            return original;
        }
        return this.customNames.transformKnownFormattedText(original);
    }

    public FormattedCharSequence transformFontCharSequence(FormattedCharSequence original) {
        Minecraft client = Minecraft.getInstance();
        if (original == null || client.getConnection() == null) {
            return original;
        }
        return this.customNames.transformKnownCharSequence(original);
    }

    /**
     * Forwards the attacked entity to the slayer tracker together with the global client instance.
     */
    public void onPlayerAttack(Entity target) {
        this.slayerBossTracker.onPlayerAttack(Minecraft.getInstance(), target);
    }
}
