/*
 * Finds the label to show for a client-side living entity, preferring combat-status text taken
 * from its own name or from a nearby named armor stand. The public lookups read only the caches.
 * On a miss or an expired entry they queue the entity and return a stale or blank answer. tick
 * drains a few queued entries per call, scans nearby armor stands and writes the results back.
 * There are two cache-and-queue pairs: a generic one, and one filtered by caller-supplied needles.
 * Each map is synchronized on itself, and its weak keys let entities that are gone be collected.
 */
package com.velreza.skyblock.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Resolves the current visible label for Skyblock combat targets without breaking entity identity.
 *
 * <p>Dynamic text such as {@code [Lv 119] X 842k/842k❤} may sit on a nearby {@link ArmorStand}
 * instead of the entity's own name. This resolver keeps the direct entity name as a fallback while
 * separately finding nearby armor-stand names that look like combat status.
 */
public final class ClientEntityLabelResolver {
    /**
     * Age after which a cached label counts as stale; callers may still be handed the stale value
     * while a rescan is queued.
     */
    private static final long CACHE_MILLIS = 5_000L;
    /** Caps the per-entity armor-stand scan; the label cache absorbs bursts. */
    private static final int GENERIC_SCANS_PER_TICK = 2;
    /**
     * The needle-filtered queue gets its own budget, so one such scan runs per tick after up to
     * two generic scans.
     */
    private static final int CONTAINING_SCANS_PER_TICK = 1;
    /**
     * Matches text with a number (commas, dots and a k/m/b/t/q suffix allowed) directly before or
     * after a heart symbol; for "842k/842k❤" the match comes from "842k❤".
     */
    private static final Pattern HEALTH = Pattern.compile("(?i).*(?:[0-9][0-9,.]*\\s*[kmbtq]?\\s*[\u2764\u2665]|[\u2764\u2665]\\s*[0-9][0-9,.]*\\s*[kmbtq]?).*");
    /**
     * The leading and trailing .* are needed because matches() must consume the whole string, so
     * the bracketed level tag may sit anywhere.
     */
    private static final Pattern LEVEL = Pattern.compile("(?i).*\\[\\s*(?:lv|lvl|level)\\s*\\d+\\s*].*");
    private static final Map<LivingEntity, CachedLabel> CACHE = new WeakHashMap<>();
    /**
     * A set, so repeated requests for one entity queue it only once.
     */
    private static final Set<LivingEntity> PENDING = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<LivingEntity, CachedLabel> CONTAINING_CACHE = new WeakHashMap<>();
    /**
     * Keyed by entity, so a newer request replaces the needle list of an older one that has not
     * yet been scanned.
     */
    private static final Map<LivingEntity, List<String>> CONTAINING_PENDING = new WeakHashMap<>();

    /**
     * Each flag limits its scan kind to printing the first failure only; they are not
     * synchronized.
     */
    private static boolean reportedNearbyScanFailure;
    private static boolean reportedResolveScanFailure;

    private ClientEntityLabelResolver() {
    }

    /** The label to render for {@code entity}, with a nearby status label taking precedence. */
    public static String visibleLabel(LivingEntity entity) {
        CachedLabel result = resolve(entity);
        return result.combatLabel.isBlank() ? result.fallbackLabel : result.combatLabel;
    }

    /** Only a combat status label; blank when none has been found. */
    public static String combatLabel(LivingEntity entity) {
        return resolve(entity).combatLabel;
    }

    /** Runs a bounded number of queued label scans; clears all state when no world is loaded. */
    public static void tick(Minecraft client) {
        if (client == null || client.level == null) {
            synchronized (CACHE) { CACHE.clear(); }
            synchronized (PENDING) { PENDING.clear(); }
            synchronized (CONTAINING_CACHE) { CONTAINING_CACHE.clear(); }
            synchronized (CONTAINING_PENDING) { CONTAINING_PENDING.clear(); }
            return;
        }
        for (int i = 0; i < GENERIC_SCANS_PER_TICK; i++) {
            LivingEntity entity = pollGeneric();
            if (entity == null) break;
            // Dead entities, entities in another level and connected players are dropped without
            // writing a result, so their old cache entry stays until it is replaced.
            if (!entity.isAlive() || entity.level() != client.level || isConnectedPlayer(entity)) continue;
            CachedLabel resolved = scanGeneric(entity);
            // Storing a fresh result restarts that entity's five-second validity window.
            synchronized (CACHE) { CACHE.put(entity, resolved); }
        }
        for (int i = 0; i < CONTAINING_SCANS_PER_TICK; i++) {
            PendingContaining pending = pollContaining();
            if (pending == null) break;
            LivingEntity entity = pending.entity;
            if (!entity.isAlive() || entity.level() != client.level || isConnectedPlayer(entity)) continue;
            String label = scanContaining(entity, pending.needles);
            // The direct label is kept as the fallback field, although nearbyCombatLabelContaining
            // reads only combatLabel.
            String direct = directLabel(entity);
            synchronized (CONTAINING_CACHE) {
                CONTAINING_CACHE.put(entity, new CachedLabel(label, direct, System.currentTimeMillis()));
            }
        }
    }

