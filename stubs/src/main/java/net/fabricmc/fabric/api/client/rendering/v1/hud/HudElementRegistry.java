// Stand-in for Fabric API's HudElementRegistry: addLast only.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** HUD elements by id, drawn in the order added, after (so above) the vanilla HUD. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds an element drawn after every element added before it; an id may be added once. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(element, "element");
        if (ELEMENTS.containsKey(id)) {
            throw new IllegalArgumentException("A HUD element with id " + id + " is already registered");
        }
        ELEMENTS.put(id, element);
    }

    /** The host's part (not Fabric API): the elements in drawing order. */
    public static synchronized List<HudElement> elements() {
        return List.copyOf(ELEMENTS.values());
    }
}
