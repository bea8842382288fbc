// Stand-in for Minecraft's ServerData: just what the mod and the host call, no game logic.
package net.minecraft.client.multiplayer;

/** The joined server's address. */
public class ServerData {
    public String name;
    public String ip;
    public ServerData(String name, String ip) { this.name = name; this.ip = ip; }
}
