// Stand-in for Minecraft's ClientPacketListener: just what the mod and the host call, no game logic.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

/** The connection to the server: its tab list, and the commands this client sends. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    /** Commands sent to the server, without the slash: the host's record. */
    public final List<String> sentCommands = java.util.Collections.synchronizedList(new ArrayList<>());
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public Collection<PlayerInfo> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Collection<PlayerInfo> getListedOnlinePlayers() { return players.values().stream().filter(PlayerInfo::isListed).toList(); }
    public void addPlayerInfo(PlayerInfo info) { players.put(info.getProfile().id(), info); }
    public void removePlayerInfo(UUID id) { players.remove(id); }
    /** Chat lines sent to the server: the host's record. */
    public final List<String> sentChat = java.util.Collections.synchronizedList(new ArrayList<>());
    public void sendChat(String message) { sentChat.add(message); }
    /** Sends a command (no leading slash) to the server, after Fabric's COMMAND event. */
    public void sendCommand(String command) {
        // Only COMMAND fires; Fabric API runs ALLOW_COMMAND and MODIFY_COMMAND first, which may
        // block or rewrite it.
        ClientSendMessageEvents.COMMAND.invoker().onSendCommand(command);
        sentCommands.add(command);
    }
}
