/*
 * Tracks the local player's own slayer boss on the client and exposes its label health as a
 * Snapshot. tick drives everything: it reads the quest from the sidebar lines, notes when labelled
 * candidate bosses were first seen, and resets the lock when the boss phase starts or ends. It
 * then tries to lock a boss in three ways: through an owner hologram, through a search near the
 * player when the quest spawns, or through an entity that onPlayerAttack could not lock at once.
 * Every one of these ends in tryLock, which sets the shared lock fields and builds the snapshot.
 * Boss, name label and owner hologram are paired by entity id offsets, with nearby-position
 * searches as fallbacks.
 */
package com.velreza.skyblock.slayer;

import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.parsing.HypixelTextParser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Strict SkyBlock slayer boss tracker.
 *
 * <ul>
 *     <li>A boss is only locked when a "spawned by" owner hologram naming the local
 *     player belongs to it (entity id + 3, or nearby).</li>
 *     <li>The phase-specific label, such as <code>Revenant Horror V</code>, must
 *     match the boss type expected by the current quest.</li>
 *     <li>Only after that pairing is the label's health used.</li>
 * </ul>
 */
public final class SlayerBossTracker {
    /**
     * Half-size of the box around the player used by every wide scan, including findEntity, so a
     * locked boss outside this box is treated as gone.
     */
    private static final double SEARCH_RADIUS = 72.0D;
    /**
     * Horizontal half-size of the spawn-bind box; its vertical half-size is fixed at 12 blocks.
     */
    private static final double SPAWN_BIND_RADIUS = 30.0D;
    /**
     * For this long after the boss phase starts, tryBindFromQuestSpawn skips every candidate that
     * is not new for the quest.
     */
    private static final long SPAWN_WINDOW_MS = 4_000L;
    /**
     * A candidate counts as new if first seen no earlier than quest start minus this; with a start
     * at 10000 ms, a boss first seen at 8800 is new (8800 >= 8750) and one seen at 8700 is not.
     */
    private static final long CANDIDATE_NEWNESS_GRACE_MS = 1_250L;
    /**
     * How long an attacked entity that failed to lock keeps being retried each tick, giving its
     * holograms time to appear.
     */
    private static final long PENDING_ATTACK_MS = 1_500L;
    /**
     * loseCurrent keeps the lock, type and maximum health while the last success is at most this
     * old, so a short gap does not restart the health scale.
     */
    private static final long LOCK_GRACE_MS = 3_000L;

    /**
     * Group 1 is the number with separators and group 2 an optional magnitude suffix, both before
     * a heart symbol; "12.5M❤" gives "12.5" and "M".
     */
    private static final Pattern HEALTH = Pattern.compile("(?i)([0-9][0-9,.]*)([kmbtq]?)\\s*[❤♥]");
    /**
     * Matches a standalone Roman numeral from one to five; word boundaries keep letters inside
     * words from matching.
     */
    private static final Pattern ROMAN_TIER = Pattern.compile("(?i)\\b(IV|III|II|V|I)\\b");
    /**
     * Only an explicit "Tier 3" matches, so digits in a health value such as "12.5M" are not tiers.
     */
    private static final Pattern NUMERIC_TIER = Pattern.compile("(?i)tier\\s*([1-5])\\b");

    /**
     * Snapshot read by callers; it is NONE whenever no boss is locked or the boss was lost this
     * tick.
     */
    private Snapshot current = Snapshot.NONE;
    /**
     * UUID of the locked boss, or null when unlocked; only tryLock sets it to a value.
     */
    private UUID lockedBossEntityId;
    private SlayerType lockedType = SlayerType.UNKNOWN;
    /**
     * Entity that was attacked but could not be locked yet; it is retried until pendingAttackUntil
     * passes.
     */
    private UUID pendingAttackEntityId;
    private long pendingAttackUntil;
    /**
     * Time of the last tick that resolved the boss; 0 makes loseCurrent drop the lock at once.
     */
    private long lastResolvedAt;
    /**
     * Largest health parsed for the locked boss, used as the denominator of healthFraction.
     */
    private double maxObservedHealth;

