/*
 * Reaches the Curios API by reflection, so the mod loads without Curios present. available()
 * resolves the two needed methods once and caches the result, and equipped() invokes them to ask
 * whether the entity wears ITEM in a curio slot. A failure at either step turns the integration
 * off for the rest of the session.
 */
package com.welbelix.sgjourney_mobs.phase;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

public final class PhaseCuriosBridge {
    /**
     * checked ensures the lookup runs only once; available becomes true only after both methods
     * resolve.
     */
    private static boolean checked, available;
    private static Method inventory, find;
    private PhaseCuriosBridge() {}

    /**
     * The method is synchronized so that the first lookup cannot run twice when more than one
     * thread calls it.
     */
    public static synchronized boolean available() {
        if (!checked) {
            checked = true;
            if (ModList.get().isLoaded("curios")) try {
                inventory = Class.forName("top.theillusivec4.curios.api.CuriosApi").getMethod("getCuriosInventory", LivingEntity.class);
                find = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler").getMethod("findFirstCurio", Item.class);
                available = true;
            } catch (ReflectiveOperationException | LinkageError error) {
                LoggerFactory.getLogger("sgjourney_mobs").warn("Tollan Phase Shifter: incompatible Curios API; integration disabled", error);
            }
        }
        return available;
    }

    /**
     * Returns true only when getCuriosInventory yields a non-empty Optional and findFirstCurio
     * then yields a present Optional; every other outcome returns false.
     */
    public static boolean equipped(LivingEntity player) {
        if (!available()) return false;
        try {
            // getCuriosInventory is static, hence the null receiver.
            Object result = inventory.invoke(null, player);
            if (!(result instanceof Optional<?> opt) || opt.isEmpty()) return false;
            return find.invoke(opt.get(), PhaseRegistration.ITEM) instanceof Optional<?> found && found.isPresent();
        } catch (ReflectiveOperationException | LinkageError error) {
            // checked stays true, so once a call fails the lookup is never retried and later calls
            // return false at once.
            available = false;
            LoggerFactory.getLogger("sgjourney_mobs").warn("Tollan Phase Shifter: Curios lookup failed; phasing disabled", error);
            return false;
        }
    }
}
