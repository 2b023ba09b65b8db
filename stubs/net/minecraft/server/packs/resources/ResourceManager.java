// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
