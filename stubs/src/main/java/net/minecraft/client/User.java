// Stand-in for Minecraft's User: just what the mod and the host call, no game logic.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in account. */
public record User(String getName, UUID getProfileId) {}