    /**
     * Time each labelled candidate was first seen while a quest is shown, used to tell bosses that
     * came with this quest from older ones.
     */
    private final Map<UUID, Long> firstSeenBossAt = new HashMap<>();

    /**
     * Value of questBossActive from the previous tick, used to detect when the boss phase starts
     * and ends.
     */
    private boolean previousQuestBossActive;
    private boolean questBossActive;
    private SlayerType questType = SlayerType.UNKNOWN;
    /**
     * Tier kept while the quest stays shown even if a tick's lines lack it; a tier read from the
     * boss label overwrites it.
     */
    private int questTier;
    /**
     * Time the boss phase started; tryBindFromQuestSpawn measures newness from it.
     */
    private long questBossStartedAt;
    private long spawnWindowUntil;

    /**
     * Runs only in the boss phase; it locks the hit entity at once if it qualifies, otherwise it
     * remembers the entity so tick can retry it.
     */
    public void onPlayerAttack(Minecraft client, Entity attacked) {
        if (!questBossActive || client == null || client.player == null || client.level == null) return;
        if (!(attacked instanceof LivingEntity living)) return;
        // The player, armor stands and dead entities can never be bosses.
        if (living == client.player || living instanceof ArmorStand || !living.isAlive()) return;

        if (tryLock(client, living, questType)) return;

        pendingAttackEntityId = living.getUUID();
        pendingAttackUntil = System.currentTimeMillis() + PENDING_ATTACK_MS;
    }

    /**
     * Expected once per client tick; when not needed, outside SkyBlock or in a dungeon, all state
     * including quest type and tier is wiped.
     */
    public void tick(Minecraft client, SkyBlockContext context, boolean needed) {
        if (!needed || client == null || client.player == null || client.level == null || context == null || !context.skyBlock() || context.dungeon()) {
            clear();
            return;
        }

        long now = System.currentTimeMillis();
        QuestState quest = parseQuest(context.sidebarLines());
        questBossActive = quest.bossActive();
        // Type and tier stick: a shown quest without a type line keeps the old type, and they
        // reset only when no quest is shown.
        if (quest.type() != SlayerType.UNKNOWN) questType = quest.type();
        else if (!quest.present()) questType = SlayerType.UNKNOWN;
        if (quest.tier() > 0) questTier = quest.tier();
        else if (!quest.present()) questTier = 0;

        // Without a quest, first-seen times are discarded so the next quest starts fresh.
        if (quest.present()) observeMatchingBosses(client, questType, now);
        else firstSeenBossAt.clear();

        // When the boss phase starts, the spawn window opens and any old lock is dropped so a boss
        // from an earlier quest is not carried over.
        if (questBossActive && !previousQuestBossActive) {
            questBossStartedAt = now;
            spawnWindowUntil = now + SPAWN_WINDOW_MS;
            lockedBossEntityId = null;
            lockedType = SlayerType.UNKNOWN;
            current = Snapshot.NONE;
            maxObservedHealth = 0.0D;
        }
        // When the boss phase ends, the lock and any pending attack are dropped, but
        // firstSeenBossAt is kept while the quest is still shown.
        if (!questBossActive && previousQuestBossActive) {
            lockedBossEntityId = null;
            lockedType = SlayerType.UNKNOWN;
            current = Snapshot.NONE;
            maxObservedHealth = 0.0D;
            pendingAttackEntityId = null;
            pendingAttackUntil = 0L;
        }
        previousQuestBossActive = questBossActive;

        // First lock attempt: the nearest boss whose owner hologram names the player.
        if (questBossActive && lockedBossEntityId == null) {
            LivingEntity owned = findLocallyOwnedBoss(client, questType);
            if (owned != null) tryLock(client, owned, questType);
        }

        // Second attempt: a fresh candidate near the player; tryLock still demands the owner
        // hologram.
        if (questBossActive && lockedBossEntityId == null) tryBindFromQuestSpawn(client, now);

        // Retries the pending attack each tick until it locks or expires; an expired entry is
        // cleared.
        if (pendingAttackEntityId != null && now <= pendingAttackUntil) {
            LivingEntity pending = findEntity(client, pendingAttackEntityId);
            if (pending != null && tryLock(client, pending, questType)) {
                pendingAttackEntityId = null;
                pendingAttackUntil = 0L;
            }
        } else if (pendingAttackEntityId != null) {
            pendingAttackEntityId = null;
            pendingAttackUntil = 0L;
        }

        if (lockedBossEntityId == null) {
            current = Snapshot.NONE;
            return;
        }

        // A boss that is out of range or dead counts as lost, subject to the grace period in
        // loseCurrent.
        LivingEntity boss = findEntity(client, lockedBossEntityId);
        if (boss == null || !boss.isAlive()) {
            loseCurrent(now);
            return;
        }

        ArmorStand label = findLabelForEntity(client, boss, lockedType);
        if (label == null) {
            // With no label, for example between phases, the old health is kept only if the owner
            // hologram remains and the snapshot belongs to this same boss.
            if (hasLocalOwnerHologram(client, boss) && current.present() && current.bossEntity() != null && boss.getUUID().equals(current.bossEntity().getUUID())) {
                retainSnapshotForPhase(boss, now);
                lastResolvedAt = now;
                return;
            }
            loseCurrent(now);
            return;
        }

        updateSnapshot(boss, label, lockedType, now);
        lastResolvedAt = now;
    }

