/*
 * Normalizes text: plain strips Minecraft § formatting codes, collapses whitespace and trims,
 * giving "" for null; key also lowercases and straightens curly apostrophes; firstInteger drops
 * commas, so "1,234" reads as 1234, and returns the fallback when no digits are found or the value
 * overflows int.
 */
package com.velreza.skyblock.parsing;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HypixelTextParser {
    private static final Pattern LEGACY = Pattern.compile("§[0-9A-FK-ORX]", Pattern.CASE_INSENSITIVE);
    private static final Pattern WS = Pattern.compile("\\s+");

    private HypixelTextParser() {
    }

    public static String plain(String s) {
        if (s == null) return "";
        String p = LEGACY.matcher(s).replaceAll("");
        return WS.matcher(p).replaceAll(" ").trim();
    }

    public static String key(String s) {
        return plain(s).toLowerCase(Locale.ROOT).replace('’', '\'');
    }

    public static int firstInteger(String s, int fallback) {
        String p = plain(s).replace(",", "");
        Matcher m = Pattern.compile("-?\\d+").matcher(p);
        if (!m.find()) return fallback;
        try {
            return Integer.parseInt(m.group());
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
