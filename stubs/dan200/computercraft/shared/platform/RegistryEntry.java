// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.shared.platform;

import net.minecraft.resources.ResourceLocation;

import java.util.function.Supplier;

public interface RegistryEntry<T> extends Supplier<T> {
    ResourceLocation id();
}
