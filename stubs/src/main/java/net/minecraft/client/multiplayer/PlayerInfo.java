// Stand-in for Minecraft's PlayerInfo: just what the mod and the host call, no game logic.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;

/** One tab-list entry as the server sent it. */
public class PlayerInfo {
    private final GameProfile profile;
    private Component tabListDisplayName;
    private PlayerTeam team;
    private int latency, tabListOrder;
    private boolean listed = true;
    public PlayerInfo(GameProfile profile) { this.profile = profile; }
    public GameProfile getProfile() { return profile; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component name) { tabListDisplayName = name; }
    public PlayerTeam getTeam() { return team; }
    public void setTeam(PlayerTeam team) { this.team = team; }
    public int getLatency() { return latency; } public void setLatency(int latency) { this.latency = latency; }
    public int getTabListOrder() { return tabListOrder; } public void setTabListOrder(int order) { tabListOrder = order; }
    public boolean isListed() { return listed; } public void setListed(boolean listed) { this.listed = listed; }
}
