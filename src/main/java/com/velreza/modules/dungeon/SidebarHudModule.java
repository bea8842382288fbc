/*
 * Shows one dungeon HUD card whose title is fixed and whose value and value color are computed
 * from the current SkyBlock context each time it is drawn. The card is visible only while the
 * module is enabled and the supplied availability predicate accepts the current context. In the
 * HUD editor it draws the fixed preview text in the accent color instead of calling the value
 * function.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.gui.UiRender;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.skyblock.context.SkyBlockContext;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class SidebarHudModule extends ArowosModule implements ArowosHudElement {
    private final String hudTitle;
    private final String preview;
    private final Function<SkyBlockContext, String> value;
    private final Predicate<SkyBlockContext> available;
    private final Function<SkyBlockContext,Integer> valueColor;

    /**
     * Delegates to the full constructor with a color function that ignores the context and always
     * returns UiRender.TEXT.
     */
    public SidebarHudModule(String id,String name,String description,String hudTitle,String preview,Function<SkyBlockContext,String> value,Predicate<SkyBlockContext> available,List<String> keywords){this(id,name,description,hudTitle,preview,value,available,context -> UiRender.TEXT,keywords);}

    public SidebarHudModule(String id,String name,String description,String hudTitle,String preview,Function<SkyBlockContext,String> value,Predicate<SkyBlockContext> available,Function<SkyBlockContext,Integer> valueColor,List<String> keywords){
        super(new ModuleMetadata(id,name,description,ModuleCategory.DUNGEON,false,keywords));
        this.hudTitle=hudTitle;
        this.preview=preview;
        this.value=value;
        this.available=available;
        this.valueColor=valueColor;
    }

    @Override public boolean visible(){return enabled()&&available.test(VelreZaClient.services().context().get());}
    @Override public String previewText(){return hudTitle+" "+preview;}

    @Override public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editor){
        String text=editor?preview:value.apply(VelreZaClient.services().context().get());
        // A null or blank result, including a blank preview string in editor mode, is drawn as
        // "UNKNOWN" rather than as an empty card.
        if(text==null || text.isBlank())text="UNKNOWN";
        SkyBlockContext context=VelreZaClient.services().context().get();
        // The editor always uses the accent color; live rendering asks valueColor for the color of
        // the current context.
        HudCardRenderer.single(graphics,hudTitle,text,editor?UiRender.ACCENT:valueColor.apply(context));
    }
}
