// Stand-in for Minecraft's KeyEvent: just what the mod and the host call, no game logic.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key press. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public KeyEvent(int key) { this(key, 0, 0); }
    public boolean isEscape() { return key == GLFW.GLFW_KEY_ESCAPE; }
    public boolean isUp() { return key == GLFW.GLFW_KEY_UP; }
    public boolean isSelection() { return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER; }
}
