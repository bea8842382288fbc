/*
 * Keeps a per-tag price cache that callers read without blocking, plus a bazaar tag set used to
 * sort tags into bazaar and auction house markets. Reads return a fresh cached value or -1 and, on
 * a miss, queue the normalized tag. Nothing is fetched until tick is called, which starts at most
 * one HTTP request at a time and no sooner than 1.5 s after the previous one began. A registry
 * load asked for by marketSource goes before queued price lookups, and interactive lookups go
 * before background ones. Async completions write results back under the same monitor that guards
 * every field.
 */
package com.velreza.skyblock.pricing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Cache layer in front of SkyCofl's public price endpoint.
 *
 * Market selection is decided by Coflnet's bazaar tag registry: tags listed
 * there are bazaar items, every other tag is treated as an AH item.
 */
public final class SkyCoflPriceService {

    /**
     * UNKNOWN covers blank tags and any time the bazaar registry is not loaded or has expired.
     */
    public enum MarketSource { BAZAAR, AUCTION_HOUSE, UNKNOWN }

    /**
     * Positive prices stay cached for 10 minutes, while failed or non-positive lookups are cached
     * as -1 for only 2 minutes, so a missing item is retried sooner.
     */
    private static final long SUCCESS_TTL_MS            = 10L * 60L * 1000L;
    private static final long MISS_TTL_MS               = 2L * 60L * 1000L;
    private static final long BAZAAR_TAGS_TTL_MS        = 6L * 60L * 60L * 1000L;
    /**
     * After a failed registry load the next attempt waits 60 s; a successful load is kept for 6
     * hours.
     */
    private static final long BAZAAR_TAGS_RETRY_MS      = 60L * 1000L;
    /**
     * Measured from the start of each request, not its end, so with slow responses it is the
     * in-flight flag that spaces requests.
     */
    private static final long REQUEST_SPACING_MS        = 1500L;
    /**
     * Combined cap for both queues; enqueue decides what is dropped when it is reached.
     */
    private static final int  MAX_QUEUE                 = 64;

