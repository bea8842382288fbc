/*
 * Acts as an entity tint provider for starred dungeon mobs: the renderer asks tintFor about a
 * living entity and gets either an opaque color or 0. An entity is tinted only while the module is
 * enabled, the player is in a dungeon, and the entity's combat label is non-blank and contains a
 * star. The remaining overrides pass fixed rendering flags (solid fill, full-bright overlay) and
 * the user's hitbox, tracer, tracer width and outline settings to the renderer.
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

public final class StarredMobHighlightModule extends ArowosModule implements EntityTintProvider {
    public final StringSetting color=setting(new StringSetting("model_color","Highlight color","#90D5FF"));
    public final BooleanSetting drawHitbox=setting(new BooleanSetting("draw_hitbox","Draw matching hitbox",false));
    public final BooleanSetting tracer=setting(new BooleanSetting("tracer","Draw tracer line",false));
    public final DoubleSetting tracerWidth=setting(new DoubleSetting("tracer_width","Tracer thickness",2D,0.5D,12D,0.5D));
    public final BooleanSetting glowing=setting(new BooleanSetting("glowing","Glowing outline",false));

    public StarredMobHighlightModule(){super(new ModuleMetadata("starred_mob_highlight","Starred Mob Highlight","Flat unlit highlight for starred dungeon mobs, with optional hitbox, tracer and outline helpers.",ModuleCategory.DUNGEON,false,List.of("starred","star mob","highlight","tint","tracer","dungeon")));}

    /**
     * Both fill flags are constant and do not depend on any setting.
     */
    @Override public boolean solidFill(){return true;}
    @Override public boolean fullBrightOverlay(){return true;}
    @Override public boolean drawHitbox(){return drawHitbox.get();}
    @Override public boolean drawTracer(){return tracer.get();}
    @Override public float tracerLineWidth(){return tracerWidth.get().floatValue();}
    @Override public boolean glowingOutline(){return glowing.get();}

    @Override public int tintFor(LivingEntity entity){
        // 0 is returned for every entity that should not be tinted.
        if(!enabled() || !VelreZaClient.services().context().get().dungeon())return 0;
        String label=ClientEntityLabelResolver.combatLabel(entity);
        if(label.isBlank() || !EntityNameNormalizer.hasStar(label))return 0;
        // A color string that cannot be parsed falls back to 0xFF90D5FF; the mask discards any
        // parsed alpha so the result below is always fully opaque, e.g. "#90D5FF" gives 0x90D5FF
        // and then 0xFF90D5FF.
        int rgb=UiRender.parseHex(color.get(),0xFF90D5FF)&0x00FFFFFF;
        return 0xFF000000|rgb;
    }
}
