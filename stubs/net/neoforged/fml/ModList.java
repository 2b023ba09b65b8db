// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.neoforged.neoforgespi.language.IModFileInfo;

// The loader stand-in fills the mod ids (with each mod's resource root, or null when it has none).
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, Path> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public void addMod(String modId, Path root) {
        mods.put(modId, root);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public IModFileInfo getModFileById(String modId) {
        Path root = mods.get(modId);
        if (root == null) {
            return null;
        }
        return () -> parts -> {
            Path p = root;
            for (String s : parts) {
                p = p.resolve(s);
            }
            return p;
        };
    }
}
