package com.velreza.account;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Base addresses of the custom-name service. Each is read once from a system property, so a run
 * can point the mod at another server; without the property the default address is used. A
 * trailing slash in a property value is dropped, so the bases never end with one.
 */
public final class AccountEndpoints {
    /**
     * Default base of the custom-name profile files. The real address is not known here, so this
     * is a placeholder on the reserved {@code .invalid} domain; set {@link #DATA_BASE_PROPERTY}
     * to use a real server.
     */
    public static final String DEFAULT_DATA_BASE = "https://velreza.invalid";
    /**
     * Default base of the account link page. The real address is not known here, so this is a
     * placeholder on the reserved {@code .invalid} domain; set {@link #LINK_BASE_PROPERTY} to use
     * a real server.
     */
    public static final String DEFAULT_LINK_BASE = "https://velreza.invalid";

    public static final String DATA_BASE_PROPERTY = "velreza.dataBase";
    public static final String LINK_BASE_PROPERTY = "velreza.linkBase";

    /**
     * Base of the custom-name profile files, without a trailing slash; a profile is fetched from
     * {@code DATA_BASE + "/names/p/<sha256>.json"}.
     */
    public static final String DATA_BASE = setting(DATA_BASE_PROPERTY, DEFAULT_DATA_BASE);
    /**
     * Base of the account link page, without a trailing slash.
     */
    public static final String LINK_BASE = setting(LINK_BASE_PROPERTY, DEFAULT_LINK_BASE);

    private AccountEndpoints() {
    }

    /**
     * The account link page for one player:
     * {@code LINK_BASE + "/link?uuid=<dashed id>&name=<name>"}, both values URL-encoded. A null
     * name is sent as an empty one.
     */
    public static URI accountLinkUri(UUID profileId, String playerName) {
        return URI.create(LINK_BASE + "/link?uuid=" + encode(String.valueOf(profileId))
                + "&name=" + encode(playerName == null ? "" : playerName));
    }

    private static String encode(String value) {
        // URLEncoder writes spaces as "+", which is form encoding; "%20" is valid anywhere in a URL.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A blank or missing property gives the default.
     */
    private static String setting(String property, String defaultValue) {
        String value = System.getProperty(property);
        String base = value == null || value.isBlank() ? defaultValue : value.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }
}
