// Stand-in for Minecraft's PlayerScoreEntry: just what the mod and the host call, no game logic.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

/** One score line: its owner, optional shown name and value. */
public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormatOverride) {
    public boolean isHidden() { return owner.startsWith("#"); }
    public Component ownerName() { return display != null ? display : Component.literal(owner); }
    public MutableComponent formatValue(NumberFormat fallback) { return (numberFormatOverride != null ? numberFormatOverride : fallback).format(value); }
}
