// Stand-in for Minecraft's ItemStack: just what the mod and the host call, no game logic.
package net.minecraft.world.item;

import java.util.List;
import java.util.Objects;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

/** A stack of items with its data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private final DataComponentMap components;

    public ItemStack(Item item, int count) { this(item, count, new DataComponentMap()); }
    private ItemStack(Item item, int count, DataComponentMap components) { this.item = item; this.count = count; this.components = components; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public Item getItem() { return item; }
    public <T> T get(DataComponentType<T> type) { return components.get(type); }
    /**
     * Returns this stack; Minecraft's set returns the previous value.
     */
    public <T> ItemStack set(DataComponentType<T> type, T value) { components.set(type, value); return this; }
    public DataComponentMap getComponents() { return components; }
    /** The custom name when set, else the item kind's name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : item.getName();
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy()); }
    /** The host's tooltip: the name, then the lore lines. */
    public List<Component> getTooltipLines() {
        // Name and lore only; Minecraft adds enchantments, attributes and more.
        List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        net.minecraft.world.item.component.ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        return lines;
    }
    public static int hashItemAndComponents(ItemStack stack) { return stack == null ? 0 : Objects.hash(stack.item, stack.components); }
    @Override public String toString() { return count + " " + item; }
}