    /**
     * Returns a nearby rendered label containing any configured canonical text. Resolution is cache-only:
     * the world-entity scan is queued and performed during {@link #tick(Minecraft)}.
     */
    public static String nearbyCombatLabelContaining(LivingEntity entity, Iterable<String> normalizedNeedles) {
        // Null arguments and connected players give an empty label and never reach the queue.
        if (entity == null || normalizedNeedles == null || isConnectedPlayer(entity)) return "";
        String direct = directLabel(entity);
        String directKey = EntityNameNormalizer.key(direct);
        List<String> needles = normalizedNeedles(normalizedNeedles);
        // This is a plain substring test on normalized keys: if the entity's own name already
        // holds a needle, it is returned without any scan.
        for (String needle : needles) {
            if (directKey.contains(needle)) return direct;
        }

        long now = System.currentTimeMillis();
        CachedLabel cached;
        synchronized (CONTAINING_CACHE) { cached = CONTAINING_CACHE.get(entity); }
        if (cached != null && now - cached.atMillis < CACHE_MILLIS) return cached.combatLabel;
        // Expired or missing entries are queued again on every call; meanwhile the stale label, or
        // "" on the first request, is returned.
        synchronized (CONTAINING_PENDING) { CONTAINING_PENDING.put(entity, needles); }
        return cached == null ? "" : cached.combatLabel;
    }

    /** True when a non-armor-stand entity has a combat status label. */
    public static boolean isCombatEntity(LivingEntity entity) {
        // Armor stands are excluded so that the label stands themselves are not counted as combat
        // targets.
        return entity != null && !(entity instanceof ArmorStand) && !combatLabel(entity).isBlank();
    }

    public static boolean isCombatLabelStand(ArmorStand stand) {
        return stand != null && stand.hasCustomName() && isCombatLabelText(component(stand.getCustomName()));
    }

    public static boolean isCombatLabelText(String value) {
        if (value == null || value.isBlank()) return false;
        // Health text alone is enough, but a level tag counts only together with a star marker, so
        // "[Lv 5] Zombie" without one is rejected.
        return HEALTH.matcher(value).matches()
                || (LEVEL.matcher(value).matches() && EntityNameNormalizer.hasStar(value));
    }

    /**
     * Returns a fresh cached entry if there is one. Otherwise it tests the direct name and, only
     * when that is not combat text, queues a generic scan.
     */
    private static CachedLabel resolve(LivingEntity entity) {
        long now = System.currentTimeMillis();
        if (entity == null) return new CachedLabel("", "", now);
        CachedLabel cached;
        synchronized (CACHE) { cached = CACHE.get(entity); }
        if (cached != null && now - cached.atMillis < CACHE_MILLIS) return cached;

        String direct = directLabel(entity);
        String combat = isCombatLabelText(direct) ? direct : "";
        // Connected players are never queued, so their result comes from the direct name alone.
        if (combat.isBlank() && !isConnectedPlayer(entity)) {
            synchronized (PENDING) { PENDING.add(entity); }
            if (cached != null) return cached;
            // The provisional entry is stamped now, so calls within the next five seconds return
            // it without queuing again until tick replaces it.
            CachedLabel provisional = new CachedLabel("", direct, now);
            synchronized (CACHE) { CACHE.put(entity, provisional); }
            return provisional;
        }
        CachedLabel result = new CachedLabel(combat, direct, now);
        synchronized (CACHE) { CACHE.put(entity, result); }
        return result;
    }

    /**
     * Picks the single armor stand with the lowest score among those that carry combat text and
     * pass the distance filters; a combat-looking direct name skips the world query.
     */
    private static CachedLabel scanGeneric(LivingEntity entity) {
        long now = System.currentTimeMillis();
        String direct = directLabel(entity);
        String combat = isCombatLabelText(direct) ? direct : "";
        if (!combat.isBlank()) return new CachedLabel(combat, direct, now);
        double bestScore = Double.MAX_VALUE;
        try {
            // The query box is wider than the filters below: 1.9 blocks out sideways and 4.25
            // blocks out vertically.
            for (ArmorStand stand : entity.level().getEntitiesOfClass(
                    ArmorStand.class,
                    entity.getBoundingBox().inflate(1.9D, 4.25D, 1.9D))) {
                if (!isCombatLabelStand(stand)) continue;
                double dx = stand.getX() - entity.getX();
                double dz = stand.getZ() - entity.getZ();
                double horizontalSq = dx * dx + dz * dz;
                // Horizontal distance is limited and weighted more heavily than height.
                if (horizontalSq > 1.8D * 1.8D) continue;
                double dy = stand.getY() - entity.getY();
                // Only stands from slightly below to a few blocks above the entity qualify.
                if (dy < -0.5D || dy > 4.25D) continue;
                // Stands about 1.8 above the entity are preferred. A stand 1 block to the side at
                // height 2 scores 1*8 + 0.2 = 8.2, while one straight overhead at height 3 scores
                // 0 + 1.2 = 1.2 and wins.
                double score = horizontalSq * 8.0D + Math.abs(dy - 1.8D);
                if (score < bestScore) { bestScore = score; combat = component(stand.getCustomName()); }
            }
        } catch (Exception exception) {
            if (!reportedResolveScanFailure) {
                reportedResolveScanFailure = true;
                System.err.println("[VelreZa] Combat-label resolver scan failed");
                exception.printStackTrace(System.err);
            }
        }
        return new CachedLabel(combat, direct, now);
    }

