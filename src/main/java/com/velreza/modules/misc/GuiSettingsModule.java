/*
 * Holds the ClickGUI animation options as two public settings, an on/off switch and a speed value,
 * so other code can read them from this module.
 */
package com.velreza.modules.misc;

import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;

import java.util.List;

/** ClickGUI animation settings. */
public final class GuiSettingsModule extends ArowosModule {
    public final BooleanSetting animations = setting(new BooleanSetting("animations", "Animations", true));
    /**
     * The speed setting starts at 1.0; the three other numbers are passed to DoubleSetting as they
     * stand.
     */
    public final DoubleSetting speed = setting(new DoubleSetting("animation_speed", "Animation speed", 1.0, 0.25, 2.5, 0.25));

    public GuiSettingsModule() {
        super(new ModuleMetadata("gui_settings", "GUI Settings", "Controls ClickGUI animation behavior.", ModuleCategory.MISC, false, List.of("animation", "gui", "menu", "speed")));
    }
}
