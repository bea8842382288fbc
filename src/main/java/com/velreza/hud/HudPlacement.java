/*
 * Screen position and scale of a HUD element.
 */
package com.velreza.hud;

public record HudPlacement(int x, int y, float scale) {
    /**
     * Clamps x to width-20, y to height-12, scale to 0.5..2.5.
     */
    public HudPlacement clamp(int width, int height) {
        return new HudPlacement(
                Math.max(0, Math.min(width - 20, x)),
                Math.max(0, Math.min(height - 12, y)),
                Math.max(0.5F, Math.min(2.5F, scale))
        );
    }
}
