/*
 * Base for feature modules: holds immutable metadata, a registration-ordered list of settings and
 * the enabled flag. setEnabled runs onEnable or onDisable only when the flag really changes, then
 * hands the module to the config service for capture. restoreEnabled sets the flag with no hooks
 * and no capture, for applying stored state. HUD elements that are not backgroundless get a
 * background toggle during construction.
 */
package com.velreza.core.modules;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.Setting;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.BackgroundlessHudElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Base class for modules; HUD modules with a background get a background toggle. */
public abstract class ArowosModule {
    private final ModuleMetadata metadata;
    private final List<Setting<?>> settings = new ArrayList<>();
    /**
     * Null for non-HUD and backgroundless modules; hudBackgroundEnabled treats null as shown.
     */
    private final BooleanSetting hudBackground;

    private boolean enabled;

    /**
     * Registered in the base constructor, so this toggle comes before every setting a subclass
     * registers.
     */
    protected ArowosModule(ModuleMetadata metadata) { this.metadata = metadata; this.enabled = metadata.defaultEnabled(); this.hudBackground = this instanceof ArowosHudElement && !(this instanceof BackgroundlessHudElement)
                    ? setting(new BooleanSetting("hud_background", "Show Background", true)) : null; }

    /**
     * Returns its argument so a subclass can declare and register a setting field in one
     * expression.
     */
    protected final <T extends Setting<?>> T setting(T setting) { settings.add(setting); return setting; }

    public final String id() { return metadata.id(); }
    public final String name() { return metadata.name(); }
    public final String description() { return metadata.description(); }
    public final ModuleCategory category() { return metadata.category(); }
    public final List<String> keywords() { return metadata.keywords(); }
    public final List<Setting<?>> settings() { return Collections.unmodifiableList(settings); }
    public final boolean enabled() { return enabled; }
    public final boolean hudBackgroundEnabled() { return !(this instanceof BackgroundlessHudElement) && (hudBackground == null || hudBackground.get()); }
    public final void restoreEnabled(boolean value) { enabled = value; }

    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        // The flag is set before the hook runs, and a failing hook is logged but does not revert
        // it, so capture still runs.
        try { if (value) onEnable(); else onDisable(); }
        catch (Exception exception) { System.err.println("[VelreZa] Module lifecycle failed: " + id()); exception.printStackTrace(System.err); }
        VelreZaClient.services().config().capture(this);
    }

    public void onEnable() {}
    public void onDisable() {}
    public void tick(Minecraft client) {}

    public final boolean matchesSearch(String query) {
        // A null or blank query matches every module; " Dung " becomes "dung" and matches through
        // the lowercased category name "dungeon".
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return true;
        String coreText = (name() + " " + description() + " " + category()).toLowerCase(Locale.ROOT);
        if (coreText.contains(needle)) return true;
        return keywords().stream().map(keyword -> keyword.toLowerCase(Locale.ROOT)).anyMatch(keyword -> keyword.contains(needle));
    }
}
