// Stand-in for Fabric Loader's ClientModInitializer.
package net.fabricmc.api;

/** A "client" entrypoint; the host calls it once at start, before the first tick. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
