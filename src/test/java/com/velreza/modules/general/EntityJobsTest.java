package com.velreza.modules.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.velreza.TestHost;
import com.velreza.rendering.ArowosTintOverlayLayer;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Jobs 23 to 27: entities drawn in the world through the game's hooks (render state extraction,
 * shouldShowName, getNameTag, attack), fed as Hypixel sends them: the mob, then its label armor
 * stands.
 */
class EntityJobsTest {
    /**
     * Sidebar lines of a Voidgloom quest already at "Slay the boss!", which the slayer modules
     * need before any boss counts.
     */
    private static final String[] SLAYER_SIDEBAR = {"Purse: 1,204,330", "Slayer Quest", "Voidgloom Seraph IV", "Slay the boss!"};

    @AfterEach
    void tearDown() {
        // module() returns the module, so its list and color can be reset to their defaults and
        // job23's values do not leak.
        MobHighlightModule mobs = TestHost.module("mob_highlight", false);
        mobs.mobs.set(List.of("Cinderbat"));
        mobs.color.set("#FFFFFF");
        TestHost.module("hide_mob_nametags", false);
        TestHost.module("slayer_health_hud", false);
        TestHost.module("slayer_damage_cooldown", false);
        // A tick with neither slayer module on lets the boss tracker drop this test's lock.
        Minecraft.getInstance().tick();
    }

    @Test
    void job23_listedMobGetsSolidTintAndLosesItsHeadItem() throws InterruptedException {
        Minecraft client = TestHost.start();
        MobHighlightModule module = TestHost.module("mob_highlight", true);
        module.mobs.set(List.of("Barbarian Duke X"));
        module.color.set("#FF8000");
        TestHost.sidebar(client, "SKYBLOCK", "Purse: 52,000", "Crimson Isle");
        TestHost.ticks(client, 2);
        // A player-shaped SkyBlock mob (not in the tab list) wearing a head item, its label above.
        RemotePlayer duke = new RemotePlayer(client.level, new GameProfile(UUID.randomUUID(), "aq7ffe0c2b"));
        duke.setPos(3, 0, 0);
        // Slot 39 of a player inventory is the head armor slot.
        duke.getInventory().setItem(39, new ItemStack(Items.PLAYER_HEAD, 1));
        client.level.addEntity(duke);
        // The label stands at the duke's x position, two blocks up, where a SkyBlock name label
        // sits.
        label(client, 3, 2.0, "[Lv200] Barbarian Duke X 3M/3M\u2764");

        // The first frame finds no resolved label yet: the head item is drawn, no tint.
        SubmitNodeCollection first = client.renderFrame().world();
        assertTrue(first.models.stream().anyMatch(m -> m.model() == CustomHeadLayer.HEAD_ITEM_MODEL));
        assertFalse(first.models.stream().anyMatch(m -> m.order() == ArowosTintOverlayLayer.OVERLAY_ORDER));
        // Labels are resolved a few per tick; the "no highlight" answer is kept for 750 ms.
        TestHost.ticks(client, 5);
        // Sleeps past the 750 ms for which the "no highlight" answer is kept, so the next frame
        // uses the resolved label.
        Thread.sleep(800);

        SubmitNodeCollection world = client.renderFrame().world();
        // "#FF8000" is drawn with full alpha, as 0xFFFF8000.
        assertTrue(world.models.stream().anyMatch(m -> m.order() == ArowosTintOverlayLayer.OVERLAY_ORDER && m.argb() == 0xFFFF8000));
        // Once the mob is tinted, its head item is no longer drawn.
        assertFalse(world.models.stream().anyMatch(m -> m.model() == CustomHeadLayer.HEAD_ITEM_MODEL));
    }

    @Test
    void job24_combatLabelTagsAreHiddenOtherHologramsStay() {
        Minecraft client = TestHost.start();
        TestHost.sidebar(client, "SKYBLOCK", "Purse: 52,000", "Village");
        TestHost.ticks(client, 2);
        Mob zombie = new Mob(EntityType.ZOMBIE, client.level);
        zombie.setPos(2, 0, 0);
        client.level.addEntity(zombie);
        label(client, 2, 1.95, "[Lv1] Zombie 100/100\u2764");
        label(client, -3, 1.0, "CLICK");
        // With the module off, both tags are drawn, in entity order.
        assertEquals(List.of("[Lv1] Zombie 100/100\u2764", "CLICK"), tags(client));

        TestHost.module("hide_mob_nametags", true);
        // Only the combat label, with level and health, is hidden. The plain hologram stays.
        assertEquals(List.of("CLICK"), tags(client));
    }

