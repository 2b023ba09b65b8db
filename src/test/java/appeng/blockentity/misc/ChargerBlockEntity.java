package appeng.blockentity.misc;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Test stand-in for the AE2 mod's charger (AE2 is absent here): a store of AE power and one slot;
 * each work cycle looks at the slot, and its filter takes in and lets out nothing of its own.
 */
public class ChargerBlockEntity extends BlockEntity {
    public final AppEngInternalInventory inv = new AppEngInternalInventory();
    public final ChargerInvFilter filter = new ChargerInvFilter();
    public double power;
    private boolean working;

    public ChargerBlockEntity(double power) {
        super(null, BlockPos.ZERO, Blocks.AIR.defaultBlockState());
        this.power = power;
    }

    /** A work cycle: AE2 would charge its own items found in the slot here; none exist in these tests. */
    public boolean doWork() {
        working = false;
        inv.getStackInSlot(0);
        return working;
    }

    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double taken = Math.min(amount, power);
        if (mode == Actionable.MODULATE) power -= taken;
        return taken;
    }

    public class ChargerInvFilter {
        public boolean allowInsert(AppEngInternalInventory inventory, int slot, ItemStack stack) {
            return false;
        }

        public boolean allowExtract(AppEngInternalInventory inventory, int slot, int amount) {
            return true;
        }
    }
}
