/*
 * Copies a Camelot dimension template, bundled inside the mod's own file, into the current save's
 * dimensions/sgjourney_mobs/camelot folder once per world. installIfNeeded first looks for a
 * marker file, then declines if the destination already holds anything that looks like world data.
 * Otherwise it locates and validates the bundled template, copies it file by file without
 * overwriting, and writes the marker with the copy counts. The marker is written only after the
 * whole copy returns. Any exception is logged and swallowed, so the caller never sees a failure.
 */
package com.welbelix.sgjourney_mobs.camelot;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

public final class CamelotWorldInstaller {
    /**
     * Directory name looked up inside the mod file by findBundledResourceRoot; it is also quoted
     * in the missing-resource error.
     */
    public static final String RESOURCE_ROOT = "camelot_world";

    private static final String DIMENSIONS_DIRECTORY = "dimensions";
    private static final String CAMELOT_DIRECTORY = "camelot";
    /**
     * Only the existence of this file is checked on later runs, and containsWorldData skips it so
     * it never counts as world data.
     */
    private static final String MARKER_FILE = ".sgjourney_mobs_camelot_installed";

    private CamelotWorldInstaller() {
    }

    public static void installIfNeeded(MinecraftServer server) {
        Objects.requireNonNull(server, "server");

        Path worldRoot = server.getWorldPath(LevelResource.ROOT);
        Path camelotRoot = worldRoot
                .resolve(DIMENSIONS_DIRECTORY)
                .resolve("sgjourney_mobs")
                .resolve(CAMELOT_DIRECTORY);
        Path marker = camelotRoot.resolve(MARKER_FILE);

        try {
            // A regular file with the marker's name ends the method. Deleting only the marker does
            // not trigger a reinstall while region files remain, because the next check then finds
            // world data and returns.
            if (Files.isRegularFile(marker)) {
                SGJourneyMobs.LOGGER.info("Camelot world is already installed for save '{}'.",
                        worldRoot.getFileName());
                return;
            }

            // Data present without a marker means the folder was filled by something other than a
            // completed install, so nothing is touched.
            if (containsWorldData(camelotRoot)) {
                SGJourneyMobs.LOGGER.warn("Camelot destination already contains world data but has no installer marker: {}", camelotRoot);
                SGJourneyMobs.LOGGER.warn("Camelot installer will not overwrite it. To install the bundled template, stop Minecraft, back up the save, delete that Camelot folder, and start the world again.");
                return;
            }

            // Locating and validating throw IOException before any directory or file is created in
            // the save.
            Path resourceRoot = findBundledResourceRoot();
            validateTemplate(resourceRoot);

            SGJourneyMobs.LOGGER.info("Installing bundled Camelot world into save '{}'. Source: {} Destination: {}",
                    worldRoot.getFileName(), resourceRoot, camelotRoot);

            // Needed when the folder does not exist yet; it is a no-op when an empty folder or one
            // holding only ignored file types passed containsWorldData.
            Files.createDirectories(camelotRoot);
            CopyResult result = copyDirectoryWithoutOverwrite(resourceRoot, camelotRoot);
            writeMarker(marker, result);

            SGJourneyMobs.LOGGER.info("Camelot installation complete: {} files, {} directories, {} bytes copied.",
                    result.filesCopied(), result.directoriesCreated(), result.bytesCopied());
        } catch (Exception exception) {
            SGJourneyMobs.LOGGER.error("Failed to install the bundled Camelot world into {}.", camelotRoot, exception);
        }
    }

    /**
     * Asks NeoForge for this mod's file and resolves RESOURCE_ROOT inside it. It fails with a
     * distinct message for a missing mod file, a missing path, and a path that is a file rather
     * than a directory.
     */
    private static Path findBundledResourceRoot() throws IOException {
        IModFileInfo modFileInfo = ModList.get().getModFileById("sgjourney_mobs");
        if (modFileInfo == null) {
            throw new IOException("NeoForge could not locate the mod file for sgjourney_mobs");
        }

        Path resourceRoot = modFileInfo.getFile().findResource(RESOURCE_ROOT);
        if (!Files.exists(resourceRoot)) {
            throw new IOException("Bundled Camelot resource directory is missing: " + RESOURCE_ROOT);
        }
        if (!Files.isDirectory(resourceRoot)) {
            throw new IOException("Bundled Camelot resource is not a directory: " + resourceRoot);
        }
        return resourceRoot;
    }

    /**
     * The three subfolders must exist, but only region must hold content: at least one .mca file
     * directly inside it, while entities and poi may be empty.
     */
    private static void validateTemplate(Path resourceRoot) throws IOException {
        requireDirectory(resourceRoot.resolve("region"));
        requireDirectory(resourceRoot.resolve("entities"));
        requireDirectory(resourceRoot.resolve("poi"));

        if (!containsMcaFiles(resourceRoot.resolve("region"))) {
            throw new IOException("Camelot template contains no .mca files in its region folder: "
                    + resourceRoot.resolve("region"));
        }
    }

