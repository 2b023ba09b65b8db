/*
 * Installs bundled FTB Quests content from the mod's own file into the game's config quest folder,
 * but only when FTB Quests is loaded. installIfAvailable is the only public method: it resolves
 * the bundled and target roots, then copies chapter files, copies reward-table files and merges
 * language files, in that order, and logs the three counts or a single error. Any file that would
 * be overwritten first gets a one-time backup copy next to it. Language files are merged through a
 * small scanner of top-level SNBT key/value pairs, which keeps each value as raw text instead of
 * parsing it.
 */
package com.welbelix.sgjourney_mobs.compat.ftbquests;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public final class FTBQuestsInstaller {
    private static final String FTB_QUESTS_MOD_ID = "ftbquests";
    /**
     * Together with BUNDLED_PACK_DIRECTORY this forms the resource path
     * sgjourney_mobs_ftbquests/stargate_program inside the mod file.
     */
    private static final String BUNDLED_ROOT_DIRECTORY = "sgjourney_mobs_ftbquests";
    private static final String BUNDLED_PACK_DIRECTORY = "stargate_program";
    private static final String CHAPTERS_DIRECTORY = "chapters";
    private static final String LANGUAGE_DIRECTORY = "lang";
    private static final String REWARD_TABLES_DIRECTORY = "reward_tables";
    /**
     * Matched against lower-cased file names, so ".SNBT" files are also picked up.
     */
    private static final String SNBT_EXTENSION = ".snbt";

    private FTBQuestsInstaller() {
    }

    /**
     * Does nothing beyond one log line when FTB Quests is absent, so it can be called
     * unconditionally during mod setup.
     */
    public static void installIfAvailable() {
        if (!ModList.get().isLoaded(FTB_QUESTS_MOD_ID)) {
            SGJourneyMobs.LOGGER.info("FTB Quests is not installed. Skipping optional Stargate Program quest integration.");
            return;
        }

        // The bundled content is looked up inside the mod file registered under the id
        // "sgjourney_mobs", not on the filesystem.
        Path bundledRoot = ModList.get()
                .getModFileById("sgjourney_mobs")
                .getFile()
                .findResource(BUNDLED_ROOT_DIRECTORY, BUNDLED_PACK_DIRECTORY);

        // Target layout is <config>/ftbquests/quests, with chapters, reward_tables and lang
        // subfolders mirroring the bundled ones.
        Path questRoot = FMLPaths.CONFIGDIR.get()
                .resolve(FTB_QUESTS_MOD_ID)
                .resolve("quests");

        // One try block covers all three steps, so an IOException in the chapter step skips reward
        // tables and language files, while files copied before the failure stay in place.
        try {
            int installedChapters = installBundledFiles(
                    bundledRoot.resolve(CHAPTERS_DIRECTORY),
                    questRoot.resolve(CHAPTERS_DIRECTORY),
                    "chapter"
            );
            int installedRewardTables = installBundledFiles(
                    bundledRoot.resolve(REWARD_TABLES_DIRECTORY),
                    questRoot.resolve(REWARD_TABLES_DIRECTORY),
                    "reward table"
            );
            int mergedLanguageFiles = mergeBundledLanguageFiles(
                    bundledRoot.resolve(LANGUAGE_DIRECTORY),
                    questRoot.resolve(LANGUAGE_DIRECTORY)
            );

            SGJourneyMobs.LOGGER.info(
                    "FTB Quests detected. Stargate Program integration checked: {} chapter(s) installed, {} reward table(s) installed, {} language file(s) updated.",
                    installedChapters,
                    installedRewardTables,
                    mergedLanguageFiles
            );
        } catch (IOException exception) {
            SGJourneyMobs.LOGGER.error(
                    "Failed to install the optional Stargate Program FTB Quests integration.",
                    exception
            );
        }
    }

    /**
     * Returns how many files were newly created or overwritten. If the bundled folder is missing
     * it returns 0 without creating the target folder.
     */
    private static int installBundledFiles(Path bundledDirectory, Path targetDirectory, String fileType) throws IOException {
        if (!Files.isDirectory(bundledDirectory)) {
            SGJourneyMobs.LOGGER.info("No bundled FTB Quests {} directory was found at {}.", fileType, bundledDirectory);
            return 0;
        }

        Files.createDirectories(targetDirectory);

        int installedCount = 0;
        for (Path sourceFile : listSnbtFiles(bundledDirectory)) {
            Path targetFile = targetDirectory.resolve(sourceFile.getFileName().toString());
            // Files.mismatch returns -1 only for byte-identical files, so unchanged files are
            // neither backed up nor rewritten and repeated launches cause no disk writes.
            if (Files.exists(targetFile) && Files.mismatch(sourceFile, targetFile) == -1L) {
                SGJourneyMobs.LOGGER.info("FTB Quests {} at {} is already up to date.", fileType, targetFile);
                continue;
            }

            // Checked before the copy, because after the copy the file always exists and the log
            // could no longer tell "Installed" from "Updated".
            boolean replacingExisting = Files.exists(targetFile);
            if (replacingExisting) {
                backupExistingFile(targetFile);
            }

            Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            installedCount++;

            SGJourneyMobs.LOGGER.info(
                    "{} bundled FTB Quests {} at {}.",
                    replacingExisting ? "Updated" : "Installed",
                    fileType,
                    targetFile
            );
        }

        return installedCount;
    }

    /**
     * Returns how many language files were created or changed; files whose entries already match
     * are not counted.
     */
    private static int mergeBundledLanguageFiles(Path bundledLanguageDirectory, Path targetLanguageDirectory) throws IOException {
        if (!Files.isDirectory(bundledLanguageDirectory)) {
            SGJourneyMobs.LOGGER.info("No bundled FTB Quests language directory was found at {}.", bundledLanguageDirectory);
            return 0;
        }

        Files.createDirectories(targetLanguageDirectory);

        int updatedFileCount = 0;
        for (Path bundledLanguageFile : listSnbtFiles(bundledLanguageDirectory)) {
            Path targetLanguageFile = targetLanguageDirectory.resolve(bundledLanguageFile.getFileName().toString());
            if (mergeLanguageFile(bundledLanguageFile, targetLanguageFile)) {
                updatedFileCount++;
            }
        }

        return updatedFileCount;
    }

    /**
     * Returns true only when the target was written. Bundled keys overwrite same-named existing
     * keys and keys found only in the target are kept.
     */
    private static boolean mergeLanguageFile(Path bundledLanguageFile, Path targetLanguageFile) throws IOException {
        String bundledText = Files.readString(bundledLanguageFile, StandardCharsets.UTF_8);
        LinkedHashMap<String, String> bundledEntries = readTopLevelSnbtEntries(bundledText);

        // A missing target is written straight from the bundled entries, with no backup, in the
        // normalized one-entry-per-line layout.
        if (!Files.exists(targetLanguageFile)) {
            writeLanguageFile(targetLanguageFile, bundledEntries);
            SGJourneyMobs.LOGGER.info(
                    "Created FTB Quests language file at {} with {} Stargate Program entries.",
                    targetLanguageFile,
                    bundledEntries.size()
            );
            return true;
        }

        String existingText = Files.readString(targetLanguageFile, StandardCharsets.UTF_8);
        // Keys are compared as raw text, so a quoted key and the same key unquoted count as
        // different keys.
        LinkedHashMap<String, String> mergedEntries = readTopLevelSnbtEntries(existingText);

        // Counts new keys as well as changed values, because put returns null for a new key.
        // Example: existing {a:"1", b:"2"} merged with bundled {b:"3", c:"4"} gives {a:"1", b:"3",
        // c:"4"} and a count of 2. LinkedHashMap keeps b in its old position and appends c.
        int changedEntries = 0;
        for (Map.Entry<String, String> entry : bundledEntries.entrySet()) {
            String previousValue = mergedEntries.put(entry.getKey(), entry.getValue());
            if (!Objects.equals(previousValue, entry.getValue())) {
                changedEntries++;
            }
        }

        // With nothing changed the file is left untouched, including its original formatting.
        if (changedEntries == 0) {
            SGJourneyMobs.LOGGER.info(
                    "FTB Quests language entries from {} are already installed.",
                    bundledLanguageFile.getFileName()
            );
            return false;
        }

        // The rewrite keeps only the entries, so any other text in the original file is dropped.
        // The backup is the only copy of it.
        backupExistingFile(targetLanguageFile);
        writeLanguageFile(targetLanguageFile, mergedEntries);
        SGJourneyMobs.LOGGER.info(
                "Installed or updated {} Stargate Program translation entries in {}.",
                changedEntries,
                targetLanguageFile
        );
        return true;
    }

    private static void backupExistingFile(Path targetFile) throws IOException {
        // The backup sits beside the file as <name>.sgjourney_mobs_backup. It is made only when
        // none exists, so later updates never overwrite the first saved version.
        Path backupFile = targetFile.resolveSibling(targetFile.getFileName() + ".sgjourney_mobs_backup");
        if (!Files.exists(backupFile)) {
            Files.copy(targetFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Scans a single top-level compound. It skips whitespace and commas, stops at the closing
     * brace (after which only whitespace or commas may follow), and otherwise reads a key up to
     * its separator and a raw value. Example: text {a: "x", b: [1,2]} yields a mapped to "x" with
     * its quotes, and b mapped to [1,2]. A repeated key keeps its first position and its last
     * value.
     */
    private static LinkedHashMap<String, String> readTopLevelSnbtEntries(String text) throws IOException {
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        int index = skipWhitespace(text, 0);
        if (index >= text.length() || text.charAt(index) != '{') {
            throw new IOException("FTB Quests language SNBT must start with a compound.");
        }
        index++;

        while (true) {
            index = skipWhitespaceAndCommas(text, index);
            if (index >= text.length()) {
                throw new IOException("FTB Quests language SNBT compound was not closed.");
            }
            if (text.charAt(index) == '}') {
                index = skipWhitespaceAndCommas(text, index + 1);
                if (index != text.length()) {
                    throw new IOException("Unexpected content after FTB Quests language SNBT compound.");
                }
                return entries;
            }

            int keyStart = index;
            // The key runs to the first colon outside quotes, so a quoted key may contain colons.
            // Quotes stay part of the stored key.
            int separator = findKeySeparator(text, index);
            String key = text.substring(keyStart, separator).trim();
            if (key.isEmpty()) {
                throw new IOException("FTB Quests language SNBT contains an empty key.");
            }

            // The earlier bounds check at the top of the loop guarantees separator is inside the
            // text. Here a key at the very end of the input is rejected, which also lets
            // findValueEnd read its first character safely.
            index = skipWhitespace(text, separator + 1);
            if (index >= text.length()) {
                throw new IOException("FTB Quests language SNBT key has no value: " + key);
            }

            int valueEnd = findValueEnd(text, index);
            String value = text.substring(index, valueEnd).trim();
            if (value.isEmpty()) {
                throw new IOException("FTB Quests language SNBT key has an empty value: " + key);
            }

            entries.put(key, value);
            // Trailing commas are not required, because the next pass over skipWhitespaceAndCommas
            // treats entries separated only by newlines the same as comma-separated ones.
            index = valueEnd;
        }
    }

    /**
     * Returns the index of the first colon outside a quoted run. A line break or a closing brace
     * before any colon fails the entry. Inside quotes, a backslash makes the next character
     * literal.
     */
    private static int findKeySeparator(String text, int start) throws IOException {
        boolean quoted = false;
        boolean escaped = false;

        for (int index = start; index < text.length(); index++) {
            char character = text.charAt(index);
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    quoted = false;
                }
                continue;
            }

            if (character == '"') {
                quoted = true;
            } else if (character == ':') {
                return index;
            } else if (character == '\n' || character == '\r' || character == '}') {
                break;
            }
        }

        throw new IOException("FTB Quests language SNBT entry is missing its key/value separator near: " + preview(text, start));
    }

    /**
     * Chooses the end by the value's first character: quoted strings and bracketed values are
     * scanned to their closer. Bare values stop before a comma, a line break or a closing brace.
     * Example: in "count: 5}" the value is 5 and the brace is left for the caller to close the
     * compound.
     */
    private static int findValueEnd(String text, int start) throws IOException {
        char first = text.charAt(start);
        if (first == '"') {
            return findQuotedValueEnd(text, start);
        }
        if (first == '{' || first == '[') {
            return findNestedValueEnd(text, start);
        }

        int index = start;
        while (index < text.length()) {
            char character = text.charAt(index);
            if (character == ',' || character == '\n' || character == '\r' || character == '}') {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Returns the index just after the closing quote. An escaped \" does not end the string.
     */
    private static int findQuotedValueEnd(String text, int start) throws IOException {
        boolean escaped = false;
        for (int index = start + 1; index < text.length(); index++) {
            char character = text.charAt(index);
            if (escaped) {
                escaped = false;
            } else if (character == '\\') {
                escaped = true;
            } else if (character == '"') {
                return index + 1;
            }
        }
        throw new IOException("Unclosed quoted value in FTB Quests language SNBT near: " + preview(text, start));
    }

    /**
     * Keeps a stack of expected closers, and brackets inside quoted runs are ignored. Example: for
     * ["a]", {b: 1}] the ] inside "a]" is skipped, the } pops the pushed }, and the final ]
     * empties the stack and returns the index just past it. A closer that does not match the top
     * of the stack fails at once.
     */
    private static int findNestedValueEnd(String text, int start) throws IOException {
        Deque<Character> delimiters = new ArrayDeque<>();
        boolean quoted = false;
        boolean escaped = false;

        for (int index = start; index < text.length(); index++) {
            char character = text.charAt(index);
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    quoted = false;
                }
                continue;
            }

            if (character == '"') {
                quoted = true;
            } else if (character == '{') {
                delimiters.push('}');
            } else if (character == '[') {
                delimiters.push(']');
            } else if (character == '}' || character == ']') {
                if (delimiters.isEmpty() || delimiters.pop() != character) {
                    throw new IOException("Mismatched delimiter in FTB Quests language SNBT near: " + preview(text, index));
                }
                if (delimiters.isEmpty()) {
                    return index + 1;
                }
            }
        }

        throw new IOException("Unclosed nested value in FTB Quests language SNBT near: " + preview(text, start));
    }

    private static int skipWhitespace(String text, int start) {
        int index = start;
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Treats commas like whitespace, which is what makes separators between entries optional and
     * tolerates doubled or trailing commas.
     */
    private static int skipWhitespaceAndCommas(String text, int start) {
        int index = start;
        while (index < text.length()) {
            char character = text.charAt(index);
            if (!Character.isWhitespace(character) && character != ',') {
                break;
            }
            index++;
        }
        return index;
    }

    private static String preview(String text, int start) {
        // At most 80 characters, with line breaks flattened to spaces, so error messages stay on
        // one line.
        int end = Math.min(text.length(), start + 80);
        return text.substring(start, end).replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Overwrites the target with one tab-indented "key: value" line per entry, with no commas,
     * joined by the platform line separator and ending in one more separator.
     * readTopLevelSnbtEntries accepts this layout back. Multi-line nested values are written
     * unchanged.
     */
    private static void writeLanguageFile(Path target, LinkedHashMap<String, String> entries) throws IOException {
        List<String> outputLines = new ArrayList<>();
        outputLines.add("{");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            outputLines.add("\t" + entry.getKey() + ": " + entry.getValue());
        }
        outputLines.add("}");
        Files.writeString(target, String.join(System.lineSeparator(), outputLines) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * Lists only regular files directly inside the folder, without recursing, sorted by file name
     * so that install and merge order is stable from run to run. The try-with-resources closes the
     * directory stream that Files.list opens.
     */
    private static List<Path> listSnbtFiles(Path directory) throws IOException {
        try (Stream<Path> paths = Files.list(directory)) {
            return paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(SNBT_EXTENSION))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
    }
}
