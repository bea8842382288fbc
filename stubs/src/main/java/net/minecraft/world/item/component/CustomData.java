// Stand-in for Minecraft's CustomData: just what the mod and the host call, no game logic.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** An item's custom NBT data (Hypixel's ExtraAttributes live here). */
public final class CustomData {
    private final CompoundTag tag;
    private CustomData(CompoundTag tag) { this.tag = tag; }
    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }
    public boolean isEmpty() { return tag.isEmpty(); }
    public CompoundTag copyTag() { return tag.copy(); }
    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
