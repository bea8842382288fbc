// Stand-in for Minecraft's DataComponentMap: just what the mod and the host call, no game logic.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** An item's data components. */
public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) values.get(type); }
    public <T> void set(DataComponentType<T> type, T value) { if (value == null) values.remove(type); else values.put(type, value); }
    public DataComponentMap copy() { DataComponentMap copy = new DataComponentMap(); copy.values.putAll(values); return copy; }
    @Override public boolean equals(Object o) { return o instanceof DataComponentMap m && m.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
