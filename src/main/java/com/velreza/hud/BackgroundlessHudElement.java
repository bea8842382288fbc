/*
 * Marker subtype of the HUD element contract that adds no methods.
 */
package com.velreza.hud;

public interface BackgroundlessHudElement extends ArowosHudElement {
}
