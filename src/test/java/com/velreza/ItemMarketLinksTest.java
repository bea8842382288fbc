package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Jobs 19 and 20: the price tooltip line from the served price API, and the price and wiki keys over a hovered slot. */
class ItemMarketLinksTest {
    static {
        serve("api/items/bazaar/tags", "[\"ENCHANTED_COAL\", \"ENCHANTED_DIAMOND\"]");
        serve("api/item/price/ENCHANTED_COAL/current", "{\"buy\": 2870.4, \"sell\": 2500}");
        serve("api/item/price/HYPERION/current", "{\"buy\": 1234567890}");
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
        ItemStack coal = item(Items.PAPER, "ENCHANTED_COAL");
        ItemStack hyperion = item(Items.DIAMOND_SWORD, "HYPERION");
        ItemStack unpriced = item(Items.PAPER, "ENCHANTED_DIAMOND");
        // The service fetches one document per 1.5 s: the tag list, then each price in turn.
        waitFor(client, () -> !priceLine(client, coal).contains("Loading")
                && !priceLine(client, hyperion).contains("Loading") && !priceLine(client, unpriced).contains("Loading"));
        assertEquals("BZ Price: 2.9k coins", priceLine(client, coal));
        assertEquals("AH Price: 1.23b coins", priceLine(client, hyperion));
        assertEquals("BZ Price: No market data", priceLine(client, unpriced));
    }

    @Test
    void job19_priceKeyOverHoveredAuctionItemOpensMarketPage() {
        Minecraft client = skyBlockWithModule("item_price_tooltip");
        ItemStack hyperion = item(Items.DIAMOND_SWORD, "HYPERION");
        // Once the tooltip knows the item is an auction item, the key opens its page at once.
        waitFor(client, () -> priceLine(client, hyperion).startsWith("AH Price"));
        hoverFirstChestSlot(client, hyperion);
        client.pressKey(GLFW.GLFW_KEY_P);
        assertEquals(List.of(URI.create("https://sky.coflnet.com/item/HYPERION")), Util.getPlatform().openedLinks);
    }

    @Test
    void job20_wikiKeyOverHoveredItemOpensWikiSearch() {
        Minecraft client = skyBlockWithModule("item_wiki_shortcut");
        hoverFirstChestSlot(client, item(Items.DIAMOND_SWORD, "ASPECT_OF_THE_END"));
        client.pressKey(GLFW.GLFW_KEY_P);
        assertTrue(Util.getPlatform().openedLinks.isEmpty());
        client.pressKey(GLFW.GLFW_KEY_L);
        assertEquals(List.of(URI.create("https://hypixelskyblock.minecraft.wiki/w/Special:Search?search=ASPECT%20OF%20THE%20END")),
                Util.getPlatform().openedLinks);
    }

    private static Minecraft skyBlockWithModule(String id) {
        Minecraft client = TestHost.start();
        TestHost.module(id, true);
        TestHost.sidebar(client, "SKYBLOCK", "Purse: 1,000", "The Hub");
        TestHost.ticks(client, 4);
        return client;
    }

    /** A SkyBlock item: its id in the ExtraAttributes of its custom data, as Hypixel sends it. */
    private static ItemStack item(Item kind, String id) {
        CompoundTag extra = new CompoundTag();
        extra.putString("id", id);
        CompoundTag root = new CompoundTag();
        root.put("ExtraAttributes", extra);
        return new ItemStack(kind, 1).set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /** Opens a chest screen (the auction house) holding the item in its first slot, with the mouse over it. */
    private static void hoverFirstChestSlot(Minecraft client, ItemStack stack) {
        SimpleContainer chest = new SimpleContainer(54);
        chest.setItem(0, stack);
        client.setScreen(new ContainerScreen(new AbstractContainerMenu(chest, client.player.getInventory()), Component.literal("Auction House")));
        client.mouseX = client.screen.width / 2 - 88 + 8 + 3;
        client.mouseY = client.screen.height / 2 - 83 + 18 + 3;
        client.renderFrame();
    }

    private static String priceLine(Minecraft client, ItemStack stack) {
        return client.tooltipOf(stack).getLast().getString();
    }

    /** Ticks the client until the condition holds, for at most 15 seconds. */
    private static void waitFor(Minecraft client, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            client.tick();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void serve(String path, String json) {
        try {
            Path file = TestHost.SERVED.resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
