/*
 * Turns raw entity labels into comparison text by stripping formatting codes, level tags, health
 * readouts and star markers, then trimming symbols at the edges and collapsing whitespace. key
 * lower-cases that text and is the form the resolver matches needles against.
 * containsConfiguredName compares two such keys, and hasStar inspects raw text.
 */
package com.velreza.skyblock.entities;

import java.util.Locale;
import java.util.regex.Pattern;

/** Normalizes server-dependent Skyblock entity labels into canonical names. */
public final class EntityNameNormalizer {
    /**
     * A section sign followed by one legacy color or format code character.
     */
    private static final Pattern LEGACY = Pattern.compile("§[0-9A-FK-ORX]", Pattern.CASE_INSENSITIVE);
    private static final Pattern LEVEL = Pattern.compile("(?i)\\b(?:lv|lvl|level)\\s*\\d+\\b");
    /**
     * Requires a trailing heart or "hp", with an optional leading heart and "/max" part;
     * "842k/842k❤" and "1,200 hp" both match.
     */
    private static final Pattern HEALTH = Pattern.compile("(?i)(?:[❤♥]\\s*)?[0-9][0-9,.]*(?:\\.[0-9]+)?\\s*[kmbtq]?(?:\\s*/\\s*[0-9][0-9,.]*(?:\\.[0-9]+)?\\s*[kmbtq]?)?\\s*(?:[❤♥]|hp\\b)");
    private static final Pattern STARS = Pattern.compile("[✯✪★☆✦✧]+");
    private static final Pattern EDGE_SYMBOLS = Pattern.compile("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$");
    private static final Pattern WS = Pattern.compile("\\s+");

    private EntityNameNormalizer() {
    }

    /** Removes color codes, levels, health, star markers and edge symbols, collapsing whitespace. */
    public static String normalize(String input) {
        if (input == null || input.isBlank()) return "";
        String value = LEGACY.matcher(input).replaceAll("");
        // Levels, health and stars become spaces so that neighbouring words do not fuse. For
        // example, "§c[Lv 119] Zombie 842k/842k❤" becomes "[Lv 119] Zombie 842k/842k❤", then "[ ]
        // Zombie 842k/842k❤", then "[ ] Zombie  ", and the edge strip leaves "Zombie".
        value = LEVEL.matcher(value).replaceAll(" ");
        value = HEALTH.matcher(value).replaceAll(" ");
        value = STARS.matcher(value).replaceAll(" ");
        value = EDGE_SYMBOLS.matcher(value).replaceAll("");
        return WS.matcher(value).replaceAll(" ").trim();
    }

    /** Lower-case comparison key for a normalized Skyblock label. */
    public static String key(String input) {
        return normalize(input).toLowerCase(Locale.ROOT).replace('’', '\'');
    }

    /** Word-boundary containment, using the already-normalized comparison key above. */
    public static boolean containsConfiguredName(String observedKey, String configuredKey) {
        if (observedKey == null || configuredKey == null || configuredKey.isBlank()) return false;
        // Each occurrence is tested, and from moves by one so overlapping matches are tried too.
        // With "kingfisher" and "king" the right side fails on 'f', the next indexOf gives -1, and
        // the result is false; with "ghoul king" the result is true.
        for (int from = 0; from <= observedKey.length() - configuredKey.length(); ) {
            int index = observedKey.indexOf(configuredKey, from);
            if (index < 0) return false;
            int end = index + configuredKey.length();
            boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(observedKey.charAt(index - 1));
            boolean rightBoundary = end == observedKey.length() || !Character.isLetterOrDigit(observedKey.charAt(end));
            if (leftBoundary && rightBoundary) return true;
            from = index + 1;
        }
        return false;
    }

    /** True when the input contains one of the star tier markers. */
    public static boolean hasStar(String input) {
        // Tests raw text for any of six fixed characters; call it before normalize, which strips
        // STARS characters.
        return input != null && (input.indexOf('\u272f') >= 0 || input.indexOf('\u272a') >= 0
                || input.indexOf('\u2605') >= 0 || input.indexOf('\u2606') >= 0
                || input.indexOf('\u2726') >= 0 || input.indexOf('\u2727') >= 0);
    }
}
