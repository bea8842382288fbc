/*
 * Shows the active Slayer boss label from the tracker as plain shadowed HUD text with no
 * background. The element is visible only while the module is enabled, the context reports
 * SkyBlock, and the tracker holds a present boss. Rendering draws either a fixed sample line in
 * the editor or the tracker's live label. ownsNametag lets callers ask whether a given entity is
 * that boss's label stand.
 */
package com.velreza.modules.general;

import com.velreza.VelreZaClient;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.BackgroundlessHudElement;
import com.velreza.hud.HudPlacement;
import com.velreza.skyblock.slayer.SlayerBossTracker;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class SlayerHealthHudModule extends ArowosModule implements BackgroundlessHudElement {
    private final SlayerBossTracker tracker;

    public SlayerHealthHudModule(SlayerBossTracker tracker) {
        super(new ModuleMetadata(
                "slayer_health_hud",
                "Slayer Health HUD",
                "Move the active Slayer boss name and health nametag into a movable GUI element. This is raw nametag text only with no background card.",
                ModuleCategory.GENERAL,
                false,
                List.of("slayer", "boss health", "nametag", "health gui", "voidgloom", "revenant", "sven", "inferno")
        ));
        this.tracker = tracker;
    }

    @Override
    public boolean visible() {
        // All three checks must hold, so leaving SkyBlock or losing the boss hides the element
        // even when the module is enabled.
        return enabled()
                && VelreZaClient.services().context().get().skyBlock()
                && tracker.current().present();
    }

    @Override
    public String previewText() {
        return "[Lv100] Voidgloom Seraph 210M❤";
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editorPreview) {
        // The editor preview uses the fixed sample so the element can be placed and sized while no
        // boss is active.
        Component text = editorPreview
                ? Component.literal(previewText())
                : tracker.current().labelComponent();
        // A missing or whitespace-only label draws nothing, which avoids an empty shadowed line.
        if (text == null || text.getString().isBlank()) return;
        // Plain shadowed text with no background.
        graphics.text(Minecraft.getInstance().font, text, 0, 1, 0xFFFFFFFF, true);
    }

    public boolean ownsNametag(LivingEntity entity) {
        // Compares by reference with ==, so only the exact stand object the tracker holds matches,
        // not another entity with the same text.
        return enabled() && tracker.current().present() && tracker.current().labelStand() == entity;
    }
}
