// Stand-in for Minecraft's EntityType: just what the mod and the host call, no game logic.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** An entity kind with its vanilla id and default name. */
public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", "Player");
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand", "Armor Stand");
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> BAT = register("bat", "Bat");
    public static final EntityType<net.minecraft.world.entity.boss.wither.WitherBoss> WITHER = register("wither", "Wither");
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", "Item");
    public static final EntityType<LivingEntity> ZOMBIE = register("zombie", "Zombie");
    public static final EntityType<LivingEntity> SKELETON = register("skeleton", "Skeleton");
    public static final EntityType<LivingEntity> ENDERMAN = register("enderman", "Enderman");
    public static final EntityType<LivingEntity> SPIDER = register("spider", "Spider");
    public static final EntityType<LivingEntity> WOLF = register("wolf", "Wolf");
    public static final EntityType<LivingEntity> BLAZE = register("blaze", "Blaze");

    private final String name;
    private EntityType(String name) { this.name = name; }
    /** Registers a kind under minecraft:path; the host uses it for any other mob. */
    public static <T extends Entity> EntityType<T> register(String path, String name) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(path), new EntityType<>(name));
    }
    /**
     * A literal English name; Minecraft returns a translatable component.
     */
    public Component getDescription() { return Component.literal(name); }
}
