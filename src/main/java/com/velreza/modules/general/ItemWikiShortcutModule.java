/*
 * Opens a Hypixel SkyBlock Wiki search for the hovered item when the configured key (L by default)
 * is pressed. The search text is built from the item's internal id and display name.
 */
package com.velreza.modules.general;

import com.velreza.config.KeybindSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.links.SkyBlockWebLinks;
import com.velreza.skyblock.parsing.SkyBlockItemParser;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class ItemWikiShortcutModule extends ArowosModule {
    /**
     * Minimum gap between wiki opens; presses inside it are swallowed with a true result.
     */
    private static final long OPEN_DEBOUNCE_MS = 450L;

    private final KeybindSetting openKey = setting(new KeybindSetting("open_wiki_key", "Open Wiki Keybind", GLFW.GLFW_KEY_L));
    private final SkyBlockItemParser parser = new SkyBlockItemParser();
    private long lastOpenAt;

    public ItemWikiShortcutModule() {
        super(new ModuleMetadata(
                "item_wiki_shortcut",
                "Item Wiki Shortcut",
                "Press the configured key while hovering a SkyBlock item to open its page/search on the Hypixel SkyBlock Wiki.",
                ModuleCategory.GENERAL,
                false,
                List.of("wiki", "item wiki", "keybind", "shortcut", "hypixel wiki")
        ));
    }

    /**
     * The debounce time is set only after a non-blank query is built. An item with no usable id or
     * name returns false and does not start the debounce.
     */
    public boolean handleHoveredKey(Minecraft client, int keyCode, ItemStack stack) {
        if (!enabled() || !openKey.matches(keyCode) || stack == null || stack.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastOpenAt < OPEN_DEBOUNCE_MS) {
            return true;
        }
        String id = parser.internalId(stack);
        String name = parser.displayName(stack);
        String query = SkyBlockWebLinks.wikiQueryFromItemId(id, name);
        if (query.isBlank()) {
            return false;
        }
        lastOpenAt = now;
        SkyBlockWebLinks.openWikiSearch(query);
        return true;
    }
}
