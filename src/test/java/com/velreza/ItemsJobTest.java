package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Jobs 21-22: the item last-seen tracker and the random image beside the player inventory. */
class ItemsJobTest {
    private static final Path IMAGES = TestHost.CONFIG_DIR.resolve("velreza/images");

    @AfterEach
    void tearDown() throws Exception {
        TestHost.module("item_last_seen", false);
        // Unlike item_last_seen, this module is left on after each test.
        TestHost.module("inventory_random_image", true);
        // deleteIfExists tolerates tests that never wrote these files.
        for (String name : List.of("wide.png", "broken.png")) Files.deleteIfExists(IMAGES.resolve(name));
    }

    /** Opens a server menu over these contents, as the open-screen packet does. */
    private static void openMenu(Minecraft client, String title, SimpleContainer contents) {
        AbstractContainerMenu menu = new AbstractContainerMenu(contents, client.player.getInventory());
        // Sets the player's open menu as well as the screen, since a packet-opened menu sets both.
        client.player.containerMenu = menu;
        client.setScreen(new ContainerScreen(menu, Component.literal(title)));
    }

    private static String lastChat(Minecraft client) {
        return TestHost.localChat(client).getLast();
    }

    @Test
    void job21_itemLastSeenTrackerRemembersWhereItemsWereSeen() throws Exception {
        Minecraft client = TestHost.start();
        TestHost.module("item_last_seen", true);
        ItemStack hyperion = TestHost.item(Items.DIAMOND_SWORD, "Hyperion", "HYPERION", "uuid", "tracker-h1");
        SimpleContainer backpack = new SimpleContainer(27);
        backpack.setItem(4, hyperion);
        openMenu(client, "Large Backpack (Slot #2)", backpack);
        TestHost.ticks(client, 5);
        // While an economy menu is open nothing is recorded, not even the player's own slots.
        client.player.getInventory().setItem(20, hyperion.copy());
        openMenu(client, "Create BIN Auction", new SimpleContainer(54));
        TestHost.ticks(client, 5);
        client.setScreen(null);
        client.typeChat("/velreza find hyperion");
        // Container slot index 4 is reported as slot 5, one-based.
        assertEquals("[VelreZa] Found Hyperion in Large Backpack (Slot #2) (slot 5)!", lastChat(client));

        // Turning the tracker off saves what it saw.
        TestHost.module("item_last_seen", false);
        Path saved = TestHost.CONFIG_DIR.resolve("velreza/item-last-seen.json");
        // Waits until the saved file contains this text, since the save is not immediate.
        DungeonInput.awaitFile(client, saved, "\"place\": \"Large Backpack (Slot #2) (slot 5)\"");

        // Two identical stacks with no item id keep the first slot's place, so while the tracker
        // stays on its save is not put off by every scan.
        TestHost.module("item_last_seen", true);
        ItemStack paper = TestHost.item(Items.PAPER, "Enchanted Paper", "ENCHANTED_PAPER");
        client.player.getInventory().setItem(10, paper);
        client.player.getInventory().setItem(11, paper.copy());
        // The stacks sit at indices 10 and 11. The recorded Inventory (slot 11) is index 10, so
        // the first slot's place is kept.
        DungeonInput.awaitFile(client, saved, "\"place\": \"Inventory (slot 11)\"");
    }

    @Test
    void job22_randomImageBesideThePlayerInventory() throws Exception {
        Minecraft client = TestHost.start();
        TestHost.module("inventory_random_image", true);
        Files.createDirectories(IMAGES);
        // A transparent 300x150 PNG, wider than tall, so width limits the fit.
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_ARGB), "png", IMAGES.resolve("wide.png").toFile());
        // An unreadable file is skipped in favour of the next one.
        Files.writeString(IMAGES.resolve("broken.png"), "not an image");

        client.setScreen(new InventoryScreen(client.player));
        List<GuiGraphicsExtractor.Blit> blits = client.renderFrame().gui().blits();
        // Exactly one blit, so the broken file produced no image and no second draw.
        assertEquals(1, blits.size(), blits.toString());
        GuiGraphicsExtractor.Blit image = blits.getFirst();
        // 300x150 fitted into the 180x166 box left of the centred 176x166 panel, 10 px gap.
        assertEquals(List.of(42F, 135F, 180F, 90F), List.of(image.x(), image.y(), image.width(), image.height()));
        // The drawn texture must be registered with the texture manager.
        assertNotNull(client.getTextureManager().getTexture(image.texture()));

        TestHost.module("inventory_random_image", false);
        // Turning the module off removes the blit from the next frame.
        assertTrue(client.renderFrame().gui().blits().isEmpty());
    }
}
