// Stand-in for Minecraft's EditBox: just what the mod and the host call, no game logic.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: typing appends, backspace deletes the last character. */
public class EditBox implements Renderable, GuiEventListener {
    private final Font font;
    private int x, y;
    private final int width, height;
    public boolean visible = true, active = true;
    private boolean focused, bordered = true;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { this.font = font; this.x = x; this.y = y; this.width = width; this.height = height; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) setValue(value); }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public String getValue() { return value; }
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // Unlike Minecraft's EditBox, which calls the responder on every setValue, this stub
        // returns early and skips the responder when the clipped text equals the current value.
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }
    public void setX(int x) { this.x = x; } public void setY(int y) { this.y = y; }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    private boolean canEdit() { return visible && active && focused; }
    @Override public boolean charTyped(CharacterEvent event) {
        if (!canEdit()) return false;
        // Characters are always appended at the end and are not filtered here, whereas Minecraft's
        // EditBox inserts at the cursor and drops characters that chat does not allow.
        setValue(value + Character.toString(event.codepoint()));
        return true;
    }
    @Override public boolean keyPressed(KeyEvent event) {
        if (!canEdit()) return false;
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            return true;
        }
        return false;
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean inside = visible && active && event.x() >= x && event.x() < x + width && event.y() >= y && event.y() < y + height;
        setFocused(inside);
        return inside;
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        if (bordered) graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFFA0A0A0);
        if (value.isEmpty() && hint != null && !focused) graphics.text(font, hint, x, y, 0xFF808080, false);
        else graphics.text(font, value, x, y, 0xFFE0E0E0, false);
    }
}
