// Stand-in for Fabric API's ClientReceiveMessageEvents: ALLOW_GAME only.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.Component;

/** Messages arriving from the server. */
public final class ClientReceiveMessageEvents {
    /**
     * Fired by the host for each game (system) message, overlay true for the action bar. The
     * message is shown only when every listener returns true; the first false stops the rest.
     */
    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(
            AllowGame.class,
            listeners -> (message, overlay) -> {
                for (AllowGame listener : listeners) {
                    if (!listener.allowReceiveGameMessage(message, overlay)) {
                        return false;
                    }
                }
                return true;
            });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }
}
