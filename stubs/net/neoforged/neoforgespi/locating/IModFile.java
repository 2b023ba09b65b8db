// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathName);
}
