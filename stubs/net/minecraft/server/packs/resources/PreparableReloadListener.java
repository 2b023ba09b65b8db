// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

// Reduced form: no preparation barrier or profilers; a reload prepares on one executor and applies on the other.
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }
}
