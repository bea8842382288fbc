/*
 * Raises a "RARE DROP!" notification when a configured item name appears in a newly acquired stack
 * or in a chat line containing one of the drop phrases. Both paths end in alert, which reduces
 * names to lowercase alphanumeric words and drops repeats of the same key within 2.5 s. A drop
 * reported by both chat and inventory under the same name therefore notifies once. The caller
 * passes in the NotificationManager on each call.
 */
package com.velreza.modules.general;

import com.velreza.config.DoubleSetting;
import com.velreza.config.StringListSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.notification.Notification;
import com.velreza.notification.NotificationManager;
import com.velreza.skyblock.items.AcquiredItem;
import com.velreza.skyblock.parsing.SkyBlockItemParser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class RareDropAlertsModule extends ArowosModule {
    private static final long DUPLICATE_WINDOW_MS = 2500L;
    /**
     * Case-insensitive, and the surrounding .* lets the phrase appear anywhere in the line.
     */
    private static final Pattern DROP_SIGNAL = Pattern.compile("(?i).*(?:RARE\\s+DROP|VERY\\s+RARE\\s+DROP|CRAZY\\s+RARE\\s+DROP|INSANE\\s+DROP|PRAY\\s+RNGESUS\\s+DROP|RNGESUS\\s+DROP|PET\\s+DROP|DYE\\s+DROP|SHARD\\s+DROP).*");

    private final StringListSetting names = setting(new StringListSetting(
            "items",
            "Rare-drop items",
            List.of(),
            "ADD HELD ITEM",
            this::captureHeldItem));
    private final DoubleSetting duration = setting(new DoubleSetting("duration", "Alert seconds", 4D, 1D, 10D, 0.5D));
    private final SkyBlockItemParser parser = new SkyBlockItemParser();
    private final Map<String, Long> recentAlerts = new HashMap<>();

    public RareDropAlertsModule() {
        super(new ModuleMetadata(
                "rare_drop_alerts",
                "Rare Drop Alerts",
                "Alert when a configured rare item appears in a Hypixel drop message or as a genuinely new inventory acquisition.",
                ModuleCategory.GENERAL,
                false,
                List.of("drop", "chat", "rare drop", "handle", "core", "loot", "alert", "item list")));
    }

    public void acquired(AcquiredItem item, NotificationManager notifications) {
        if (!enabled()) { return; }
        if (!parser.matchesAnyDisplayName(item.stack(), names.get())) { return; }
        alert(item.stack().getHoverName().getString(), notifications);
    }

    public void onGameMessage(String text, boolean overlay, NotificationManager notifications) {
        // Action-bar (overlay) messages are ignored.
        if (!enabled() || overlay || text == null || text.isBlank()) { return; }
        if (!DROP_SIGNAL.matcher(text).matches()) { return; }
        // Example: "RARE DROP! Summoning Eye!" keys to "rare drop summoning eye", which contains
        // the configured "summoning eye"; matching is by substring, the first list entry that
        // matches wins, and the alert shows the configured text.
        String messageKey = key(text);
        if (messageKey.isBlank()) { return; }
        for (String configured : names.get()) {
            String configuredKey = key(configured);
            if (!configuredKey.isBlank() && messageKey.contains(configuredKey)) {
                alert(configured, notifications);
                return;
            }
        }
    }

    private void alert(String displayName, NotificationManager notifications) {
        String cleanName = displayName == null ? "" : displayName.trim();
        String itemKey = key(cleanName);
        if (itemKey.isBlank()) { return; }
        long now = System.currentTimeMillis();
        // The timestamp is stored before the check, so suppressed repeats extend the window:
        // alerts at 0, 2000 and 4000 ms fire only once.
        Long previous = recentAlerts.put(itemKey, now);
        // Pruning after the put keeps the current entry, whose age is 0.
        recentAlerts.entrySet().removeIf(entry -> now - entry.getValue() > 10_000L);
        if (previous != null && now - previous <= DUPLICATE_WINDOW_MS) { return; }
        // Seconds become milliseconds, for example 4.0 gives 4000.
        notifications.push(Notification.of("RARE DROP!", cleanName, (long) (duration.get() * 1000D), 50));
    }

    private String captureHeldItem() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) { return ""; }
        ItemStack stack = client.player.getMainHandItem();
        return stack == null || stack.isEmpty() ? "" : stack.getHoverName().getString().trim();
    }

    private static String key(String value) {
        if (value == null) { return ""; }
        // Example: "  Fire-Veil Wand!! " becomes "fire veil wand".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim().replaceAll("\\s+", " ");
    }
}
