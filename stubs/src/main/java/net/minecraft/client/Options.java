// Stand-in for Minecraft's Options: just what the mod and the host call, no game logic.
package net.minecraft.client;

/** The client's key bindings. */
public class Options {
    public final KeyMapping keyUse = new KeyMapping();
    public final KeyMapping keyAttack = new KeyMapping();
}
