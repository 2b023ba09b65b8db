// Stand-in for Mekanism (not the real code): registers the chemicals and the activating recipe this mod's neutron activator reaches.
package mekanism;

import mekanism.api.chemical.Chemical;
import mekanism.api.recipes.ActivatingRecipe;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

/** The chemicals and the mekanism:activating recipe type; the recipes are data (stubs/data/mekanism/recipe). */
public final class MekanismStandIn {
    public static final ResourceKey<Registry<Chemical>> CHEMICAL_KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("mekanism", "chemical"));
    public static final Registry<Chemical> CHEMICALS = new RegistryBuilder<>(CHEMICAL_KEY).create();
    private static final DeferredRegister<Chemical> CHEMICAL_ENTRIES = DeferredRegister.create(CHEMICAL_KEY, "mekanism");
    public static final DeferredHolder<Chemical, Chemical> LITHIUM = CHEMICAL_ENTRIES.register("lithium", () -> new Chemical(0xFFEBA6));
    public static final DeferredHolder<Chemical, Chemical> TRITIUM = CHEMICAL_ENTRIES.register("tritium", () -> new Chemical(0x64FF70));

    private MekanismStandIn() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(NewRegistryEvent.class, event -> event.register(CHEMICALS));
        CHEMICAL_ENTRIES.register(modBus);
        ResourceLocation activating = ResourceLocation.fromNamespaceAndPath("mekanism", "activating");
        modBus.addListener(RegisterEvent.class, event -> {
            event.register(Registries.RECIPE_TYPE, helper -> helper.register(activating, ActivatingRecipe.TYPE));
            event.register(Registries.RECIPE_SERIALIZER, helper -> helper.register(activating, ActivatingRecipe.SERIALIZER));
        });
    }
}
