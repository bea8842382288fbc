package com.velreza.account;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Base addresses of the custom-name service. Each is read once from a system property, so a run
 * can point the mod at another server; without the property the default address is used.
 */
public final class AccountEndpoints {
    /**
     * Default base of the custom-name profile files. The real address is not known here, so this
     * is a placeholder on the reserved {@code .invalid} domain; set {@link #DATA_BASE_PROPERTY}
     * to use a real server.
     */
    private static final String DEFAULT_DATA_BASE = "https://velreza.invalid";
    /**
     * Default base of the account link page. The real address is not known here, so this is a
     * placeholder on the reserved {@code .invalid} domain; set {@link #LINK_BASE_PROPERTY} to use
     * a real server.
     */
    private static final String DEFAULT_LINK_BASE = "https://velreza.invalid";

    /**
     * Both properties are read only when this class is first initialised; setting them later in
     * the run changes nothing.
     */
    public static final String DATA_BASE_PROPERTY = "velreza.dataBase";
    private static final String LINK_BASE_PROPERTY = "velreza.linkBase";

    /**
     * Base of the custom-name profile files; a profile is fetched from
     * {@code DATA_BASE + "/names/p/<sha256>.json"}.
     */
    public static final String DATA_BASE = System.getProperty(DATA_BASE_PROPERTY, DEFAULT_DATA_BASE);
    /**
     * Base of the account link page.
     */
    private static final String LINK_BASE = System.getProperty(LINK_BASE_PROPERTY, DEFAULT_LINK_BASE);

    private AccountEndpoints() {
    }

    /**
     * The account link page for one player:
     * {@code LINK_BASE + "/link?uuid=<dashed id>&name=<name>"}, both values URL-encoded.
     */
    public static URI accountLinkUri(UUID profileId, String playerName) {
        // The id is written in its dashed form. The name must not be null; callers pass "" for a
        // missing name.
        return URI.create(LINK_BASE + "/link?uuid=" + encode(String.valueOf(profileId))
                + "&name=" + encode(playerName));
    }

    /**
     * A literal "+" in the value is encoded as "%2B" before the replace, so only real spaces turn
     * into "%20". For example, "a b+c" becomes "a%20b%2Bc".
     */
    private static String encode(String value) {
        // URLEncoder writes spaces as "+", which is form encoding; "%20" is valid anywhere in a URL.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
