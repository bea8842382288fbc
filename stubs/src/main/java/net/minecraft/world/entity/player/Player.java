// Stand-in for Minecraft's Player: just what the mod and the host call, no game logic.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

/** A player, named by its profile. */
public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu;
    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.id());
        // Only 36 slots; Minecraft's player menu adds crafting, armor and offhand slots.
        containerMenu = new AbstractContainerMenu(inventory);
    }
    public GameProfile getGameProfile() { return profile; }
    public Inventory getInventory() { return inventory; }
    @Override public Component getName() { return Component.literal(profile.name()); }
    /** The player's name as shown to others. */
    @Override public Component getDisplayName() { return getName().copy(); }
}
