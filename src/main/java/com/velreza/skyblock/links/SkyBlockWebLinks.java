/*
 * Builds web addresses for a wiki, an auction item page and a bazaar item page, and opens them in
 * the system browser through the platform helper. Item ids are trimmed, upper-cased and
 * percent-encoded as one path segment, and search text is percent-encoded with spaces as %20.
 * Blank search text opens the wiki home page instead, and a blank item id opens nothing.
 */
package com.velreza.skyblock.links;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.util.Util;

public final class SkyBlockWebLinks {
    public static final String WIKI_HOME = "https://hypixelskyblock.minecraft.wiki/";
    private static final String WIKI_SEARCH = "https://hypixelskyblock.minecraft.wiki/w/Special:Search?search=";
    private static final String COFL_ITEM = "https://sky.coflnet.com/item/";
    private static final String FINANCE_ITEM = "https://skyblock.finance/items/";

    private SkyBlockWebLinks() {
    }

    public static void openWikiHome() {
        open(WIKI_HOME);
    }

    public static void openWikiSearch(String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim();
        if (query.isBlank()) {
            openWikiHome();
            return;
        }
        open(WIKI_SEARCH + query(query));
    }

    public static void openAuctionItem(String rawItemId) {
        String id = normalizeItemId(rawItemId);
        if (!id.isBlank()) {
            open(COFL_ITEM + pathSegment(id));
        }
    }

    public static void openBazaarItem(String rawItemId) {
        String id = normalizeItemId(rawItemId);
        if (!id.isBlank()) {
            open(FINANCE_ITEM + pathSegment(id));
        }
    }

    /**
     * Turns an id such as ASPECT_OF_THE_END into the query ASPECT OF THE END; the trimmed fallback
     * name is used only when the id is blank, and a null fallback gives an empty string.
     */
    public static String wikiQueryFromItemId(String rawItemId, String fallbackName) {
        String id = normalizeItemId(rawItemId);
        if (!id.isBlank()) {
            return id.replace('_', ' ');
        }
        return fallbackName == null ? "" : fallbackName.trim();
    }

    private static String normalizeItemId(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static String pathSegment(String value) {
        // URLEncoder writes a space as +, which would stay a literal plus in a path, so each +
        // becomes %20; a real plus in the input was already encoded as %2B.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String query(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void open(String url) {
        // A runtime exception from URI.create or from the platform call is logged to standard
        // error and swallowed, so callers never see it.
        try {
            Util.getPlatform().openUri(URI.create(url));
        } catch (RuntimeException exception) {
            System.err.println("[VelreZa] Failed to open URL: " + url);
            exception.printStackTrace(System.err);
        }
    }
}
