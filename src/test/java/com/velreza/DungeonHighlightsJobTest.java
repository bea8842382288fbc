/*
 * Runs the test client through an F7 run and checks two highlight features in a rendered frame.
 * Key stands get outline boxes and tracer lines, found among the frame's gizmos by the key colour.
 * Bats, starred mobs and minibosses get tints, read from the overlay model submitted at the
 * entity's exact position. Each test switches its modules on, and the teardown switches all four
 * off because the host's module state is shared. Entities are named, placed and added to the
 * client level through the entity helper before any frame is read.
 */
package com.velreza;

import static com.velreza.DungeonTestMap.A_X;
import static com.velreza.DungeonTestMap.A_Z;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.velreza.rendering.ArowosTintOverlayLayer;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Job 42: boxes around dropped wither and blood keys, and tints for bats, starred mobs and
 * minibosses. The tints are read from the tint overlay model each frame submits for an entity.
 */
class DungeonHighlightsJobTest {
    /**
     * Every module either test enables; the teardown turns all of them off, whichever test ran.
     */
    private static final List<String> MODULES = List.of("wither_key_highlight", "bat_highlight", "starred_mob_highlight", "dungeon_miniboss_highlight");

    @AfterEach
    void disable() {
        // Runs even when an assertion fails, so a highlight left on cannot add colours to a later
        // test's frames.
        MODULES.forEach(id -> TestHost.module(id, false));
    }

    @Test
    void job42_droppedKeysGetABoxAndTracerUntilPickedUp() {
        Minecraft client = TestHost.start();
        TestHost.module("wither_key_highlight", true);
        // Gives the client an F7 Catacombs sidebar, 312 s in and 20% cleared, before any tick
        // runs.
        DungeonInput.sidebar(client, "F7", 312, 20);
        client.player.setPos(A_X, 70, A_Z);
        ArmorStand witherKey = entity(client, new ArmorStand(client.level), "Wither Key", A_X + 6, 70, A_Z);
        entity(client, new ArmorStand(client.level), "Blood Key", A_X - 6, 70, A_Z);
        // A stand named like a mob label rather than a key is the control: it must get no box,
        // which the count of two below checks.
        entity(client, new ArmorStand(client.level), "Zombie 10k\u2764", A_X, 70, A_Z + 6);

        // Twenty ticks give the module time to see the stands before the frame is read.
        TestHost.ticks(client, 20);
        List<GizmoProperties> gizmos = keyGizmos(client);
        List<AABB> boxes = gizmos.stream().filter(g -> g.box != null).map(g -> g.box).toList();
        // The expected box centre is half a block above the stand's own bounding-box centre.
        Vec3 keyMiddle = witherKey.getBoundingBox().getCenter().add(0, 0.5, 0);
        assertEquals(2, boxes.size());
        // One box must be the wither key's, centred within 1e-9 of keyMiddle and 0.9 wide on X; on
        // failure the message lists every box.
        assertTrue(boxes.stream().anyMatch(box -> box.getCenter().distanceTo(keyMiddle) < 1.0E-9 && Math.abs(box.maxX - box.minX - 0.9) < 1.0E-9), boxes::toString);
        assertTrue(gizmos.stream().allMatch(GizmoProperties::alwaysOnTop));
        // One tracer per key, ending in the key's box.
        List<GizmoProperties> tracers = gizmos.stream().filter(g -> g.to != null).toList();
        assertEquals(2, tracers.size());
        // Each tracer's end point must equal some box's centre, pairing every line with a key.
        assertTrue(tracers.stream().allMatch(line -> boxes.stream().anyMatch(box -> box.getCenter().distanceTo(line.to) < 1.0E-9)));

        // Removing the stand plays the key being picked up; one tick later only the blood key's
        // box is left.
        client.level.removeEntity(witherKey);
        client.tick();
        assertEquals(1, keyGizmos(client).stream().filter(g -> g.box != null).count());
    }

