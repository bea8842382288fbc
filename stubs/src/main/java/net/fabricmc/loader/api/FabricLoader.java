// Stand-in for Fabric Loader's FabricLoader: reads fabric.mod.json files from the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The mods are the {@code fabric.mod.json} files on the class path, in class path order (the
 * first of two with the same id wins). Entrypoint classes are loaded through the loader that
 * loaded this class, so mixins apply to them as to the rest of the host.
 */
public final class FabricLoader {
    /** The system property naming the config folder; default {@code config} in the working folder. */
    public static final String CONFIG_DIR_PROPERTY = "fabric.configDir";

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, JsonObject> entrypointsByMod = new LinkedHashMap<>();
    private final Map<String, Object> instances = new HashMap<>();
    private boolean scanned;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The folder named by the {@code fabric.configDir} system property (read on each call),
     * default {@code config} under the working folder; created when missing.
     */
    public Path getConfigDir() {
        Path dir = Path.of(System.getProperty(CONFIG_DIR_PROPERTY, "config")).toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not create config folder " + dir, exception);
        }
        return dir;
    }

    /** The mod whose fabric.mod.json has this id. */
    public synchronized Optional<ModContainer> getModContainer(String id) {
        scan();
        return Optional.ofNullable(mods.get(id));
    }

    /**
     * An instance of each class named under {@code entrypoints.<key>} of every mod, in mod order
     * then listed order. An entry is a class name or an object with a {@code value}; the class is
     * made with its no-argument constructor once, and the same instance is returned for every key
     * naming it. Throws IllegalStateException when a class cannot be made or is not a type.
     */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        scan();
        List<T> result = new ArrayList<>();
        for (Map.Entry<String, JsonObject> mod : entrypointsByMod.entrySet()) {
            JsonElement entries = mod.getValue().get(key);
            if (entries == null || !entries.isJsonArray()) {
                continue;
            }
            for (JsonElement entry : entries.getAsJsonArray()) {
                // Only a class name is read. Fabric Loader also accepts class::field,
                // class::method and an adapter field, which this stub ignores.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                Object instance = instances.get(className);
                if (instance == null) {
                    // Not computeIfAbsent: a constructor may itself ask for entrypoints.
                    instance = instantiate(className);
                    instances.put(className, instance);
                }
                if (!type.isInstance(instance)) {
                    throw new IllegalStateException("Entrypoint " + className + " of mod " + mod.getKey()
                            + " is not a " + type.getName());
                }
                result.add(type.cast(instance));
            }
        }
        return Collections.unmodifiableList(result);
    }

    private Object instantiate(String className) {
        try {
            ClassLoader loader = FabricLoader.class.getClassLoader();
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Fabric Loader throws EntrypointException when an entrypoint cannot be created; this
            // stub throws IllegalStateException instead.
            throw new IllegalStateException("Could not create entrypoint " + className, exception);
        }
    }

    private void scan() {
        if (scanned) {
            return;
        }
        try {
            ClassLoader loader = FabricLoader.class.getClassLoader();
            Enumeration<URL> files = loader.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                JsonObject json;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                String id = json.get("id").getAsString();
                if (mods.containsKey(id)) {
                    continue;
                }
                mods.put(id, new ModContainer(id, rootOf(url)));
                JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                entrypointsByMod.put(id, entrypoints);
            }
            scanned = true;
        } catch (IOException | URISyntaxException exception) {
            mods.clear();
            entrypointsByMod.clear();
            throw new IllegalStateException("Could not read fabric.mod.json from the class path", exception);
        }
    }

    /** The folder holding the file, or the root of the jar holding it. */
    private static Path rootOf(URL modJson) throws IOException, URISyntaxException {
        if ("jar".equals(modJson.getProtocol())) {
            URL jar = ((JarURLConnection) modJson.openConnection()).getJarFileURL();
            return FileSystems.newFileSystem(Path.of(jar.toURI())).getPath("/");
        }
        return Path.of(modJson.toURI()).getParent();
    }
}
