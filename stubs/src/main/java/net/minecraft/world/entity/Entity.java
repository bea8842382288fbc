// Stand-in for Minecraft's Entity: just what the mod and the host call, no game logic.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity the server sent: position, size, names and flags that the host sets. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /** Sounds played on the client, in order: the host's record. */
    public static final List<String> SOUNDS_PLAYED = java.util.Collections.synchronizedList(new ArrayList<>());
    private final EntityType<?> type;
    private final Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float width = 0.6F, height = 1.8F;
    private Component customName;
    private boolean removed, noGravity, invisible, invulnerable;

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public double getX() { return x; } public double getY() { return y; } public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setSize(float width, float height) { this.width = width; this.height = height; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public AABB getBoundingBox() { return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    public double distanceToSqr(Entity other) { double dx = x - other.x, dy = y - other.y, dz = z - other.z; return dx * dx + dy * dy + dz * dz; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    /**
     * In this stub, discard only sets a flag that marks the entity removed, whereas Minecraft's
     * discard also takes the entity out of its level.
     */
    public void discard() { removed = true; }
    public boolean isNoGravity() { return noGravity; } public void setNoGravity(boolean value) { noGravity = value; }
    public boolean isInvisible() { return invisible; } public void setInvisible(boolean value) { invisible = value; }
    public boolean isInvulnerable() { return invulnerable; } public void setInvulnerable(boolean value) { invulnerable = value; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    /** The custom name when set, else the kind's name. */
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName().copy(); }
    /**
     * In this stub, playSound only adds the sound's name to SOUNDS_PLAYED and ignores volume and
     * pitch, unlike Minecraft, which plays the sound through the level.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) { SOUNDS_PLAYED.add(sound.location().toString()); }
}
