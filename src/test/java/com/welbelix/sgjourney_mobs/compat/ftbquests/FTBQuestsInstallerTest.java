package com.welbelix.sgjourney_mobs.compat.ftbquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** With FTB Quests present, common setup installs the Stargate Program chapter and merges its translations. */
class FTBQuestsInstallerTest {
    @Test
    void theChapterInstallsAndItsTranslationsMergeIntoAnExistingLanguageFileOnce() throws IOException {
        TestGame.server();
        Path gameDir = FMLPaths.GAMEDIR.get();
        // At start, common setup copied the chapter into the game's config folder.
        assertTrue(Files.exists(FMLPaths.CONFIGDIR.get().resolve("ftbquests/quests/chapters/stargate_program.snbt")));
        Path game = Files.createTempDirectory("sgjourney_mobs-ftbquests");
        Path quests = game.resolve("config/ftbquests/quests");
        Path lang = quests.resolve("lang/en_us.snbt");
        try {
            FMLPaths.setGameDir(game);
            Files.createDirectories(lang.getParent());
            Files.writeString(lang, "{\n\tfile.title: \"My pack\"\n}\n");

            FTBQuestsInstaller.installIfAvailable();
            assertTrue(Files.readString(quests.resolve("chapters/stargate_program.snbt")).contains("filename: \"stargate_program\""));
            String merged = Files.readString(lang);
            assertTrue(merged.contains("file.title: \"My pack\"") && merged.contains("\"Stargate Program\""), merged);
            assertEquals("{\n\tfile.title: \"My pack\"\n}\n", Files.readString(lang.resolveSibling("en_us.snbt.sgjourney_mobs_backup")));

            // A second start finds everything installed and leaves the files and the first backup alone.
            Files.writeString(lang.resolveSibling("en_us.snbt.sgjourney_mobs_backup"), "first");
            FTBQuestsInstaller.installIfAvailable();
            assertEquals(merged, Files.readString(lang));
            assertEquals("first", Files.readString(lang.resolveSibling("en_us.snbt.sgjourney_mobs_backup")));
        } finally {
            FMLPaths.setGameDir(gameDir);
        }
    }
}
