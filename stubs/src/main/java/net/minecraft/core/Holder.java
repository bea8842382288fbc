// Stand-in for Minecraft's Holder: just what the mod and the host call, no game logic.
package net.minecraft.core;

/** A registry entry holding a value. */
public interface Holder<T> {
    T value();
    static <T> Holder<T> direct(T value) { return () -> value; }
}