    private static void requireDirectory(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            throw new IOException("Required Camelot template directory is missing: " + path);
        }
    }

    /**
     * Only direct children are listed, not subfolders. The suffix test is case-insensitive, so
     * "r.0.0.MCA" counts.
     */
    private static boolean containsMcaFiles(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return false;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            return stream.anyMatch(path -> Files.isRegularFile(path)
                    && path.getFileName().toString().toLowerCase().endsWith(".mca"));
        }
    }

    /**
     * A plain file sitting at the destination path counts as data, so it blocks the install just
     * like real chunks. Otherwise the whole tree is walked and the check is true on the first
     * .mca, .dat, .nbt or .json file; suffixes here are case-sensitive. Folders holding only other
     * files, e.g. "notes.txt", return false.
     */
    private static boolean containsWorldData(Path camelotRoot) throws IOException {
        if (!Files.exists(camelotRoot)) {
            return false;
        }
        if (!Files.isDirectory(camelotRoot)) {
            return true;
        }
        try (Stream<Path> stream = Files.walk(camelotRoot)) {
            return stream.anyMatch(path -> {
                if (!Files.isRegularFile(path)) {
                    return false;
                }
                String name = path.getFileName().toString();
                if (MARKER_FILE.equals(name)) {
                    return false;
                }
                return name.endsWith(".mca")
                        || name.endsWith(".dat")
                        || name.endsWith(".nbt")
                        || name.endsWith(".json")
                        || name.equals("level.dat");
            });
        }
    }

    /**
     * walkFileTree visits each directory before its contents, so preVisitDirectory creates the
     * mirror folder before any of its files are copied. The counters are atomics because the
     * anonymous visitor cannot reassign captured locals. The template root relativizes to an empty
     * path that maps onto destinationRoot, which already exists, so it is not counted as created.
     */
    private static CopyResult copyDirectoryWithoutOverwrite(Path sourceRoot, Path destinationRoot) throws IOException {
        AtomicInteger filesCopied = new AtomicInteger();
        AtomicInteger directoriesCreated = new AtomicInteger();
        AtomicLong bytesCopied = new AtomicLong();

        Files.walkFileTree(sourceRoot, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                Path relative = sourceRoot.relativize(directory);
                Path destination = safeResolve(destinationRoot, relative);
                if (Files.notExists(destination)) {
                    Files.createDirectories(destination);
                    directoriesCreated.incrementAndGet();
                } else if (!Files.isDirectory(destination)) {
                    // A file where the template has a directory aborts the walk instead of being
                    // replaced.
                    throw new IOException("Cannot create directory because a file already exists: " + destination);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Path relative = sourceRoot.relativize(file);
                Path destination = safeResolve(destinationRoot, relative);
                // Any existing file aborts the copy through the exception; the catch in
                // installIfNeeded then logs it and no marker is written.
                if (Files.exists(destination)) {
                    throw new IOException("Refusing to overwrite existing Camelot file: " + destination);
                }

                Path parent = destination.getParent();
                if (parent != null) {
                    // Normally preVisitDirectory has already created the parent; this covers a
                    // file whose parent was not pre-visited.
                    Files.createDirectories(parent);
                }

                Files.copy(file, destination, StandardCopyOption.COPY_ATTRIBUTES);
                filesCopied.incrementAndGet();
                // The byte total comes from the source file's attributes, not from measuring the
                // written copy.
                bytesCopied.addAndGet(attributes.size());

                // Logs at 100, 200, 300 files and so on.
                if (filesCopied.get() % 100 == 0) {
                    SGJourneyMobs.LOGGER.info("Camelot installation progress: {} files copied...", filesCopied.get());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException {
                // An unreadable template entry stops the whole copy rather than being skipped.
                throw new IOException("Failed while reading Camelot template file: " + file, exception);
            }
        });

        return new CopyResult(filesCopied.get(), directoriesCreated.get(), bytesCopied.get());
    }

    // Resolves a template-relative path and rejects anything that would land outside the destination root.
    private static Path safeResolve(Path destinationRoot, Path relative) throws IOException {
        Path normalizedRoot = destinationRoot.toAbsolutePath().normalize();
        // The relative path comes from the template's file system, so it is passed as a string;
        // Path.resolve(Path) rejects a path from a different provider. Normalizing first means
        // "../x" becomes a sibling of the root and fails the startsWith test.
        Path resolved = normalizedRoot.resolve(relative.toString()).normalize();
        if (!resolved.startsWith(normalizedRoot)) {
            throw new IOException("Camelot template path escapes destination: " + relative);
        }
        return resolved;
    }

    /**
     * Plain key=value text, with the install time plus the three counts from the copy.
     */
    private static void writeMarker(Path marker, CopyResult result) throws IOException {
        String contents = "SGJourney Mobs Camelot world installation marker\n"
                + "installed_at=" + Instant.now() + "\n"
                + "files_copied=" + result.filesCopied() + "\n"
                + "directories_created=" + result.directoriesCreated() + "\n"
                + "bytes_copied=" + result.bytesCopied() + "\n";
        Files.writeString(marker, contents, StandardCharsets.UTF_8);
    }

    private record CopyResult(int filesCopied, int directoriesCreated, long bytesCopied) {
    }
}
