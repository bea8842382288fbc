// Stand-in for Minecraft's SoundEvent: just what the mod and the host call, no game logic.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound, by name. */
public record SoundEvent(Identifier location) {}
