/*
 * Records where each SkyBlock item was last seen. It scans the open menu's slots, or the player's
 * own inventory when no titled screen is open, on every fifth tick call. Each stack is reduced to
 * an identity string, and the first slot of each identity per scan is passed to the Store. The
 * Store loads its JSON file on first use and marks itself dirty on each change. Its tick writes a
 * snapshot once changes have been quiet for the debounce time. find searches the stored entries by
 * name or id match, and onDisable writes any pending changes at once.
 */
package com.velreza.modules.general;

import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.parsing.HypixelTextParser;
import com.velreza.skyblock.parsing.SkyBlockItemParser;
import com.velreza.util.AsyncFileWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Scans inventory, storage and menu slots every few ticks and records where each SkyBlock item
 * was last observed. Observations are persisted to a JSON file with a short save debounce.
 */
public final class ItemLastSeenTrackerModule extends ArowosModule {
    /**
     * Once an insert pushes the map past this size, the single entry with the smallest
     * seenAtMillis is evicted.
     */
    private static final int MAX_ENTRIES = 5_000;
    /**
     * Changes must have been quiet this long before tick writes them; each new change moves
     * dirtyAt forward.
     */
    private static final long SAVE_DEBOUNCE_MS = 1_000L;

    private final SkyBlockItemParser parser = new SkyBlockItemParser();
    private final Store store = new Store();
    /**
     * Counts tick calls; a scan runs on every fifth call and resets it to zero.
     */
    private int scanTicks;
    /**
     * Identities already recorded in the current scan; cleared at the start of each scan.
     */
    private final Set<String> scannedIdentities = new HashSet<>();

    public ItemLastSeenTrackerModule() {
        super(new ModuleMetadata(
                "item_last_seen",
                "Item Last-Seen Tracker",
                "Remember the last inventory, storage, backpack, or menu location where a SkyBlock item was actually observed. Use /aa find <item> to locate it later.",
                ModuleCategory.GENERAL,
                false,
                List.of("find item", "lost item", "storage", "backpack", "inventory", "last seen", "locator")
        ));
    }

    @Override
    public void tick(Minecraft client) {
        // Runs before the enabled and player checks, so pending changes are still written while
        // disabled or when no player exists.
        store.tick();
        if (!enabled() || client == null || client.player == null) {
            return;
        }
        // Calls 1 to 4 return here; call 5 falls through and scans.
        if (++scanTicks < 5) {
            return;
        }
        scanTicks = 0;
        scannedIdentities.clear();

        AbstractContainerMenu menu = client.player.containerMenu;
        String screenTitle = client.screen == null ? "" : cleanTitle(client.screen.getTitle().getString());
        // While an auction, bazaar, order or bid menu is open, nothing is scanned, not even the
        // player's inventory.
        if (isEconomyMenu(screenTitle)) {
            return;
        }

        // A titled screen's menu also holds the player inventory slots. Those map through their
        // container slot to Hotbar or Inventory labels, and other slots count only for titles
        // accepted by tracksExternalContents. The return skips the fallback scan below.
        if (menu != null && client.screen != null && !screenTitle.isBlank()) {
            boolean trackExternalContents = tracksExternalContents(screenTitle);
            for (Slot slot : menu.slots) {
                ItemStack stack = slot.getItem();
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                String place;
                if (slot.container == client.player.getInventory()) {
                    place = inventoryPlace(slot.getContainerSlot());
                } else if (trackExternalContents) {
                    // Slot numbers are shown 1-based, so container slot 0 of a screen titled
                    // "Backpack" becomes "Backpack (slot 1)".
                    place = screenTitle + " (slot " + (slot.getContainerSlot() + 1) + ")";
                } else {
                    continue;
                }
                observe(stack, place);
            }
            return;
        }

        // Without a titled screen, scan the player's own inventory and hotbar.
        int size = client.player.getInventory().getContainerSize();
        // Walks every index of the inventory container, so indices past 8 are labelled Inventory.
        for (int slot = 0; slot < size; slot++) {
            ItemStack stack = client.player.getInventory().getItem(slot);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            observe(stack, inventoryPlace(slot));
        }
    }

    @Override
    public void onDisable() {
        store.saveNow();
    }

