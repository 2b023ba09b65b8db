// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// Keeps the providers registered through RegisterCapabilitiesEvent; ItemStack.getCapability asks getCapability here.
public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, ItemCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();
    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new ConcurrentHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        ItemCapability<?, ?> cap = REGISTRY.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
        if (cap.typeClass() != typeClass || cap.contextClass() != contextClass) {
            throw new IllegalStateException("Capability " + name + " already exists with other classes");
        }
        return (ItemCapability<T, C>) cap;
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, void.class);
    }

    void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new CopyOnWriteArrayList<>()).add(provider);
    }

    // The item is passed by the caller (ItemStack.getCapability passes getItem()); the first non-null result wins.
    public T getCapability(Item item, ItemStack stack, C context) {
        // NeoForge's own lookup takes only the stack and reads its item from it; here the caller
        // supplies the item, and a null item gives null before any provider runs.
        List<ICapabilityProvider<ItemStack, C, T>> list = item == null ? null : providers.get(item);
        if (list != null) {
            for (ICapabilityProvider<ItemStack, C, T> p : list) {
                T result = p.getCapability(stack, context);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
