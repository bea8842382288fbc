// Stand-in for Minecraft's TextureManager: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Registered textures by name. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
    /**
     * Unknown ids give null here; Minecraft loads them instead.
     */
    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
