package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Test stand-in for the Curios mod's API (Curios is absent here): each entity has one charm slot,
 * which a test fills.
 */
public final class CuriosApi {
    public static final Map<UUID, ItemStack> CHARMS = new HashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        ItemStack charm = CHARMS.getOrDefault(entity.getUUID(), ItemStack.EMPTY);
        return Optional.of(item -> charm.is(item) ? Optional.of(charm) : Optional.empty());
    }
}
