/*
 * Registers a Mod Menu factory that opens ArowosConfigScreen, built from the parent screen Mod
 * Menu passes in.
 */
package com.velreza.compat;

import com.velreza.gui.ArowosConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ArowosModMenuApi implements ModMenuApi {
    @Override public ConfigScreenFactory<?> getModConfigScreenFactory() { return ArowosConfigScreen::new; }
}