    /**
     * Scores each stored entry against the normalized query. An exact name or id match scores 3, a
     * name or id containing the query scores 2, a query containing a non-blank name scores 1, and
     * anything else is skipped. The highest score wins. Example: for the query "my hyperion
     * sword", an entry named "Hyperion" scores 1.
     */
    public FindResult find(String query) {
        if (!enabled()) {
            return new FindResult(false, "", "", "Item Last-Seen Tracker is disabled.");
        }
        String needle = key(query);
        if (needle.isBlank()) {
            return new FindResult(false, "", "", "Enter an item name after /aa find.");
        }
        Observation best = null;
        int bestScore = -1;
        for (Observation value : store.values()) {
            String nameKey = key(value.displayName);
            String idKey = key(value.internalId);
            int score = nameKey.equals(needle) || idKey.equals(needle)
                    ? 3
                    : nameKey.contains(needle) || idKey.contains(needle)
                    ? 2
                    : needle.contains(nameKey) && !nameKey.isBlank() ? 1 : -1;
            // On a tied score the entry with the later seenAtMillis wins; the first entry found
            // with score 0 or more always replaces an empty best.
            if (score >= 0
                    && (best == null || score > bestScore
                    || (score == bestScore && value.seenAtMillis > best.seenAtMillis))) {
                best = value;
                bestScore = score;
            }
        }
        return best == null
                ? new FindResult(false, query.trim(), "", "No tracked location found for " + query.trim() + ".")
                : new FindResult(true, best.displayName, best.place, "");
    }

    /**
     * Stacks with a blank display name or blank internal id are ignored entirely.
     */
    private void observe(ItemStack stack, String place) {
        String display = parser.displayName(stack);
        String internalId = parser.internalId(stack);
        if (display.isBlank() || internalId.isBlank()) {
            return;
        }
        String uuid = parser.itemUuid(stack);
        // Items with a UUID are tracked individually; others collapse into one entry per ID and
        // name, so identical stacks share one place.
        String identity = !uuid.isBlank()
                ? "uuid:" + uuid.toLowerCase(Locale.ROOT)
                : "item:" + internalId.toUpperCase(Locale.ROOT) + ":" + key(display);
        // Within one scan only the first slot of an identity counts, so identical stacks in two
        // slots do not swap the place back and forth on every scan.
        if (!scannedIdentities.add(identity)) {
            return;
        }
        // The place passed here is the first slot where this identity was seen in the scan.
        store.observe(identity, display, internalId, place);
    }

    private static String inventoryPlace(int slot) {
        // Slots 0 to 8 are the hotbar. Slot 0 becomes "Hotbar (slot 1)" and slot 9 becomes
        // "Inventory (slot 10)".
        return slot >= 0 && slot <= 8 ? "Hotbar (slot " + (slot + 1) + ")" : "Inventory (slot " + (slot + 1) + ")";
    }

    private static String cleanTitle(String value) {
        String clean = HypixelTextParser.plain(value == null ? "" : value).trim();
        // Titles are cut to 80 characters because the title becomes part of the stored place text.
        return clean.length() > 80 ? clean.substring(0, 80) : clean;
    }

    private static boolean isEconomyMenu(String title) {
        String key = HypixelTextParser.key(title == null ? "" : title);
        return key.contains("auction") || key.contains("bazaar") || key.contains("buy order")
                || key.contains("sell order") || key.contains("confirm bid");
    }

    /** Whether slots outside the player inventory are recorded for a screen with this title. */
    private static boolean tracksExternalContents(String title) {
        String key = HypixelTextParser.key(title == null ? "" : title);
        // Checked first, so a key ending in " storage" returns false even if it also contains
        // "backpack".
        if (key.equals("storage") || key.equals("your storage") || key.endsWith(" storage")) {
            return false;
        }
        return key.contains("backpack") || key.contains("ender chest") || key.contains("wardrobe")
                || key.contains("personal vault") || key.contains("accessory bag")
                || key.contains("talisman bag") || key.contains("potion bag") || key.contains("fishing bag")
                || key.contains("quiver") || key.contains("museum") || key.equals("pets") || key.startsWith("pets ");
    }

