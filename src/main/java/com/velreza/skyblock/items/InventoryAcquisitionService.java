package com.velreza.skyblock.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Watches the player's inventory and notifies listeners when items are gained. Items are grouped by
 * fingerprint: the item kind plus a hash of its components.
 */
public final class InventoryAcquisitionService {
    /**
     * A gain of a fingerprint that was lost within this window is treated as the item coming back,
     * not as a new acquisition.
     */
    private static final long REACQUIRE_SUPPRESSION_MILLIS = 15_000L;
    private static final int JOIN_PRIME_SAMPLES = 8;
    private static final int SCAN_INTERVAL_TICKS = 4;
    private final List<Consumer<AcquiredItem>> listeners = new ArrayList<>();
    /**
     * Counts per fingerprint for the previous and the current scan. The two maps are swapped after
     * each scan so they can be reused.
     */
    private Map<String, Integer> previous = new HashMap<>();
    private Map<String, Integer> current = new HashMap<>();
    /** One representative stack per fingerprint from the current scan. */
    private final Map<String, ItemStack> currentSamples = new HashMap<>();

    private final Map<String, RecentLoss> recentLosses = new HashMap<>();
    private boolean primed;
    /**
     * Number of scans after joining that only rebuild the baseline instead of treating every visible
     * item as a new acquisition.
     */
    private int primeSamplesRemaining;
    private int scanTicks;
    private Object connectionIdentity;

    public void listen(Consumer<AcquiredItem> listener) {
        listeners.add(listener);
    }

    public void tick(Minecraft client) {
        Object connection = client == null ? null : client.getConnection();
        if (client == null || client.player == null || connection == null) {
            reset();
            return;
        }
        // The connection object's identity marks a new session; a reconnect or server switch
        // restarts priming so the fresh inventory is not reported as gains.
        if (connectionIdentity != connection) {
            connectionIdentity = connection;
            primed = false;
            primeSamplesRemaining = JOIN_PRIME_SAMPLES;
            scanTicks = 0;
            previous.clear();
            current.clear();
            currentSamples.clear();
            recentLosses.clear();
        }
        // Scans run every fourth tick; ticks in between only advance the counter.
        if (++scanTicks < SCAN_INTERVAL_TICKS) {
            return;
        }
        scanTicks = 0;
        long now = System.currentTimeMillis();
        // Drop losses older than the suppression window before this scan compares counts, so an
        // item lost 16 seconds ago counts as a new gain again.
        recentLosses.entrySet().removeIf(entry -> now - entry.getValue().atMillis() > REACQUIRE_SUPPRESSION_MILLIS);
        current.clear();
        currentSamples.clear();
        Inventory inventory = client.player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            String key = fingerprint(stack);
            // Stacks with the same fingerprint in different slots add up, e.g. 64 and 10 of one
            // kind give 74, so moving items between slots changes no total.
            current.merge(key, stack.getCount(), Integer::sum);
            // The first slot seen supplies the stack that listeners receive.
            currentSamples.putIfAbsent(key, stack);
        }
        // The first scan after joining plus the next seven only rebuild the baseline; no gains or
        // losses are reported while the server may still be syncing.
        if (!primed || primeSamplesRemaining > 0) {
            // Keep refilling the baseline across the first scans so a late inventory
            // sync does not appear as baseline loss followed by an acquisition.
            swapCountMaps();
            primed = true;
            if (primeSamplesRemaining > 0) {
                primeSamplesRemaining--;
            }
            // Losses seen while priming are not real disappearances, so none carry over into the
            // first reporting scan.
            recentLosses.clear();
            return;
        }

        // Losses must be recorded before gains are emitted so an item that moves out and back in
        // the same scan window is offset against its own loss.
        recordLosses(current, now);
        emitGains(current, currentSamples, now);
        // Swap references so the previous buffer becomes the new "current" buffer ready to clear.
        swapCountMaps();
    }

    /** Remember recent disappearances so re-synchronization does not look like a fresh pickup. */
    private void recordLosses(Map<String, Integer> currentCounts, long nowMs) {
        for (Map.Entry<String, Integer> previousEntry : previous.entrySet()) {
            int nowCount = currentCounts.getOrDefault(previousEntry.getKey(), 0);
            if (nowCount >= previousEntry.getValue()) {
                continue;
            }
            int loss = previousEntry.getValue() - nowCount;
            RecentLoss existing = recentLosses.get(previousEntry.getKey());
            // A loss within the window stacks onto the earlier one and refreshes its time; e.g.
            // losing 3 then 2 leaves 5 to offset later gains.
            int total = existing != null && nowMs - existing.atMillis <= REACQUIRE_SUPPRESSION_MILLIS
                    ? existing.count + loss
                    : loss;
            recentLosses.put(previousEntry.getKey(), new RecentLoss(total, nowMs));
        }
    }

    private void emitGains(Map<String, Integer> currentCounts, Map<String, ItemStack> sample, long nowMs) {
        for (Map.Entry<String, Integer> entry : currentCounts.entrySet()) {
            int gained = entry.getValue() - previous.getOrDefault(entry.getKey(), 0);
            if (gained <= 0) {
                continue;
            }
            RecentLoss loss = recentLosses.get(entry.getKey());
            if (loss != null && nowMs - loss.atMillis <= REACQUIRE_SUPPRESSION_MILLIS) {
                // Only as much of the gain as was recently lost is suppressed; regaining 5 after
                // losing 3 reports 2.
                int suppressed = Math.min(gained, loss.count);
                gained -= suppressed;
                int remaining = loss.count - suppressed;
                if (remaining > 0) {
                    // The original loss time is kept so partly used losses still expire on
                    // schedule.
                    recentLosses.put(entry.getKey(), new RecentLoss(remaining, loss.atMillis));
                } else {
                    recentLosses.remove(entry.getKey());
                }
            }
            if (gained <= 0) {
                continue;
            }
            ItemStack source = sample.get(entry.getKey());
            if (source == null) {
                continue;
            }
            // Listeners get a copy, so changes they make do not reach the inventory stack.
            AcquiredItem item = new AcquiredItem(source.copy(), entry.getKey(), nowMs);
            // Iterating a copy lets a listener register another listener during the callback; one
            // failing listener does not stop the rest.
            for (Consumer<AcquiredItem> listener : List.copyOf(listeners)) {
                try {
                    listener.accept(item);
                } catch (Exception exception) {
                    System.err.println("[VelreZa] An acquired item listener failed.");
                    exception.printStackTrace(System.err);
                }
            }
        }
    }

    /** Promotes {@code current} to {@code previous} and clears the new {@code current} buffer. */
    private void swapCountMaps() {
        Map<String, Integer> tmp = previous;
        previous = current;
        current = tmp;
        current.clear();
    }

    public static String fingerprint(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "empty";
        }
        // Item identity plus a hash of the item and its components.
        int componentHash = ItemStack.hashItemAndComponents(stack);
        // The item part uses identity hash codes, so fingerprints are only comparable within one
        // run of the game.
        return Integer.toHexString(System.identityHashCode(stack.getItem())) + "|" + Integer.toUnsignedString(componentHash, 16);
    }

    private void reset() {
        connectionIdentity = null;
        primed = false;
        primeSamplesRemaining = 0;
        scanTicks = 0;
        previous.clear();
        current.clear();
        currentSamples.clear();
        recentLosses.clear();
    }

    /** A short-lived quantity of disappearances; the atMillis field controls expiry. */
    private record RecentLoss(int count, long atMillis) {
    }
}
