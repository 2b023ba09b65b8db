// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.storage;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/** The blueprint packs the mods ship (blueprints/&lt;owner&gt;/&lt;pack&gt;/pack.json), found on first use. */
public final class StructurePacks {
    private static List<StructurePackMeta> packs;

    private StructurePacks() {
    }

    public static synchronized Collection<StructurePackMeta> getPackMetas() {
        if (packs == null) {
            List<StructurePackMeta> found = new ArrayList<>();
            try {
                for (URL url : Collections.list(StructurePacks.class.getClassLoader().getResources("blueprints"))) {
                    // Resources inside jars, meaning any URL that is not a plain file, are skipped
                    // here, whereas Structurize also reads packs bundled in mod jars.
                    if (!url.getProtocol().equals("file")) continue;
                    try (Stream<Path> files = Files.walk(Path.of(url.toURI()), 3)) {
                        for (Path file : (Iterable<Path>) files.filter(p -> p.getFileName().toString().equals("pack.json"))::iterator) {
                            String name = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("name").getAsString();
                            found.add(new StructurePackMeta(name, file.getParent().getParent().getFileName().toString()));
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (URISyntaxException exception) {
                throw new IllegalStateException(exception);
            }
            packs = List.copyOf(found);
        }
        return packs;
    }
}
