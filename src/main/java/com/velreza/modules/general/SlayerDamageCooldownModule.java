package com.velreza.modules.general;

import com.velreza.VelreZaClient;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.slayer.SlayerBossTracker;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Event-based Slayer damage-window timer shown on the owned boss nametag.
 *
 * <ul>
 *   <li>Voidgloom T4 Broken Heart Radiation: an 8 s timer starts when health crosses 5/6, 1/2 or 1/6
 *       of the phase maximum, or when invulnerability begins near one of those thresholds.</li>
 *   <li>Riftstalker: a 22 s timer starts when the boss becomes invulnerable and is cleared once the
 *       invulnerability ends.</li>
 * </ul>
 */
public final class SlayerDamageCooldownModule extends ArowosModule {
    private static final long VOIDGLOOM_LASER_MS = 8_000L;
    private static final long RIFT_MANIA_MS = 22_000L;
    /**
     * With the canonical 210,000,000 maximum, the thresholds are 175,000,000, 105,000,000 and
     * 35,000,000.
     */
    private static final double CANONICAL_VOIDGLOOM_T4_HEALTH = 210_000_000.0;
    private static final double VOIDGLOOM_T4_MIN_HEALTH = 150_000_000.0;
    private static final double[] VOIDGLOOM_LASER_FRACTIONS = {5.0 / 6.0, 1.0 / 2.0, 1.0 / 6.0};

    private final SlayerBossTracker tracker;
    private UUID bossId;
    private double previousHealth = -1.0;
    private boolean previousInvulnerable;
    /**
     * Bit i marks fraction i as already fired, so each threshold starts a timer at most once per
     * boss.
     */
    private int voidgloomTriggeredMask;
    private long timerStartedAt;
    private long timerEndAt;
    private boolean timerSawInvulnerability;

    public SlayerDamageCooldownModule(SlayerBossTracker tracker) {
        super(new ModuleMetadata("slayer_damage_cooldown", "Slayer Damage Cooldown",
                "Show the timed Slayer invulnerability countdown directly on the owned boss nametag. Voidgloom T4 Broken Heart Radiation is detected from owned boss health transitions and phase state.",
                ModuleCategory.GENERAL, false,
                List.of("slayer", "damage cooldown", "laser", "voidgloom", "eman", "mania", "riftstalker", "transition", "timer")));
        this.tracker = tracker;
    }

    @Override
    public void tick(Minecraft client) {
        // Leaving SkyBlock or disabling the module drops all boss state and any running timer.
        if (!enabled() || !VelreZaClient.services().context().get().skyBlock()) { clear(); return; }
        SlayerBossTracker.Snapshot snapshot = tracker.current();
        long now = System.currentTimeMillis();
        if (!snapshot.present() || snapshot.bossEntity() == null) {
            // Keep an already-known timer until it expires, but do not invent a boss.
            if (timerEndAt > 0L && now >= timerEndAt) { clearVisibleTimer(); }
            return;
        }
        UUID currentId = snapshot.bossEntity().getUUID();
        // A new boss UUID resets all per-boss state before comparing health and invulnerability.
        if (!currentId.equals(bossId)) { resetForBoss(snapshot); }

        double health = snapshot.health();
        LivingEntity entity = snapshot.bossEntity();
        boolean invulnerable = entity.isInvulnerable();

        if (isVoidgloomT4(snapshot)) {
            // Invulnerability only starts a timer on its rising edge near a threshold. That
            // threshold is marked so a later health crossing does not restart it.
            if (invulnerable && !previousInvulnerable && isAtRadiationPlateau(snapshot, health)) {
                markClosestRadiationThreshold(snapshot, health);
                beginTimer(now, VOIDGLOOM_LASER_MS, false);
            }
            if (previousHealth > 0.0 && health > 0.0) {
                double[] thresholds = radiationThresholds(snapshot);
                for (int i = 0; i < thresholds.length; i++) {
                    int bit = 1 << i;
                    double threshold = thresholds[i];
                    // Only downward crossings count. The break fires at most one threshold per
                    // tick, so if one tick drops past two thresholds, the lower one stays
                    // unmarked.
                    if ((voidgloomTriggeredMask & bit) == 0 && previousHealth > threshold && health <= threshold) {
                        voidgloomTriggeredMask |= bit;
                        beginTimer(now, VOIDGLOOM_LASER_MS, false);
                        break;
                    }
                }
            }
        }

        // Riftstalker timers record that invulnerability was seen, which enables the early clear
        // below.
        if (snapshot.type() == SlayerBossTracker.SlayerType.RIFTSTALKER && invulnerable && !previousInvulnerable) {
            beginTimer(now, RIFT_MANIA_MS, true);
        }
        // Clear as soon as the boss leaves the invulnerable state the timer was started for.
        if (timerEndAt > 0L && timerSawInvulnerability && !invulnerable && now - timerStartedAt > 500L) {
            clearVisibleTimer();
        } else if (timerEndAt > 0L && now >= timerEndAt) {
            clearVisibleTimer();
        }
        previousInvulnerable = invulnerable;
        // Zero or negative readings are not stored, so a missing health value cannot later look
        // like a crossing.
        if (health > 0.0) { previousHealth = health; }
    }

