// Stand-in for Minecraft's Scoreboard: just what the mod and the host call, no game logic.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objectives, scores and teams as the server sent them. */
public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective getDisplayObjective(DisplaySlot slot) { return displayed.get(slot); }
    public void setDisplayObjective(DisplaySlot slot, Objective objective) { if (objective == null) displayed.remove(slot); else displayed.put(slot, objective); }
    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) { return List.copyOf(scores.getOrDefault(objective, Map.of()).values()); }
    public void setScore(Objective objective, String owner, int value) { scores.computeIfAbsent(objective, o -> new LinkedHashMap<>()).put(owner, new PlayerScoreEntry(owner, value, null, null)); }
    public PlayerTeam getPlayersTeam(String owner) { return teamsByPlayer.get(owner); }
    public void addPlayerToTeam(String owner, PlayerTeam team) { teamsByPlayer.put(owner, team); }
}
