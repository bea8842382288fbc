/*
 * Resolves custom display names for players by UUID and rewrites their real usernames into those
 * names wherever the client renders text. Render-path methods read only volatile snapshots and
 * per-thread memos; when an entry is missing or stale they queue a lookup instead of fetching.
 * tick() rebuilds the replacement snapshot when it is marked dirty, refreshes the local profile,
 * scans online players, and starts queued name-to-UUID and profile lookups in small batches. HTTP
 * callbacks store hits or timed misses in the cache and mark the snapshot dirty. A request
 * generation, bumped by onPlayConnectionClosed() and clear(), makes callbacks from earlier
 * requests drop their results.
 */
package com.velreza.account;

import com.velreza.diagnostics.NameTagRewriteLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side cache of custom display names, keyed by player UUID, and the
 * render-time rewriting of real names into those custom names.
 */
public final class ArowosCustomNameService {
    /**
     * Five minutes: a hit is stored to expire this long after it is fetched, and render paths
     * re-queue it once it is this old.
     */
    private static final long HIT_TTL_MS = 5L * 60L * 1000L;
    /**
     * Fifteen minutes; used only when the profile file answers 404, so a player without a custom
     * name is asked about four times an hour.
     */
    private static final long MISS_TTL_MS = 15L * 60L * 1000L;
    /**
     * Five minutes for transport errors, non-200 statuses other than 404, and payloads that fail
     * to parse or validate.
     */
    private static final long ERROR_TTL_MS = 5L * 60L * 1000L;

    // Only the local player's profile is refreshed on a fixed interval.
    private static final long LOCAL_REFRESH_MS = 30L * 1000L;

    private static final long VISIBLE_LINKED_REFRESH_MS = 5L * 60L * 1000L;

    // Queued profile lookups are started in small batches at most once per interval.
    private static final long PROFILE_FLUSH_INTERVAL_MS = 1_000L;
    /**
     * With the one-second flush interval this caps new profile requests at about six per second,
     * however many UUIDs are queued.
     */
    private static final int MAX_PROFILE_LOOKUPS_PER_FLUSH = 6;

    /**
     * Prepended to the compact UUID before hashing; changing it changes every profile file path
     * that is requested.
     */
    private static final String CUSTOM_NAME_HASH_PREFIX = "arowos-custom-name-v1:";

    /**
     * Name-to-UUID results are kept six hours, because a username's UUID changes far less often
     * than a custom name.
     */
    private static final long NAME_IDENTITY_HIT_TTL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Used for 404 and 204 from the last lookup endpoint tried, meaning no account has that name.
     */
    private static final long NAME_IDENTITY_MISS_TTL_MS = 5L * 60L * 1000L;
    /**
     * Thirty seconds, so a name whose lookup failed for other reasons is retried soon.
     */
    private static final long NAME_IDENTITY_ERROR_TTL_MS = 30L * 1000L;

    /**
     * Has no boundaries, so a longer run is split into pieces: a 20-character run yields one
     * 16-character token and one 4-character token, and each is kept only if it also appears as a
     * whole word in the visible text.
     */
    private static final Pattern USERNAME_TOKEN = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private static final Pattern WHOLE_USERNAME_TOKEN =
            Pattern.compile("(?<![A-Za-z0-9_])([A-Za-z0-9_]{1,16})(?![A-Za-z0-9_])");

    // Status phrases that mention usernames; used to discover names worth resolving.
    private static final Pattern FRIEND_LOCATION =
            Pattern.compile("(?i)(?<![A-Za-z0-9_])([A-Za-z0-9_]{1,16})\\s+is\\s+in\\b");

    /**
     * Matches hover text such as "View Steve's profile" and captures "Steve"; both a straight and
     * a curly apostrophe are accepted.
     */
    private static final Pattern PROFILE_HOVER =
            Pattern.compile("(?i)\\bview\\s+([A-Za-z0-9_]{1,16})['’]s\\s+profile\\b");

    /**
     * Captures the name in phrases such as "Alex is offline" or "Alex is online",
     * case-insensitively.
     */
    private static final Pattern OFFLINE_STATUS =
            Pattern.compile("(?i)(?<![A-Za-z0-9_])([A-Za-z0-9_]{1,16})\\s+is\\s+(?:offline|online)\\b");

    /**
     * Shared by the profile and name lookups; connecting times out after 6 seconds, and each
     * request also sets its own 8-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * A null component marks a miss; entries are written from HTTP callback threads and read on
     * the render thread.
     */
    private final Map<UUID, CacheEntry> cache = new ConcurrentHashMap<>();

    // Immutable snapshot of names that have a custom replacement, rebuilt off the
    // render path.
    private volatile Map<String, NameReplacement> renderReplacementIndex = Map.of();

    // Real name (exact and lower-cased) to UUID for every cached entry, including
    // entries without a custom name.
    private volatile Map<String, UUID> cachedIdentityIndex = Map.of();

    // Replacements bucketed by the lower-cased first ASCII character of the real
    // name, so matching a token only tests names with the same first character.
    private volatile List<NameReplacement>[] renderReplacementBuckets = new List[128];
    /**
     * Read and written only inside methods synchronized on this instance, which is why it needs no
     * volatile.
     */
    private boolean renderReplacementIndexDirty;

    // Per-thread token buffer for scanning character sequences.
    private static final ThreadLocal<NameScanScratch> NAME_SCAN_SCRATCH =
            ThreadLocal.withInitial(NameScanScratch::new);

    // Per-thread memo of recent rewrites, invalidated through the
    // replacement-index generation.
    private static final ThreadLocal<FontRewriteCache> FONT_REWRITE_CACHE =
            ThreadLocal.withInitial(FontRewriteCache::new);
    /**
     * Bumped by every rebuild and by clear(); memo slots stamped with an older value no longer
     * count as hits.
     */
    private volatile long renderReplacementGeneration;

    private final Map<UUID, Integer> explicitBlankConfirmations = new ConcurrentHashMap<>();

    /**
     * Holds each UUID that has a profile request in flight; a failed add in request() is what
     * stops duplicates.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();
    // Lookups are queued here and started in bounded batches by tick().
    private final Map<UUID, String> queuedProfileLookups = new ConcurrentHashMap<>();
    /**
     * These timestamps use 0 to mean "never", so the first tick after a reset acts at once.
     */
    private volatile long lastProfileFlushAtMillis;
    private volatile long lastLocalRefreshAtMillis;
    private volatile long lastLobbyDiscoveryAtMillis;
    private static final long LOBBY_DISCOVERY_INTERVAL_MS = 1_000L;

    /**
     * Keyed by lower-cased name; an entry with a null uuid records a failed or empty lookup until
     * it expires.
     */
    private final Map<String, NameIdentityEntry> nameIdentityCache = new ConcurrentHashMap<>();
    /**
     * Keys whose name lookup is in flight; flushQueuedNameIdentities() adds to it before starting
     * a lookup, and the callback removes the key.
     */
    private final Set<String> pendingNameIdentities = ConcurrentHashMap.newKeySet();
    /**
     * Lower-cased key to the name as it was written; putIfAbsent keeps the first spelling seen.
     */
    private final Map<String, String> queuedNameIdentityLookups = new ConcurrentHashMap<>();
    private volatile long lastNameIdentityFlushAtMillis;

    // Incremented on disconnect/clear so responses to earlier requests are ignored.
    private final AtomicLong requestGeneration = new AtomicLong();

    // Set when a cached name changes; tick() then rescales the chat so already
    // displayed lines are laid out again.
    private final AtomicBoolean displayedTextRefreshRequested = new AtomicBoolean();

