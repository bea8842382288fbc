// Stand-in for Minecraft's CharacterEvent: just what the mod and the host call, no game logic.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) {}
