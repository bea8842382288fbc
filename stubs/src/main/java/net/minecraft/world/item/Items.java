// Stand-in for Minecraft's Items: just what the mod and the host call, no game logic.
package net.minecraft.world.item;

/** The item kinds the host names. */
public final class Items {
    public static final Item AIR = new Item("Air");
    public static final Item FILLED_MAP = new MapItem();
    public static final Item PLAYER_HEAD = new Item("Player Head");
    public static final Item DIAMOND_SWORD = new Item("Diamond Sword");
    public static final Item LEATHER_CHESTPLATE = new Item("Leather Chestplate");
    public static final Item PAPER = new Item("Paper");
    private Items() {}
}