    /**
     * Picks the UUID and real name used as the cache key for this entity, then delegates to
     * transform(UUID, ...), unless a cached hit was found under the entity's name.
     */
    public Component transform(Player player, Component original) {
        if (player == null || original == null) return original;

        UUID lookupId = player.getUUID();
        String realName = player.getName().getString();
        Minecraft mc = Minecraft.getInstance();
        User localUser = mc == null ? null : mc.getUser();

        // For the local player, the logged-in account's profile id and name are used instead of
        // the entity's own, matching the key that tick() refreshes.
        if (mc != null && mc.player == player && localUser != null && localUser.getProfileId() != null) {
            lookupId = localUser.getProfileId();
            String authName = cleanName(localUser.getName());
            if (!authName.isBlank()) realName = authName;
        } else {
            // Checks the exact name first, then its lower-cased form, so "steve" finds an entry
            // stored as "Steve".
            UUID mappedLookupId = cachedIdentityUuidForRealName(realName);
            CacheEntry mapped = mappedLookupId == null ? null : cache.get(mappedLookupId);
            if (mapped != null && mapped.component() != null) {
                // A cached entry with this real name takes precedence over the
                // entity's own UUID.
                long now = System.currentTimeMillis();
                // Same staleness rule as in transform(UUID, ...): expired, or fetched at least
                // five minutes ago.
                if (mapped.expiresAtMillis() <= now || now - mapped.fetchedAtMillis() >= HIT_TTL_MS) {
                    queueProfileLookup(mappedLookupId, realName);
                }
                return replaceKnownName(original, realName, mapped.component());
            }
        }

        return transform(lookupId, realName, original);
    }

    /**
     * Never blocks. An unknown UUID is queued and the text is returned unchanged, so the custom
     * name appears on a render after the lookup completes. A cached miss returns the original, and
     * a cached hit is spliced in even while a refresh is queued.
     */
    public Component transform(UUID uuid, String realNameHint, Component original) {
        if (uuid == null || original == null) return original;

        long now = System.currentTimeMillis();
        CacheEntry cached = cache.get(uuid);

        if (cached == null) {
            queueProfileLookup(uuid, realNameHint);
            return original;
        }

        if (cached.component() == null) {
            // Only an expired miss schedules another profile read.
            if (cached.expiresAtMillis() <= now) queueProfileLookup(uuid, realNameHint);
            return original;
        }

        if (cached.expiresAtMillis() <= now || now - cached.fetchedAtMillis() >= HIT_TTL_MS) {
            // Keep showing the last known name until the fresh profile arrives.
            queueProfileLookup(uuid, realNameHint);
        }

        // The name stored with the entry wins; the caller's hint is used only when the entry was
        // stored with a blank name.
        String realName = nonBlank(cached.minecraftName(), realNameHint);
        if (realName.isBlank()) return original;
        return replaceKnownName(original, realName, cached.component());
    }

    /**
     * Rewrites only when the account name appears as a whole word: "Steve" inside "<Steve> hi"
     * qualifies, but "Steve" inside "Steve2" does not.
     */
    public Component transformAuthenticatedLocal(Minecraft mc, Component original) {
        if (mc == null || original == null) return original;
        User user = mc.getUser();
        if (user == null || user.getProfileId() == null) return original;

        String realName = cleanName(user.getName());
        if (realName.isBlank() || !containsWholeNameIgnoreCase(original.getString(), realName)) return original;
        return transform(user.getProfileId(), realName, original);
    }

    /**
     * replaceKnownNames returns the same object when nothing matches, so the equals check tells
     * whether any known name was rewritten.
     */
    public Component transformWorldNameTag(Minecraft mc, Player player, Component original) {
        if (mc == null || original == null) return original;

        // Prefer rewriting any already-known names in the supplied text.
        Component matched = transformKnownReferences(original);
        if (!matched.equals(original)) return matched;

        return player == null ? original : transform(player, original);
    }

    /**
     * Tries known names first, then the account name, then the entry's own profile; each fallback
     * needs its name as a whole word in the entry text.
     */
    public Component transformTabEntry(Minecraft mc, PlayerInfo playerInfo, Component original) {
        if (mc == null || original == null) return original;

        // Rewrite already-known names first; otherwise fall back to the local
        // player or the hinted profile when its name appears in the entry.
        Component knownRewrite = transformKnownReferences(original);
        if (!knownRewrite.equals(original)) return knownRewrite;

        String tabText = original.getString();
        if (tabText.isBlank()) return original;

        User localUser = mc.getUser();
        if (localUser != null && localUser.getProfileId() != null) {
            String localName = cleanName(localUser.getName());
            if (!localName.isBlank() && containsWholeNameIgnoreCase(tabText, localName)) {
                return transform(localUser.getProfileId(), localName, original);
            }
        }

        if (playerInfo == null || playerInfo.getProfile() == null) return original;

        UUID infoUuid = playerInfo.getProfile().id();
        String infoName = cleanName(playerInfo.getProfile().name());
        if (infoUuid == null || infoName.isBlank() || !containsWholeNameIgnoreCase(tabText, infoName)) {
            return original;
        }
        // A tab profile with the account's name is switched to the account's profile id, so it
        // uses the same cache entry that tick() keeps fresh.
        if (localUser != null && localUser.getProfileId() != null && infoName.equalsIgnoreCase(localUser.getName())) {
            infoUuid = localUser.getProfileId();
        }

        return transform(infoUuid, infoName, original);
    }

    /**
     * Rewrites already-resolved names in the given component. Names discovered in
     * status phrases and click, insertion or hover text are queued for resolution.
     */
    public Component transformReferences(Minecraft mc, Component original) {
        if (mc == null || original == null) return original;

        String plain = original.getString();
        if (plain.isBlank()) return original;

        // Discovery only queues lookups, so this call's rewrite uses names that were already
        // cached before it.
        primeDiscoveredNameReferences(original, plain);

        User localUser = mc.getUser();
        if (localUser != null && localUser.getProfileId() != null) {
            String authName = cleanName(localUser.getName());
            if (!authName.isBlank() && containsWholeNameIgnoreCase(plain, authName)) {
                // Result ignored; this only primes the local profile's cache entry.
                transform(localUser.getProfileId(), authName, original);
            }
        }

        return transformKnownReferences(original);
    }

    /**
     * Render-only replacement of names that are already resolved. Starts no
     * lookups and never mutates the given component.
     */
    public Component transformKnownReferences(Component original) {
        // The memo slot is keyed by object identity and the current generation, so a repeat call
        // with the same component costs one array probe.
        if (original == null) return null;

        final long generation = renderReplacementGeneration;
        final FontRewriteCache hotCache = FONT_REWRITE_CACHE.get();
        final FormattedText cached = hotCache.getFormatted(original, generation);
        if (cached instanceof Component component) return component;

        // With no replacements at all, the original is memoized as its own result so later calls
        // hit the memo.
        if (renderReplacementIndex.isEmpty()) {
            hotCache.putFormatted(original, original, generation);
            return original;
        }
        String plain = original.getString();
        if (plain.isBlank()) {
            hotCache.putFormatted(original, original, generation);
            return original;
        }

        // Tokenizing against the first-letter buckets finds candidates without scanning the text
        // once per known name.
        List<NameReplacement> hits = cachedReplacementsFor(plain);
        Component result = hits.isEmpty() ? original : replaceKnownNames(original, hits);
        hotCache.putFormatted(original, result, generation);
        return result;
    }

    /**
     * The result is plain text: only the custom name's characters replace the real name, so its
     * colors and formatting are lost here.
     */
    public String transformKnownString(String original) {
        if (original == null || original.isEmpty()) return original;

        final long generation = renderReplacementGeneration;
        final FontRewriteCache hotCache = FONT_REWRITE_CACHE.get();
        final String cached = hotCache.getString(original, generation);
        if (cached != null) return cached;

        if (renderReplacementIndex.isEmpty()) {
            hotCache.putString(original, original, generation);
            return original;
        }

        List<NameReplacement> hits = cachedReplacementsFor(original);
        if (hits.isEmpty()) {
            hotCache.putString(original, original, generation);
            return original;
        }
        // A literal has no hover event, so hover rewriting is switched off.
        Component rewritten = replaceKnownNames(Component.literal(original), hits, false);
        String result = rewritten.getString();
        hotCache.putString(original, result, generation);
        return result;
    }

