/*
 * Tracks whether the current floor 7 Wither Lord can be damaged and shows the result as a HUD
 * card. Each tick reads the boss stage from the dungeon service, maps it to a boss name, finds a
 * live Wither entity (searching every tenth tick while none is cached) and sets the status to
 * OPEN, LOCKED or TRANSITION from that entity's health and invulnerability. setStatus stamps the
 * moment a window opens, and render formats elapsed seconds and health percent from this shared
 * state. Leaving floor 7, or reaching the NONE or DRAGONS stage, wipes every field through clear.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;
import com.velreza.skyblock.parsing.HypixelTextParser;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;

public final class BossDamageWindowsModule extends ArowosModule implements ArowosHudElement {
    private String boss = "";
    private String status = "";
    /**
     * -1 means there is no health reading, and render then omits the percentage.
     */
    private float bossHealthPercent = -1.0F;
    /**
     * Wall-clock milliseconds when the status last became OPEN, 0 for any other status.
     */
    private long openSince;
    private LivingEntity cachedBossEntity;
    /**
     * Ticks since the last entity search; a search runs once it reaches 10.
     */
    private int bossDiscoveryTicks;

    public BossDamageWindowsModule() {
        super(new ModuleMetadata(
                "boss_damage_windows",
                "Boss Damage Windows",
                "Show F7/M7 Wither Lord damageability from the live Wither entity, with a named entity match and an unnamed Wither fallback for Hypixel boss phases.",
                ModuleCategory.DUNGEON,
                false,
                List.of("boss damage", "damageable", "invulnerable", "maxor", "storm", "goldor", "necron", "window")
        ));
    }

    @Override
    public void tick(Minecraft client) {
        SkyBlockContext context = VelreZaClient.services().context().get();
        // Any failed precondition, including a missing player or level, resets every field, so
        // nothing from an earlier run is shown.
        if (!enabled() || !context.dungeon() || context.floor().number() != 7 || client.player == null || client.level == null) {
            clear();
            return;
        }
        DungeonIntelligenceService.BossStage stage = VelreZaClient.services().dungeonIntelligence()
                .bossStage(context, VelreZaClient.services().context().splits());
        if (stage == DungeonIntelligenceService.BossStage.NONE || stage == DungeonIntelligenceService.BossStage.DRAGONS) {
            clear();
            return;
        }
        // During terminals Goldor is reported locked without an entity lookup; returning here
        // leaves the cached entity and discovery counter untouched, and because boss is already
        // Goldor the next GOLDOR stage skips the reset below.
        if (stage == DungeonIntelligenceService.BossStage.TERMINALS) {
            boss = "Goldor";
            setStatus("LOCKED • TERMINALS");
            bossHealthPercent = -1.0F;
            return;
        }
        String nextBoss = switch (stage) {
            case MAXOR -> "Maxor";
            case STORM -> "Storm";
            case GOLDOR -> "Goldor";
            case NECRON -> "Necron";
            default -> "";
        };
        // A new boss drops the cached entity, health and status, so its first OPEN starts a new
        // timer. Discovery ticks start at 9, so the very next tick searches.
        if (!nextBoss.equals(boss)) {
            bossHealthPercent = -1.0F;
            status = "";
            openSince = 0L;
            cachedBossEntity = null;
            bossDiscoveryTicks = 9;
        }
        boss = nextBoss;
        LivingEntity target = cachedBossEntity;
        // A dead entity, or one belonging to a previous level after a world change, is dropped and
        // the search counter resumes.
        if (target == null || !target.isAlive() || target.level() != client.level) {
            cachedBossEntity = null;
            // Example: after a reset to 9 the first tick counts to 10 and searches; if nothing is
            // found the counter restarts at 0 and the next search comes ten ticks later.
            if (++bossDiscoveryTicks >= 10) {
                bossDiscoveryTicks = 0;
                cachedBossEntity = findBoss(client, boss);
            }
            target = cachedBossEntity;
        }
        if (target == null) {
            setStatus("TRANSITION");
            bossHealthPercent = -1.0F;
            return;
        }
        float hp = target.getHealth();
        float maxHp = target.getMaxHealth();
        // Example: 150 of 300 health gives 50%; the value is clamped to 0..100 and becomes -1 when
        // max health is not positive.
        bossHealthPercent = maxHp > 0.0F ? Math.max(0.0F, Math.min(100.0F, hp * 100.0F / maxHp)) : -1.0F;
        // The order matters: a dead or zero-health Wither reads TRANSITION even if it is also
        // invulnerable.
        if (hp <= 0.0F || !target.isAlive()) {
            setStatus("TRANSITION");
        } else if (target.isInvulnerable()) {
            setStatus("LOCKED");
        } else {
            setStatus("OPEN");
        }
    }

    /**
     * Scans living Withers within 192 blocks of the player's bounding box and returns the first
     * whose normalized custom name contains the expected boss name; otherwise it returns the
     * nearest Wither by squared distance, or null when there is none.
     */
    private LivingEntity findBoss(Minecraft client, String expected) {
        String needle = expected.toLowerCase(Locale.ROOT);
        LivingEntity nearestWither = null;
        double nearestWitherDistance = Double.MAX_VALUE;
        for (WitherBoss entity : client.level.getEntitiesOfClass(
                WitherBoss.class,
                client.player.getBoundingBox().inflate(192.0),
                LivingEntity::isAlive
        )) {
            String name = entity.getCustomName() == null ? "" : entity.getCustomName().getString();
            String key = HypixelTextParser.key(name);
            if (key.contains(needle)) {
                return entity;
            }
            double distance = entity.distanceToSqr(client.player);
            if (distance < nearestWitherDistance) {
                nearestWitherDistance = distance;
                nearestWither = entity;
            }
        }
        return nearestWither;
    }

    /**
     * Repeating the current status keeps openSince, so the OPEN timer counts from the first tick
     * of the window; moving to any other status zeroes it.
     */
    private void setStatus(String next) {
        if (next.equals(status)) {
            return;
        }
        status = next;
        openSince = "OPEN".equals(next) ? System.currentTimeMillis() : 0L;
    }

    private void clear() {
        boss = "";
        status = "";
        bossHealthPercent = -1.0F;
        openSince = 0L;
        cachedBossEntity = null;
        bossDiscoveryTicks = 0;
    }

    @Override
    public boolean visible() {
        // clear blanks boss and status, so the card stays hidden until a tick sets both.
        return enabled() && !boss.isBlank() && !status.isBlank()
                && VelreZaClient.services().context().get().dungeon();
    }

    @Override public String previewText() { return "MAXOR  •  OPEN 1.42s  •  100%"; }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editor) {
        String text;
        if (editor) {
            text = previewText();
        } else {
            String state = status;
            // Example: a window opened 1420 ms ago renders as "OPEN 1.42s".
            if ("OPEN".equals(status) && openSince > 0L) {
                state = state + " " + String.format(Locale.ROOT, "%.2fs",
                        (System.currentTimeMillis() - openSince) / 1000.0);
            }
            text = boss.toUpperCase(Locale.ROOT) + "  •  " + state;
            if (bossHealthPercent >= 0.0F && !"TRANSITION".equals(status)) {
                // The percentage is rounded to a whole number, so 49.6 shows as 50%.
                text += "  •  " + Math.round(bossHealthPercent) + "%";
            }
        }
        HudCardRenderer.single(graphics, "DAMAGE WINDOW", text);
    }
}
