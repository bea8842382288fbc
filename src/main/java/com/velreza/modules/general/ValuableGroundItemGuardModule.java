/*
 * Watches for SkyBlock items the local player drops whose SkyCofl price times stack size reaches
 * the configured threshold, then alerts with repeated sounds, a notification and gold box and
 * tracer gizmos. Each tick it snapshots the inventory by fingerprint and turns count losses into
 * pending drops stamped with time and player position. Every fourth tick it scans nearby item
 * entities and tracks only those matching a pending drop by fingerprint, distance and age.
 * Unpriced drops are re-priced each tick until SkyCofl returns a value. All state is cleared on
 * disable, on level change, outside SkyBlock, and while an economy menu or area is active.
 */
package com.velreza.modules.general;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.notification.Notification;
import com.velreza.rendering.WorldGizmoProvider;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.items.InventoryAcquisitionService;
import com.velreza.skyblock.parsing.HypixelTextParser;
import com.velreza.skyblock.parsing.SkyBlockItemParser;
import com.velreza.skyblock.pricing.SkyCoflPriceService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ValuableGroundItemGuardModule extends ArowosModule implements WorldGizmoProvider {
    /**
     * Used only when pruning: the squared radius times 2.25 keeps drops up to 144 blocks away (96
     * × 1.5).
     */
    private static final double SCAN_RADIUS = 96.0D;
    /**
     * Inflates the scan box and bounds the spherical distance check for new drops.
     */
    private static final double DISCOVERY_RADIUS = 36.0D;
    // Items further below the player than this are not treated as ground drops.
    private static final double MAX_DISCOVERY_BELOW_PLAYER = 4.5D;
    /**
     * Once alerted, a drop sounds for 4 seconds, with plays at least 170 ms apart, and only on
     * ticks.
     */
    private static final long SOUND_SPAM_MS = 4000L;
    private static final long SOUND_INTERVAL_MS = 170L;
    /**
     * Inventory losses older than 3.5 s expire and can no longer claim a ground item.
     */
    private static final long LOCAL_DROP_MATCH_WINDOW_MS = 3500L;
    /**
     * Squared 6.5-block radius (42.25) around where the player stood when the loss was seen.
     */
    private static final double LOCAL_DROP_ORIGIN_RADIUS_SQ = 6.5D * 6.5D;
    private static final int GOLD = 0xFFFFAA00;

    /**
     * Compared after multiplying by 1,000,000, so the default 50 means 50,000,000 coins.
     */
    private final DoubleSetting thresholdMillions = setting(new DoubleSetting("minimum_value_millions", "Minimum value (millions)", 50.0D, 1.0D, 1000.0D, 1.0D));
    private final BooleanSetting tracer = setting(new BooleanSetting("tracer", "Draw tracer", true));
    private final BooleanSetting throughWalls = setting(new BooleanSetting("through_walls", "Show through walls", true));

    private final SkyBlockItemParser parser = new SkyBlockItemParser();
    private final SkyCoflPriceService prices;
    /**
     * Keyed by entity UUID so each ground item is tracked and alerted once.
     */
    private final Map<UUID, TrackedDrop> tracked = new HashMap<>();

    // Local player drops are reconciled against inventory losses so only the
    // player's own drops are tracked.
    private Map<String, Integer> previousInventory = new HashMap<>();
    /**
     * Keyed by inventory fingerprint, with the unmatched count still waiting for a ground entity.
     */
    private final Map<String, PendingLocalDrop> pendingLocalDrops = new HashMap<>();

    /**
     * Compared by reference to detect a world change.
     */
    private Object levelIdentity;
    /**
     * False until the first snapshot after a reset, which becomes the baseline instead of
     * producing losses.
     */
    private boolean inventoryPrimed;
    /**
     * Counts ticks so the entity scan runs only every fourth tick.
     */
    private int scanTicks;

    public ValuableGroundItemGuardModule(SkyCoflPriceService prices) {
        super(new ModuleMetadata(
                "valuable_ground_item_guard",
                "Valuable Ground Item Guard",
                "Highlight SkyBlock items dropped by you whose live SkyCofl Auction House or Bazaar value exceeds the configured threshold. Items above 50m by default trigger repeated sounds. Prices provided by SkyCofl.",
                ModuleCategory.GENERAL,
                false,
                List.of("ground item", "valuable drop", "50m", "auction house", "bazaar", "price", "despawn", "tracer")
        ));
        this.prices = prices;
    }

    @Override
    public void tick(Minecraft client) {
        if (!enabled() || client == null || client.player == null || client.level == null || !VelreZaClient.services().context().get().skyBlock()) {
            resetTracking();
            return;
        }
        // A new level object invalidates every entity and inventory baseline.
        if (levelIdentity != client.level) {
            levelIdentity = client.level;
            tracked.clear();
            pendingLocalDrops.clear();
            previousInventory.clear();
            inventoryPrimed = false;
            scanTicks = 0;
        }
        // While a menu or area is active, nothing is tracked. The baseline is also dropped, so
        // items moved into a listing are not read as drops when the menu closes; the next tick
        // re-primes.
        if (isEconomyMenuOpen(client) || isInsideEconomyDisplayArea(client)) {
            tracked.clear();
            pendingLocalDrops.clear();
            previousInventory.clear();
            inventoryPrimed = false;
            scanTicks = 0;
            return;
        }

        long now = System.currentTimeMillis();
        // Losses are recorded before expiry runs, so a loss seen this tick is always kept.
        observeLocalInventoryLosses(client, now);
        pendingLocalDrops.entrySet().removeIf(entry -> (now - entry.getValue().atMillis()) > LOCAL_DROP_MATCH_WINDOW_MS);

        // Drop stale entries, then repeat the alert sound for valuable drops.
        tracked.entrySet().removeIf(entry -> {
            ItemEntity entity = entry.getValue().entity;
            return entity == null
                    || !entity.isAlive()
                    || entity.isRemoved()
                    || entity.distanceToSqr(client.player) > SCAN_RADIUS * SCAN_RADIUS * 2.25D;
        });
        for (TrackedDrop drop : tracked.values()) {
            // Alternates pitch 1.35 and 1.85 for each play within the 4-second window.
            if (drop.valuable && now <= drop.soundUntil && now >= drop.nextSoundAt) {
                drop.nextSoundAt = now + SOUND_INTERVAL_MS;
                float pitch = drop.soundFlip ? 1.85F : 1.35F;
                drop.soundFlip = !drop.soundFlip;
                client.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, pitch);
            }
            // Drops whose price was unknown at discovery are retried here each tick.
            if (!drop.valuable && !drop.resolved) {
                double unit = prices.price(drop.itemTag);
                if (unit <= 0.0D) continue; // keep reconciling as SkyCofl data arrives
                drop.resolved = true;
                // Uses the current stack count, at least 1. For example, a unit price of 30m with
                // 2 items gives 60m, which alerts at the default 50m threshold.
                drop.totalValue = unit * Math.max(1, drop.entity.getItem().getCount());
                if (drop.totalValue >= thresholdMillions.get() * 1_000_000.0D) alert(drop, now);
            }
        }

        // The scan below runs on every fourth tick, and scanTicks resets to zero when it does.
        if (++scanTicks < 4) return;
        scanTicks = 0;
        // The box is cubic. isRealGroundDrop then applies the spherical and height limits.
        AABB search = client.player.getBoundingBox().inflate(DISCOVERY_RADIUS);
        List<ItemEntity> entities = client.level.getEntitiesOfClass(
                ItemEntity.class,
                search,
                entity -> entity.isAlive() && !entity.getItem().isEmpty() && isRealGroundDrop(client, entity)
        );
        // Track a drop only after the inventory delta matches it to the local
        // player, which excludes other players' drops.
        for (ItemEntity entity : entities) {
            UUID uuid = entity.getUUID();
            if (tracked.containsKey(uuid)) continue;
            String fingerprint = InventoryAcquisitionService.fingerprint(entity.getItem());
            // Unmatched items, including other players' drops, are skipped, and a later scan may
            // match them while their loss is still pending.
            if (!consumeLocalDropMatch(fingerprint, entity, now)) continue;
            String tag = parser.internalId(entity.getItem());
            // Items without a SkyBlock internal id cannot be priced and are ignored.
            if (tag.isBlank()) continue;
            String display = parser.displayName(entity.getItem());
            TrackedDrop drop = new TrackedDrop(entity, tag, display.isBlank() ? tag : display);
            tracked.put(uuid, drop);
            // Prices immediately when data exists. Otherwise the drop stays unresolved and the
            // per-tick loop retries.
            double unit = prices.price(tag);
            if (unit > 0.0D) {
                drop.resolved = true;
                drop.totalValue = unit * Math.max(1, entity.getItem().getCount());
                if (drop.totalValue >= thresholdMillions.get() * 1_000_000.0D) alert(drop, now);
            }
        }
    }

    /**
     * Sums counts per fingerprint across all slots, so moving a stack between slots is not a loss.
     * Gains are ignored, and a fingerprint that vanishes entirely counts as fully lost.
     */
    private void observeLocalInventoryLosses(Minecraft client, long now) {
        Map<String, Integer> current = new HashMap<>();
        Inventory inventory = client.player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack == null || stack.isEmpty()) continue;
            current.merge(InventoryAcquisitionService.fingerprint(stack), stack.getCount(), Integer::sum);
        }
        if (!inventoryPrimed) {
            previousInventory = current;
            inventoryPrimed = true;
            return;
        }
        for (Map.Entry<String, Integer> previous : previousInventory.entrySet()) {
            int remaining = current.getOrDefault(previous.getKey(), 0);
            int lost = previous.getValue() - remaining;
            if (lost <= 0) continue;
            PendingLocalDrop old = pendingLocalDrops.get(previous.getKey());
            // A loss within 3.5 s of an earlier one adds to it. For example, dropping 3 then 2
            // gives 5 pending, but the time and origin are reset to now and the current position.
            int combined = old != null && now - old.atMillis() <= LOCAL_DROP_MATCH_WINDOW_MS
                    ? old.remaining() + lost : lost;
            pendingLocalDrops.put(previous.getKey(), new PendingLocalDrop(
                    combined, now, client.player.getX(), client.player.getY(), client.player.getZ()));
        }
        previousInventory = current;
    }

    /**
     * Claims part of a pending loss for a ground entity. It succeeds only if the loss is fresh and
     * the entity lies within 6.5 blocks of the recorded origin.
     */
    private boolean consumeLocalDropMatch(String fingerprint, ItemEntity entity, long now) {
        PendingLocalDrop pending = pendingLocalDrops.get(fingerprint);
        if (pending == null || now - pending.atMillis() > LOCAL_DROP_MATCH_WINDOW_MS) return false;
        double dx = entity.getX() - pending.originX();
        double dy = entity.getY() - pending.originY();
        double dz = entity.getZ() - pending.originZ();
        if ((dx * dx + dy * dy + dz * dz) > LOCAL_DROP_ORIGIN_RADIUS_SQ) return false;
        // Consumes at most what is pending. An entity of 64 against 5 pending consumes 5 and still
        // matches; 3 against 5 leaves 2 with the original time and origin.
        int consumed = Math.min(Math.max(1, entity.getItem().getCount()), pending.remaining());
        int remaining = pending.remaining() - consumed;
        if (remaining <= 0) pendingLocalDrops.remove(fingerprint);
        else pendingLocalDrops.put(fingerprint, new PendingLocalDrop(
                remaining, pending.atMillis(), pending.originX(), pending.originY(), pending.originZ()));
        return true;
    }

    /**
     * Also clears levelIdentity, so the next enabled tick treats the level as new.
     */
    private void resetTracking() {
        tracked.clear();
        pendingLocalDrops.clear();
        previousInventory.clear();
        inventoryPrimed = false;
        levelIdentity = null;
        scanTicks = 0;
    }

    private void alert(TrackedDrop drop, long now) {
        // The valuable flag makes this idempotent, so a drop sounds and notifies once.
        if (drop.valuable) return;
        drop.valuable = true;
        drop.soundUntil = now + SOUND_SPAM_MS;
        // Sounds start on the next tick, because the sound loop runs before the scan in tick.
        drop.nextSoundAt = now;
        VelreZaClient.services().notifications().push(Notification.of(
                "VALUABLE DROP!",
                drop.displayName + "  •  " + formatCoins(drop.totalValue),
                5_000L,
                75
        ));
    }

    @Override
    public void onDisable() {
        resetTracking();
    }

    @Override
    public void collectGizmos(Minecraft client, LevelExtractionContext context) {
        if (!enabled() || client == null || client.player == null || context == null) return;
        Vec3 camera = context.camera().position();
        for (TrackedDrop drop : tracked.values()) {
            // Only alerted drops whose entity is still alive are drawn.
            if (!drop.valuable || drop.entity == null || !drop.entity.isAlive()) continue;
            AABB box = drop.entity.getBoundingBox().inflate(0.18D);
            GizmoProperties stroke = Gizmos.cuboid(box, GizmoStyle.stroke(GOLD, 12.0F));
            if (throughWalls.get()) stroke.setAlwaysOnTop();
            if (tracer.get()) {
                // Start the tracer slightly below the camera so it stays
                // visible in first person.
                Vec3 targetCenter = box.getCenter();
                // The start sits 0.72 blocks below the camera position.
                Vec3 playerLine = camera.add(0.0D, -0.72D, 0.0D);
                Vec3 direction = targetCenter.subtract(playerLine);
                double distance = direction.length();
                // Very short lines are skipped, which also keeps the division by distance away
                // from zero.
                if (distance > 0.05D) {
                    // Clip the start by 8% of the distance, capped at 0.35 blocks.
                    double clip = Math.min(0.35D, distance * 0.08D);
                    Vec3 start = playerLine.add(direction.scale(clip / distance));
                    GizmoProperties line = Gizmos.line(start, targetCenter, GOLD, 20.0F);
                    if (throughWalls.get()) line.setAlwaysOnTop();
                }
            }
        }
    }

    /**
     * Rejects no-gravity and invisible items and hub display props. A candidate must also sit no
     * more than 4.5 blocks below or 12 above the player and within 36 blocks.
     */
    private static boolean isRealGroundDrop(Minecraft client, ItemEntity entity) {
        if (client == null || client.player == null || entity == null || entity.isNoGravity() || entity.isInvisible()) {
            return false;
        }
        // Skip hub display props, then limit by height and distance.
        if (isKnownEconomyDisplayProp(client, entity)) return false;
        double dy = entity.getY() - client.player.getY();
        if (dy < -MAX_DISCOVERY_BELOW_PLAYER || dy > 12.0D) return false;
        return entity.distanceToSqr(client.player) <= DISCOVERY_RADIUS * DISCOVERY_RADIUS;
    }

    /**
     * Substring match on the normalized screen title against auction, bazaar, order and bid
     * phrases.
     */
    private static boolean isEconomyMenuOpen(Minecraft client) {
        if (client == null || client.screen == null) return false;
        String key = HypixelTextParser.key(client.screen.getTitle().getString());
        return key.contains("auction") || key.contains("bazaar")
                || key.contains("buy order") || key.contains("sell order")
                || key.contains("confirm bid");
    }

    /**
     * True when any sidebar line names one of the listed auction locations. Unlike the prop check,
     * "village" alone does not count.
     */
    private static boolean isInsideEconomyDisplayArea(Minecraft client) {
        if (client == null) return false;
        SkyBlockContext context = VelreZaClient.services().context().get();
        if (context == null) return false;
        boolean economyTelemetry = false;
        for (String line : context.sidebarLines()) {
            String key = HypixelTextParser.key(line);
            if (key.contains("auction house") || key.contains("shens auction")
                    || key.contains("shen's auction") || key.contains("regalia room")) {
                economyTelemetry = true;
                break;
            }
        }
        return economyTelemetry;
    }

    /**
     * Only while the sidebar names an auction area or the village, an item inside any of four
     * world-coordinate boxes counts as a prop. For example, (-40, 60, -10) lies in the first box.
     */
    private static boolean isKnownEconomyDisplayProp(Minecraft client, ItemEntity entity) {
        if (client == null || entity == null) return false;
        SkyBlockContext context = VelreZaClient.services().context().get();
        if (context == null) return false;
        boolean hubEconomyTelemetry = false;
        for (String line : context.sidebarLines()) {
            String key = HypixelTextParser.key(line);
            // Only check display areas while the sidebar shows a hub location.
            if (key.contains("auction house") || key.contains("shens auction")
                    || key.contains("shen's auction") || key.contains("regalia room")
                    || key.contains("village")) {
                hubEconomyTelemetry = true;
                break;
            }
        }
        if (!hubEconomyTelemetry) return false;
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        // Display areas in the current hub layout.
        boolean currentAuctionStrip = inside(x, y, z, -60.0D, -25.0D, 48.0D, 85.0D, -30.0D, 5.0D);
        boolean currentShenStrip = inside(x, y, z, -28.0D, 16.0D, 44.0D, 67.0D, -32.0D, 6.0D);
        // Display areas in the older hub layout.
        boolean legacyAuctionStrip = inside(x, y, z, -64.0D, -34.0D, 52.0D, 84.0D, -108.0D, -74.0D);
        boolean legacyShenStrip = inside(x, y, z, -40.0D, 6.0D, 44.0D, 68.0D, -112.0D, -76.0D);
        return currentAuctionStrip || currentShenStrip || legacyAuctionStrip || legacyShenStrip;
    }

    /**
     * All bounds are inclusive, given as min and max for x, then y, then z.
     */
    private static boolean inside(double x, double y, double z, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * Examples: 1.5e9 gives "1.50b", 62,345,000 gives "62.3m" and 950,000 gives "950,000" with
     * Locale.ROOT grouping.
     */
    private static String formatCoins(double value) {
        if (value >= 1_000_000_000.0D) return String.format(Locale.ROOT, "%.2fb", value / 1_000_000_000.0D);
        if (value >= 1_000_000.0D) return String.format(Locale.ROOT, "%.1fm", value / 1_000_000.0D);
        return String.format(Locale.ROOT, "%,.0f", value);
    }

    /**
     * Mutable per-entity state: resolved means a price was found, and valuable means an alert
     * fired and the drop is drawn.
     */
    private static final class TrackedDrop {
        final ItemEntity entity;
        final String itemTag;
        final String displayName;
        boolean resolved;
        boolean valuable;
        boolean soundFlip;
        double totalValue;
        /**
         * End of the sound window and earliest time of the next play, both in wall-clock
         * milliseconds.
         */
        long soundUntil;
        long nextSoundAt;

        TrackedDrop(ItemEntity entity, String itemTag, String displayName) {
            this.entity = entity;
            this.itemTag = itemTag;
            this.displayName = displayName;
        }
    }

    /**
     * The count still unmatched, when the loss was last seen, and where the player stood at that
     * moment.
     */
    private record PendingLocalDrop(int remaining, long atMillis, double originX, double originY, double originZ) {
    }
}
