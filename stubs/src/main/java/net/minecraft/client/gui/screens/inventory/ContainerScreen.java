// Stand-in for Minecraft's ContainerScreen: just what the mod and the host call, no game logic.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A chest-like screen (auction house, bazaar, ...). */
public class ContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public ContainerScreen(AbstractContainerMenu menu, Component title) { super(menu, title); }
}