    /**
     * Only Component instances are rewritten; other FormattedText values pass through unchanged.
     */
    public FormattedText transformKnownFormattedText(FormattedText original) {
        if (original instanceof Component component) return transformKnownReferences(component);
        return original;
    }

    /**
     * Same memo pattern as transformKnownReferences, but keyed by the sequence object, which is
     * consumed through its accept callback.
     */
    public FormattedCharSequence transformKnownCharSequence(FormattedCharSequence original) {
        if (original == null) return null;

        final long generation = renderReplacementGeneration;
        final FontRewriteCache hotCache = FONT_REWRITE_CACHE.get();
        final FormattedCharSequence cached = hotCache.getSequence(original, generation);
        if (cached != null) return cached;

        if (renderReplacementIndex.isEmpty()) {
            hotCache.putSequence(original, original, generation);
            return original;
        }

        // Scan the sequence directly first, so a line without any known name is
        // rejected without building a string or component.
        List<NameReplacement>[] buckets = renderReplacementBuckets;
        NameScanScratch scratch = NAME_SCAN_SCRATCH.get();
        scratch.begin(buckets);
        // The lambda returns true so the whole sequence is visited; finishToken() afterwards
        // checks a name that runs up to the final character.
        original.accept((index, style, codePoint) -> scratch.accept(codePoint));
        scratch.finishToken();
        if (!scratch.hasMatches()) {
            hotCache.putSequence(original, original, generation);
            return original;
        }

        // Rebuild the sequence as per-character components so each style survives
        // the rewrite.
        MutableComponent flattened = Component.empty();
        // One literal per code point preserves every style change, even one in the middle of a
        // name.
        original.accept((index, style, codePoint) -> {
            flattened.append(Component.literal(new String(Character.toChars(codePoint)))
                    .setStyle(style == null ? Style.EMPTY : style));
            return true;
        });

        // matches() is this thread's scratch list, which the next begin() clears, so it is used
        // here before any other scan on this thread.
        Component rewritten = replaceKnownNames(flattened, scratch.matches(), false);
        // Text that only looked like a match, for example one blocked by a word boundary, keeps
        // the original sequence and is memoized as unchanged.
        if (rewritten == flattened || rewritten.equals(flattened)) {
            hotCache.putSequence(original, original, generation);
            return original;
        }
        NameTagRewriteLog.changed("Font#FormattedCharSequence", flattened.getString(), rewritten.getString());
        // Converting back to a sequence puts the result in visual order for the font renderer.
        FormattedCharSequence result = rewritten.getVisualOrderText();
        hotCache.putSequence(original, result, generation);
        return result;
    }

    /**
     * Splits the text into maximal runs of name characters and tests each run against the bucket
     * for its first letter. A run longer than 16 characters matches nothing, so
     * "abcdefghijklmnopq" never yields "abcdefghijklmnop". Example: "hi alex" with Alex indexed
     * gives the token "alex", bucket 'a', equal length, and a case-insensitive region match, so
     * one hit.
     */
    private List<NameReplacement> cachedReplacementsFor(String plain) {
        if (plain == null || plain.isEmpty()) return List.of();
        Map<String, NameReplacement> index = renderReplacementIndex;
        if (index.isEmpty()) return List.of();

        List<NameReplacement>[] buckets = renderReplacementBuckets;
        List<NameReplacement> hits = null;
        int length = plain.length();
        int cursor = 0;
        while (cursor < length) {
            while (cursor < length && !isMinecraftNameChar(plain.charAt(cursor))) cursor++;
            int start = cursor;
            while (cursor < length && isMinecraftNameChar(plain.charAt(cursor))) cursor++;
            int tokenLength = cursor - start;
            // Skips the empty token produced when the text ends in separators, as well as overlong
            // runs.
            if (tokenLength < 1 || tokenLength > 16) continue;

            char first = asciiLower(plain.charAt(start));
            List<NameReplacement> candidates = first < buckets.length ? buckets[first] : null;
            if (candidates == null) continue;
            for (NameReplacement candidate : candidates) {
                String realName = candidate.realName();
                if (realName.length() != tokenLength
                        || !plain.regionMatches(true, start, realName, 0, tokenLength)) continue;
                if (hits == null) hits = new ArrayList<>(2);
                addUnique(hits, candidate);
            }
        }
        if (hits == null || hits.isEmpty()) return List.of();
        // Longest real names first; the sort is stable, so names of equal length keep the order
        // they were found in.
        if (hits.size() > 1) hits.sort(Comparator.comparingInt((NameReplacement value) -> value.realName().length()).reversed());
        return hits;
    }

    /**
     * De-duplicates by real name ignoring case; a linear scan is enough for these short lists.
     */
    private static void addUnique(List<NameReplacement> values, NameReplacement value) {
        for (NameReplacement existing : values) {
            if (existing.realName().equalsIgnoreCase(value.realName())) return;
        }
        values.add(value);
    }

    /**
     * ASCII-only lower-casing, matching how the bucket index is computed at rebuild time.
     */
    private static char asciiLower(char value) {
        return value >= 'A' && value <= 'Z' ? (char) (value + ('a' - 'A')) : value;
    }

    /**
     * Only sets the flag; writers on HTTP threads never rebuild the index themselves.
     */
    private synchronized void markRenderReplacementIndexDirty() {
        // The index is rebuilt on the next tick instead of after every cache write.
        renderReplacementIndexDirty = true;
    }

    /**
     * Called from tick(), so at most one rebuild per tick however many entries changed.
     */
    private synchronized void refreshRenderReplacementIndexIfDirty() {
        if (renderReplacementIndexDirty) rebuildRenderReplacementIndexLocked();
    }

    private synchronized void rebuildRenderReplacementIndex() {
        rebuildRenderReplacementIndexLocked();
    }

    /**
     * Callers must hold this instance's monitor. The identity map covers hits and misses, so a
     * real name still maps to its UUID when it has no custom name; the replacement map and buckets
     * hold hits only. With two entries sharing a name, the identity map keeps whichever the cache
     * iteration reaches first, while the replacement map keeps the last one written.
     */
    private void rebuildRenderReplacementIndexLocked() {
        Map<String, NameReplacement> replacements = new LinkedHashMap<>();
        Map<String, UUID> identities = new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        List<NameReplacement>[] buckets = new List[128];

        for (Map.Entry<UUID, CacheEntry> cacheEntry : cache.entrySet()) {
            CacheEntry entry = cacheEntry.getValue();
            if (entry == null) continue;
            String realName = cleanName(entry.minecraftName());
            if (realName.isBlank()) continue;

            identities.putIfAbsent(realName, cacheEntry.getKey());
            identities.putIfAbsent(realName.toLowerCase(Locale.ROOT), cacheEntry.getKey());

            if (entry.component() == null) continue;
            NameReplacement replacement = new NameReplacement(realName, entry.component());
            replacements.put(realName.toLowerCase(Locale.ROOT), replacement);

            char first = asciiLower(realName.charAt(0));
            // Always true for a name that passed cleanName, since every allowed character is
            // ASCII.
            if (first < buckets.length) {
                List<NameReplacement> bucket = buckets[first];
                if (bucket == null) buckets[first] = bucket = new ArrayList<>(2);
                bucket.add(replacement);
            }
        }

        // Buckets are frozen to immutable lists before they are published, because render threads
        // read them without locking.
        for (int i = 0; i < buckets.length; i++) {
            if (buckets[i] != null) buckets[i] = List.copyOf(buckets[i]);
        }

        // The new snapshots are assigned before the generation bump, so memo entries stamped with
        // the old generation stop matching once the new maps are visible.
        renderReplacementIndex = Map.copyOf(replacements);
        cachedIdentityIndex = Map.copyOf(identities);
        renderReplacementBuckets = buckets;
        renderReplacementGeneration++;
        renderReplacementIndexDirty = false;
    }

