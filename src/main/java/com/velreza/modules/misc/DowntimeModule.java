/*
 * Adds a module whose primary action opens the Downtime minigame screen, and hands that screen
 * this module's score store.
 */
package com.velreza.modules.misc;

import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.core.modules.PrimaryActionModule;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Small minigame opened through the module's primary action.
 */
public final class DowntimeModule extends ArowosModule implements PrimaryActionModule {
    /**
     * A single store is created with the module and passed to every screen it opens, so each new
     * game reads and records into the same store.
     */
    private final DowntimeScoreStore scores = new DowntimeScoreStore();

    public DowntimeModule() {
        super(new ModuleMetadata(
            "downtime",
            "Downtime",
            "Open a small Flappy Bird minigame. Press W to flap and ESC to return to Minecraft. Your high score is saved between launches.",
            ModuleCategory.MISC,
            false,
            List.of("flappy", "bird", "game", "minigame", "downtime", "high score")
        ));
    }

    @Override
    public void activate(Minecraft client) {
        // A null client is ignored; otherwise a new screen with a fresh game replaces whatever
        // screen was open.
        if (client != null) client.setScreen(new DowntimeScreen(scores));
    }

    @Override
    public String actionLabel() {
        return "";
    }
}
