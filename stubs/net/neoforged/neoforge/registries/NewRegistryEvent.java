// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Fired by the loader stand-in before the RegisterEvents; a registry given here gets its own RegisterEvent.
public class NewRegistryEvent extends Event implements IModBusEvent {
    public NewRegistryEvent() {
    }

    public <T> void register(Registry<T> registry) {
        if (BuiltInRegistries.REGISTRY.containsKey(registry.key().location())) {
            throw new IllegalStateException("Attempted duplicate registration of registry " + registry.key());
        }
        Registry.register(BuiltInRegistries.REGISTRY, registry.key().location(), registry);
    }

    public <T> Registry<T> create(RegistryBuilder<T> builder) {
        Registry<T> registry = builder.create();
        register(registry);
        return registry;
    }
}
