// Stand-in for Fabric API's ClientSendMessageEvents: COMMAND only.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Messages the client sends. */
public final class ClientSendMessageEvents {
    /** Fired by the host when a command (without the leading slash) is sent to the server. */
    public static final Event<Command> COMMAND = EventFactory.createArrayBacked(
            Command.class,
            listeners -> command -> {
                for (Command listener : listeners) {
                    listener.onSendCommand(command);
                }
            });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommand(String command);
    }
}
