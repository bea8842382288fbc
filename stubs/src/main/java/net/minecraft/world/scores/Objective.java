// Stand-in for Minecraft's Objective: just what the mod and the host call, no game logic.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

/** A scoreboard objective with its shown title and number format. */
public class Objective {
    private final String name;
    private final Component displayName;
    private NumberFormat numberFormat;
    public Objective(String name, Component displayName) { this.name = name; this.displayName = displayName; }
    public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    public void setNumberFormat(NumberFormat numberFormat) { this.numberFormat = numberFormat; }
    public NumberFormat numberFormatOrDefault(NumberFormat fallback) { return numberFormat != null ? numberFormat : fallback; }
}
