// Stand-in for Fabric Loader's ModContainer: a mod found on the class path, by its fabric.mod.json.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** One mod: its id and the folder or jar root its fabric.mod.json sits in. */
public final class ModContainer {
    private final String id;
    private final Path root;

    ModContainer(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    /**
     * The file or folder at this path (a leading slash is ignored) inside the mod's root, or
     * empty when it does not exist.
     */
    public Optional<Path> findPath(String file) {
        String relative = file.startsWith("/") ? file.substring(1) : file;
        Path path = root.resolve(relative.replace("/", root.getFileSystem().getSeparator()));
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }

    @Override
    public String toString() {
        return id + " @ " + root.toUri();
    }
}
