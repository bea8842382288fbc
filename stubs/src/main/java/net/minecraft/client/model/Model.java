// Stand-in for Minecraft's Model: just what the mod and the host call, no game logic.
package net.minecraft.client.model;

/** A model drawn for a render state. */
public abstract class Model<S> {}