    private static String key(String value) {
        // Null becomes empty, underscores become spaces and whitespace runs collapse, so an id
        // like ASPECT_OF_THE_END can be compared with a name typed with spaces.
        return HypixelTextParser.key(value == null ? "" : value).replace('_', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * When found is true, itemName and place hold the match and error is empty. Otherwise error
     * holds the message for the user.
     */
    public record FindResult(boolean found, String itemName, String place, String error) {}

    /**
     * Everything except identity is updated in place when the same item turns up somewhere else.
     */
    private static final class Observation {
        final String identity;
        String displayName;
        String internalId;
        String place;
        long seenAtMillis;

        Observation(String identity, String displayName, String internalId, String place, long seenAtMillis) {
            this.identity = identity;
            this.displayName = displayName;
            this.internalId = internalId;
            this.place = place;
            this.seenAtMillis = seenAtMillis;
        }
    }

    /**
     * Holds the observations and their file. Every entry point is synchronized on this store and
     * loads the file on first use. Saves hand the writer immutable snapshot records, not the live
     * Observation objects.
     */
    private static final class Store {
        private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        private final Path file = FabricLoader.getInstance().getConfigDir().resolve("velreza/item-last-seen.json");
        private final Map<String, Observation> entries = new HashMap<>();
        /**
         * Set once, whether or not loading succeeded, so a missing or unreadable file is never
         * retried.
         */
        private boolean loaded;
        private boolean dirty;
        /**
         * Time of the most recent change; the debounce is measured from it.
         */
        private long dirtyAt;

        synchronized List<Observation> values() {
            ensureLoaded();
            // The list is new, but its elements are the live Observation objects.
            return new ArrayList<>(entries.values());
        }

        synchronized void observe(String identity, String display, String internalId, String place) {
            ensureLoaded();
            long now = System.currentTimeMillis();
            Observation old = entries.get(identity);
            // An unchanged sighting returns without touching seenAtMillis or the dirty flag. So
            // seenAtMillis holds when the place, name or id last changed, not the latest scan.
            if (old != null && old.place.equals(place) && old.displayName.equals(display) && old.internalId.equals(internalId)) {
                return;
            }
            if (old == null) {
                entries.put(identity, new Observation(identity, display, internalId, place, now));
            } else {
                old.displayName = display;
                old.internalId = internalId;
                old.place = place;
                old.seenAtMillis = now;
            }
            // Eviction runs after the put, so the entry just written has the newest time and is
            // not the one removed; loaded entries with no stored time have 0 and go first.
            if (entries.size() > MAX_ENTRIES) {
                entries.values().stream().min(Comparator.comparingLong(v -> v.seenAtMillis))
                        .ifPresent(value -> entries.remove(value.identity));
            }
            dirty = true;
            dirtyAt = now;
        }

        synchronized void tick() {
            if (dirty && System.currentTimeMillis() - dirtyAt >= SAVE_DEBOUNCE_MS) {
                saveNow();
            }
        }

        /**
         * The load check means a save before any observation finds dirty false and writes nothing.
         * dirty is cleared before submitting, so an observe after this call marks the store dirty
         * again for the next save.
         */
        synchronized void saveNow() {
            ensureLoaded();
            if (!dirty) {
                return;
            }
            List<ObservationSnapshot> snapshot = entries.values().stream()
                    .map(value -> new ObservationSnapshot(value.identity, value.displayName,
                            value.internalId, value.place, value.seenAtMillis))
                    .toList();
            dirty = false;
            // The JSON text is built inside the supplier, from the snapshot taken above, whenever
            // AsyncFileWriter runs it.
            AsyncFileWriter.submit(file, () -> serialize(snapshot));
        }

        /**
         * Produces an object with schemaVersion 1 and an "items" object keyed by identity. Each
         * value holds displayName, internalId, place and seenAtMillis.
         */
        private String serialize(List<ObservationSnapshot> snapshot) {
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", 1);
            JsonObject values = new JsonObject();
            for (ObservationSnapshot value : snapshot) {
                JsonObject object = new JsonObject();
                object.addProperty("displayName", value.displayName());
                object.addProperty("internalId", value.internalId());
                object.addProperty("place", value.place());
                object.addProperty("seenAtMillis", value.seenAtMillis());
                values.add(value.identity(), object);
            }
            root.add("items", values);
            return gson.toJson(root);
        }

        private record ObservationSnapshot(String identity, String displayName, String internalId,
                                           String place, long seenAtMillis) {}

        /**
         * A missing field becomes an empty string, or 0 for the time. Entries with a blank name or
         * place, or whose value is not an object, are skipped. Any exception while reading clears
         * whatever was loaded, so the store starts empty rather than half filled.
         */
        private void ensureLoaded() {
            if (loaded) {
                return;
            }
            loaded = true;
            try {
                if (!Files.exists(file)) {
                    return;
                }
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    if (!parsed.isJsonObject()) {
                        return;
                    }
                    JsonObject root = parsed.getAsJsonObject();
                    if (!root.has("items") || !root.get("items").isJsonObject()) {
                        return;
                    }
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("items").entrySet()) {
                        if (!entry.getValue().isJsonObject()) {
                            continue;
                        }
                        JsonObject object = entry.getValue().getAsJsonObject();
                        String display = object.has("displayName") ? object.get("displayName").getAsString() : "";
                        String id = object.has("internalId") ? object.get("internalId").getAsString() : "";
                        String place = object.has("place") ? object.get("place").getAsString() : "";
                        long seen = object.has("seenAtMillis") ? object.get("seenAtMillis").getAsLong() : 0L;
                        if (!display.isBlank() && !place.isBlank()) {
                            entries.put(entry.getKey(), new Observation(entry.getKey(), display, id, place, seen));
                        }
                    }
                }
            } catch (Exception ignored) {
                entries.clear();
            }
        }
    }
}
