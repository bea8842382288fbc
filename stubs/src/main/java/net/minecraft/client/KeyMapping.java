// Stand-in for Minecraft's KeyMapping: just what the mod and the host call, no game logic.
package net.minecraft.client;

/** A key binding and whether it is held. */
public class KeyMapping {
    private boolean down;
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
}
