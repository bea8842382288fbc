// Stand-in for Minecraft's DataComponentType: just what the mod and the host call, no game logic.
package net.minecraft.core.component;

/** A kind of item data, by name. */
public final class DataComponentType<T> {
    private final String name;
    public DataComponentType(String name) { this.name = name; }
    @Override public String toString() { return "minecraft:" + name; }
}
