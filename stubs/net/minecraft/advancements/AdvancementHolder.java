// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

// Simplified: an advancement is its id and the names of its criteria.
public record AdvancementHolder(ResourceLocation id, Set<String> criteria) {
}
