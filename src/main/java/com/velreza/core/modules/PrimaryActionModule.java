package com.velreza.core.modules;

import net.minecraft.client.Minecraft;

/** Module that exposes a primary action with a label. */
public interface PrimaryActionModule {
    /**
     * Runs the module's main action against the client.
     */
    void activate(Minecraft client);

    /**
     * Label shown for the action when a module does not override it.
     */
    default String actionLabel() { return "OPEN"; }
}
