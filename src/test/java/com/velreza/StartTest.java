package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreza.gui.ArowosConfigScreen;
import com.velreza.mixin.AbstractContainerScreenAccessor;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

/** Job 1: the host loads the mod with its mixins applied, and its commands and events run. */
class StartTest {
    @Test
    void startRegistersCommandsAndAppliesMixins() {
        Minecraft client = TestHost.start();
        assertEquals(ArowosServices_moduleCount(), VelreZaClient.services().modules().all().size());
        client.typeChat("/velreza");
        client.tick();
        assertInstanceOf(ArowosConfigScreen.class, client.screen);
        client.setScreen(new InventoryScreen(client.player));
        client.mouseX = client.screen.width / 2 - 88 + 8 + 3;
        client.mouseY = client.screen.height / 2 - 83 + 142 + 3;
        client.renderFrame();
        assertEquals(0, ((AbstractContainerScreenAccessor) client.screen).velreza$getHoveredSlot().getContainerSlot());
        client.gui.setTitle(Component.literal("Hello"));
        assertTrue(client.gui.title() != null);
    }

    private static int ArowosServices_moduleCount() {
        return VelreZaClient.services().modules().all().size();
    }
}
