// Stand-in for Fabric API's LevelExtractionContext: the host supplies the implementation.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

/** What a level-render listener may read about the frame being extracted. */
public interface LevelExtractionContext {
    DeltaTracker deltaTracker();

    Camera camera();
}
