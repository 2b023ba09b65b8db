/*
 * Keeps up to four staff-weapon items in fixed slots of a rack block. Server-side insert and
 * remove change the slot list and then call `sync`, which marks the block dirty, sends a block
 * update to clients and notifies neighbours of the output signal change. The update packet carries
 * the full saved data, so clients get the slot contents. On its first server tick after creation,
 * it fills air in the rack's other three positions with top-part blocks. `slotFromHit` maps a
 * click position to a slot, and `getComparatorSignal` scales with the number of filled slots.
 */
package com.welbelix.sgjourney_mobs.block_entities.rack;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.blocks.rack.GoauldStaffRackBlock;
import com.welbelix.sgjourney_mobs.blocks.rack.GoauldStaffRackTopBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GoauldStaffRackBlockEntity extends BlockEntity
{
    public static final int SLOT_COUNT = 4;
    /**
     * Items with this tag always count as staff weapons; `isStaffWeapon` also accepts some items
     * by registry name.
     */
    public static final TagKey<Item> STAFF_WEAPONS = TagKey.create(
            Registries.ITEM, ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "staff_weapons"));

    private final NonNullList<ItemStack> staffs = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Not saved, so the structure check runs once each time this block entity is created.
     */
    private boolean checkedStructure;

    public GoauldStaffRackBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.GOAULD_STAFF_RACK.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GoauldStaffRackBlockEntity rack)
    {
        if (rack.checkedStructure)
        {
            return;
        }

        // Once per load, fill in any missing side and top parts of the rack
        rack.checkedStructure = true;
        Direction facing = state.getValue(GoauldStaffRackBlock.FACING);
        Direction right = facing.getClockWise();
        BlockState part = ModBlocks.GOAULD_STAFF_RACK_TOP.get().defaultBlockState()
                .setValue(GoauldStaffRackTopBlock.FACING, facing);
        // The blocks to the right, above, and above-right, which with this block make a 2 by 2
        // rack; flag 3 causes a block update and sends the change to clients.
        BlockPos[] parts = {pos.relative(right), pos.above(), pos.relative(right).above()};

        for (BlockPos partPos : parts)
        {
            // Only air is replaced, so blocks already in place are left alone.
            if (level.getBlockState(partPos).isAir())
            {
                level.setBlock(partPos, part, 3);
            }
        }
    }

    public ItemStack getStaff(int slot)
    {
        // Out-of-range slots return EMPTY instead of throwing.
        return slot >= 0 && slot < SLOT_COUNT ? staffs.get(slot) : ItemStack.EMPTY;
    }

    public static boolean isStaffWeapon(ItemStack stack)
    {
        if (stack.isEmpty())
        {
            return false;
        }

        if (stack.is(STAFF_WEAPONS))
        {
            return true;
        }

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Falls back on the registry id: only items in the "sgjourney" namespace whose path
        // contains one of the listed substrings are accepted.
        if (id == null || !id.getNamespace().equals("sgjourney"))
        {
            return false;
        }

        String path = id.getPath();
        return path.contains("staff")
                || path.contains("matok")
                || path.contains("ma_tok")
                || path.contains("ma-tok");
    }

    /**
     * Does nothing on the client, for non-staff items or when all slots are full. It stores a
     * single-item copy and only shrinks the held stack outside creative mode.
     */
    public void insertStaff(Player player, InteractionHand hand, ItemStack held)
    {
        if (level == null || level.isClientSide() || !isStaffWeapon(held))
        {
            return;
        }

        int slot = firstEmptySlot();
        if (slot < 0)
        {
            return;
        }

        staffs.set(slot, held.copyWithCount(1));
        if (!player.getAbilities().instabuild)
        {
            held.shrink(1);
        }

        sync();
    }

    public void removeStaff(Player player, int slot)
    {
        if (level == null || level.isClientSide() || slot < 0 || slot >= SLOT_COUNT)
        {
            return;
        }

        ItemStack stack = staffs.get(slot);
        if (stack.isEmpty())
        {
            return;
        }

        // The slot is emptied first; the item then goes to the inventory, or is dropped at the
        // player if the inventory cannot take it.
        staffs.set(slot, ItemStack.EMPTY);
        if (!player.getInventory().add(stack.copy()))
        {
            player.drop(stack.copy(), false);
        }

        sync();
    }

    /**
     * Projects the hit onto the rack's right-hand axis, measured from this block's centre. For
     * example, facing north (right is east), a hit 0.75 east of centre gives (1.25 / 2) × 4 = 2.5,
     * which floors to slot 2. The range -0.5 to 1.5 spans both blocks and maps to slots 0 to 3;
     * values outside it are clamped.
     */
    public int slotFromHit(Vec3 worldHit, Direction facing)
    {
        double dx = worldHit.x - (worldPosition.getX() + 0.5);
        double dz = worldHit.z - (worldPosition.getZ() + 0.5);
        Direction right = facing.getClockWise();
        // Offset along the rack's two-block width, mapped onto the slots
        double horizontal = dx * right.getStepX() + dz * right.getStepZ();
        int slot = (int) Math.floor(((horizontal + 0.5) / 2.0) * SLOT_COUNT);
        return Math.max(0, Math.min(SLOT_COUNT - 1, slot));
    }

    public int getComparatorSignal()
    {
        int occupied = 0;
        for (ItemStack stack : staffs)
        {
            if (!stack.isEmpty())
            {
                occupied++;
            }
        }
        // An empty rack gives 0, and each filled slot adds 3 on top of a base of 3: one staff
        // gives 6 and four give 15.
        return occupied == 0 ? 0 : 3 + occupied * 3;
    }

    public void dropContents()
    {
        if (level == null || level.isClientSide())
        {
            return;
        }

        // Each filled slot becomes an item entity 0.8 above the base centre and is then cleared.
        for (int i = 0; i < SLOT_COUNT; i++)
        {
            ItemStack stack = staffs.get(i);
            if (!stack.isEmpty())
            {
                ItemEntity entity = new ItemEntity(level, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 0.8, worldPosition.getZ() + 0.5, stack.copy());
                level.addFreshEntity(entity);
                staffs.set(i, ItemStack.EMPTY);
            }
        }
    }

    private int firstEmptySlot()
    {
        for (int i = 0; i < SLOT_COUNT; i++)
        {
            if (staffs.get(i).isEmpty())
            {
                return i;
            }
        }
        // -1 means the rack is full.
        return -1;
    }

    private void sync()
    {
        setChanged();
        if (level != null)
        {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            // Lets comparators next to the rack re-read its signal after the contents change.
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        // Slots are cleared first because `loadAllItems` only sets slots listed in the tag, so an
        // emptied slot would otherwise keep its old item when a client update arrives.
        for (int i = 0; i < SLOT_COUNT; i++)
        {
            staffs.set(i, ItemStack.EMPTY);
        }
        ContainerHelper.loadAllItems(tag, staffs, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        ContainerHelper.saveAllItems(tag, staffs, registries);
        super.saveAdditional(tag, registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        // Sends the full saved data, including the slots, as the update tag.
        return saveWithoutMetadata(registries);
    }
}
