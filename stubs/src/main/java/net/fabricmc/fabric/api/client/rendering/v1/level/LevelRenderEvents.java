// Stand-in for Fabric API's LevelRenderEvents: END_EXTRACTION only.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Level rendering events; the host fires END_EXTRACTION once per rendered frame. */
public final class LevelRenderEvents {
    public static final Event<EndExtraction> END_EXTRACTION = EventFactory.createArrayBacked(
            EndExtraction.class,
            callbacks -> context -> {
                for (EndExtraction callback : callbacks) {
                    callback.endExtraction(context);
                }
            });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(LevelExtractionContext context);
    }
}
