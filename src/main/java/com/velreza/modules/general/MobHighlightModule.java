/*
 * Decides, per living entity, whether to paint it with an opaque colour, and supplies the fill,
 * lighting, hitbox, tracer and glow flags that go with that colour. tintFor checks that the module
 * is enabled, that the entity is not the local player and that the optional SkyBlock or dungeon
 * context holds. It then reduces the entity's combat label to a key and matches it against every
 * configured name reduced the same way. The list's add action calls captureLookedAtMob, which
 * turns the crosshair target into a name.
 */
package com.velreza.modules.general;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.config.StringListSetting;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.gui.UiRender;
import com.velreza.rendering.EntityTintProvider;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.entities.ClientEntityLabelResolver;
import com.velreza.skyblock.entities.EntityNameNormalizer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Targeted combat-mob highlight.
 *
 * <p>Compares the label resolved through {@link ClientEntityLabelResolver} against the configured
 * list of mob names. The "add looked-at mob" action captures the name of the currently targeted
 * entity when the user triggers it.</p>
 */
public final class MobHighlightModule extends ArowosModule implements EntityTintProvider {
    public final BooleanSetting onlySkyBlock = setting(new BooleanSetting("only_skyblock", "Only in SkyBlock", true));
    public final BooleanSetting onlyDungeons = setting(new BooleanSetting("only_dungeons", "Only in Dungeons", false));
    /**
     * The add action is wired to captureLookedAtMob, which yields an empty string when nothing
     * usable is under the crosshair.
     */
    public final StringListSetting mobs = setting(new StringListSetting(
            "mobs", "Highlighted mobs", List.of("Cinderbat"), "ADD LOOKED AT", this::captureLookedAtMob));
    public final StringSetting color = setting(new StringSetting("model_color", "Highlight color", "#FFFFFF"));
    public final BooleanSetting drawHitbox = setting(new BooleanSetting("draw_hitbox", "Draw matching hitbox", false));
    public final BooleanSetting tracer = setting(new BooleanSetting("tracer", "Draw tracer line", false));
    public final DoubleSetting tracerWidth = setting(new DoubleSetting("tracer_width", "Tracer thickness", 2.0, 0.5, 12.0, 0.5));
    public final BooleanSetting glowing = setting(new BooleanSetting("glowing", "Glowing outline", false));

    public MobHighlightModule() {
        super(new ModuleMetadata(
                "mob_highlight",
                "Mob Highlight",
                "Apply a flat unlit highlight only to mobs in your configured list. Right click config to add or remove targets one at a time.",
                ModuleCategory.GENERAL,
                false,
                List.of("mob", "highlight", "overlay", "tint", "entity", "target list", "cinderbat")));
    }

    @Override
    public int tintFor(LivingEntity entity) {
        // Zero is the "no tint" result shared by every rejection below; a match always carries
        // alpha 0xFF, so a real tint is never zero.
        if (!enabled() || entity == null || entity == Minecraft.getInstance().player) {
            return 0;
        }
        SkyBlockContext context = VelreZaClient.services().context().get();
        if (onlySkyBlock.get() && !context.skyBlock()) {
            return 0;
        }
        if (onlyDungeons.get() && !context.dungeon()) {
            return 0;
        }
        // The label is only compared, never rendered from this module.
        String label = ClientEntityLabelResolver.combatLabel(entity);
        if (label.isBlank()) {
            return 0;
        }
        String key = EntityNameNormalizer.key(label);
        // A non-blank label can still normalize to a blank key; that case is rejected here so it
        // is never compared against the list.
        if (key.isBlank() || !configured(key)) {
            return 0;
        }
        return tint();
    }

    @Override
    public boolean solidFill() {
        return true;
    }

    @Override
    public boolean fullBrightOverlay() {
        return true;
    }

    @Override
    public boolean drawHitbox() {
        return drawHitbox.get();
    }

    @Override
    public boolean drawTracer() {
        return tracer.get();
    }

    @Override
    public float tracerLineWidth() {
        return tracerWidth.get().floatValue();
    }

    @Override
    public boolean glowingOutline() {
        return glowing.get();
    }

    /**
     * Each entry goes through the same key() as the entity label, so both sides are compared in
     * one form. Blank entries are skipped, the first hit wins and an empty list returns false.
     */
    private boolean configured(String mobKey) {
        for (String raw : mobs.get()) {
            String configured = EntityNameNormalizer.key(raw);
            if (!configured.isBlank() && EntityNameNormalizer.containsConfiguredName(mobKey, configured)) {
                return true;
            }
        }
        return false;
    }

    private String captureLookedAtMob() {
        Minecraft client = Minecraft.getInstance();
        // A null hit result, a block hit or a miss all fail this pattern match and give an empty
        // string.
        if (!(client.hitResult instanceof EntityHitResult result)) {
            return "";
        }
        Entity target = result.getEntity();
        // For a combat-label armor stand the custom name is read directly; a stand without one
        // normalizes an empty string.
        if (target instanceof ArmorStand stand && ClientEntityLabelResolver.isCombatLabelStand(stand)) {
            return EntityNameNormalizer.normalize(
                    stand.getCustomName() == null ? "" : stand.getCustomName().getString());
        }
        // Other living entities go through combatLabel, the same source tintFor matches on, so a
        // captured name lines up with what is later compared.
        if (target instanceof LivingEntity living) {
            String label = ClientEntityLabelResolver.combatLabel(living);
            return label.isBlank() ? "" : EntityNameNormalizer.normalize(label);
        }
        return "";
    }

    private int tint() {
        // The mask drops any alpha in the parsed value and the OR forces it opaque: 0x12FF8800
        // becomes 0xFFFF8800, and the -1 fallback for an unparsable string becomes opaque white
        // 0xFFFFFFFF.
        int rgb = UiRender.parseHex(color.get(), -1) & 0xFFFFFF;
        return 0xFF000000 | rgb;
    }
}