    @Test
    void job42_batsStarredMobsAndMinibossesAreTinted() {
        Minecraft client = TestHost.start();
        MODULES.forEach(id -> TestHost.module(id, true));
        DungeonInput.sidebar(client, "F7", 312, 20);
        // The held map puts the door bat's spot, z -168, between the entrance cell centre (z -185)
        // and room A's first cell (z -153).
        DungeonTestMap.standard().hold(client);
        client.player.setPos(A_X, 70, A_Z);
        // Ticks once with the map held and before any test entity exists.
        client.tick();
        Bat bat = entity(client, new Bat(client.level), null, A_X + 8, 71, A_Z + 8);
        // A bat that just flew out of a door opening is the door animation, not a secret bat.
        Bat doorBat = entity(client, new Bat(client.level), null, -185, 71, -168);
        // Hypixel names dungeon mobs with a label stand above them.
        Mob starred = entity(client, new Mob(EntityType.ZOMBIE, client.level), null, A_X - 8, 70, A_Z);
        // Label stand two blocks above the starred zombie; the plain zombie gets the same label
        // without the leading star and must stay untinted.
        entity(client, new ArmorStand(client.level), "\u272f Zombie Commander 12k\u2764", A_X - 8, 72, A_Z);
        Mob plain = entity(client, new Mob(EntityType.ZOMBIE, client.level), null, A_X, 70, A_Z - 8);
        entity(client, new ArmorStand(client.level), "Zombie Commander 12k\u2764", A_X, 72, A_Z - 8);
        // The miniboss is a player entity with a random id and name, so only its label stand marks
        // it out.
        RemotePlayer miniboss = entity(client, new RemotePlayer(client.level, new GameProfile(UUID.randomUUID(), "a8f3e1c0")), null, A_X, 70, A_Z + 8);
        entity(client, new ArmorStand(client.level), "\ufd3e Lost Adventurer 1.5M\u2764 \ufd3f", A_X, 72, A_Z + 8);

        // The bat tint is checked at once, with no extra tick, unlike the label-based tints below.
        assertEquals(0x947CFF6B, tint(client, bat));
        // Zero means no tint overlay was submitted at that bat's position.
        assertEquals(0, tint(client, doorBat));
        // Labels are looked up on later ticks, so the tints follow shortly.
        assertTrue(DungeonInput.tickUntil(client, 3000, () -> {
            // All three are read on each tick, so the wait ends only when both labelled mobs are
            // tinted and the plain one is not.
            int starTint = tint(client, starred), bossTint = tint(client, miniboss), plainTint = tint(client, plain);
            return starTint != 0 && bossTint != 0 && plainTint == 0;
        }));
        assertEquals(0xFF90D5FF, tint(client, starred));
        assertEquals(0xFFFF5A5A, tint(client, miniboss));
        assertEquals(0, tint(client, plain));
        // The bat's tracer is drawn to the middle of its hitbox.
        Vec3 batMiddle = bat.getBoundingBox().getCenter();
        // A line gizmo has no box; its colour has the same low 24 bits as the bat tint with a full
        // alpha byte, and its end must lie within 1e-6 of the hitbox centre.
        assertTrue(client.renderFrame().gizmos().stream().anyMatch(g -> g.box == null && g.argb == 0xFF7CFF6B
                && g.to.distanceTo(batMiddle) < 1.0E-6));
    }

    /** What the key module draws this frame, in its default colour. */
    private static List<GizmoProperties> keyGizmos(Minecraft client) {
        // Each call renders a new frame, so the list reflects state after the latest tick.
        return client.renderFrame().gizmos().stream().filter(g -> g.argb == 0xFFA855F7).toList();
    }

    /** The colour of the tint overlay drawn over the entity this frame, 0 when none. */
    private static int tint(Minecraft client, LivingEntity entity) {
        // Matches by the overlay draw order and a render state whose x, y and z equal the entity's
        // position exactly, then takes the first match's ARGB; two entities at one spot could not
        // be told apart.
        return client.renderFrame().world().models.stream()
                .filter(m -> m.order() == ArowosTintOverlayLayer.OVERLAY_ORDER && m.state() instanceof LivingEntityRenderState state
                        && state.x == entity.getX() && state.y == entity.getY() && state.z == entity.getZ())
                .mapToInt(SubmitNodeCollection.ModelSubmit::argb).findFirst().orElse(0);
    }

    /**
     * The name is set only when non-null, and the position is set before the entity is added, so
     * it enters the level already at its test spot.
     */
    private static <T extends LivingEntity> T entity(Minecraft client, T entity, String name, double x, double y, double z) {
        if (name != null) entity.setCustomName(Component.literal(name));
        entity.setPos(x, y, z);
        client.level.addEntity(entity);
        return entity;
    }
}
