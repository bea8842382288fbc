/*
 * Checks the item price tooltip and the price and wiki keys against documents the test host
 * serves. The static block writes a bazaar tag list and two price documents before any test runs.
 * Each test starts a SkyBlock client with one module on. It then either ticks until no tooltip
 * reads Loading, or opens a chest screen with the mouse on its first slot and presses keys,
 * comparing the links recorded as opened. tearDown disables both modules and closes the screen.
 */
package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Jobs 19 and 20: the price tooltip line from the served price API, and the price and wiki keys over a hovered slot. */
class ItemMarketLinksTest {
    static {
        // Only coal and diamond are listed as bazaar tags, so HYPERION is priced as an auction
        // item. ENCHANTED_DIAMOND has no price document, so its line ends at No market data.
        TestHost.serve("api/items/bazaar/tags", "[\"ENCHANTED_COAL\", \"ENCHANTED_DIAMOND\"]");
        TestHost.serve("api/item/price/ENCHANTED_COAL/current", "{\"buy\": 2870.4, \"sell\": 2500}");
        TestHost.serve("api/item/price/HYPERION/current", "{\"buy\": 1234567890}");
    }

    @AfterEach
    void tearDown() {
        TestHost.module("item_price_tooltip", false);
        TestHost.module("item_wiki_shortcut", false);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void job19_priceTooltipShowsServedBazaarOrAuctionPrice() {
        Minecraft client = skyBlockWithModule("item_price_tooltip");
        ItemStack coal = TestHost.item(Items.PAPER, "Enchanted Coal", "ENCHANTED_COAL");
        ItemStack hyperion = TestHost.item(Items.DIAMOND_SWORD, "Hyperion", "HYPERION");
        ItemStack unpriced = TestHost.item(Items.PAPER, "Enchanted Diamond", "ENCHANTED_DIAMOND");
        // The service fetches one document per 1.5 s: the tag list, then each price in turn.
        assertTrue(DungeonInput.tickUntil(client, 15_000, () -> !priceLine(client, coal).contains("Loading")
                && !priceLine(client, hyperion).contains("Loading") && !priceLine(client, unpriced).contains("Loading")));
        // The line uses the buy value: 2870.4 shows as 2.9k, where the sell value 2500 would show
        // 2.5k. Hyperion's 1234567890 shows as 1.23b.
        assertEquals("BZ Price: 2.9k coins", priceLine(client, coal));
        assertEquals("AH Price: 1.23b coins", priceLine(client, hyperion));
        assertEquals("BZ Price: No market data", priceLine(client, unpriced));
    }

    @Test
    void job19_priceKeyOverHoveredAuctionItemOpensMarketPage() {
        Minecraft client = skyBlockWithModule("item_price_tooltip");
        ItemStack hyperion = TestHost.item(Items.DIAMOND_SWORD, "Hyperion", "HYPERION");
        // Once the tooltip knows the item is an auction item, the key opens its page at once.
        assertTrue(DungeonInput.tickUntil(client, 15_000, () -> priceLine(client, hyperion).startsWith("AH Price")));
        hoverFirstChestSlot(client, hyperion);
        client.pressKey(GLFW.GLFW_KEY_P);
        // Exactly one link is expected. start clears the opened-link list, so any extra or earlier
        // link fails the check.
        assertEquals(List.of(URI.create("https://sky.coflnet.com/item/HYPERION")), Util.getPlatform().openedLinks);
    }

    @Test
    void job20_wikiKeyOverHoveredItemOpensWikiSearch() {
        Minecraft client = skyBlockWithModule("item_wiki_shortcut");
        hoverFirstChestSlot(client, TestHost.item(Items.DIAMOND_SWORD, "Aspect of the End", "ASPECT_OF_THE_END"));
        // With only the wiki shortcut on, P must open nothing. L then opens a search whose query
        // is the words of ASPECT_OF_THE_END in upper case, joined by %20.
        client.pressKey(GLFW.GLFW_KEY_P);
        assertTrue(Util.getPlatform().openedLinks.isEmpty());
        client.pressKey(GLFW.GLFW_KEY_L);
        assertEquals(List.of(URI.create("https://hypixelskyblock.minecraft.wiki/w/Special:Search?search=ASPECT%20OF%20THE%20END")),
                Util.getPlatform().openedLinks);
    }

    private static Minecraft skyBlockWithModule(String id) {
        Minecraft client = TestHost.start();
        TestHost.module(id, true);
        // A SKYBLOCK sidebar title and four ticks come before any tooltip or key check, so the
        // SkyBlock state is in place first.
        TestHost.sidebar(client, "SKYBLOCK", "Purse: 1,000", "The Hub");
        TestHost.ticks(client, 4);
        return client;
    }

    /** Opens a chest screen (the auction house) holding the item in its first slot, with the mouse over it. */
    private static void hoverFirstChestSlot(Minecraft client, ItemStack stack) {
        SimpleContainer chest = new SimpleContainer(54);
        chest.setItem(0, stack);
        client.setScreen(new ContainerScreen(new AbstractContainerMenu(chest, client.player.getInventory()), Component.literal("Auction House")));
        // Centres a 176 by 166 panel (half sizes 88 and 83), steps to the first slot corner at (8,
        // 18), then adds 3 px so the point lies inside the slot.
        client.mouseX = client.screen.width / 2 - 88 + 8 + 3;
        client.mouseY = client.screen.height / 2 - 83 + 18 + 3;
        // A frame is rendered so that the hover is in place before a key is pressed.
        client.renderFrame();
    }

    private static String priceLine(Minecraft client, ItemStack stack) {
        // The price is read from the tooltip's last line.
        return client.tooltipOf(stack).getLast().getString();
    }
}