    /**
     * Small per-thread, direct-mapped memo of rewrite results, keyed by string
     * value or by object identity for sequences and components.
     */
    private static final class FontRewriteCache {
        /**
         * Both slot counts are powers of two, so hash & (size - 1) selects a slot; two keys
         * landing in the same slot overwrite each other rather than chaining.
         */
        private static final int STRING_SLOTS = 512;
        private static final int OBJECT_SLOTS = 256;

        private final String[] stringKeys = new String[STRING_SLOTS];
        private final String[] stringValues = new String[STRING_SLOTS];
        private final long[] stringGenerations = new long[STRING_SLOTS];

        private final Object[] sequenceKeys = new Object[OBJECT_SLOTS];
        private final FormattedCharSequence[] sequenceValues = new FormattedCharSequence[OBJECT_SLOTS];
        private final long[] sequenceGenerations = new long[OBJECT_SLOTS];

        private final Object[] formattedKeys = new Object[OBJECT_SLOTS];
        private final FormattedText[] formattedValues = new FormattedText[OBJECT_SLOTS];
        private final long[] formattedGenerations = new long[OBJECT_SLOTS];

        /**
         * Returns null on a miss; a stored value is never null, so callers can read null as "not
         * cached".
         */
        String getString(String source, long generation) {
            int slot = source.hashCode() & (STRING_SLOTS - 1);
            String key = stringKeys[slot];
            return stringGenerations[slot] == generation && key != null && key.equals(source)
                    ? stringValues[slot] : null;
        }

        void putString(String source, String result, long generation) {
            int slot = source.hashCode() & (STRING_SLOTS - 1);
            stringKeys[slot] = source;
            stringValues[slot] = result;
            stringGenerations[slot] = generation;
        }

        /**
         * Compares keys with ==, so a different object with equal content is a miss; each thread
         * keeps strong references to up to 256 sequences and components until their slots are
         * overwritten.
         */
        FormattedCharSequence getSequence(FormattedCharSequence source, long generation) {
            int slot = System.identityHashCode(source) & (OBJECT_SLOTS - 1);
            return sequenceGenerations[slot] == generation && sequenceKeys[slot] == source
                    ? sequenceValues[slot] : null;
        }

        void putSequence(FormattedCharSequence source, FormattedCharSequence result, long generation) {
            int slot = System.identityHashCode(source) & (OBJECT_SLOTS - 1);
            sequenceKeys[slot] = source;
            sequenceValues[slot] = result;
            sequenceGenerations[slot] = generation;
        }

        FormattedText getFormatted(FormattedText source, long generation) {
            int slot = System.identityHashCode(source) & (OBJECT_SLOTS - 1);
            return formattedGenerations[slot] == generation && formattedKeys[slot] == source
                    ? formattedValues[slot] : null;
        }

        void putFormatted(FormattedText source, FormattedText result, long generation) {
            int slot = System.identityHashCode(source) & (OBJECT_SLOTS - 1);
            formattedKeys[slot] = source;
            formattedValues[slot] = result;
            formattedGenerations[slot] = generation;
        }
    }

    /**
     * Streaming tokenizer used by transformKnownCharSequence; it follows the same rules as
     * cachedReplacementsFor, but over code points and without building a string. Any non-ASCII
     * code point ends a token.
     */
    private static final class NameScanScratch {
        private final char[] token = new char[16];
        private final ArrayList<NameReplacement> matches = new ArrayList<>(2);
        private List<NameReplacement>[] buckets;
        private int tokenLength;
        private boolean tokenTooLong;

        void begin(List<NameReplacement>[] buckets) {
            this.buckets = buckets;
            this.tokenLength = 0;
            this.tokenTooLong = false;
            this.matches.clear();
        }

        boolean accept(int codePoint) {
            if (codePoint >= 0 && codePoint < 128 && isMinecraftNameChar((char) codePoint)) {
                // The 17th consecutive name character marks the token too long, and the flag stays
                // set until a separator, so the whole run is discarded.
                if (tokenLength < token.length && !tokenTooLong) token[tokenLength++] = (char) codePoint;
                else tokenTooLong = true;
            } else {
                finishToken();
            }
            return true;
        }

        /**
         * Compares candidates of equal length character by character, ignoring ASCII case, then
         * resets the token for the next run.
         */
        void finishToken() {
            if (!tokenTooLong && tokenLength > 0 && buckets != null) {
                char first = asciiLower(token[0]);
                List<NameReplacement> candidates = first < buckets.length ? buckets[first] : null;
                if (candidates != null) {
                    for (NameReplacement candidate : candidates) {
                        String realName = candidate.realName();
                        if (realName.length() != tokenLength) continue;
                        boolean same = true;
                        for (int i = 0; i < tokenLength; i++) {
                            if (asciiLower(token[i]) != asciiLower(realName.charAt(i))) {
                                same = false;
                                break;
                            }
                        }
                        if (same) addUnique(matches, candidate);
                    }
                }
            }
            tokenLength = 0;
            tokenTooLong = false;
        }

        boolean hasMatches() { return !matches.isEmpty(); }
        List<NameReplacement> matches() { return matches; }
    }

    /**
     * Does nothing unless a player and a connection exist, so no lookups start on menus.
     */
    public void tick(Minecraft mc) {
        if (mc == null || mc.player == null || mc.getConnection() == null) return;

        // Rebuild any pending render snapshot at the tick boundary.
        refreshRenderReplacementIndexIfDirty();

        // getAndSet clears the flag first, so several name changes within one tick cause one chat
        // re-layout; failures during the re-layout are swallowed.
        if (displayedTextRefreshRequested.getAndSet(false)) {
            try {
                if (mc.gui != null && mc.gui.getChat() != null) mc.gui.getChat().rescaleChat();
            } catch (RuntimeException ignored) {
            }
        }

        long now = System.currentTimeMillis();
        User localUser = mc.getUser();
        UUID authenticatedUuid = localUser == null ? null : localUser.getProfileId();
        String authenticatedName = localUser == null ? "" : cleanName(localUser.getName());
        UUID localUuid = authenticatedUuid != null ? authenticatedUuid : mc.player.getUUID();
        String localName = !authenticatedName.isBlank() ? authenticatedName : cleanName(mc.player.getName().getString());
        // Every 30 seconds the local profile is requested directly, bypassing the queue and its
        // batch limit; implicitMissRequest is true, so a failed refresh keeps the last resolved
        // name.
        if (localUuid != null && (lastLocalRefreshAtMillis == 0L || now - lastLocalRefreshAtMillis >= LOCAL_REFRESH_MS)) {
            lastLocalRefreshAtMillis = now;
            // The immediate local request replaces any queued one.
            queuedProfileLookups.remove(localUuid);
            request(localUuid, localName, true, true);
        }

        // Queue lookups for online players whose entries are missing or due.
        if (lastLobbyDiscoveryAtMillis == 0L || now - lastLobbyDiscoveryAtMillis >= LOBBY_DISCOVERY_INTERVAL_MS) {
            lastLobbyDiscoveryAtMillis = now;
            queueDueLobbyProfiles(mc, localUuid, now);
        }

        // Name lookups start at most four per second, and profile lookups at most six per second.
        if (!queuedNameIdentityLookups.isEmpty()
                && (lastNameIdentityFlushAtMillis == 0L
                    || now - lastNameIdentityFlushAtMillis >= PROFILE_FLUSH_INTERVAL_MS)) {
            lastNameIdentityFlushAtMillis = now;
            flushQueuedNameIdentities(4);
        }

        if (!queuedProfileLookups.isEmpty()
                && (lastProfileFlushAtMillis == 0L
                    || now - lastProfileFlushAtMillis >= PROFILE_FLUSH_INTERVAL_MS)) {
            lastProfileFlushAtMillis = now;
            flushQueuedProfileLookups();
        }
    }

