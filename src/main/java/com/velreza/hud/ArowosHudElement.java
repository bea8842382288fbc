/*
 * Contract for a HUD element: id, visibility, editor flag, preview text and placement-aware
 * rendering.
 */
package com.velreza.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface ArowosHudElement {
    String id();

    boolean visible();

    default boolean editorEnabled() {
        return true;
    }

    String previewText();

    void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editing);
}
