package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.velreza.skyblock.parsing.DungeonContextParser;
import com.velreza.skyblock.slayer.SlayerBossTracker;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;

/** The slayer tier comes from the boss's Roman numeral, never from digits in its health. */
class SlayerTierTest {
    @Test
    void lockedVoidgloomIvKeepsTier4WhateverItsHealthReads() {
        Minecraft client = TestHost.start();
        Mob boss = new Mob(EntityType.ENDERMAN, client.level);
        boss.setPos(3, 0, 0);
        // The label sits one id after the boss. Its health 12.5M holds digits, but the tier must
        // come from IV.
        ArmorStand label = stand(client, boss, 1, "\u2620 Voidgloom Seraph IV 12.5M\u2764");
        // Tester matches the name start() joins with.
        stand(client, boss, 3, "Spawned by: Tester");
        client.level.addEntity(boss);
        // The sidebar's Slayer Quest lines name the same boss and tier.
        var context = new DungeonContextParser().parse(true, List.of("SKYBLOCK", "Purse: 1,000", "Slayer Quest", "Voidgloom Seraph IV", "Slay the boss!"));
        SlayerBossTracker tracker = new SlayerBossTracker();

        tracker.tick(client, context, true);
        assertEquals(12_500_000.0, tracker.current().health());
        assertEquals(4, tracker.questTier());
        // The health falls to 1.2M. Neither 12 nor 1.2 may change the tier.
        label.setCustomName(Component.literal("\u2620 Voidgloom Seraph IV 1.2M\u2764"));
        tracker.tick(client, context, true);
        assertEquals(4, tracker.questTier());
        // Hitting the locked boss keeps the highest health seen, so its bar stays at 1.2M of 12.5M.
        tracker.onPlayerAttack(client, boss);
        // The maximum stays at the 12.5M seen first, not the current 1.2M.
        assertEquals(12_500_000.0, tracker.current().maxObservedHealth());
    }

    /** An armor stand hologram with this name, the given number of ids after the boss. */
    private static ArmorStand stand(Minecraft client, Mob boss, int idOffset, String name) {
        ArmorStand stand = new ArmorStand(client.level);
        stand.setId(boss.getId() + idOffset);
        // Stands stack above the boss, 0.3 higher per id: 2.3 for offset 1, 2.9 for offset 3.
        stand.setPos(boss.getX(), 2.0 + idOffset * 0.3, boss.getZ());
        stand.setCustomName(Component.literal(name));
        client.level.addEntity(stand);
        return stand;
    }
}
