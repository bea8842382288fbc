/*
 * Keeps registered HUD elements in insertion order and draws them each frame from one Fabric HUD
 * callback added by init. Each element is skipped if it is a dungeon-category module while not in
 * a dungeon, or if it is not visible; otherwise the pose is translated and scaled by its stored
 * placement and it renders with its background setting. Placements are read from and written to
 * the config by element id, with defaults stacked vertically by registration index.
 */
package com.velreza.hud;

import com.velreza.VelreZaClient;
import com.velreza.config.ConfigManager;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public final class HudManager {
    private static final int DEFAULT_X = 20;
    private static final int DEFAULT_Y = 30;
    private static final int DEFAULT_VERTICAL_SPACING = 24;

    private final ConfigManager config;
    private final List<ArowosHudElement> elements = new ArrayList<>();

    public HudManager(ConfigManager config) {
        this.config = config;
    }

    public void register(ArowosHudElement element) {
        elements.add(element);
    }

    public List<ArowosHudElement> elements() {
        return Collections.unmodifiableList(elements);
    }

    public void init() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("velreza", "hud"), (graphics, deltaTracker) -> render(graphics));
    }

    public void render(GuiGraphicsExtractor graphics) {
        for (ArowosHudElement element : elements) {
            if (element instanceof ArowosModule module && module.category() == ModuleCategory.DUNGEON && !VelreZaClient.services().context().get().dungeon()) continue;
            if (!element.visible()) continue;
            HudPlacement placement = placement(element);
            Matrix3x2fStack matrices = graphics.pose();
            matrices.pushMatrix();
            // The element renders at the local origin with an identity placement; its real
            // position and scale come from this matrix.
            matrices.translate(placement.x(), placement.y());
            matrices.scale(placement.scale(), placement.scale());
            try {
                // Elements that are not modules always get a background; modules use their own
                // setting.
                boolean showBackground = !(element instanceof ArowosModule module) || module.hudBackgroundEnabled();
                HudCardRenderer.withBackground(showBackground,
                        () -> element.render(graphics, new HudPlacement(0, 0, 1.0F), false));
            } finally {
                // Popped in finally so a failing element does not leave its transform on the stack
                // for the next one.
                matrices.popMatrix();
            }
        }
    }

    public HudPlacement placement(ArowosHudElement element) {
        return config.hud(element.id(), defaultPlacement(element));
    }

    public void placement(String id, HudPlacement placement) {
        config.setHud(id, placement);
    }

    public void reset(ArowosHudElement element) {
        if (element != null) config.setHud(element.id(), defaultPlacement(element));
    }

    public void resetAll() {
        for (ArowosHudElement element : elements) config.setHud(element.id(), defaultPlacement(element));
    }

    private HudPlacement defaultPlacement(ArowosHudElement element) {
        // An unregistered element's indexOf of -1 is clamped to 0; the third element, index 2,
        // defaults to (20, 78).
        int index = Math.max(0, elements.indexOf(element));
        return new HudPlacement(DEFAULT_X, DEFAULT_Y + index * DEFAULT_VERTICAL_SPACING, 1.0F);
    }
}
