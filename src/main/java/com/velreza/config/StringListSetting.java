/*
 * Holds an ordered list of distinct text entries, compared case-insensitively after trimming and
 * collapsing whitespace, and stored as a JSON array. Every change builds a new immutable copy, so
 * a list already returned by get never changes afterwards. An optional capture action pairs a
 * label with a supplier whose cleaned text callers can fetch through capture.
 */
package com.velreza.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

public final class StringListSetting implements Setting<List<String>> {
    private final String key, label;
    /**
     * Normalized default list; value starts as a copy of it.
     */
    private final List<String> fallback;
    private final String captureLabel;
    private final Supplier<String> captureSupplier;
    private List<String> value;
    public StringListSetting(String key, String label, List<String> fallback) {
        this(key, label, fallback, "", null);
    }

    public StringListSetting(String key, String label, List<String> fallback,
                             String captureLabel, Supplier<String> captureSupplier) {
        this.key = key; this.label = label; this.fallback = normalize(fallback); this.value = List.copyOf(this.fallback);
        // A null label becomes empty, which makes hasCaptureAction false.
        this.captureLabel = captureLabel == null ? "" : captureLabel.trim();
        this.captureSupplier = captureSupplier;
    }
    @Override public String key() { return key; } @Override public String label() { return label; }
    /**
     * set normalizes its input, so for case-only duplicates the first spelling is kept; for
     * example [" Foo ", "foo", ""] becomes ["Foo"].
     */
    @Override public List<String> get() { return value; } @Override public void set(List<String> value) { this.value = normalize(value); }
    public boolean add(String entry) {
        String cleaned = clean(entry);
        // Rejects blank input and case-insensitive duplicates; for example, with ["Foo"] stored,
        // adding "FOO" returns false.
        if (cleaned.isBlank() || containsIgnoreCase(cleaned)) return false;
        List<String> copy = new ArrayList<>(value);
        copy.add(cleaned);
        value = List.copyOf(copy);
        return true;
    }
    public boolean remove(String entry) {
        String cleaned = clean(entry);
        List<String> copy = new ArrayList<>(value);
        // Removes every entry that matches when case is ignored, and replaces the list only if
        // something was removed.
        boolean changed = copy.removeIf(existing -> existing.equalsIgnoreCase(cleaned));
        if (changed) value = List.copyOf(copy);
        return changed;
    }
    public boolean containsIgnoreCase(String entry) {
        String cleaned = clean(entry);
        for (String existing : value) if (existing.equalsIgnoreCase(cleaned)) return true;
        return false;
    }

    /**
     * True when both a capture supplier and a non-blank capture label are set.
     */
    public boolean hasCaptureAction() { return captureSupplier != null && !captureLabel.isBlank(); }
    public String captureLabel() { return captureLabel; }

    /** Returns the cleaned capture result, or an empty string if there is no supplier or it fails. */
    public String capture() {
        if (captureSupplier == null) return "";
        // Any exception from the supplier is turned into an empty string.
        try { return clean(captureSupplier.get()); } catch (Exception ignored) { return ""; }
    }
    @Override public JsonElement toJson() { JsonArray array = new JsonArray(); for (String entry : value) array.add(entry); return array; }
    @Override public void fromJson(JsonElement json) {
        // JSON null keeps the current list, while an empty array clears it.
        if (json == null || json.isJsonNull()) return;
        if (json.isJsonArray()) {
            List<String> read = new ArrayList<>();
            // Nested arrays, objects and nulls are skipped; number and boolean primitives are kept
            // as their text.
            for (JsonElement element : json.getAsJsonArray()) if (element != null && element.isJsonPrimitive()) read.add(element.getAsString());
            set(read); return;
        }
        if (json.isJsonPrimitive()) {
            String legacy = json.getAsString();
            // A comma-separated string is split with the spaces around commas dropped; for
            // example, "a , b,,c" gives a, b, an empty piece and c, and normalize drops the empty
            // piece.
            if (!legacy.isBlank()) set(List.of(legacy.split("\\s*,\\s*")));
        }
    }
    private static List<String> normalize(List<String> input) {
        if (input == null || input.isEmpty()) return List.of();
        Map<String, String> unique = new LinkedHashMap<>();
        for (String raw : input) {
            String cleaned = clean(raw);
            if (cleaned.isBlank()) continue;
            // The first spelling of each lower-cased key wins, and insertion order is kept.
            unique.putIfAbsent(cleaned.toLowerCase(Locale.ROOT), cleaned);
        }
        return List.copyOf(unique.values());
    }
    /**
     * Null becomes empty, and inner runs of whitespace collapse to a single space.
     */
    private static String clean(String value) { return value == null ? "" : value.trim().replaceAll("\\s+", " "); }
}