    /** The API's base address, read on each request from this system property. */
    public static final String API_BASE_PROPERTY = "velreza.skyCoflBase";
    private static final String DEFAULT_API_BASE = "https://sky.coflnet.com";

    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(4))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private final Map<String, CachedPrice> cache = new HashMap<>();
    private final ArrayDeque<String> interactiveQueue = new ArrayDeque<>();
    private final ArrayDeque<String> backgroundQueue = new ArrayDeque<>();
    /**
     * Mirrors the contents of both queues so duplicate checks are cheap; every add to or poll from
     * a queue must update it too.
     */
    private final Set<String> queued = new HashSet<>();
    private Set<String> bazaarTags = Set.of();
    /**
     * Set lazily by marketSource, so tick never fetches the registry until some caller asks for a
     * market.
     */
    private boolean bazaarRegistryRequested;
    private boolean bazaarRegistryLoaded;
    private long bazaarRegistryExpiresAt, bazaarRegistryRetryAt;
    private boolean requestInFlight;
    /**
     * Tag of the request in flight, or empty; enqueue checks it so a tag being fetched is not
     * queued again.
     */
    private String activeTag = "";
    private long nextRequestAt;

    /**
     * Background lookup: returns the cached price or -1, and on a miss queues the tag behind any
     * interactive lookups.
     */
    public synchronized double price(String rawItemTag) {
        return priceInternal(rawItemTag, false);
    }

    /**
     * Same as price, but a miss goes to the interactive queue, which tick drains first.
     */
    public synchronized double interactivePrice(String rawItemTag) {
        return priceInternal(rawItemTag, true);
    }

    public synchronized MarketSource marketSource(String rawItemTag) {
        String normalized = normalize(rawItemTag);
        if (normalized.isBlank()) return MarketSource.UNKNOWN;
        // Flags the registry as wanted even on a hit, so tick reloads it once it expires.
        bazaarRegistryRequested = true;
        long now = System.currentTimeMillis();
        // Until the registry loads, every tag reads as UNKNOWN rather than being guessed as
        // auction house.
        if (!bazaarRegistryLoaded || now >= bazaarRegistryExpiresAt)
            return MarketSource.UNKNOWN;
        return bazaarTags.contains(normalized)
            ? MarketSource.BAZAAR : MarketSource.AUCTION_HOUSE;
    }

    /** Cache probe; never enqueues a request. */
    public synchronized boolean isCachedMiss(String rawItemTag) {
        String normalized = normalize(rawItemTag);
        if (normalized.isBlank()) return false;
        CachedPrice hit = cache.get(normalized);
        // False covers both a positive cached price and an absent or expired entry.
        return hit != null && System.currentTimeMillis() < hit.expiresAtMillis
            && hit.price <= 0.0d;
    }

    private double priceInternal(String skyHanniTag, boolean priority) {
        String normalized = normalize(skyHanniTag);
        if (normalized.isBlank()) return -1.0d;

        long now = System.currentTimeMillis();
        CachedPrice hit = cache.get(normalized);
        // A cached miss of -1 counts as a hit here, so a failed tag is not queued again until its
        // 2 minute entry expires.
        if (hit != null && now < hit.expiresAtMillis) return hit.price;

        enqueue(normalized, priority);
        return -1.0d;
    }

    public synchronized void tick() {
        long now = System.currentTimeMillis();
        // Calls are no-ops while a request runs or the spacing has not elapsed, so the caller must
        // call tick repeatedly to drain the queues.
        if (requestInFlight || now < nextRequestAt) return;
        if (bazaarRegistryRequested &&
                (!bazaarRegistryLoaded || now >= bazaarRegistryExpiresAt) &&
                now >= bazaarRegistryRetryAt) {
            requestInFlight = true;
            activeTag = "<BAZAAR_TAGS>";
            nextRequestAt = now + REQUEST_SPACING_MS;
            fetchBazaarTags().whenComplete((tags, error) -> {
                synchronized (SkyCoflPriceService.this) {
                    long finishedAt = System.currentTimeMillis();
                    if (error != null || tags == null) {
                        // A failed load keeps any earlier tag set and loaded flag; only the retry
                        // time moves.
                        bazaarRegistryRetryAt = finishedAt + BAZAAR_TAGS_RETRY_MS;
                    } else {
                        bazaarTags = Set.copyOf(tags);
                        bazaarRegistryLoaded = true;
                        bazaarRegistryExpiresAt = finishedAt + BAZAAR_TAGS_TTL_MS;
                        bazaarRegistryRetryAt = 0L;
                    }
                    requestInFlight = false;
                    activeTag = "";
                }
            });
            return;
        }

        String skyHanniTag = interactiveQueue.pollFirst();
        if (skyHanniTag == null) skyHanniTag = backgroundQueue.pollFirst();
        if (skyHanniTag == null) return;
        final String requestTag = skyHanniTag;
        queued.remove(requestTag);
        requestInFlight = true;
        activeTag = requestTag;
        nextRequestAt = now + REQUEST_SPACING_MS;
        // Transport errors complete the future exceptionally, giving a non-null error and so a
        // cached -1.
        fetch(requestTag).whenComplete((value, error) -> {
            synchronized (SkyCoflPriceService.this) {
                long finishedAt = System.currentTimeMillis();
                double resolved = error == null && value != null ? value : -1.0d;
                // Example: finishing at time t with price 250.0 caches it until t + 600000 ms,
                // while a -1 result is cached until t + 120000 ms.
                cache.put(requestTag, new CachedPrice(resolved,
                        finishedAt + (resolved > 0.0d ? SUCCESS_TTL_MS : MISS_TTL_MS)));
                requestInFlight = false;
                activeTag = "";
            }
        });
    }

    private void enqueue(String normalized, boolean priority) {
        if (normalized.equals(activeTag)) return;
        if (queued.contains(normalized)) {
            // A duplicate interactive request moves a background entry to the end of the
            // interactive queue; any other duplicate changes nothing.
            if (priority && backgroundQueue.remove(normalized)) interactiveQueue.addLast(normalized);
            return;
        }
        if (interactiveQueue.size() + backgroundQueue.size() >= MAX_QUEUE) {
            // With 64 tags queued, background requests are dropped and interactive ones evict the
            // oldest background entry; if only interactive entries remain, the new one is dropped
            // too.
            if (!priority || backgroundQueue.isEmpty()) return;
            String evicted = backgroundQueue.pollFirst();
            if (evicted != null) queued.remove(evicted);
        }
        queued.add(normalized);
        (priority ? interactiveQueue : backgroundQueue).addLast(normalized);
    }

    private CompletableFuture<Set<String>> fetchBazaarTags() {
        // The base address is read from the system property on every call, so a change takes
        // effect on the next request.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(API_BASE_PROPERTY, DEFAULT_API_BASE) + "/api/items/bazaar/tags"))
            .timeout(Duration.ofSeconds(5))
            .header("Accept", "application/json")
            .header("User-Agent",
                "VelreZa/0.8.8 (prices provided by SkyCofl)")
            .GET().build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // A non-2xx status or unparsable body yields null, which tick handles like a
                // transport failure.
                if (response.statusCode() < 200 || response.statusCode() >= 300) return null;
                try { return parseBazaarTags(JsonParser.parseString(response.body())); }
                catch (RuntimeException ex) { return null; }
            });
    }

    private CompletableFuture<Double> fetch(String skyHanniTag) {
        // URLEncoder encodes spaces as '+', which is form encoding; replacing it with %20 gives a
        // valid path segment, e.g. 'A B' becomes 'A%20B'.
        String encoded = URLEncoder.encode(skyHanniTag, StandardCharsets.UTF_8)
                .replace("+", "%20");
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(API_BASE_PROPERTY, DEFAULT_API_BASE) + "/api/item/price/" + encoded + "/current"))
            .timeout(Duration.ofSeconds(5))
            .header("Accept", "application/json")
            .header("User-Agent", "VelreZa/0.8.8 (prices provided by SkyCofl)")
            .GET().build();

        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply((HttpResponse<String> response) -> {
                if (response.statusCode() < 200 || response.statusCode() >= 300) return -1.0d;
                try { return parsePrice(JsonParser.parseString(response.body())); }
                catch (RuntimeException ex) { return -1.0d; }
            });
    }

    private static double parsePrice(JsonElement element) {
        if (element == null || element.isJsonNull()) return -1.0d;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber())
            return positive(element.getAsDouble());
        if (!element.isJsonObject()) return -1.0d;

        JsonObject root = element.getAsJsonObject();
        String[] fields = {"buy", "price", "currentPrice", "buyPrice", "sell",
                "sellPrice", "medianPrice", "median", "lowestBin", "lbin", "value"};
        // Fields are tried in this order and the first positive numeric one wins; e.g. an object
        // with buy 0 and sell 12.5 skips buy and returns 12.5.
        for (String field : fields) {
            if (!root.has(field)) continue;
            JsonElement value = root.get(field);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                double parsed = positive(value.getAsDouble());
                if (parsed > 0.0d) return parsed;
            }
        }
        // Only when no top-level field is positive are these wrappers searched, each recursively
        // with the same rules.
        for (String nestedName : new String[] {"data", "result", "current", "priceData"}) {
            if (root.has(nestedName)) {
                double parsed = parsePrice(root.get(nestedName));
                if (parsed > 0.0d) return parsed;
            }
        }
        return -1.0d;
    }

    private static Set<String> parseBazaarTags(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        JsonArray array = null;
        // Accepts a bare array or the first of these named members that holds an array; anything
        // else returns null and counts as a failed load.
        if (element.isJsonArray()) array = element.getAsJsonArray();
        else if (element.isJsonObject()) {
            JsonObject root = element.getAsJsonObject();
            for (String arrayName : new String[] {"tags", "items", "data", "result"}) {
                if (root.has(arrayName) && root.get(arrayName).isJsonArray()) {
                    array = root.getAsJsonArray(arrayName);
                    break;
                }
            }
        }
        if (array == null) return null;

        Set<String> parsedTags = new HashSet<>();
        for (JsonElement entry : array) {
            if (entry == null || entry.isJsonNull()) continue;
            String tag;
            if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
                tag = normalize(entry.getAsString());
            } else if (entry.isJsonObject()) {
                JsonObject object = entry.getAsJsonObject();
                tag = "";
                // The first present primitive field is used even if it normalizes to blank, in
                // which case the entry is skipped rather than trying the next field.
                for (String field : new String[] {"tag", "itemTag", "id", "productId"}) {
                    if (object.has(field) && object.get(field).isJsonPrimitive()) {
                        tag = normalize(object.get(field).getAsString());
                        break;
                    }
                }
            } else {
                tag = "";
            }
            if (!tag.isBlank()) parsedTags.add(tag);
        }
        // An empty array gives an empty set, which still marks the registry loaded and makes every
        // tag read as auction house.
        return parsedTags;
    }

    private static double positive(double value) {
        // Maps zero, negatives, NaN and infinities to the -1 miss marker.
        return Double.isFinite(value) && value > 0.0d ? value : -1.0d;
    }

    private static String normalize(String tag) {
        // Cache keys, queue entries and registry tags all pass through this, so ' ink_sack ' and
        // 'INK_SACK' share one entry.
        return tag == null ? "" : tag.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * price is -1 for a cached miss.
     */
    private record CachedPrice(double price, long expiresAtMillis) {}
}
