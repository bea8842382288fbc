/*
 * Adds a price line to SkyBlock item tooltips and opens a market page for a hovered item on a key
 * press, with all prices and sources from the injected SkyCoflPriceService. appendTooltip reads
 * the cached price and source for the item's internal id. handleHoveredKey opens the page at once
 * when the source is known. Otherwise it stores the tag as pending, and later tick calls open the
 * bazaar or auction page once the source arrives, or the auction page after the timeout.
 * lastOpenAt is shared by both paths, so a deferred open also starts the debounce.
 */
package com.velreza.modules.general;

import com.velreza.VelreZaClient;
import com.velreza.config.KeybindSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.links.SkyBlockWebLinks;
import com.velreza.skyblock.parsing.SkyBlockItemParser;
import com.velreza.skyblock.pricing.SkyCoflPriceService;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Appends a market value line to SkyBlock item tooltips. A single key opens the item's
 * auction or bazaar price page and is rate-limited so a held key cannot flood the browser.
 */
public final class ItemPriceTooltipModule extends ArowosModule {
    /**
     * Presses closer together than this are swallowed: the handler returns true without opening
     * anything.
     */
    private static final long OPEN_DEBOUNCE_MS = 450L;
    /** How long to wait for the market source before falling back to the auction page. */
    private static final long SOURCE_WAIT_TIMEOUT_MS = 8_000L;

    private final SkyBlockItemParser parser = new SkyBlockItemParser();
    private final SkyCoflPriceService prices;
    private final KeybindSetting openPriceKey = setting(new KeybindSetting("open_price_key", "Open Price Page Keybind", GLFW.GLFW_KEY_P));

    /**
     * Item tag waiting for its market source; an empty string means nothing is pending.
     */
    private String pendingOpenTag = "";
    private long pendingOpenDeadline;
    private long lastOpenAt;

    public ItemPriceTooltipModule(SkyCoflPriceService prices) {
        super(new ModuleMetadata(
                "item_price_tooltip",
                "AH/BZ Price in Tooltip",
                "Show a cached Auction House or Bazaar market value in SkyBlock item tooltips. Press the configured key while hovering an item to open SkyCofl for AH items or Skyblock Finance for Bazaar items. Prices are fetched asynchronously and shared with Valuable Ground Item Guard. Prices provided by SkyCofl.",
                ModuleCategory.GENERAL,
                false,
                List.of("auction house", "bazaar", "price", "tooltip", "lbin", "market value", "cofl")
        ));
        this.prices = prices;
    }

    public void appendTooltip(Minecraft client, ItemStack stack, List<Component> tooltip) {
        if (!enabled() || client == null || stack == null || stack.isEmpty() || tooltip == null) {
            return;
        }
        if (!VelreZaClient.services().context().get().skyBlock()) {
            return;
        }
        String itemTag = parser.internalId(stack);
        if (itemTag.isBlank()) {
            return;
        }
        // A price of zero or less counts as no price. A cached miss shows "No market data", and
        // anything else is treated as still loading.
        double unitPrice = prices.interactivePrice(itemTag);
        SkyCoflPriceService.MarketSource source = prices.marketSource(itemTag);
        String sourceLabel = switch (source) {
            case BAZAAR -> "BZ Price: ";
            case AUCTION_HOUSE -> "AH Price: ";
            case UNKNOWN -> "Market Price: ";
        };
        MutableComponent prefix = Component.literal(sourceLabel).withStyle(ChatFormatting.GOLD);
        if (unitPrice <= 0.0) {
            String status = prices.isCachedMiss(itemTag) ? "No market data" : "Loading...";
            tooltip.add(prefix.append(Component.literal(status).withStyle(ChatFormatting.GRAY)));
            return;
        }
        // Counts below 1 are treated as 1. Example: a unit price of 1,500 with 64 items shows
        // "1.5k coins each • 96.0k stack".
        int count = Math.max(1, stack.getCount());
        MutableComponent value = Component.literal(formatCoins(unitPrice) + " coins")
                .withStyle(ChatFormatting.GREEN);
        if (count > 1) {
            value.append(Component.literal(" each  •  ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(formatCoins(unitPrice * count) + " stack").withStyle(ChatFormatting.YELLOW));
        }
        tooltip.add(prefix.append(value));
    }

    /**
     * Returns true when the press was handled, including when the debounce swallowed it, and false
     * when the key, stack or module state does not apply.
     */
    public boolean handleHoveredKey(Minecraft client, int keyCode, ItemStack stack) {
        if (!enabled() || !openPriceKey.matches(keyCode) || stack == null || stack.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastOpenAt < OPEN_DEBOUNCE_MS) {
            return true;
        }
        String itemTag = parser.internalId(stack);
        if (itemTag.isBlank()) {
            return false;
        }
        SkyCoflPriceService.MarketSource source = prices.marketSource(itemTag);
        // With the source still unknown, the open is deferred for up to eight seconds; a second
        // deferred press replaces the pending tag and deadline.
        if (source == SkyCoflPriceService.MarketSource.UNKNOWN) {
            pendingOpenTag = itemTag;
            pendingOpenDeadline = now + SOURCE_WAIT_TIMEOUT_MS;
            lastOpenAt = now;
            return true;
        }
        lastOpenAt = now;
        openPricePage(itemTag, source);
        return true;
    }

    @Override
    public void tick(Minecraft client) {
        // Runs whatever the enabled state, so a deferred open already queued still completes.
        if (pendingOpenTag.isBlank()) {
            return;
        }
        SkyCoflPriceService.MarketSource source = prices.marketSource(pendingOpenTag);
        if (source != SkyCoflPriceService.MarketSource.UNKNOWN) {
            // The pending state is cleared before opening, so the page opens only once.
            String tag = pendingOpenTag;
            pendingOpenTag = "";
            pendingOpenDeadline = 0L;
            openPricePage(tag, source);
        } else if (System.currentTimeMillis() >= pendingOpenDeadline) {
            String tag = pendingOpenTag;
            pendingOpenTag = "";
            pendingOpenDeadline = 0L;
            SkyBlockWebLinks.openAuctionItem(tag);
        }
    }

    private static void openPricePage(String itemTag, SkyCoflPriceService.MarketSource source) {
        // Only BAZAAR goes to the bazaar page; AUCTION_HOUSE and UNKNOWN both open the auction
        // page.
        if (source == SkyCoflPriceService.MarketSource.BAZAAR) {
            SkyBlockWebLinks.openBazaarItem(itemTag);
        } else {
            SkyBlockWebLinks.openAuctionItem(itemTag);
        }
    }

    /**
     * Thresholds are checked from largest down, and values under 1,000 get grouping commas and no
     * decimals. Examples: 2,500,000,000 gives "2.50b", 1,234,567 gives "1.23m", 12,345 gives
     * "12.3k" and 999 gives "999".
     */
    private static String formatCoins(double value) {
        if (value >= 1_000_000_000.0) {
            return String.format(Locale.ROOT, "%.2fb", value / 1_000_000_000.0);
        }
        if (value >= 1_000_000.0) {
            return String.format(Locale.ROOT, "%.2fm", value / 1_000_000.0);
        }
        if (value >= 1_000.0) {
            return String.format(Locale.ROOT, "%.1fk", value / 1_000.0);
        }
        return String.format(Locale.ROOT, "%,.0f", value);
    }
}