    public Snapshot current() { return current; }
    public boolean questBossActive() { return questBossActive; }
    public SlayerType questType() { return questType; }
    public int questTier() { return questTier; }

    /**
     * Records the first time each labelled entity of a matching type was seen; entries whose
     * entity can no longer be found are removed, so a boss that leaves range and returns gets a
     * new time.
     */
    private void observeMatchingBosses(Minecraft client, SlayerType type, long now) {
        if (client.level == null || client.player == null) return;
        AABB search = client.player.getBoundingBox().inflate(SEARCH_RADIUS);
        List<LivingEntity> roots = client.level.getEntitiesOfClass(LivingEntity.class, search,
                entity -> entity.isAlive() && !(entity instanceof ArmorStand) && entity != client.player);

        for (LivingEntity entity : roots) {
            // With an UNKNOWN quest type any entity passes here; the label type check below still
            // filters it.
            if (type != SlayerType.UNKNOWN && !type.acceptsEntity(entity)) continue;

            ArmorStand label = findLabelForEntity(client, entity, type);
            if (label == null) continue;

            SlayerType labelType = SlayerType.fromLabel(label.getCustomName() == null ? "" : label.getCustomName().getString());
            if (labelType == SlayerType.UNKNOWN || !labelType.acceptsEntity(entity)) continue;
            firstSeenBossAt.putIfAbsent(entity.getUUID(), now);
        }
        firstSeenBossAt.entrySet().removeIf(entry -> findEntity(client, entry.getKey()) == null);
    }
    /**
     * Score is squared distance plus a 10000 penalty for older bosses: a new boss 20 blocks away
     * scores 400 and beats an old one 5 blocks away, which scores 10025.
     */
    private void tryBindFromQuestSpawn(Minecraft client, long now) {
        if (client.level == null || client.player == null) return;
        AABB search = client.player.getBoundingBox().inflate(SPAWN_BIND_RADIUS, 12.0D, SPAWN_BIND_RADIUS);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity entity : client.level.getEntitiesOfClass(LivingEntity.class, search,
                e -> e.isAlive() && !(e instanceof ArmorStand) && e != client.player)) {
            if (questType != SlayerType.UNKNOWN && !questType.acceptsEntity(entity)) continue;

            ArmorStand label = findLabelForEntity(client, entity, questType);
            if (label == null) continue;
            SlayerType candidateType = SlayerType.fromLabel(label.getCustomName() == null ? "" : label.getCustomName().getString());
            if (candidateType == SlayerType.UNKNOWN || !candidateType.acceptsEntity(entity)) continue;

            // A candidate not yet recorded is given the current time, so it counts as new.
            long firstSeen = firstSeenBossAt.computeIfAbsent(entity.getUUID(), ignored -> now);
            boolean newForQuest = firstSeen >= questBossStartedAt - CANDIDATE_NEWNESS_GRACE_MS;
            // During the spawn window only bosses that appeared with the quest are considered
            if (now <= spawnWindowUntil && !newForQuest) continue;

            double distance = entity.distanceToSqr(client.player);
            double score = distance + (newForQuest ? 0.0D : 10_000.0D);
            if (score < bestScore) {
                bestScore = score;
                best = entity;
            }
        }

