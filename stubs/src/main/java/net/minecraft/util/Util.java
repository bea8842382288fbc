// Stand-in for Minecraft's Util: just what the mod and the host call, no game logic.
package net.minecraft.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Platform helpers; opening a link opens no browser here, it is recorded. */
public final class Util {
    private static final OS PLATFORM = new OS();
    private Util() {}
    public static OS getPlatform() { return PLATFORM; }

    /** The platform. */
    public static final class OS {
        /** Links opened, in order: the host's record (the start command prints them). */
        public final List<URI> openedLinks = java.util.Collections.synchronizedList(new ArrayList<>());
        public void openUri(URI uri) { openedLinks.add(uri); }
    }
}
