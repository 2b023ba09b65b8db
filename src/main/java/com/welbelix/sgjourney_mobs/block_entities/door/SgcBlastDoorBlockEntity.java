/*
 * Drives a blast door that extends rows of panel blocks one step at a time out from a line of
 * housing blocks, and smooths that motion for rendering. updateDoor runs on the server. It checks
 * the housings, reads redstone from them, places or removes one row of panels, and changes
 * extension by one. It then schedules the block's next tick after STEP_TICKS, stopping once the
 * door is fully extended or retracted. extension is saved and synced to clients. On the client,
 * onDataPacket records a one-step change with its start time, so visibleExtension can interpolate
 * over STEP_TICKS.
 */
package com.welbelix.sgjourney_mobs.block_entities.door;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.blocks.door.SgcBlastDoorBlock;
import com.welbelix.sgjourney_mobs.blocks.door.SgcBlastDoorPanelBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SgcBlastDoorBlockEntity extends GoauldDoorFrameBlockEntity {
    /**
     * A step takes 3 ticks, and the client animation for each step also spans 3 ticks.
     */
    private static final int STEP_TICKS = 3;

    /**
     * extension counts the panel rows placed, from 0 to travel(). previousExtension is the visible
     * position when the last step began, and extensionChangedAt is the game time of that step.
     */
    private int extension;
    private float previousExtension;
    private long extensionChangedAt;

    public SgcBlastDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SGC_BLAST_DOOR.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the entity at INDEX 0 schedules a 1-tick update on load, so the door resumes moving
        // after its chunk loads.
        if (this.level instanceof ServerLevel serverLevel
                && this.getBlockState().getValue(SgcBlastDoorBlock.INDEX) == 0) {
            serverLevel.scheduleTick(this.worldPosition, this.getBlockState().getBlock(), 1);
        }
    }

    public float visibleExtension(float partialTick) {
        Level level = this.level;
        if (level == null) {
            return this.extension;
        }

        // For example, with a change at time 100, a current time of 101 and partialTick 0.5,
        // elapsed is 1.5, and 1.5 / 3 = 0.5 gives a point halfway between previousExtension and
        // extension.
        float elapsed = level.getGameTime() - this.extensionChangedAt + partialTick;
        return Mth.lerp(Mth.clamp(elapsed / STEP_TICKS, 0.0F, 1.0F), this.previousExtension, this.extension);
    }

    public void updateDoor(ServerLevel server, SgcBlastDoorBlock block, BlockState state) {
        boolean powered = false;
        // If any housing's chunk is unloaded, the update retries in 20 ticks. If any housing cell
        // no longer matches, the door block is destroyed with drops. A redstone signal at any
        // single housing counts as powered.
        for (int index = 0; index < block.housingLength(); index++) {
            BlockPos housing = block.housingPos(this.worldPosition, state, index);
            if (!server.hasChunkAt(housing)) {
                server.scheduleTick(this.worldPosition, block, 20);
                return;
            }
            if (!block.isHousing(server.getBlockState(housing), state, index)) {
                server.destroyBlock(this.worldPosition, true);
                return;
            }
            powered |= server.hasNeighborSignal(housing);
        }

        // Once the target is reached, nothing is rescheduled, so the door stays idle until it is
        // ticked again.
        if (powered ? this.extension >= block.travel() : this.extension == 0) {
            return;
        }

        // Extending places row extension+1; retracting removes the outermost row at extension. For
        // example, at extension 2, powered fills step 3, while unpowered clears step 2 and leaves
        // extension at 1.
        int step = powered ? this.extension + 1 : this.extension;
        Direction direction = block.closingDirection(state);
        BlockState panel = SgcBlastDoorPanelBlock.cell(state, direction, step);
        for (int index = 0; index < block.housingLength(); index++) {
            BlockPos cell = block.housingPos(this.worldPosition, state, index).relative(direction, step);
            // The whole row is checked before anything changes, so a row is placed or removed all
            // at once. Extending needs every cell loaded, air, and free of living entities that
            // block building; retracting only needs loaded chunks. If any check fails, the update
            // retries in 10 ticks.
            if (!server.hasChunkAt(cell) || powered && (!server.getBlockState(cell).isAir()
                    || !server.getEntities((Entity) null, new AABB(cell), entity -> entity.isAlive() && entity.blocksBuilding).isEmpty())) {
                server.scheduleTick(this.worldPosition, block, 10);
                return;
            }
        }

        for (int index = 0; index < block.housingLength(); index++) {
            BlockPos cell = block.housingPos(this.worldPosition, state, index).relative(direction, step);
            if (powered) {
                // The flags send the change to clients but skip shape updates to neighbours.
                // Retracting removes a cell only if it holds exactly this panel state, so other
                // blocks are left in place.
                server.setBlock(cell, panel, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            } else if (server.getBlockState(cell).equals(panel)) {
                server.removeBlock(cell, false);
            }
        }

        this.extension += powered ? 1 : -1;
        this.setChanged();
        // This sends the new extension to clients through the inherited data packet, where
        // onDataPacket starts the animation.
        server.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
        server.scheduleTick(this.worldPosition, block, STEP_TICKS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("extension", this.extension);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        SgcBlastDoorBlock door = (SgcBlastDoorBlock) this.getBlockState().getBlock();
        // The saved value is clamped to this block's travel, and previousExtension is set to match
        // so no animation plays on load.
        this.extension = Mth.clamp(tag.getInt("extension"), 0, door.travel());
        this.previousExtension = this.extension;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        int oldExtension = this.extension;
        // The visible position is captured before the superclass overwrites extension. A one-step
        // change then animates from exactly where the door appeared to be, even mid-step. Larger
        // jumps keep the old timing, so once STEP_TICKS have passed since the last change, they
        // show the new value at once.
        float previous = this.visibleExtension(0.0F);
        super.onDataPacket(connection, packet, registries);
        if (this.level != null && Math.abs(this.extension - oldExtension) == 1) {
            this.previousExtension = previous;
            this.extensionChangedAt = this.level.getGameTime();
        }
    }
}
