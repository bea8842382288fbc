/*
 * Mixin accessor that exposes the map data's private decorations map, keyed by string, so callers
 * can read the map markers directly.
 */
package com.velreza.mixin;

import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MapItemSavedData.class)
public interface MapItemSavedDataAccessor {
    @Accessor("decorations")
    Map<String, MapDecoration> getDecorations();
}
