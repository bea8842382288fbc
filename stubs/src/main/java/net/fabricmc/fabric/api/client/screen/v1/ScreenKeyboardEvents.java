// Stand-in for Fabric API's ScreenKeyboardEvents: the per-screen afterKeyPress event only.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Keyboard events of one screen instance; cleared with the screen's other events before re-init. */
public final class ScreenKeyboardEvents {
    private static final Map<Screen, Event<AfterKeyPress>> AFTER_KEY_PRESS = new WeakHashMap<>();

    private ScreenKeyboardEvents() {
    }

    /** The screen's own event, fired by the host after the screen has handled a key press. */
    public static Event<AfterKeyPress> afterKeyPress(Screen screen) {
        Objects.requireNonNull(screen, "screen");
        synchronized (AFTER_KEY_PRESS) {
            return AFTER_KEY_PRESS.computeIfAbsent(screen, ignored -> EventFactory.createArrayBacked(
                    AfterKeyPress.class,
                    callbacks -> (current, context) -> {
                        for (AfterKeyPress callback : callbacks) {
                            callback.afterKeyPress(current, context);
                        }
                    }));
        }
    }

    /** Drops the screen's keyboard listeners; see ScreenEvents.clearScreenEvents. */
    static void clear(Screen screen) {
        synchronized (AFTER_KEY_PRESS) {
            AFTER_KEY_PRESS.remove(screen);
        }
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(Screen screen, KeyEvent context);
    }
}
