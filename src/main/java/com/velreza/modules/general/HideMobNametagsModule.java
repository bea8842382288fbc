/*
 * Decides for one living entity at a time whether its nametag is hidden, using the three settings
 * below and the current SkyBlock context from the client services. Players are never hidden. The
 * dungeon gate is checked before anything else, so with it on nothing is hidden outside dungeons.
 * Combat label armor stands then skip the SkyBlock gate and the armor stand setting.
 */
package com.velreza.modules.general;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.entities.ClientEntityLabelResolver;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

public final class HideMobNametagsModule extends ArowosModule {
    public final BooleanSetting onlySkyBlock = setting(new BooleanSetting("only_skyblock", "Only in SkyBlock", true));
    public final BooleanSetting onlyDungeons = setting(new BooleanSetting("only_dungeons", "Only in Dungeons", false));
    public final BooleanSetting armorStandLabels = setting(new BooleanSetting("armor_stands", "Hide other armor stand labels", false));

    public HideMobNametagsModule() {
        super(new ModuleMetadata(
                "hide_mob_nametags",
                "Hide Mob Nametags",
                "Hide mob health/name labels locally. Hypixel combat label armor stands are detected automatically. Player nametags are untouched.",
                ModuleCategory.GENERAL,
                false,
                List.of("hide", "nametag", "mob", "health", "label", "armor stand")
        ));
    }

    /**
     * Gates run in a fixed order. Example: with only SkyBlock on, only Dungeons off, and the
     * player outside SkyBlock, a combat label stand returns true, any other stand returns false,
     * and a zombie returns false.
     */
    public boolean shouldHide(LivingEntity entity) {
        if (!enabled() || entity instanceof Player) {
            return false;
        }
        SkyBlockContext context = VelreZaClient.services().context().get();
        if (onlyDungeons.get() && !context.dungeon()) {
            return false;
        }
        if (entity instanceof ArmorStand stand) {
            if (ClientEntityLabelResolver.isCombatLabelStand(stand)) {
                return true;
            }
            if (onlySkyBlock.get() && !context.skyBlock()) {
                return false;
            }
            // A stand that is not a combat label is hidden only when the armor stand option is on.
            return armorStandLabels.get();
        }
        if (onlySkyBlock.get() && !context.skyBlock()) {
            return false;
        }
        return true;
    }
}