    public boolean ownsTimerNametag(LivingEntity entity) {
        if (!enabled() || entity == null || timerText().isBlank()) { return false; }
        SlayerBossTracker.Snapshot snapshot = tracker.current();
        if (!snapshot.present() || snapshot.bossEntity() == null) { return false; }
        // Prefer the tracked label stand while it is still alive, named and loaded in the level;
        // otherwise fall back to the tracker's owner-stand check.
        if (snapshot.labelStand() != null && snapshot.labelStand().isAlive() && snapshot.labelStand().hasCustomName()) {
            var level = Minecraft.getInstance().level;
            boolean labelStillLoaded = level != null
                    && level.getEntity(snapshot.labelStand().getId()) == snapshot.labelStand();
            if (labelStillLoaded) { return snapshot.labelStand() == entity; }
        }
        return tracker.isCurrentOwnerStand(entity);
    }

    public Component timerNametag(Component original) {
        String value = timerText();
        if (value.isBlank()) { return original; }
        Component timer = Component.literal(value).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
        if (original == null || original.getString().isBlank()) { return timer; }
        return original.copy().append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY)).append(timer);
    }

    public String timerText() {
        long remaining = timerEndAt - System.currentTimeMillis();
        if (remaining <= 0L) { return ""; }
        // Example: 7,320 ms remaining gives "7.3s".
        return String.format(Locale.ROOT, "%.1fs", remaining / 1000.0);
    }

    private boolean isVoidgloomT4(SlayerBossTracker.Snapshot snapshot) {
        if (snapshot.type() != SlayerBossTracker.SlayerType.VOIDGLOOM) { return false; }
        if (tracker.questTier() == 4) { return true; }
        // Without a tier 4 quest, a high observed maximum health still marks the boss as T4.
        return snapshot.maxObservedHealth() >= VOIDGLOOM_T4_MIN_HEALTH;
    }

    /**
     * Activation thresholds at 5/6, 1/2 and 1/6 of the phase's maximum health. When the observed
     * maximum is too low to be trusted, the canonical Voidgloom T4 value (2.1e8) is used instead.
     */
    private double[] radiationThresholds(SlayerBossTracker.Snapshot snapshot) {
        double maxHealth = snapshot.maxObservedHealth();
        // With a tier 4 quest, any observed maximum below 199,500,000 is replaced by the canonical
        // value. Without one, only values below 150,000,000 are replaced.
        if (tracker.questTier() == 4 && maxHealth < 199_500_000.0) {
            maxHealth = CANONICAL_VOIDGLOOM_T4_HEALTH;
        } else if (maxHealth < VOIDGLOOM_T4_MIN_HEALTH) {
            maxHealth = CANONICAL_VOIDGLOOM_T4_HEALTH;
        }
        double[] thresholds = new double[VOIDGLOOM_LASER_FRACTIONS.length];
        for (int i = 0; i < thresholds.length; i++) { thresholds[i] = maxHealth * VOIDGLOOM_LASER_FRACTIONS[i]; }
        return thresholds;
    }

    /**
     * Accepts health within a band around any threshold: up to 1e6 above it and up to
     * max(6e6, 3.5% of the phase maximum) below it.
     */
    private boolean isAtRadiationPlateau(SlayerBossTracker.Snapshot snapshot, double health) {
        if (health <= 0.0) { return false; }
        double[] thresholds = radiationThresholds(snapshot);
        // This recovers the maximum used for the thresholds. With 210,000,000, the overshoot is
        // 7,350,000, so the band around 105,000,000 is 97,650,000 to 106,000,000.
        double thresholdBase = thresholds[0] / VOIDGLOOM_LASER_FRACTIONS[0];
        double overshoot = Math.max(6_000_000.0, thresholdBase * 0.035);
        double aboveSlack = 1_000_000.0;
        for (double threshold : thresholds) {
            if (health <= threshold + aboveSlack && health >= threshold - overshoot) { return true; }
        }
        return false;
    }

    private void markClosestRadiationThreshold(SlayerBossTracker.Snapshot snapshot, double health) {
        double[] thresholds = radiationThresholds(snapshot);
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < thresholds.length; i++) {
            double distance = Math.abs(health - thresholds[i]);
            if (distance < bestDistance) { bestDistance = distance; best = i; }
        }
        // Ties keep the earlier, higher threshold because the comparison is strictly less.
        if (best >= 0) { voidgloomTriggeredMask |= 1 << best; }
    }

    private void resetForBoss(SlayerBossTracker.Snapshot snapshot) {
        bossId = snapshot.bossEntity() == null ? null : snapshot.bossEntity().getUUID();
        // Seeding from the current snapshot stops the first tick for a new boss from treating the
        // reset value -1 as a crossing.
        previousHealth = snapshot.health();
        previousInvulnerable = snapshot.bossEntity() != null && snapshot.bossEntity().isInvulnerable();
        voidgloomTriggeredMask = 0;
        clearVisibleTimer();

        // If a T4 Voidgloom is first seen while already at a radiation threshold, start the 8 s timer
        // immediately instead of waiting for another health transition.
        if (isVoidgloomT4(snapshot) && isAtRadiationPlateau(snapshot, snapshot.health())) {
            markClosestRadiationThreshold(snapshot, snapshot.health());
            beginTimer(System.currentTimeMillis(), VOIDGLOOM_LASER_MS, false);
        }
    }

    /**
     * Starting a timer always replaces any timer already running.
     */
    private void beginTimer(long now, long duration, boolean sawInvulnerability) {
        timerStartedAt = now;
        timerEndAt = now + duration;
        timerSawInvulnerability = sawInvulnerability;
    }

    private void clearVisibleTimer() {
        timerStartedAt = 0L;
        timerEndAt = 0L;
        timerSawInvulnerability = false;
    }

    private void clear() {
        bossId = null;
        previousHealth = -1.0;
        previousInvulnerable = false;
        voidgloomTriggeredMask = 0;
        clearVisibleTimer();
    }
}