        if (best != null) tryLock(client, best, questType);
    }

    /**
     * Locks only when all three hold: a local owner hologram, a phase label of a known type that
     * fits the entity, and a match with the required type unless that is UNKNOWN. Locking another
     * boss resets the observed maximum; hitting the locked one again keeps it.
     */
    private boolean tryLock(Minecraft client, LivingEntity entity, SlayerType requiredType) {
        if (!hasLocalOwnerHologram(client, entity)) return false;

        // A null required type is treated as UNKNOWN when looking for the label.
        ArmorStand label = findLabelForEntity(client, entity, requiredType == null ? SlayerType.UNKNOWN : requiredType);
        if (label == null || label.getCustomName() == null) return false;

        SlayerType type = SlayerType.fromLabel(label.getCustomName().getString());
        if (type == SlayerType.UNKNOWN || !type.acceptsEntity(entity)) return false;
        if (requiredType != null && requiredType != SlayerType.UNKNOWN && type != requiredType) return false;

        if (!entity.getUUID().equals(lockedBossEntityId)) maxObservedHealth = 0.0D;
        lockedBossEntityId = entity.getUUID();
        lockedType = type;
        // The grace period in loseCurrent is measured from this moment.
        lastResolvedAt = System.currentTimeMillis();
        updateSnapshot(entity, label, type, lastResolvedAt);
        return true;
    }

    /**
     * Health falls back to the previous snapshot value when the label has no number, and to -1
     * otherwise; the maximum only grows, so labels of 900k then 450k give max 900k.
     */
    private void updateSnapshot(LivingEntity boss, ArmorStand label, SlayerType type, long now) {
        String raw = label.getCustomName() == null ? "" : label.getCustomName().getString();
        double parsedHealth = parseHealth(raw);

        if (parsedHealth > maxObservedHealth) maxObservedHealth = parsedHealth;
        // A quest with no type line takes the locked boss's type.
        if (questType == SlayerType.UNKNOWN) questType = type;
        int labelTier = parseTier(raw);
        if (labelTier > 0) questTier = labelTier;

        // The snapshot holds a copy of the label's name.
        Component labelComponent = label.getCustomName() == null ? Component.empty() : label.getCustomName().copy();
        double health = parsedHealth > 0.0D ? parsedHealth : (current.present() && current.health() > 0.0D ? current.health() : -1.0D);
        double max = Math.max(health, maxObservedHealth);

        current = new Snapshot(label.getUUID(), label, boss, type, labelComponent, raw, health, max, now);
    }

    /**
     * Rebuilds the snapshot with the current boss entity and time while keeping the label, health
     * and maximum.
     */
    private void retainSnapshotForPhase(LivingEntity boss, long now) {
        if (!current.present()) return;
        current = new Snapshot(current.labelId(), current.labelStand(), boss, current.type(), current.labelComponent(),
                current.labelText(), current.health(), current.maxObservedHealth(), now);
    }

    /**
     * With a last success at 10000 ms, a loss at 12500 keeps the lock (2500 <= 3000) and one at
     * 13100 drops it.
     */
    private void loseCurrent(long now) {
        current = Snapshot.NONE;
        if (lastResolvedAt <= 0L || now - lastResolvedAt > LOCK_GRACE_MS) {
            lockedBossEntityId = null;
            lockedType = SlayerType.UNKNOWN;
            maxObservedHealth = 0.0D;
            lastResolvedAt = 0L;
        }
    }

    private void clear() {
        current = Snapshot.NONE;
        lockedBossEntityId = null;
        lockedType = SlayerType.UNKNOWN;
        pendingAttackEntityId = null;
        pendingAttackUntil = 0L;
        lastResolvedAt = 0L;
        maxObservedHealth = 0.0D;
        firstSeenBossAt.clear();
        previousQuestBossActive = false;
        questBossActive = false;
        questType = SlayerType.UNKNOWN;
        questTier = 0;
        questBossStartedAt = 0L;
        spawnWindowUntil = 0L;
    }

    /**
     * Type and tier come from the last line that names a slayer; tier is read only from such
     * lines, and a found type or the boss line also counts as a shown quest.
     */
    private static QuestState parseQuest(List<String> lines) {
        if (lines == null || lines.isEmpty()) return QuestState.NONE;

        boolean present = false;
        boolean bossActive = false;
        SlayerType type = SlayerType.UNKNOWN;
        int tier = 0;

        for (String line : lines) {
            String key = HypixelTextParser.key(line);
            if (key.contains("slayer quest")) present = true;
            if (key.contains("slay the boss")) bossActive = true;

            SlayerType lineType = SlayerType.fromQuestLine(key);
            if (lineType != SlayerType.UNKNOWN) {
                type = lineType;
                int parsed = parseTier(key);
                if (parsed > 0) tier = parsed;
            }
        }

        present = present || type != SlayerType.UNKNOWN || bossActive;
        return new QuestState(present, bossActive, type, tier);
    }

    /**
     * "Tier 3 V" gives 3 because a numeric tier wins; "Revenant Horror IV" gives 4; text with
     * neither gives 0.
     */
    private static int parseTier(String text) {
        String value = text == null ? "" : text;

        // Numeric tiers win over Roman ones, and for each kind the last match in the text is used.
        Matcher numericMatcher = NUMERIC_TIER.matcher(value);
        int numeric = 0;
        while (numericMatcher.find()) {
            // The group can only be one digit from 1 to 5, so parsing succeeds.
            try { numeric = Integer.parseInt(numericMatcher.group(1)); } catch (NumberFormatException ignored) {}
        }
        if (numeric > 0) return numeric;

        Matcher romanMatcher = ROMAN_TIER.matcher(value);
        int found = 0;
        while (romanMatcher.find()) {
            found = switch (romanMatcher.group(1).toUpperCase(Locale.ROOT)) {
                case "I" -> 1; case "II" -> 2; case "III" -> 3; case "IV" -> 4; case "V" -> 5; default -> found;
            };
        }
        return found;
    }

    /**
     * Looks only inside the SEARCH_RADIUS box and only at living entities, so a dead boss gives
     * null just like a missing one.
     */
    private static LivingEntity findEntity(Minecraft client, UUID id) {
        if (id == null || client.player == null || client.level == null) return null;
        AABB search = client.player.getBoundingBox().inflate(SEARCH_RADIUS);
        List<LivingEntity> entities = client.level.getEntitiesOfClass(LivingEntity.class, search,
                e -> e.isAlive() && id.equals(e.getUUID()));
        return entities.isEmpty() ? null : entities.getFirst();
    }

    /**
     * Owner stands are paired with the entity three ids below them; only if that finds nothing
     * does a nearby-position search run, and in both cases the nearest valid boss wins.
     */
    private static LivingEntity findLocallyOwnedBoss(Minecraft client, SlayerType expectedType) {
        if (client == null || client.level == null || client.player == null) return null;
        AABB search = client.player.getBoundingBox().inflate(SEARCH_RADIUS);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;

        List<ArmorStand> localStands = client.level.getEntitiesOfClass(ArmorStand.class, search,
                stand -> stand.isAlive() && stand.hasCustomName() && isLocalOwnerStand(client, stand));
        for (ArmorStand ownerStand : localStands) {
            Entity related = client.level.getEntity(ownerStand.getId() - 3);
            if (!(related instanceof LivingEntity entity)) continue;
            // The entity must also carry a phase label of the expected type, not just an owner
            // hologram.
            if (!isBossCandidate(client, entity, expectedType) || !isValidOwnedBoss(client, entity, expectedType)) continue;
            double d = entity.distanceToSqr(client.player);
            if (d < bestDistance) { bestDistance = d; best = entity; }
        }
        if (best != null) return best;

        List<LivingEntity> entities = client.level.getEntitiesOfClass(LivingEntity.class, search,
                entity -> entity.isAlive() && !(entity instanceof ArmorStand) && entity != client.player);
        for (LivingEntity entity : entities) {
            if (!isBossCandidate(client, entity, expectedType) || !hasLocalOwnerHologramSpatial(client, entity) || !isValidOwnedBoss(client, entity, expectedType)) continue;
            double d = entity.distanceToSqr(client.player);
            if (d < bestDistance) { bestDistance = d; best = entity; }
        }
        return best;
    }

    /**
     * Type check is skipped when the expected type is null or UNKNOWN.
     */
    private static boolean isBossCandidate(Minecraft client, LivingEntity entity, SlayerType expectedType) {
        if (client == null || entity == null || !entity.isAlive() || entity instanceof ArmorStand || entity == client.player) return false;
        return expectedType == null || expectedType == SlayerType.UNKNOWN || expectedType.acceptsEntity(entity);
    }

    private static boolean isValidOwnedBoss(Minecraft client, LivingEntity entity, SlayerType expectedType) {
        ArmorStand label = findLabelForEntity(client, entity, expectedType == null ? SlayerType.UNKNOWN : expectedType);
        if (label == null || label.getCustomName() == null) return false;
        SlayerType type = SlayerType.fromLabel(label.getCustomName().getString());
        if (type == SlayerType.UNKNOWN || !type.acceptsEntity(entity)) return false;
        return expectedType == null || expectedType == SlayerType.UNKNOWN || type == expectedType;
    }

    /**
     * Tries the stand at boss id plus 3 first, then any owner stand near the boss.
     */
    private static boolean hasLocalOwnerHologram(Minecraft client, LivingEntity entity) {
        if (client == null || client.level == null || client.player == null || entity == null) return false;
        Entity related = client.level.getEntity(entity.getId() + 3);
        if (related instanceof ArmorStand stand && isLocalOwnerStand(client, stand)) return true;
        return hasLocalOwnerHologramSpatial(client, entity);
    }

    private static boolean hasLocalOwnerHologramSpatial(Minecraft client, LivingEntity entity) {
        if (client == null || client.level == null || client.player == null || entity == null) return false;
        // Searches 6 blocks up and down but only within a 2.25-block horizontal circle around the
        // boss.
        AABB search = entity.getBoundingBox().inflate(2.25D, 6.0D, 2.25D);
        for (ArmorStand stand : client.level.getEntitiesOfClass(ArmorStand.class, search, s -> s.isAlive() && s.hasCustomName())) {
            if (!isLocalOwnerStand(client, stand)) continue;
            double dx = entity.getX() - stand.getX();
            double dz = entity.getZ() - stand.getZ();
            if ((dx * dx) + (dz * dz) <= 2.25D * 2.25D) return true;
        }
        return false;
    }

    /**
     * Text after "spawned by", with colons turned into spaces and trimmed, must equal the player's
     * name lowercased and trimmed; any extra words after the name make it fail.
     */
    private static boolean isLocalOwnerStand(Minecraft client, ArmorStand stand) {
        if (client == null || client.player == null || stand == null || stand.getCustomName() == null) return false;
        String username = client.player.getName().getString().toLowerCase(Locale.ROOT).trim();
        if (username.isEmpty()) return false;
        String key = HypixelTextParser.key(stand.getCustomName().getString());
        int marker = key.indexOf("spawned by");
        if (marker < 0) return false;
        String owner = key.substring(marker + "spawned by".length()).replace(':', ' ').trim();
        return owner.equals(username);
    }

    /**
     * Label lookup tries boss id plus 1 and plus 2 first, then the nearby-stand scoring below; it
     * returns null if no stand names a type that fits the entity.
     */
    private static ArmorStand findLabelForEntity(Minecraft client, LivingEntity entity, SlayerType requiredType) {
        if (client.level == null || entity == null) return null;
        SlayerType expected = requiredType == null ? SlayerType.UNKNOWN : requiredType;

        // The phase label is expected at boss id + 1 or boss id + 2.
        for (int offset : new int[]{1, 2}) {
            Entity related = client.level.getEntity(entity.getId() + offset);
            if (related instanceof ArmorStand stand && isSlayerPhaseLabel(stand, entity, expected)) return stand;
        }

        // Otherwise pick the nearest matching label around the boss, preferring ones about two blocks above it.
        ArmorStand best = null;
        double bestScore = Double.MAX_VALUE;
        AABB search = entity.getBoundingBox().inflate(3.0D, 5.5D, 3.0D);
        List<ArmorStand> stands = client.level.getEntitiesOfClass(ArmorStand.class, search,
                stand -> stand.isAlive() && stand.hasCustomName());

        for (ArmorStand stand : stands) {
            if (!isSlayerPhaseLabel(stand, entity, expected)) continue;
            double dx = entity.getX() - stand.getX();
            double dz = entity.getZ() - stand.getZ();
            double dy = stand.getY() - entity.getY();
            // Horizontal squared distance is weighted tenfold against the vertical offset from 2
            // blocks: a stand straight above at 2 blocks scores 0, one 1 block aside at the same
            // height scores 10.
            double score = (dx * dx + dz * dz) * 10.0D + Math.abs(dy - 2.0D);
            if (score < bestScore) { bestScore = score; best = stand; }
        }
        return best;
    }

    private static boolean isSlayerPhaseLabel(ArmorStand stand, LivingEntity entity, SlayerType requiredType) {
        if (stand == null || !stand.isAlive() || stand.getCustomName() == null || entity == null) return false;
        String label = stand.getCustomName().getString();
        SlayerType type = SlayerType.fromLabel(label);
        if (type == SlayerType.UNKNOWN || !type.acceptsEntity(entity)) return false;
        // With UNKNOWN required, any known type that fits the entity passes.
        if (requiredType != SlayerType.UNKNOWN && type != requiredType) return false;
        return true;
    }

    /**
     * Lets callers ask whether a stand is the locked boss's owner hologram: one at boss id plus 3,
     * or any local owner stand within squared distance 41.0625 of the boss.
     */
    public boolean isCurrentOwnerStand(LivingEntity entity) {
        if (!(entity instanceof ArmorStand stand) || lockedBossEntityId == null) return false;
        Minecraft client = Minecraft.getInstance();
        LivingEntity boss = findEntity(client, lockedBossEntityId);
        if (boss == null) return false;
        if (stand.getId() == boss.getId() + 3 && isLocalOwnerStand(client, stand)) return true;
        return isLocalOwnerStand(client, stand) && stand.distanceToSqr(boss) <= 41.0625D;
    }

    /**
     * The last parsable match wins and -1 means none; "Revenant Horror 1.5M❤" gives 1500000, and a
     * match such as "1.2.3" that fails to parse is skipped.
     */
    private static double parseHealth(String text) {
        String plain = HypixelTextParser.plain(text == null ? "" : text);
        Matcher matcher = HEALTH.matcher(plain);
        double value = -1.0D;
        while (matcher.find()) {
            try {
                double base = Double.parseDouble(matcher.group(1).replace(",", ""));
                String suffix = matcher.group(2).toLowerCase(Locale.ROOT);
                double multiplier = switch (suffix) {
                    case "k" -> 1_000.0D;
                    case "m" -> 1_000_000.0D;
                    case "b" -> 1_000_000_000.0D;
                    case "t" -> 1_000_000_000_000.0D;
                    case "q" -> 1_000_000_000_000_000.0D;
                    default -> 1.0D;
                };
                value = base * multiplier;
            } catch (RuntimeException ignored) {
            }
        }
        return value;
    }

    /**
     * Labels are substrings looked for in name text and entityPaths are entity registry paths;
     * UNKNOWN has empty lists, so it matches no label and accepts no entity.
     */
    public enum SlayerType {
        REVENANT(List.of("revenant horror", "atoned horror"), List.of("zombie")),
        TARANTULA(List.of("tarantula broodfather", "conjoined brood"), List.of("spider", "cave_spider")),
        SVEN(List.of("sven packmaster"), List.of("wolf")),
        VOIDGLOOM(List.of("voidgloom seraph"), List.of("enderman")),
        INFERNO(List.of("inferno demonlord"), List.of("blaze")),
        RIFTSTALKER(List.of("riftstalker bloodfiend"), List.of("player", "zombie", "vindicator")),
        UNKNOWN(List.of(), List.of());

        private final List<String> labels;
        private final List<String> entityPaths;

        SlayerType(List<String> labels, List<String> entityPaths) {
            this.labels = labels;
            this.entityPaths = entityPaths;
        }

        static SlayerType fromLabel(String label) {
            String key = HypixelTextParser.key(label);
            // Types are tried in declaration order and the first name found wins.
            for (SlayerType type : values()) for (String name : type.labels) if (key.contains(name)) return type;
            return UNKNOWN;
        }

        /**
         * Checks run in a fixed order, so a line naming two types yields the first one checked.
         */
        static SlayerType fromQuestLine(String key) {
            if (key == null) return UNKNOWN;
            if (key.contains("voidgloom seraph") || key.contains("enderman slayer")) return VOIDGLOOM;
            if (key.contains("revenant horror") || key.contains("zombie slayer")) return REVENANT;
            if (key.contains("tarantula broodfather") || key.contains("spider slayer")) return TARANTULA;
            if (key.contains("sven packmaster") || key.contains("wolf slayer")) return SVEN;
            if (key.contains("inferno demonlord") || key.contains("blaze slayer")) return INFERNO;
            if (key.contains("riftstalker bloodfiend") || key.contains("vampire slayer")) return RIFTSTALKER;
            return UNKNOWN;
        }

        boolean acceptsEntity(LivingEntity entity) {
            if (entity == null) return false;

            // Player-shaped entities listed in the tab list are real players and are rejected.
            if (entity instanceof Player player) {
                Minecraft client = Minecraft.getInstance();
                if (client.getConnection() != null && client.getConnection().getPlayerInfo(player.getUUID()) != null) return false;
            }

            // Only the path is compared; the namespace is ignored.
            Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            String path = key == null ? "" : key.getPath();
            return entityPaths.contains(path);
        }
    }

    /**
     * Result of one sidebar scan: whether a quest is shown, whether the boss phase is on, the type
     * and the tier (0 if unknown).
     */
    private record QuestState(boolean present, boolean bossActive, SlayerType type, int tier) {
        static final QuestState NONE = new QuestState(false, false, SlayerType.UNKNOWN, 0);
    }

    public record Snapshot(UUID labelId, ArmorStand labelStand, LivingEntity bossEntity, SlayerType type,
                            Component labelComponent, String labelText, double health, double maxObservedHealth,
                            long observedAtMillis) {
        /**
         * Health and maximum of -1 make healthFraction return -1.
         */
        public static final Snapshot NONE = new Snapshot(null, null, null, SlayerType.UNKNOWN, Component.empty(), "", -1.0D, -1.0D, 0L);

        /**
         * True only when a label, a boss and a known type are all set.
         */
        public boolean present() { return labelStand != null && bossEntity != null && type != SlayerType.UNKNOWN; }
        /**
         * Clamped to 0..1, so 450k of a 900k maximum gives 0.5; it returns -1 when health or
         * maximum is unknown.
         */
        public double healthFraction() { return health < 0.0D || maxObservedHealth <= 0.0D ? -1.0D : Math.max(0.0D, Math.min(1.0D, health / maxObservedHealth)); }
    }
}
