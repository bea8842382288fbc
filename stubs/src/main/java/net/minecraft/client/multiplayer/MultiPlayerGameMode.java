// Stand-in for Minecraft's MultiPlayerGameMode: just what the mod and the host call, no game logic.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Sends the player's actions to the server. */
public class MultiPlayerGameMode {
    /** Entities attacked, in order: the host's record of what went to the server. */
    public final java.util.List<Entity> attacked = new java.util.ArrayList<>();
    public void attack(Player player, Entity target) { attacked.add(target); }
}
