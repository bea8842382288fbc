/*
 * Gives dungeon minibosses an opaque solid tint through EntityTintProvider, matched when the
 * entity's normalized combat label contains one of five names. Player entities whose own label
 * does not match get a second check using a nearby combat label that contains one of the names.
 * The provider callbacks always request solid fill and full-bright, and pass the hitbox, tracer,
 * tracer width and glow settings through.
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
import com.velreza.skyblock.entities.ClientEntityLabelResolver;
import com.velreza.skyblock.entities.EntityNameNormalizer;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DungeonMinibossHighlightModule extends ArowosModule implements EntityTintProvider {
    /**
     * Lowercase names matched as substrings of the normalized label key, so extra text around a
     * name still matches.
     */
    private static final List<String> MINIBOSSES = List.of(
            "shadow assassin", "lost adventurer", "angry archaeologist", "frozen adventurer", "king midas"
    );

    public final StringSetting color = setting(new StringSetting("model_color", "Highlight color", "#FF5A5A"));
    public final BooleanSetting drawHitbox = setting(new BooleanSetting("draw_hitbox", "Draw matching hitbox", false));
    public final BooleanSetting tracer = setting(new BooleanSetting("tracer", "Draw tracer line", false));
    public final DoubleSetting tracerWidth = setting(new DoubleSetting("tracer_width", "Tracer thickness", 2.0, 0.5, 12.0, 0.5));
    public final BooleanSetting glowing = setting(new BooleanSetting("glowing", "Glowing outline", false));

    public DungeonMinibossHighlightModule() {
        super(new ModuleMetadata(
                "dungeon_miniboss_highlight",
                "Dungeon Miniboss Highlight",
                "Flat unlit highlight for dungeon minibosses, including Hypixel player/avatar models, with optional hitbox, tracer and outline helpers.",
                ModuleCategory.DUNGEON,
                false,
                List.of("miniboss", "shadow assassin", "lost adventurer", "archaeologist", "frozen adventurer", "king midas", "tracer")
        ));
    }

    @Override public boolean solidFill() { return true; }
    @Override public boolean fullBrightOverlay() { return true; }
    @Override public boolean drawHitbox() { return drawHitbox.get(); }
    @Override public boolean drawTracer() { return tracer.get(); }
    @Override public float tracerLineWidth() { return tracerWidth.get().floatValue(); }
    @Override public boolean glowingOutline() { return glowing.get(); }

    @Override
    public int tintFor(LivingEntity entity) {
        if (!enabled() || !VelreZaClient.services().context().get().dungeon()) {
            return 0;
        }
        String label = ClientEntityLabelResolver.combatLabel(entity);
        String key = EntityNameNormalizer.key(label);
        boolean miniboss = isMinibossKey(key);
        // Only Player entities get the fallback lookup, which searches nearby combat labels for
        // one of the miniboss names instead of using the entity's own label.
        if (!miniboss && entity instanceof Player) {
            label = ClientEntityLabelResolver.nearbyCombatLabelContaining(entity, MINIBOSSES);
            key = EntityNameNormalizer.key(label);
            miniboss = isMinibossKey(key);
        }
        if (!miniboss) {
            return 0;
        }
        int rgb = UiRender.parseHex(color.get(), 0xFFFF5A5A) & 0x00ffffff;
        // Alpha is forced to 0xFF, so every match is fully opaque whatever alpha the configured
        // color carries.
        return 0xff000000 | rgb;
    }

    private boolean isMinibossKey(String key) {
        // A null or blank key never matches, so an entity with no usable label gets no tint.
        if (key == null || key.isBlank()) {
            return false;
        }
        for (String miniboss : MINIBOSSES) {
            if (key.contains(miniboss)) {
                return true;
            }
        }
        return false;
    }
}
