// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint type.
package com.terraformersmc.modmenu.api;

/** A "modmenu" entrypoint; Mod Menu asks it for the mod's config screen. */
public interface ModMenuApi {
    /** By default a factory giving null: the mod has no config screen. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return screen -> null;
    }
}
