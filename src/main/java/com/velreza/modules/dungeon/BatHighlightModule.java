/*
 * Supplies a translucent tint for bats during a dungeon run before the boss fight starts, through
 * the EntityTintProvider callbacks that also report the full-bright, tracer and glow settings.
 * Bats judged to be door-animation bats are skipped: invisible or invulnerable bats always, and
 * bats within 6 blocks horizontally of a mapped door during their first 4 seconds of being seen.
 * First-seen times are kept per bat in a weak map that is cleared when the module is disabled.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.gui.UiRender;
import com.velreza.rendering.EntityTintProvider;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.dungeonmap.DungeonMapTopology;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.Bat;

public final class BatHighlightModule extends ArowosModule implements EntityTintProvider {
    /**
     * How long after a bat is first seen it can still be excluded for being near a door; older
     * bats are no longer excluded by distance.
     */
    private static final long DOOR_EFFECT_WINDOW_MS = 4_000L;

    public final StringSetting color = setting(new StringSetting("model_color", "Overlay color", "#7CFF6B"));
    public final DoubleSetting opacity = setting(new DoubleSetting("model_opacity", "Overlay opacity", 0.58, 0.05, 0.90, 0.05));
    public final BooleanSetting fullBright = setting(new BooleanSetting("full_bright", "Full-bright overlay", true));
    public final BooleanSetting tracer = setting(new BooleanSetting("tracer", "Draw tracer line", true));
    public final BooleanSetting glowing = setting(new BooleanSetting("glowing", "Glowing outline", false));
    /**
     * Weak keys let Bat objects that are no longer referenced elsewhere be collected without
     * explicit removal; the stored time is when isDoorEffectBat first saw that bat.
     */
    private final Map<Bat, Long> firstSeenAt = new WeakHashMap<>();

    public BatHighlightModule() {
        super(new ModuleMetadata(
                "bat_highlight",
                "Bat Highlight",
                "Highlight dungeon secret bats with a translucent tint and optional through-wall tracer. Fresh door-animation bats and boss bats are ignored.",
                ModuleCategory.DUNGEON,
                false,
                List.of("bat", "secret bat", "highlight", "overlay", "tracer", "esp")
        ));
    }

    @Override
    public int tintFor(LivingEntity entity) {
        if (!enabled() || !(entity instanceof Bat bat)) {
            // 0 is returned for every case that should not be tinted.
            return 0;
        }
        SkyBlockContext context = VelreZaClient.services().context().get();
        // A positive bossStartedAtMillis means the boss fight has begun, after which no bat is
        // tinted.
        if (!context.dungeon() || context.bossStartedAtMillis() > 0L || isDoorEffectBat(bat)) {
            return 0;
        }
        // Only the RGB part of the parsed color is kept; the opacity setting supplies the alpha.
        int rgb = UiRender.parseHex(color.get(), 0xFF7CFF6B) & 0x00ffffff;
        // Example: opacity 0.58 gives round(147.9) = 148, so the top byte is 0x94; the lower clamp
        // of 1 keeps the result non-zero for tiny opacities.
        int alpha = Math.max(1, Math.min(255, (int) Math.round(opacity.get() * 255.0)));
        return alpha << 24 | rgb;
    }

    private boolean isDoorEffectBat(Bat bat) {
        if (bat.isInvisible() || bat.isInvulnerable()) {
            return true;
        }
        long now = System.currentTimeMillis();
        // now is stored only the first time a bat is seen, so later calls measure the bat's age
        // from that moment.
        long firstSeen = firstSeenAt.computeIfAbsent(bat, ignored -> now);
        if (now - firstSeen > DOOR_EFFECT_WINDOW_MS) {
            return false;
        }
        DungeonMapTopology.Snapshot map = VelreZaClient.services().dungeonIntelligence().map();
        // Without a usable map no door check is possible, so a young bat is still tinted.
        if (map == null || !map.usable()) {
            return false;
        }
        for (DungeonMapTopology.Door door : map.doors()) {
            double dx = bat.getX() - door.worldX();
            double dz = bat.getZ() - door.worldZ();
            // 36 is 6 squared: a bat within 6 blocks of a door on the X/Z plane counts, whatever
            // its height.
            if ((dx * dx) + (dz * dz) <= 36.0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDisable() {
        firstSeenAt.clear();
    }

    @Override
    public boolean fullBrightOverlay() {
        return fullBright.get();
    }

    @Override
    public boolean drawTracer() {
        return tracer.get();
    }

    @Override
    public boolean glowingOutline() {
        return glowing.get();
    }
}
