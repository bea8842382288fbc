// Stand-in for Minecraft's PlayerTeam: just what the mod and the host call, no game logic.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A team whose prefix and suffix decorate its members' names. */
public class PlayerTeam extends Team {
    private final String name;
    private Component prefix = Component.empty(), suffix = Component.empty();
    public PlayerTeam(String name) { this.name = name; }
    @Override public String getName() { return name; }
    public void setPlayerPrefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }
    public void setPlayerSuffix(Component suffix) { this.suffix = suffix == null ? Component.empty() : suffix; }
    /** prefix + name + suffix; the name alone without a team. */
    public static MutableComponent formatNameForTeam(Team team, Component name) {
        if (!(team instanceof PlayerTeam playerTeam)) return name.copy();
        // Ignores team colour, which Minecraft applies to the name.
        return Component.empty().append(playerTeam.prefix).append(name).append(playerTeam.suffix);
    }
}
