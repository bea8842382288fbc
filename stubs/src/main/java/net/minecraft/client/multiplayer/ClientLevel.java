// Stand-in for Minecraft's ClientLevel: just what the mod and the host call, no game logic.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The world as this client sees it. */
public class ClientLevel extends Level {
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof AbstractClientPlayer player) out.add(player);
        return out;
    }
}
