// Stand-in for Minecraft's SoundEvents: just what the mod and the host call, no game logic.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** The sounds the mod plays. */
public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent(Identifier.withDefaultNamespace("entity.experience_orb.pickup"));
    private SoundEvents() {}
}