    /**
     * Skips the local player because tick() refreshes it separately; a tab profile with the
     * account name is re-keyed to the account id before that check.
     */
    private void queueDueLobbyProfiles(Minecraft mc, UUID localUuid, long now) {
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return;
        User localUser = mc.getUser();
        for (PlayerInfo playerInfo : connection.getOnlinePlayers()) {
            if (playerInfo == null || playerInfo.getProfile() == null) continue;
            UUID uuid = playerInfo.getProfile().id();
            String realName = cleanName(playerInfo.getProfile().name());
            if (uuid == null || realName.isBlank()) continue;
            if (localUser != null && localUser.getProfileId() != null && realName.equalsIgnoreCase(localUser.getName())) {
                uuid = localUser.getProfileId();
            }
            if (uuid.equals(localUuid)) continue;

            CacheEntry cached = cache.get(uuid);
            // Missing or expired entries are due; hits are also refreshed once
            // they are older than the hit TTL.
            boolean due = cached == null || cached.expiresAtMillis() <= now;
            if (cached != null && cached.component() != null) {
                due = due || now - cached.fetchedAtMillis() >= HIT_TTL_MS;
            }
            if (due) queueProfileLookup(uuid, realName);
        }
    }

    /**
     * Keeps the first non-blank hint: a blank hint queued first and "Steve" later yields "Steve",
     * while "Steve" queued first and "steve" later stays "Steve".
     */
    private void queueProfileLookup(UUID uuid, String realNameHint) {
        if (uuid == null) return;
        String name = cleanName(realNameHint);
        queuedProfileLookups.merge(uuid, name,
                (previous, replacement) -> previous == null || previous.isBlank() ? replacement : previous);
    }

    /**
     * UUIDs with a request already in flight stay queued for a later flush. remove(key, value)
     * fails if merge changed the hint since it was read; that UUID is then tried on a later flush.
     */
    private void flushQueuedProfileLookups() {
        int started = 0;
        for (Map.Entry<UUID, String> queued : queuedProfileLookups.entrySet()) {
            if (started >= MAX_PROFILE_LOOKUPS_PER_FLUSH) break;

            UUID uuid = queued.getKey();
            if (uuid == null || pending.contains(uuid)) continue;
            if (!queuedProfileLookups.remove(uuid, queued.getValue())) continue;

            request(uuid, queued.getValue(), false, true);
            started++;
        }
    }

    private static String compactUuid(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    /**
     * Stale callbacks are cut off by the generation bump; unexpired cache entries survive into the
     * next connection, so names show at once after reconnecting.
     */
    public void onPlayConnectionClosed() {
        // Drop in-flight and queued work; keep cache entries that have not expired.
        requestGeneration.incrementAndGet();
        pending.clear();
        queuedProfileLookups.clear();
        lastProfileFlushAtMillis = 0L;
        lastLobbyDiscoveryAtMillis = 0L;
        pendingNameIdentities.clear();
        queuedNameIdentityLookups.clear();
        lastNameIdentityFlushAtMillis = 0L;
        explicitBlankConfirmations.clear();
        displayedTextRefreshRequested.set(false);
        long now = System.currentTimeMillis();
        // Expired hits and misses are dropped here, and the snapshot is rebuilt at once instead of
        // waiting for a tick.
        cache.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().expiresAtMillis() <= now);
        rebuildRenderReplacementIndex();
    }

    /**
     * Full reset: unlike onPlayConnectionClosed, it also empties the cache, the name-identity
     * cache and the local refresh timer, and it publishes empty snapshots directly.
     */
    public synchronized void clear() {
        requestGeneration.incrementAndGet();
        pending.clear();
        queuedProfileLookups.clear();
        lastProfileFlushAtMillis = 0L;
        lastLocalRefreshAtMillis = 0L;
        lastLobbyDiscoveryAtMillis = 0L;
        pendingNameIdentities.clear();
        queuedNameIdentityLookups.clear();
        lastNameIdentityFlushAtMillis = 0L;
        explicitBlankConfirmations.clear();
        displayedTextRefreshRequested.set(false);
        cache.clear();
        renderReplacementIndex = Map.of();
        cachedIdentityIndex = Map.of();
        @SuppressWarnings("unchecked")
        List<NameReplacement>[] emptyBuckets = new List[128];
        renderReplacementBuckets = emptyBuckets;
        // The generation bump invalidates every thread's memo, so no rewrite from before the reset
        // is served.
        renderReplacementGeneration++;
        renderReplacementIndexDirty = false;
        nameIdentityCache.clear();
    }

    /**
     * Collects candidate names from the visible text, the hover text, and from click commands,
     * suggestions and insertions. Names taken from interaction text count only if they also appear
     * as whole words in the visible text.
     */
    private void primeDiscoveredNameReferences(Component original, String plain) {
        // Candidates come from status phrases and from click, insertion and hover
        // text whose usernames also appear in the visible text.
        Set<String> discovered = new LinkedHashSet<>();
        discoverPatternNames(plain, FRIEND_LOCATION, discovered);
        discoverPatternNames(plain, OFFLINE_STATUS, discovered);
        discoverPatternNames(plain, PROFILE_HOVER, discovered);

        for (Component sub : original.toFlatList()) {
            Style style = sub.getStyle();
            if (style == null) continue;

            ClickEvent click = style.getClickEvent();
            // Only run-command and suggest-command clicks are inspected; other click kinds carry
            // no usernames here.
            if (click instanceof ClickEvent.RunCommand run) {
                discoverInteractionNames(plain, run.command(), discovered);
            } else if (click instanceof ClickEvent.SuggestCommand suggest) {
                discoverInteractionNames(plain, suggest.command(), discovered);
            }

            String insertion = style.getInsertion();
            if (insertion != null && !insertion.isBlank()) {
                discoverInteractionNames(plain, insertion, discovered);
            }

            HoverEvent hover = style.getHoverEvent();
            if (hover instanceof HoverEvent.ShowText showText && showText.value() != null) {
                String hoverPlain = showText.value().getString();
                discoverPatternNames(hoverPlain, PROFILE_HOVER, discovered);
                discoverPatternNames(hoverPlain, FRIEND_LOCATION, discovered);
                discoverPatternNames(hoverPlain, OFFLINE_STATUS, discovered);
                // Tokens from hover text are checked against the visible text, not the hover text.
                discoverInteractionNames(plain, hoverPlain, discovered);
            }
        }

        for (String name : discovered) primeNameIdentity(name);
    }

    private static void discoverPatternNames(String plain, Pattern pattern, Set<String> discovered) {
        if (plain == null || plain.isBlank()) return;
        Matcher matcher = pattern.matcher(plain);
        while (matcher.find()) {
            String candidate = cleanName(matcher.group(1));
            if (!candidate.isBlank()) discovered.add(candidate);
        }
    }

    /**
     * Each token found must appear in the visible text as a whole word, ignoring case.
     */
    private static void discoverInteractionNames(String plain, String interactionText, Set<String> discovered) {
        if (plain == null || interactionText == null || interactionText.isBlank()) return;
        Matcher matcher = USERNAME_TOKEN.matcher(interactionText);
        while (matcher.find()) {
            String candidate = cleanName(matcher.group());
            if (!candidate.isBlank() && containsWholeNameIgnoreCase(plain, candidate)) {
                discovered.add(candidate);
            }
        }
    }

