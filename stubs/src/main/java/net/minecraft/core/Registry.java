// Stand-in for Minecraft's Registry: just what the mod and the host call, no game logic.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A name-to-value registry. */
public final class Registry<T> implements Iterable<T> {
    private final java.util.Map<T, Identifier> keys = new java.util.LinkedHashMap<>();
    public <V extends T> V register(Identifier id, V value) { keys.put(value, id); return value; }
    /** The value's name, or null when it was never registered. */
    public Identifier getKey(T value) { return keys.get(value); }
    @Override public java.util.Iterator<T> iterator() { return java.util.List.copyOf(keys.keySet()).iterator(); }
}
