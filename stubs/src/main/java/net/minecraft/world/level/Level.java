// Stand-in for Minecraft's Level: just what the mod and the host call, no game logic.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

/** The blocks, entities, maps and scoreboard the server sent; unset blocks are air. */
public abstract class Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos.immutable(), Blocks.AIR.defaultBlockState()); }
    public void setBlock(BlockPos pos, BlockState state) { if (state.isAir()) blocks.remove(pos.immutable()); else blocks.put(pos.immutable(), state); }
    /**
     * Reports every position as loaded in this stub, whereas Minecraft returns false for positions
     * whose chunk is not loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public MapItemSavedData getMapData(MapId id) { return maps.get(id); }
    public void setMapData(MapId id, MapItemSavedData data) { maps.put(id, data); }
    public void addEntity(Entity entity) { entities.add(entity); }
    public void removeEntity(Entity entity) { entity.discard(); entities.remove(entity); }
    public List<Entity> entitiesForRendering() { return List.copyOf(entities); }
    public Entity getEntity(int id) {
        for (Entity entity : entities) if (entity.getId() == id) return entity;
        return null;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) out.add(type.cast(entity));
        }
        return out;
    }
}
