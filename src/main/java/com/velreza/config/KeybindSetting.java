/*
 * Holds a keyboard binding as a GLFW key code, compared against incoming codes with matches and
 * shown to the user through displayName. It is stored in JSON as a bare integer.
 */
package com.velreza.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.lwjgl.glfw.GLFW;

public final class KeybindSetting implements Setting<Integer> {
    private final String key, label;
    private int value;

    public KeybindSetting(String key, String label, int defaultKey) { this.key = key; this.label = label; this.value = defaultKey; }
    @Override public String key() { return key; }
    @Override public String label() { return label; }
    @Override public Integer get() { return value; }
    /**
     * Null or negative codes leave the current bind unchanged.
     */
    @Override public void set(Integer value) { if (value != null && value >= 0) this.value = value; }
    /**
     * Plain code equality; modifier keys play no part.
     */
    public boolean matches(int keyCode) { return keyCode == value; }

    /**
     * Returns a compact, user-facing name for the stored GLFW key code.
     */
    public String displayName() {
        // GLFW gives a printable, layout-dependent name only for printable keys and null for
        // others, such as the arrows, which the table below covers.
        String printable = GLFW.glfwGetKeyName(value, 0);
        if (printable != null && !printable.isBlank()) return printable.toUpperCase();

        String special = switch (value) {
            case GLFW.GLFW_KEY_SPACE -> "SPACE";
            case GLFW.GLFW_KEY_ENTER -> "ENTER";
            case GLFW.GLFW_KEY_TAB -> "TAB";
            case GLFW.GLFW_KEY_BACKSPACE -> "BACKSPACE";
            case GLFW.GLFW_KEY_INSERT -> "INSERT";
            case GLFW.GLFW_KEY_DELETE -> "DELETE";
            case GLFW.GLFW_KEY_RIGHT -> "RIGHT";
            case GLFW.GLFW_KEY_LEFT -> "LEFT";
            case GLFW.GLFW_KEY_DOWN -> "DOWN";
            case GLFW.GLFW_KEY_UP -> "UP";
            case GLFW.GLFW_KEY_PAGE_UP -> "PAGE UP";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "PAGE DOWN";
            case GLFW.GLFW_KEY_HOME -> "HOME";
            case GLFW.GLFW_KEY_END -> "END";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "L SHIFT";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "R SHIFT";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "L CTRL";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "R CTRL";
            case GLFW.GLFW_KEY_LEFT_ALT -> "L ALT";
            case GLFW.GLFW_KEY_RIGHT_ALT -> "R ALT";
            default -> null;
        };
        if (special != null) return special;
        // Function keys are numbered by their offset from F1, which relies on F1 to F25 being
        // consecutive codes; for example, F12 gives "F12".
        if (value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) {
            return "F" + (value - GLFW.GLFW_KEY_F1 + 1);
        }
        // Any other code shows as its raw number.
        return "KEY " + value;
    }

    @Override public JsonElement toJson() { return new JsonPrimitive(value); }
    @Override public void fromJson(JsonElement value) {
        if (value != null && value.isJsonPrimitive()) {
            // getAsInt throws on a non-numeric string, which is caught here.
            try { this.value = value.getAsInt(); }
            catch (RuntimeException ignored) { /* Keep the current bind if the stored value is invalid. */ }
        }
    }
}
