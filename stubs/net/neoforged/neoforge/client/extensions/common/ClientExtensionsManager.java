// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.item.Item;

// Item extensions registered through RegisterClientExtensionsEvent.
public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();

    private ClientExtensionsManager() {
    }
}
