// Stand-in for Fabric API's ScreenEvents: AFTER_INIT and the per-screen afterExtract event.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen events. AFTER_INIT is global; afterExtract belongs to one screen instance. As in Fabric,
 * the host clears a screen's own events ({@link #clearScreenEvents}) before every (re)init of
 * that screen and fires AFTER_INIT after it, so listeners added in AFTER_INIT do not pile up.
 */
public final class ScreenEvents {
    /** Fired by the host after a screen's init(), on first open and on every resize. */
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(
            AfterInit.class,
            callbacks -> (client, screen, scaledWidth, scaledHeight) -> {
                for (AfterInit callback : callbacks) {
                    callback.afterInit(client, screen, scaledWidth, scaledHeight);
                }
            });

    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** The screen's own event, fired by the host after the screen has drawn a frame. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        Objects.requireNonNull(screen, "screen");
        synchronized (AFTER_EXTRACT) {
            return AFTER_EXTRACT.computeIfAbsent(screen, ignored -> EventFactory.createArrayBacked(
                    AfterExtract.class,
                    callbacks -> (current, graphics, mouseX, mouseY, tickDelta) -> {
                        for (AfterExtract callback : callbacks) {
                            callback.afterExtract(current, graphics, mouseX, mouseY, tickDelta);
                        }
                    }));
        }
    }

    /**
     * The host's part (not Fabric API): drops every per-screen listener of this screen (here and
     * in ScreenKeyboardEvents). Called before each init of the screen.
     */
    public static void clearScreenEvents(Screen screen) {
        synchronized (AFTER_EXTRACT) {
            AFTER_EXTRACT.remove(screen);
        }
        ScreenKeyboardEvents.clear(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
