package com.velreza.skyblock.context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Keeps the current SkyBlock mayor, read from Hypixel's public election resource
 * ({@code <base>/v2/resources/skyblock/election}). The base address is the system property
 * {@code velreza.hypixelApiBase}, defaulting to {@code https://api.hypixel.net}.
 */
public final class MayorService {
    public static final String API_BASE_PROPERTY = "velreza.hypixelApiBase";
    private static final String DEFAULT_API_BASE = "https://api.hypixel.net";
    private static final String ELECTION_PATH = "/v2/resources/skyblock/election";

    private static final long REFRESH_MS = 5L * 60L * 1000L;
    private static final long RETRY_MS = 60L * 1000L;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Snapshot current = Snapshot.UNKNOWN;
    private boolean requestInFlight;
    private long nextFetchAt;

    /**
     * Called every client tick. Only on Hypixel, and only when no fetch is outstanding, it starts
     * an asynchronous fetch of the election resource: the first at once, then every 5 minutes after
     * a fetch starts, or 1 minute after a failure. A failed fetch or an unreadable document keeps the
     * last good snapshot. Never throws.
     */
    public synchronized void tick(boolean hypixel) {
        long now = System.currentTimeMillis();
        // Only one fetch runs at a time; while one is outstanding, every tick returns here.
        if (!hypixel || requestInFlight || now < nextFetchAt) return;
        requestInFlight = true;
        // This is set before the fetch, so after a success the next fetch is due 5 minutes after
        // this one started. A failure replaces it below.
        nextFetchAt = now + REFRESH_MS;
        CompletableFuture<Snapshot> future;
        try {
            future = fetch();
        } catch (RuntimeException ex) {
            // A malformed base address fails like a network error.
            future = CompletableFuture.failedFuture(ex);
        }
        future.whenComplete((snapshot, error) -> {
            // The callback runs on an HTTP client thread, so fields change under the same monitor
            // as tick and get.
            synchronized (MayorService.this) {
                if (error == null && snapshot != null) {
                    current = snapshot;
                } else {
                    // For example, a fetch started at 0 s that fails at 8 s is retried at 68 s,
                    // not after 5 minutes.
                    nextFetchAt = System.currentTimeMillis() + RETRY_MS;
                }
                // This is cleared last and under the monitor, so the next tick sees the new
                // snapshot or retry time together with the free slot.
                requestInFlight = false;
            }
        });
    }

    /** The last good snapshot, or {@link Snapshot#UNKNOWN} before the first one; never null. */
    public synchronized Snapshot get() {
        return current;
    }

    private CompletableFuture<Snapshot> fetch() {
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(API_BASE_PROPERTY, DEFAULT_API_BASE) + ELECTION_PATH))
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/json")
                .header("User-Agent", "VelreZa/0.8.36")
                .GET().build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // A non-2xx status yields null, which the callback treats as a failure.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) return null;
                    try { return parse(JsonParser.parseString(response.body())); }
                    catch (RuntimeException ex) { return null; }
                });
    }

    /**
     * Reads {@code mayor.name} and {@code mayor.perks[].name}; null (a failure) when the document
     * says {@code success: false} or has no mayor name.
     */
    private static Snapshot parse(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject root = element.getAsJsonObject();
        // A missing or non-primitive success field does not reject the document; only an explicit
        // false does.
        if (root.has("success") && root.get("success").isJsonPrimitive()
                && !root.get("success").getAsBoolean()) return null;
        if (!root.has("mayor") || !root.get("mayor").isJsonObject()) return null;
        JsonObject mayor = root.getAsJsonObject("mayor");
        String name = string(mayor, "name");
        if (name.isBlank()) return null;
        boolean ezpz = false;
        // Perks are read only for Paul, with the name compared ignoring case; any other mayor
        // gives false.
        if (name.equalsIgnoreCase("Paul") && mayor.has("perks") && mayor.get("perks").isJsonArray()) {
            for (JsonElement perk : mayor.getAsJsonArray("perks")) {
                // Locale.ROOT keeps the upper-casing independent of the default locale, so "ezpz"
                // matches in every locale.
                if (perk != null && perk.isJsonObject()
                        && string(perk.getAsJsonObject(), "name").toUpperCase(Locale.ROOT).equals("EZPZ")) {
                    ezpz = true;
                    break;
                }
            }
        }
        return new Snapshot(name, ezpz);
    }

    private static String string(JsonObject object, String field) {
        // Missing fields, objects, arrays and JSON null all read as "", so callers never get null.
        if (!object.has(field)) return "";
        JsonElement value = object.get(field);
        return value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    /**
     * The mayor's name ({@code ""} when unknown) and whether the mayor is Paul with the EZPZ perk.
     */
    public record Snapshot(String name, boolean paulEzpz) {
        public static final Snapshot UNKNOWN = new Snapshot("", false);
    }
}