    @Test
    void job25_attackOnOwnBossLocksItOthersBossDoesNot() {
        Minecraft client = TestHost.start();
        TestHost.module("slayer_health_hud", true);
        TestHost.sidebar(client, "SKYBLOCK", SLAYER_SIDEBAR);
        TestHost.ticks(client, 2);
        // The bosses arrive after the quest turned to "Slay the boss!"; no tick runs before the hit.
        Mob foreign = voidgloom(client, 6, "Spawned by: Someone", "\u2620 Voidgloom Seraph IV 190M\u2764");
        Mob own = voidgloom(client, -4, "Spawned by: Tester", "\u2620 Voidgloom Seraph IV 210M\u2764");

        // This boss names another owner, so hitting it must not lock the HUD onto it.
        client.attack(foreign);
        assertFalse(hudShows(client, "Voidgloom"));
        // Tester is the local player, so this hit locks the boss.
        client.attack(own);
        assertTrue(hudShows(client, "\u2620 Voidgloom Seraph IV 210M\u2764"));
    }

    @Test
    void job26_bossLabelMovesToHudAndLeavesTheWorld() {
        Minecraft client = TestHost.start();
        TestHost.module("slayer_health_hud", true);
        TestHost.sidebar(client, "SKYBLOCK", SLAYER_SIDEBAR);
        voidgloom(client, 4, "Spawned by: Tester", "\u2620 Voidgloom Seraph IV 210M\u2764");
        TestHost.ticks(client, 2);

        assertTrue(hudShows(client, "\u2620 Voidgloom Seraph IV 210M\u2764"));
        // The boss label is gone from the world tags. The timer and owner lines remain.
        assertEquals(List.of("04:59", "Spawned by: Tester"), tags(client));
    }

    @Test
    void job27_radiationTimerIsAppendedToTheBossTag() {
        Minecraft client = TestHost.start();
        TestHost.module("slayer_damage_cooldown", true);
        TestHost.sidebar(client, "SKYBLOCK", SLAYER_SIDEBAR);
        Mob boss = voidgloom(client, 4, "Spawned by: Tester", "\u2620 Voidgloom Seraph IV 210M\u2764");
        TestHost.ticks(client, 2);
        // The first tag is the boss label, because voidgloom adds it first.
        assertEquals("\u2620 Voidgloom Seraph IV 210M\u2764", tags(client).getFirst());

        // Health falls past 5/6 of 210M: Broken Heart Radiation starts its 8 s window.
        client.level.getEntity(boss.getId() + 1).setCustomName(Component.literal("\u2620 Voidgloom Seraph IV 174M\u2764"));
        client.tick();
        // The timer follows two spaces, and an 8 s window just started reads 7.x or 8.x.
        assertTrue(tags(client).getFirst().matches("\u2620 Voidgloom Seraph IV 174M\u2764  [78]\\.\\ds"), tags(client).getFirst());
        // With the label moved to the HUD, the tag shows the timer alone.
        TestHost.module("slayer_health_hud", true);
        assertTrue(tags(client).getFirst().matches("[78]\\.\\ds"), tags(client).getFirst());
    }

    /** A Voidgloom as Hypixel spawns it: the enderman, its label, its timer, then its owner line. */
    private static Mob voidgloom(Minecraft client, double x, String owner, String label) {
        Mob boss = new Mob(EntityType.ENDERMAN, client.level);
        // Enderman height, so the labels at 3.15, 2.85 and 2.55 sit around the top of the mob.
        boss.setSize(0.6F, 2.9F);
        boss.setPos(x, 0, 0);
        client.level.addEntity(boss);
        label(client, x, 3.15, label);
        label(client, x, 2.85, "04:59");
        label(client, x, 2.55, owner);
        return boss;
    }

    private static ArmorStand label(Minecraft client, double x, double y, String text) {
        ArmorStand stand = new ArmorStand(client.level);
        // Invisible stands without gravity hold their given height across ticks, as holograms do.
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setPos(x, y, 0);
        stand.setCustomName(Component.literal(text));
        client.level.addEntity(stand);
        return stand;
    }

    /** The name tags one frame submits, in entity order. */
    private static List<String> tags(Minecraft client) {
        // getString drops styling, so comparisons see plain text only.
        return client.renderFrame().world().nameTags.stream().map(tag -> tag.text().getString()).toList();
    }

    private static boolean hudShows(Minecraft client, String text) {
        // A substring match, so the label still counts when it is part of a longer HUD line.
        return client.renderFrame().gui().texts().stream().anyMatch(t -> t.text().contains(text));
    }
}