    /**
     * Resolves a name to a UUID in this order: the cache's identity snapshot, the account name, an
     * unexpired name-identity entry, and otherwise a queued lookup.
     */
    private void primeNameIdentity(String rawName) {
        String name = cleanName(rawName);
        if (name.isBlank()) return;

        UUID cachedUuid = cachedIdentityUuidForRealName(name);
        if (cachedUuid != null) {
            ensureProfileLookup(cachedUuid, name);
            return;
        }

        Minecraft client = Minecraft.getInstance();
        User localUser = client == null ? null : client.getUser();
        if (localUser != null && localUser.getProfileId() != null && name.equalsIgnoreCase(localUser.getName())) {
            ensureProfileLookup(localUser.getProfileId(), name);
            return;
        }

        String key = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        NameIdentityEntry cached = nameIdentityCache.get(key);
        // An unexpired failure, with a null uuid, returns without queueing, which throttles
        // retries for unknown names.
        if (cached != null && cached.expiresAtMillis() > now) {
            if (cached.uuid() != null) ensureProfileLookup(cached.uuid(), nonBlank(cached.canonicalName(), name));
            return;
        }

        // Queued; tick() starts only a few identity lookups per interval.
        queuedNameIdentityLookups.putIfAbsent(key, name);
    }

    /**
     * Adding the key to the pending set first prevents a second start for the same key; if the
     * queued entry was removed in the meantime, the pending mark is undone.
     */
    private void flushQueuedNameIdentities(int maxToStart) {
        int started = 0;
        for (Map.Entry<String, String> queued : queuedNameIdentityLookups.entrySet()) {
            if (started >= maxToStart) break;
            String key = queued.getKey();
            String name = queued.getValue();
            if (!pendingNameIdentities.add(key)) continue;
            if (!queuedNameIdentityLookups.remove(key, name)) {
                pendingNameIdentities.remove(key);
                continue;
            }
            started++;
            startNameIdentityLookup(key, name);
        }
    }

    /**
     * Outcomes: a transport error or a 200 without a usable uuid is cached for 30 s; a 200 with a
     * uuid is cached for six hours and queues that UUID's profile; a 204 or 404 is cached for five
     * minutes; any other status for 30 s. Stale callbacks return early; the reset that bumped the
     * generation has already cleared the pending set.
     */
    private void startNameIdentityLookup(String key, String name) {
        long generation = requestGeneration.get();
        CompletableFuture<HttpResponse<String>> future = sendNameIdentityLookup(name, 0);

        future.whenComplete((response, error) -> {
            if (requestGeneration.get() != generation) return;
            pendingNameIdentities.remove(key);
            long now = System.currentTimeMillis();

            if (error != null || response == null) {
                nameIdentityCache.put(key, new NameIdentityEntry(null, name, now + NAME_IDENTITY_ERROR_TTL_MS));
                return;
            }

            int status = response.statusCode();
            if (status == 200 && response.body() != null && !response.body().isBlank()) {
                try {
                    JsonObject payload = JsonParser.parseString(response.body()).getAsJsonObject();
                    // firstString tries "id" before "uuid", and parseUuid accepts both the compact
                    // 32-digit form and the hyphenated form.
                    UUID uuid = parseUuid(firstString(payload, "id", "uuid"));
                    String canonicalName = cleanName(firstString(payload, "name", "username"));
                    if (uuid == null) {
                        nameIdentityCache.put(key, new NameIdentityEntry(null, name, now + NAME_IDENTITY_ERROR_TTL_MS));
                        return;
                    }
                    if (canonicalName.isBlank()) canonicalName = name;
                    nameIdentityCache.put(key, new NameIdentityEntry(uuid, canonicalName, now + NAME_IDENTITY_HIT_TTL_MS));
                    queueProfileLookup(uuid, canonicalName);
                } catch (RuntimeException ignored) {
                    nameIdentityCache.put(key, new NameIdentityEntry(null, name, now + NAME_IDENTITY_ERROR_TTL_MS));
                }
                return;
            }

            long ttl = (status == 404 || status == 204)
                ? NAME_IDENTITY_MISS_TTL_MS
                : NAME_IDENTITY_ERROR_TTL_MS;
            nameIdentityCache.put(key, new NameIdentityEntry(null, name, now + ttl));
        });
    }

    /**
     * Queues only when the entry is missing or expired; an unexpired hit or miss is left as it is.
     */
    private void ensureProfileLookup(UUID uuid, String realName) {
        if (uuid == null) return;
        CacheEntry entry = cache.get(uuid);
        long now = System.currentTimeMillis();
        if (entry == null || entry.expiresAtMillis() <= now) {
            queueProfileLookup(uuid, realName);
        }
    }

    /**
     * Tries up to three lookup endpoints in turn. A 204, 400, 403 or 404 moves to the next one,
     * and the last endpoint's response is returned whatever its status. Transport failures are not
     * retried, because thenCompose runs only on success. Names reach here after cleanName, so the
     * path holds only letters, digits and underscores.
     */
    private CompletableFuture<HttpResponse<String>> sendNameIdentityLookup(String username, int index) {
        // The two hosts' base addresses are read on each request from these system properties.
        String services = System.getProperty("velreza.minecraftServicesBase", "https://api.minecraftservices.com");
        String mojang = System.getProperty("velreza.mojangApiBase", "https://api.mojang.com");
        List<URI> candidates = List.of(
                URI.create(services + "/minecraft/profile/lookup/name/" + username),
                URI.create(mojang + "/users/profiles/minecraft/" + username),
                URI.create(mojang + "/user/profile/agent/minecraft/name/" + username)
        );

        // The index is clamped, so an index past the end reuses the last endpoint.
        URI uri = candidates.get(Math.min(index, candidates.size() - 1));
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/json")
                .header("User-Agent", "VelreZa/0.8.36")
                .GET()
                .build();

        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenCompose(response -> {
            int status = response.statusCode();
            if ((status == 204 || status == 400 || status == 403 || status == 404)
                    && index + 1 < candidates.size()) {
                return sendNameIdentityLookup(username, index + 1);
            }
            return CompletableFuture.completedFuture(response);
        });
    }

