// Stand-in for Curios (not the real code): only what this mod uses.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** The way in to an entity's curio slots: each living entity has one charm slot. */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new ICuriosItemHandler() {
            private ItemStack charm = ItemStack.EMPTY;

            @Override
            public Optional<ItemStack> findFirstCurio(Item item) {
                return charm.is(item) ? Optional.of(charm) : Optional.empty();
            }

            @Override
            public void setCharm(ItemStack stack) {
                charm = stack;
            }
        }));
    }
}
