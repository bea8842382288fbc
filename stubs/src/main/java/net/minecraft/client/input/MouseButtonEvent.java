// Stand-in for Minecraft's MouseButtonEvent: just what the mod and the host call, no game logic.
package net.minecraft.client.input;

/** A mouse click at a GUI position. */
public record MouseButtonEvent(double x, double y, int button) {}