    /**
     * Accepts the hyphenated form or 32 hex digits, which are split 8-4-4-4-12 with hyphens before
     * parsing; anything else yields null.
     */
    private static UUID parseUuid(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.matches("[0-9a-fA-F]{32}")) {
            trimmed = trimmed.substring(0, 8)
                    + "-" + trimmed.substring(8, 12)
                    + "-" + trimmed.substring(12, 16)
                    + "-" + trimmed.substring(16, 20)
                    + "-" + trimmed.substring(20);
        }
        try {
            return UUID.fromString(trimmed);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void scheduleDisplayedTextRefresh() {
        displayedTextRefreshRequested.set(true);
    }

    private void request(UUID uuid, String realNameHint) {
        request(uuid, realNameHint, false, false);
    }

    private void request(UUID uuid, String realNameHint, boolean ownerInitiated) {
        request(uuid, realNameHint, ownerInitiated, false);
    }

    /**
     * Removes any queued copy first, so a direct request also clears the queue entry. The future
     * resolves after the single profile URI is fetched; every outcome other than a valid 200 goes
     * through storeTransientFailure.
     */
    private void request(UUID uuid, String realNameHint, boolean ownerInitiated, boolean implicitMissRequest) {
        if (uuid == null) return;
        queuedProfileLookups.remove(uuid);

        // Only one HTTP request per UUID can be in flight.
        if (!pending.add(uuid)) return;

        long generation = requestGeneration.get();
        List<URI> candidates = playerLookupUris(uuid, ownerInitiated);
        CompletableFuture<HttpResponse<String>> future = sendLookup(candidates, 0);

        future.whenComplete((response, error) -> {
            // A stale callback leaves the pending set alone, because the reset that bumped the
            // generation already cleared it.
            if (requestGeneration.get() != generation) return;

            pending.remove(uuid);
            long now = System.currentTimeMillis();

            if (error != null || response == null) {
                storeTransientFailure(uuid, realNameHint, now, ERROR_TTL_MS, implicitMissRequest);
                return;
            }

            int status = response.statusCode();

            // A 404 means the player has no profile file (any more), so a name kept from an
            // earlier hit is dropped rather than extended.
            if (status == 404) {
                storeTransientFailure(uuid, realNameHint, now, MISS_TTL_MS, false);
                return;
            }

            if (status != 200) {
                storeTransientFailure(uuid, realNameHint, now, ERROR_TTL_MS, implicitMissRequest);
                return;
            }

            try {
                JsonObject payload = JsonParser.parseString(response.body()).getAsJsonObject();
                applySuccessfulProfilePayload(uuid, realNameHint, payload, now, implicitMissRequest);
            } catch (RuntimeException ignored) {
                storeTransientFailure(uuid, realNameHint, now, ERROR_TTL_MS, implicitMissRequest);
            }
        });
    }

    /**
     * Validates schemaVersion and name before parsing the name into a component. The real name
     * stored comes from the caller's hint, not from the payload; with a blank hint, rebuilds skip
     * the entry, but transform(UUID, ...) can still use a non-blank hint passed at render time.
     */
    private void applySuccessfulProfilePayload(UUID uuid, String realNameHint, JsonObject payload, long now,
                                               boolean implicitMissRequest) {
        // Only schema version 2 payloads with a non-blank name are accepted.
        if (payload == null || !payload.has("schemaVersion") || !payload.has("name")) {
            storeTransientFailure(uuid, realNameHint, now, ERROR_TTL_MS, implicitMissRequest);
            return;
        }
        final int schemaVersion;
        final String formatted;
        try {
            schemaVersion = payload.get("schemaVersion").getAsInt();
            formatted = payload.get("name").getAsString();
        } catch (RuntimeException malformed) {
            storeTransientFailure(uuid, realNameHint, now, ERROR_TTL_MS, implicitMissRequest);
            return;
        }
        if (schemaVersion != 2 || formatted == null || formatted.isBlank()) {
            storeTransientFailure(uuid, realNameHint, now, ERROR_TTL_MS, implicitMissRequest);
            return;
        }

        String realName = cleanName(realNameHint);
        // Only a null result is treated as failure; an empty component would still be cached as a
        // hit.
        Component component = MinecraftLegacyNameFormatter.parse(formatted.trim());
        if (component == null) {
            storeTransientFailure(uuid, realNameHint, now, ERROR_TTL_MS, implicitMissRequest);
            return;
        }

        explicitBlankConfirmations.remove(uuid);
        // Hits are stamped fetched now and expiring after HIT_TTL_MS, which is what the staleness
        // checks in the transform paths compare against.
        CacheEntry previous = cache.put(uuid, new CacheEntry(component, realName, now + HIT_TTL_MS, now));
        markRenderReplacementIndexDirty();
        // Chat is re-laid out only when something visible changed: a new hit, a hit replacing a
        // miss, a different component, or a different real name.
        if (previous == null || previous.component() == null
                || !component.equals(previous.component())
                || !realName.equalsIgnoreCase(nonBlank(previous.minecraftName(), realName))) {
            scheduleDisplayedTextRefresh();
        }
    }

    /**
     * Profile files are stored under the SHA-256 of the prefixed compact UUID.
     */
    private List<URI> playerLookupUris(UUID uuid, boolean ownerInitiated) {
        // Example: the UUID's 32 hex digits without hyphens, prefixed and hashed, give a
        // 64-character lower-case hex file name under the names/p directory.
        String hash = sha256Hex(CUSTOM_NAME_HASH_PREFIX + compactUuid(uuid));
        return List.of(
                URI.create(AccountEndpoints.DATA_BASE + "/names/p/" + hash + ".json")
        );
    }

    /**
     * Each byte is masked with 0xFF and printed as two lower-case hex digits, so a SHA-256 digest
     * always gives 64 characters.
     */
    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Same fall-through scheme as the name lookup; with the single URI from playerLookupUris,
     * every response is returned as is.
     */
    private CompletableFuture<HttpResponse<String>> sendLookup(List<URI> candidates, int index) {
        URI uri = candidates.get(Math.min(index, candidates.size() - 1));
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/json")
                .header("User-Agent", "VelreZa/0.8.36")
                .GET()
                .build();

        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenCompose(response -> {
            int status = response.statusCode();
            // 400 and 404 fall through to the next candidate, if any.
            if ((status == 400 || status == 404) && index + 1 < candidates.size()) {
                return sendLookup(candidates, index + 1);
            }
            return CompletableFuture.completedFuture(response);
        });
    }

    /**
     * With implicitMissRequest and a previous hit, the old custom name is kept and its timestamps
     * are renewed, so a failed background refresh never blanks a name. Otherwise a miss is stored
     * that expires after failureTtl.
     */
    private void storeTransientFailure(UUID uuid, String realNameHint, long now, long failureTtl,
                                       boolean implicitMissRequest) {
        explicitBlankConfirmations.remove(uuid);
        CacheEntry previous = cache.get(uuid);
        if (implicitMissRequest && previous != null && previous.component() != null) {
            // Keep the previously resolved name and extend it by the hit TTL.
            String realName = nonBlank(previous.minecraftName(), cleanName(realNameHint));
            cache.put(uuid, new CacheEntry(previous.component(), realName, now + HIT_TTL_MS, now));
            markRenderReplacementIndexDirty();
            return;
        }
        // Otherwise record a miss that expires after the given TTL.
        cache.put(uuid, new CacheEntry(null, cleanName(realNameHint), now + failureTtl, now));
        markRenderReplacementIndexDirty();
    }

    /**
     * Reads the volatile identity snapshot once, so both probes see the same map.
     */
    private UUID cachedIdentityUuidForRealName(String realName) {
        String clean = cleanName(realName);
        if (clean.isBlank()) return null;

        Map<String, UUID> index = cachedIdentityIndex;
        UUID uuid = index.get(clean);
        if (uuid != null) return uuid;
        return index.get(clean.toLowerCase(Locale.ROOT));
    }

    private static boolean hasAnyField(JsonObject json, String... names) {
        if (json == null || names == null) return false;
        for (String name : names) {
            if (json.has(name)) return true;
        }
        return false;
    }

    /**
     * Skips absent, null and blank fields; a value that is not a primitive makes getAsString
     * throw, and the next name is tried.
     */
    private static String firstString(JsonObject json, String... names) {
        if (json == null || names == null) return "";
        for (String name : names) {
            try {
                if (!json.has(name) || json.get(name).isJsonNull()) continue;
                String value = json.get(name).getAsString();
                if (value != null && !value.isBlank()) return value.trim();
            } catch (RuntimeException ignored) {
            }
        }
        return "";
    }

    /**
     * Wraps one pair in the list form; a blank name or null custom component returns the original
     * untouched.
     */
    private static Component replaceKnownName(Component original, String realName, Component custom) {
        if (realName == null || realName.isBlank() || custom == null) return original;
        return replaceKnownNames(original, List.of(new NameReplacement(realName, custom)));
    }

    private static Component replaceKnownNames(Component original, List<NameReplacement> replacements) {
        return replaceKnownNames(original, replacements, true);
    }

    /**
     * Flattens the component into styled runs over one plain string, finds every whole-word match
     * of each real name, and keeps non-overlapping matches, earliest and then longest first.
     * Example: in "Steve, steve_2 and STEVE" with Steve known, positions 0 and 19 match, while
     * "steve_2" fails because '_' breaks the right boundary. Returns the original object when
     * nothing matches; otherwise a new flat component, leaving the original untouched.
     */
    private static Component replaceKnownNames(Component original, List<NameReplacement> replacements,
                                               boolean rewriteHoverText) {
        if (original == null || replacements == null || replacements.isEmpty()) return original;

        List<StyledRun> runs = new ArrayList<>();
        StringBuilder plainBuilder = new StringBuilder();
        // Empty pieces are skipped so that every run covers at least one character, which styleAt
        // relies on.
        for (Component sub : original.toFlatList()) {
            String text = sub.getString();
            if (text.isEmpty()) continue;
            int start = plainBuilder.length();
            plainBuilder.append(text);
            runs.add(new StyledRun(start, plainBuilder.length(), text, sub.getStyle()));
        }

        String plain = plainBuilder.toString();
        if (plain.isEmpty()) return original;

        List<ReplacementMatch> matches = new ArrayList<>();
        for (NameReplacement replacement : replacements) {
            if (replacement == null || replacement.customName() == null
                    || replacement.realName() == null || replacement.realName().isBlank()) continue;
            int from = 0;
            while (from < plain.length()) {
                int idx = nextWholeNameIgnoreCase(plain, replacement.realName(), from);
                if (idx < 0) break;
                int end = idx + replacement.realName().length();
                matches.add(new ReplacementMatch(idx, end, replacement.customName()));
                from = end;
            }
        }
        if (matches.isEmpty()) return original;

        matches.sort(Comparator.comparingInt(ReplacementMatch::start)
                .thenComparingInt(match -> -(match.end() - match.start())));
        List<ReplacementMatch> selected = new ArrayList<>();
        int occupiedUntil = -1;
        for (ReplacementMatch match : matches) {
            if (match.start() < occupiedUntil) continue;
            selected.add(match);
            occupiedUntil = match.end();
        }

        MutableComponent out = Component.empty();
        int cursor = 0;
        for (ReplacementMatch match : selected) {
            appendOriginalRange(out, runs, cursor, match.start(), replacements, rewriteHoverText);
            // The style of the match's first character supplies the click, hover and insertion
            // carried onto the custom name.
            Style interactionStyle = styleAt(runs, match.start());
            appendCustomName(out, match.customName(), interactionStyle, replacements, rewriteHoverText);
            cursor = match.end();
        }
        appendOriginalRange(out, runs, cursor, plain.length(), replacements, rewriteHoverText);
        return out;
    }

    /**
     * Copies the plain range [start, end) by slicing each overlapping run. Example: runs "Hi "
     * [0,3) and "Steve" [3,8) with range [0,3) copy only "Hi " with its style.
     */
    private static void appendOriginalRange(MutableComponent out, List<StyledRun> runs, int start, int end,
                                            List<NameReplacement> replacements, boolean rewriteHoverText) {
        if (start >= end) return;
        for (StyledRun run : runs) {
            int overlapStart = Math.max(start, run.start());
            int overlapEnd = Math.min(end, run.end());
            if (overlapStart >= overlapEnd) continue;
            int localStart = overlapStart - run.start();
            int localEnd = overlapEnd - run.start();
            out.append(Component.literal(run.text().substring(localStart, localEnd))
                    .setStyle(rewriteHoverText ? rewriteHoverReferences(run.style(), replacements) : run.style()));
        }
    }

    /**
     * Custom pieces keep their own colors and formatting but take the click, hover and insertion
     * of the replaced text, so clicking a renamed player still works.
     */
    private static void appendCustomName(MutableComponent out, Component custom, Style interactionStyle,
                                         List<NameReplacement> replacements, boolean rewriteHoverText) {
        if (rewriteHoverText) interactionStyle = rewriteHoverReferences(interactionStyle, replacements);

        for (Component customSub : custom.toFlatList()) {
            if (customSub.getString().isEmpty()) continue;
            Style style = customSub.getStyle();
            if (interactionStyle != null) {
                if (interactionStyle.getClickEvent() != null) style = style.withClickEvent(interactionStyle.getClickEvent());
                if (interactionStyle.getHoverEvent() != null) style = style.withHoverEvent(interactionStyle.getHoverEvent());
                if (interactionStyle.getInsertion() != null) style = style.withInsertion(interactionStyle.getInsertion());
            }
            out.append(Component.literal(customSub.getString()).setStyle(style));
        }
    }

    /**
     * Rewrites names inside show-text hovers with hover rewriting off, so nested hovers are not
     * descended into; other hover kinds are returned unchanged.
     */
    private static Style rewriteHoverReferences(Style style, List<NameReplacement> replacements) {
        if (style == null) return Style.EMPTY;
        HoverEvent hoverEvent = style.getHoverEvent();
        if (!(hoverEvent instanceof HoverEvent.ShowText showText) || showText.value() == null) return style;

        Component rewritten = replaceKnownNames(showText.value(), replacements, false);
        if (rewritten == showText.value() || rewritten.equals(showText.value())) return style;
        return style.withHoverEvent(new HoverEvent.ShowText(rewritten));
    }

    /**
     * Falls back to an empty style for an index outside every run.
     */
    private static Style styleAt(List<StyledRun> runs, int plainIndex) {
        for (StyledRun run : runs) {
            if (plainIndex >= run.start() && plainIndex < run.end()) return run.style();
        }
        return Style.EMPTY;
    }

    private static boolean containsWholeNameIgnoreCase(String haystack, String needle) {
        return nextWholeNameIgnoreCase(haystack, needle, 0) >= 0;
    }

    /**
     * Case-insensitive search that needs a non-name character or a string edge on both sides:
     * "xSteve" and "Steve_" are rejected, "(Steve)" matches. A needle longer than the haystack
     * makes lastStart negative, and the result is -1.
     */
    private static int nextWholeNameIgnoreCase(String haystack, String needle, int startIndex) {
        if (haystack == null || needle == null || needle.isBlank()) return -1;

        int lastStart = haystack.length() - needle.length();
        for (int idx = Math.max(0, startIndex); idx <= lastStart; idx++) {
            if (!haystack.regionMatches(true, idx, needle, 0, needle.length())) continue;

            boolean leftBoundary = idx == 0 || !isMinecraftNameChar(haystack.charAt(idx - 1));
            int afterIdx = idx + needle.length();
            boolean rightBoundary = afterIdx >= haystack.length() || !isMinecraftNameChar(haystack.charAt(afterIdx));
            if (leftBoundary && rightBoundary) return idx;
        }
        return -1;
    }

    /**
     * ASCII letters, digits and underscore only; accented letters act as separators.
     */
    private static boolean isMinecraftNameChar(char c) {
        return c == '_' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /**
     * Trims, then accepts only 1 to 16 name characters: " Steve " becomes "Steve", while "Ste ve"
     * or a 17-character name becomes "".
     */
    private static String cleanName(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        return trimmed.matches("[A-Za-z0-9_]{1,16}") ? trimmed : "";
    }

    private static String nonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a;
        return b == null ? "" : b;
    }

    /**
     * A null component marks a miss; fetchedAtMillis drives the age check and expiresAtMillis the
     * TTL check.
     */
    private record CacheEntry(Component component, String minecraftName, long expiresAtMillis, long fetchedAtMillis) {}
    private record NameIdentityEntry(UUID uuid, String canonicalName, long expiresAtMillis) {}
    private record NameReplacement(String realName, Component customName) {}
    /**
     * start is inclusive and end exclusive, both offsets into the flattened plain string.
     */
    private record ReplacementMatch(int start, int end, Component customName) {}
    /**
     * Offsets into the flattened plain string, with the text and style of one flattened piece.
     */
    private record StyledRun(int start, int end, String text, Style style) {}
}
