// Stand-in for MineColonies (not the real code): only what this mod uses.
package com.minecolonies.core.entity.ai.workers;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.util.ItemStackUtils;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** The builders' AI, working for one citizen. A mixin hooks its resource check. */
public abstract class AbstractEntityAIStructure<J, B> {
    private final AbstractEntityCitizen worker;

    protected AbstractEntityAIStructure(AbstractEntityCitizen worker) {
        this.worker = worker;
    }

    public AbstractEntityCitizen getWorker() {
        return worker;
    }

    /** Whether the worker carries every required stack (by count when amount-based); the requests are not modelled. */
    public static ItemCheckResult hasListOfResInInvOrRequest(AbstractEntityAIStructure<?, ?> ai, List<ItemStack> requirements, boolean amountBased) {
        IItemHandler inventory = ai.getWorker().getInventoryCitizen();
        for (ItemStack required : requirements) {
            int held = 0;
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                if (ItemStackUtils.compareItemStacksIgnoreStackSize(inventory.getStackInSlot(slot), required, true, true, true, true)) held += inventory.getStackInSlot(slot).getCount();
            }
            if (held < (amountBased ? required.getCount() : 1)) return ItemCheckResult.FAIL;
        }
        return ItemCheckResult.SUCCESS;
    }

    public enum ItemCheckResult {
        FAIL, SUCCESS, RECALC
    }
}
