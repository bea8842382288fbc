/*
 * Shows a randomly chosen image next to the vanilla player inventory. Each time an inventory
 * screen initializes, the module makes sure the config image directory exists and copies in any
 * bundled images that are missing. It then shuffles the supported files and takes the first one it
 * can load. A texture is reused while the file's size and modification time match its cache entry;
 * otherwise a new dynamic texture is registered. The choice is remembered per screen object, and a
 * per-screen render hook scales it into the free space left of the centered inventory panel.
 */
package com.velreza.modules.misc;

import com.velreza.config.DoubleSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * When the vanilla player inventory opens, {@link #onScreenInitialized} picks a random image from the
 * image directory and registers {@code ScreenEvents.afterExtract}, which draws it to the left of the
 * inventory using {@link GuiGraphicsExtractor#blit} with {@link RenderPipelines#GUI_TEXTURED}.
 */
public final class InventoryRandomImageModule extends ArowosModule {

    /**
     * The vanilla panel's size; render assumes the panel is centered on screen and derives its
     * left and top edges from these.
     */
    private static final int VANILLA_INVENTORY_WIDTH = 176;
    private static final int VANILLA_INVENTORY_HEIGHT = 166;
    /**
     * Space kept between the image and the screen edge, and between the image and the inventory
     * panel, in scaled GUI pixels.
     */
    private static final int EDGE_MARGIN = 8;
    private static final int INVENTORY_GAP = 10;
    private static final String BUNDLED_IMAGE_DIRECTORY =
            "assets/velreza/default_inventory_images";
    /**
     * Passed to the normalizer as the side limit for the square texture it builds.
     */
    private static final int MAX_GPU_TEXTURE_SIDE = 1024;

    /**
     * Upper bound for the drawn width; render floors it and also limits it to the space left of
     * the inventory.
     */
    public final DoubleSetting maxWidth = setting(
            new DoubleSetting("max_width", "Maximum image width", 180, 48, 420, 4));
    /**
     * Upper bound for the drawn height; render also limits it to the screen height minus both edge
     * margins.
     */
    public final DoubleSetting maxHeight = setting(
            new DoubleSetting("max_height", "Maximum image height", 166, 48, 420, 4));

    /**
     * Resolved in the field initializer, so it is set before the constructor body calls
     * prepareImageDirectory.
     */
    private final Path imageDirectory = FabricLoader.getInstance().getConfigDir()
            .resolve("velreza")
            .resolve("images");
    /**
     * Keyed by file path and stores the stamp each texture was built from; entries are only
     * replaced, by put in selectRandomImage.
     */
    private final Map<Path, CachedImage> textureCache = new HashMap<>();
    /**
     * Weak keys let an entry go once its screen is unreachable; initializing the same screen
     * object again keeps the image it already picked.
     */
    private final Map<Screen, LoadedImage> screenSelections = new WeakHashMap<>();

    public InventoryRandomImageModule() {
        super(new ModuleMetadata(
                "inventory_random_image",
                "Inventory Random Image",
                "Show a random image from config/velreza/images on the left whenever you open your player inventory.",
                ModuleCategory.MISC,
                false,
                List.of("inventory", "image", "picture", "random", "png", "jpg", "meme")
        ));
        restoreEnabled(true);
        // Runs at construction so the directory and bundled images exist before the first
        // inventory opens.
        prepareImageDirectory();
    }

    @Override
    public void onEnable() {
        // Runs again on enable, recreating the directory and any bundled images removed since
        // construction.
        prepareImageDirectory();
    }

    public void onScreenInitialized(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
        if (!enabled() || !(screen instanceof InventoryScreen)) {
            return;
        }
        // Runs on every inventory open, so a bundled image the user deleted is copied back the
        // next time.
        prepareImageDirectory();
        LoadedImage selected = screenSelections.computeIfAbsent(
                screen,
                ignored -> selectRandomImage(client)
        );
        // Null means there were no candidates or none of them loaded; no image is drawn for this
        // screen.
        if (selected == null) {
            screenSelections.remove(screen);
            return;
        }
        // Captures the scaled size at initialization; render uses these stored values, not the
        // live window size.
        InventorySession session = new InventorySession(selected, scaledWidth, scaledHeight);
        ScreenEvents.afterExtract(screen).register((openedScreen, graphics, mouseX, mouseY, tickProgress) -> {
            // Checked on every frame, so disabling the module hides the image on an open screen
            // without unregistering the listener.
            if (!enabled()) {
                return;
            }
            render(graphics, session);
        });
    }

    public Path imageDirectory() {
        return imageDirectory;
    }

    private void prepareImageDirectory() {
        // The directory must exist first, or the copies into it would fail.
        ensureImageDirectory();
        installBundledImages();
    }

    private void ensureImageDirectory() {
        try {
            Files.createDirectories(imageDirectory);
        } catch (IOException exception) {
            System.err.println("[VelreZa] Could not create inventory image directory: " + imageDirectory);
            exception.printStackTrace(System.err);
        }
    }

    private void installBundledImages() {
        try {
            // Without the module's own container there is no bundled folder, so nothing is copied.
            Optional<ModContainer> container = FabricLoader.getInstance().getModContainer("velreza");
            if (container.isEmpty()) {
                return;
            }
            Optional<Path> bundledDirectory = container.get().findPath(BUNDLED_IMAGE_DIRECTORY);
            if (bundledDirectory.isEmpty() || !Files.isDirectory(bundledDirectory.get())) {
                return;
            }
            // The listing is not recursive, and try-with-resources closes the directory stream.
            try (Stream<Path> stream = Files.list(bundledDirectory.get())) {
                stream.filter(Files::isRegularFile)
                        .filter(this::isSupportedExtension)
                        .forEach(source -> copyBundledImageIfMissing(
                                source,
                                imageDirectory.resolve(source.getFileName().toString())
                        ));
            }
        } catch (Exception exception) {
            // Any failure here is only logged; the directory created earlier stays in place.
            System.err.println("[VelreZa] Could not preload bundled inventory images.");
            exception.printStackTrace(System.err);
        }
    }

    private void copyBundledImageIfMissing(Path source, Path destination) {
        // Existing files are never overwritten, so user edits to a bundled image survive. A file
        // that appears between this check and the copy makes Files.copy throw
        // FileAlreadyExistsException, which is logged below.
        if (Files.exists(destination)) {
            return;
        }
        try {
            Files.copy(source, destination);
        } catch (IOException exception) {
            System.err.println("[VelreZa] Could not preload inventory image: " + source.getFileName());
        }
    }

    private LoadedImage selectRandomImage(Minecraft client) {
        List<Path> candidates = listImageFiles();
        if (candidates.isEmpty()) {
            return null;
        }
        // Shuffling and then taking the first file that loads gives each loadable file the same
        // chance, while broken files are skipped.
        Collections.shuffle(candidates, ThreadLocalRandom.current());
        for (Path path : candidates) {
            FileStamp stamp = fileStamp(path);
            // A missing stamp means the file could not be sized or dated, for example because it
            // was deleted after listing.
            if (stamp == null) {
                continue;
            }
            CachedImage cached = textureCache.get(path);
            // A change in either size or modification time forces a reload.
            if (cached != null && cached.stamp().equals(stamp)) {
                return cached.image();
            }
            LoadedImage loaded = loadTexture(client, path, stamp);
            if (loaded != null) {
                // The texture of the file's earlier version is released once the new one replaces it.
                CachedImage previous = textureCache.put(path, new CachedImage(stamp, loaded));
                // The ids are compared because textureIdFor can return the same id for the new
                // stamp; releasing in that case would drop the texture that was just registered.
                if (previous != null && !previous.image().textureId().equals(loaded.textureId())) {
                    client.getTextureManager().release(previous.image().textureId());
                }
                return loaded;
            }
        }
        return null;
    }

    private FileStamp fileStamp(Path path) {
        try {
            return new FileStamp(Files.size(path), Files.getLastModifiedTime(path).toMillis());
        } catch (IOException exception) {
            return null;
        }
    }

    private List<Path> listImageFiles() {
        List<Path> files = new ArrayList<>();
        // A missing directory yields an empty list, so selectRandomImage returns null.
        if (!Files.isDirectory(imageDirectory)) {
            return files;
        }
        try (Stream<Path> stream = Files.list(imageDirectory)) {
            stream.filter(Files::isRegularFile)
                    .filter(this::isSupportedExtension)
                    .forEach(files::add);
        } catch (IOException exception) {
            System.err.println("[VelreZa] Could not scan inventory image directory: " + imageDirectory);
        }
        return files;
    }

    private boolean isSupportedExtension(Path path) {
        // Lowercasing with Locale.ROOT makes "PHOTO.JPG" match under any default locale. Only the
        // name is checked; a file that fails to decode is rejected later, in loadTexture.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".png")
                || name.endsWith(".jpg")
                || name.endsWith(".jpeg")
                || name.endsWith(".bmp")
                || name.endsWith(".gif")
                || name.endsWith(".tga");
    }

    private LoadedImage loadTexture(Minecraft client, Path path, FileStamp stamp) {
        // Declared outside the try so the catch block can close it if a later step throws.
        NativeImage nativeImage = null;
        try {
            // Normalize through BufferedImage first. Normalized images are copied into a square
            // atlas texture and re-encoded as PNG before being handed to NativeImage.
            InventoryImageNormalizer.NormalizedImage normalized =
                    InventoryImageNormalizer.load(path, MAX_GPU_TEXTURE_SIDE);
            if (normalized != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try (png) {
                    // ImageIO.write returns false when no PNG writer is available, and the image
                    // is then skipped.
                    if (!ImageIO.write(normalized.atlas(), "PNG", png)) {
                        return null;
                    }
                    // Releases resources held by the atlas once its pixels have been encoded.
                    normalized.atlas().flush();
                    nativeImage = NativeImage.read(new ByteArrayInputStream(png.toByteArray()));
                }

                Identifier textureId = textureIdFor(path, stamp);
                DynamicTexture texture = new DynamicTexture(
                        () -> "VelreZa inventory image: " + path.getFileName(),
                        nativeImage
                );
                client.getTextureManager().register(textureId, texture);
                // The atlas is square, so textureSide serves as both texture dimensions, while the
                // source size keeps the original aspect ratio for fitting.
                return new LoadedImage(
                        textureId,
                        normalized.sourceWidth(),
                        normalized.sourceHeight(),
                        normalized.contentX(),
                        normalized.contentY(),
                        normalized.contentWidth(),
                        normalized.contentHeight(),
                        normalized.textureSide(),
                        normalized.textureSide()
                );
            }

            // Fallback when normalization yields nothing: read the file directly with NativeImage.
            try (InputStream input = Files.newInputStream(path)) {
                // Reached only when the normalizer returns null; if it throws, the catch below
                // returns null without trying this path.
                nativeImage = NativeImage.read(input);
            }
            if (nativeImage.getWidth() <= 0 || nativeImage.getHeight() <= 0) {
                nativeImage.close();
                return null;
            }

            int width = nativeImage.getWidth();
            int height = nativeImage.getHeight();
            Identifier textureId = textureIdFor(path, stamp);
            DynamicTexture texture = new DynamicTexture(
                    () -> "VelreZa inventory image: " + path.getFileName(),
                    nativeImage
            );
            client.getTextureManager().register(textureId, texture);
            // The whole texture is the content, starting at the origin.
            return new LoadedImage(textureId, width, height, 0, 0, width, height, width, height);
        } catch (Exception exception) {
            if (nativeImage != null) {
                try {
                    nativeImage.close();
                } catch (Exception ignored) {
                    // Preserve the original load failure below.
                }
            }
            System.err.println("[VelreZa] Failed to load inventory image: " + path.getFileName()
                    + " (" + exception.getClass().getSimpleName() + ": " + exception.getMessage() + ")");
            return null;
        }
    }

    private Identifier textureIdFor(Path path, FileStamp stamp) {
        String key = path.toAbsolutePath().normalize() + ":" + stamp.size() + ":" + stamp.modifiedMillis();
        // The 32-bit hash is printed as unsigned lowercase hex of up to eight digits, for example
        // -1 becomes "ffffffff", which keeps the path a valid identifier.
        String hash = Integer.toUnsignedString(key.hashCode(), 16);
        return Identifier.fromNamespaceAndPath("velreza", "inventory_images/" + hash);
    }

    private void render(GuiGraphicsExtractor graphics, InventorySession session) {
        LoadedImage image = session.image();
        if (image.sourceWidth() <= 0 || image.sourceHeight() <= 0) {
            return;
        }

        int screenWidth = session.screenWidth();
        int screenHeight = session.screenHeight();
        // For a 480x270 scaled screen: inventoryLeft = (480-176)/2 = 152, inventoryTop =
        // (270-166)/2 = 52, and availableWidth = 152-10-8 = 134.
        int inventoryLeft = (screenWidth - VANILLA_INVENTORY_WIDTH) / 2;
        int inventoryTop = (screenHeight - VANILLA_INVENTORY_HEIGHT) / 2;
        int availableWidth = inventoryLeft - INVENTORY_GAP - EDGE_MARGIN;
        // With less than 24 pixels of free space nothing is drawn, rather than squeezing a tiny
        // image.
        if (availableWidth < 24) {
            return;
        }

        // In the example, boxWidth = min(180, 134) = 134 and boxHeight = min(166, max(24, 270-16))
        // = 166.
        int boxWidth = Math.max(1, (int) Math.floor(Math.min(maxWidth.get(), availableWidth)));
        int boxHeight = Math.max(1, (int) Math.floor(Math.min(
                maxHeight.get(),
                Math.max(24, screenHeight - EDGE_MARGIN * 2)
        )));
        // A 400x200 source gives scale = min(134/400, 166/200) = 0.335, so the image is drawn at
        // 134x67.
        ImageSize fitted = fitInside(image.sourceWidth(), image.sourceHeight(), boxWidth, boxHeight);
        int drawWidth = fitted.width();
        int drawHeight = fitted.height();

        // Places the image's right edge one gap left of the panel, clamped to the edge margin; in
        // the example x = max(8, 152-10-134) = 8.
        int x = Math.max(EDGE_MARGIN, inventoryLeft - INVENTORY_GAP - drawWidth);
        // An image no taller than the panel is centered on it: 52 + (166-67)/2 = 101. Taller
        // images are centered on the screen.
        int y = drawHeight <= VANILLA_INVENTORY_HEIGHT
                ? inventoryTop + (VANILLA_INVENTORY_HEIGHT - drawHeight) / 2
                : (screenHeight - drawHeight) / 2;
        // Clamping keeps the image inside the top and bottom margins; in the example 101 stays
        // within [8, 270-8-67 = 195].
        y = Math.max(EDGE_MARGIN, Math.min(y, screenHeight - EDGE_MARGIN - drawHeight));

        // Stretches the content rectangle of the texture into the drawWidth by drawHeight box at
        // x, y, so padding in a normalized atlas is never drawn.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                image.textureId(),
                x,
                y,
                image.contentX(),
                image.contentY(),
                drawWidth,
                drawHeight,
                image.contentWidth(),
                image.contentHeight(),
                image.textureWidth(),
                image.textureHeight()
        );
    }

    static ImageSize fitInside(int sourceWidth, int sourceHeight, int boxWidth, int boxHeight) {
        // Degenerate sizes produce a 1x1 result instead of dividing by zero.
        if (sourceWidth <= 0 || sourceHeight <= 0 || boxWidth <= 0 || boxHeight <= 0) {
            return new ImageSize(1, 1);
        }
        // Taking the smaller ratio keeps the aspect ratio and fits both sides; small images are
        // scaled up to the box as well.
        double scale = Math.min(boxWidth / (double) sourceWidth, boxHeight / (double) sourceHeight);
        // The clamps keep rounding from stepping past the box and keep each side at least one
        // pixel.
        int width = Math.max(1, Math.min(boxWidth, (int) Math.round(sourceWidth * scale)));
        int height = Math.max(1, Math.min(boxHeight, (int) Math.round(sourceHeight * scale)));
        return new ImageSize(width, height);
    }

    /**
     * The source size sets the aspect ratio for fitting, and the content fields locate the image's
     * pixels inside the texture.
     */
    private record LoadedImage(
            Identifier textureId,
            int sourceWidth,
            int sourceHeight,
            int contentX,
            int contentY,
            int contentWidth,
            int contentHeight,
            int textureWidth,
            int textureHeight
    ) {
    }

    /**
     * Pairs a texture with the file stamp it was built from, so selectRandomImage can tell when
     * the file has changed.
     */
    private record CachedImage(FileStamp stamp, LoadedImage image) {
    }

    /**
     * Size and modification time in milliseconds; cached textures are checked against it and
     * texture ids are derived from it.
     */
    private record FileStamp(long size, long modifiedMillis) {
    }

    /**
     * Package-private, so fitInside can return it to code outside this class in the same package.
     */
    record ImageSize(int width, int height) {
    }

    /**
     * Holds everything the render listener needs for one opened screen.
     */
    private record InventorySession(LoadedImage image, int screenWidth, int screenHeight) {
    }
}