    /**
     * Like scanGeneric, but a stand only counts if its normalized key contains one of the needles
     * as a plain substring; a blank return means no match.
     */
    private static String scanContaining(LivingEntity entity, List<String> needles) {
        String best = "";
        double bestScore = Double.MAX_VALUE;
        try {
            for (ArmorStand stand : entity.level().getEntitiesOfClass(
                    ArmorStand.class,
                    entity.getBoundingBox().inflate(1.35D, 4.75D, 1.35D))) {
                if (!isCombatLabelStand(stand)) continue;
                String label = component(stand.getCustomName());
                String key = EntityNameNormalizer.key(label);
                boolean requested = false;
                for (String needle : needles) {
                    if (!needle.isBlank() && key.contains(needle)) { requested = true; break; }
                }
                if (!requested) continue;
                double dx = stand.getX() - entity.getX();
                double dz = stand.getZ() - entity.getZ();
                double horizontalSq = dx * dx + dz * dz;
                // 1.82 is a squared distance, roughly 1.35 blocks, which matches the horizontal
                // inflate of the query box.
                if (horizontalSq > 1.82D) continue;
                double dy = stand.getY() - entity.getY();
                if (dy < -0.35D || dy > 4.75D) continue;
                // Height 2.0 is preferred and horizontal offset weighs 12 times. For example,
                // horizontalSq 0.5 at dy 2.5 scores 6.0 + 0.5 = 6.5.
                double score = horizontalSq * 12.0D + Math.abs(dy - 2.0D);
                if (score < bestScore) { bestScore = score; best = label; }
            }
        } catch (Exception exception) {
            if (!reportedNearbyScanFailure) {
                reportedNearbyScanFailure = true;
                System.err.println("[VelreZa] Nearby combat-label scan failed");
                exception.printStackTrace(System.err);
            }
        }
        return best;
    }

    /**
     * Takes whichever entity the WeakHashMap iterates first; that order follows hashing, not the
     * order entities were queued in.
     */
    private static LivingEntity pollGeneric() {
        synchronized (PENDING) {
            Iterator<LivingEntity> iterator = PENDING.iterator();
            if (!iterator.hasNext()) return null;
            LivingEntity entity = iterator.next();
            iterator.remove();
            return entity;
        }
    }

    private static PendingContaining pollContaining() {
        synchronized (CONTAINING_PENDING) {
            Iterator<Map.Entry<LivingEntity, List<String>>> iterator = CONTAINING_PENDING.entrySet().iterator();
            if (!iterator.hasNext()) return null;
            Map.Entry<LivingEntity, List<String>> entry = iterator.next();
            // The record is built before iterator.remove() because the entry is read before it is
            // removed.
            PendingContaining result = new PendingContaining(entry.getKey(), entry.getValue());
            iterator.remove();
            return result;
        }
    }

    /**
     * Turns each value into a key and skips null values and blank keys; the returned list cannot
     * be modified.
     */
    private static List<String> normalizedNeedles(Iterable<String> source) {
        List<String> result = new ArrayList<>();
        for (String value : source) {
            if (value == null) continue;
            String key = EntityNameNormalizer.key(value);
            if (!key.isBlank()) result.add(key);
        }
        return List.copyOf(result);
    }

    private static String directLabel(LivingEntity entity) {
        String direct = component(entity.getCustomName());
        // A custom name wins; the display name is used only when the custom name is absent or
        // blank.
        return direct.isBlank() ? component(entity.getDisplayName()) : direct;
    }

    /**
     * Player entities that are not the local player and are not listed in the connection's player
     * info count as ordinary targets, as does every player when no connection exists.
     */
    private static boolean isConnectedPlayer(LivingEntity entity) {
        if (!(entity instanceof Player player)) return false;
        Minecraft client = Minecraft.getInstance();
        if (client.player == player) return true;
        // Players listed on the connection count as connected; a failed lookup is treated as connected.
        try {
            return client.getConnection() != null
                    && client.getConnection().getPlayerInfo(player.getUUID()) != null;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    private static String component(Component component) {
        return component == null ? "" : component.getString();
    }

    /**
     * combatLabel is blank when no status text was found; fallbackLabel holds the entity's own
     * direct label.
     */
    private record CachedLabel(String combatLabel, String fallbackLabel, long atMillis) {
    }

    private record PendingContaining(LivingEntity entity, List<String> needles) {
    }
}
