// Stand-in for Simulated (not the real code): only what this mod uses.
package dev.simulated_team.simulated.content.blocks.nav_table;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.nav_table.navigation_target.NavigationTarget;
import dev.simulated_team.simulated.index.SimDataComponents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A navigation table: holds an item and steers toward the target that item's navigation component names. */
public class NavTableBlockEntity extends BlockEntity {
    private ItemStack held = ItemStack.EMPTY;

    public NavTableBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public void setHeldItem(ItemStack stack) {
        held = stack.copy();
        setChanged();
    }

    /** The table's place in the level; on a ship, through the ship's pose. */
    public Vec3 getProjectedSelfPos() {
        Vec3 self = Vec3.atCenterOf(getBlockPos());
        SubLevel ship = getLevel() == null ? null : Sable.HELPER.getContaining(getLevel(), getBlockPos());
        return ship == null ? self : ship.logicalPose().transformPosition(self);
    }

    /** The target of the held item, or null when it names none. */
    public Vec3 getTarget() {
        NavigationTarget target = held.get(SimDataComponents.TARGET);
        return target == null ? null : target.getTarget(this, held);
    }

    /** The level direction to steer in (unit length), or zero without a target. */
    public Vec3 getHeading() {
        Vec3 target = getTarget();
        return target == null ? Vec3.ZERO : target.subtract(getProjectedSelfPos()).normalize();
    }
}
