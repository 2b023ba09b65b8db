/*
 * Stores an optional block state that the dungeon exit controller is disguised as, and mirrors
 * whether one is set into the block's CAMOUFLAGED property. setAppearance and clearAppearance
 * change the field and then call synchronize, which marks the entity dirty, flips the property
 * when it differs and, on the server, sends a block update so clients receive the update tag. Only
 * the appearance block's registry id is saved. On load, the default state of that block is rebuilt
 * and turned to the controller's facing, and onLoad re-runs synchronize so the property agrees
 * with the loaded field.
 */
package com.welbelix.sgjourney_mobs.block_entities.dungeon;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.blocks.dungeon.DungeonExitControllerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class DungeonExitControllerBlockEntity extends BlockEntity {
    private static final String APPEARANCE = "appearance";

    @Nullable
    private BlockState appearance;

    public DungeonExitControllerBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.DUNGEON_EXIT_CONTROLLER.get(), pos, blockState);
    }

    /**
     * Invalid states are rejected with nothing changed. When both the appearance and the
     * controller have a horizontal FACING, the appearance takes the controller's facing, so a
     * north-facing furnace put into an east-facing controller is stored facing east.
     */
    public boolean setAppearance(BlockState appearanceState) {
        if (!isValidAppearance(appearanceState)) {
            return false;
        }

        if (appearanceState.hasProperty(HorizontalDirectionalBlock.FACING) && getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)) {
            appearanceState = appearanceState.setValue(
                    HorizontalDirectionalBlock.FACING,
                    getBlockState().getValue(HorizontalDirectionalBlock.FACING)
            );
        }

        appearance = appearanceState;
        synchronize(true);
        return true;
    }

    public boolean clearAppearance() {
        // Also checks the CAMOUFLAGED property, so the result is true when the field is already
        // null but the block still shows as camouflaged.
        boolean hadAppearance = appearance != null || getBlockState().getValue(DungeonExitControllerBlock.CAMOUFLAGED);
        appearance = null;
        synchronize(false);
        return hadAppearance;
    }

    @Nullable
    public BlockState getAppearance() {
        return appearance;
    }

    /**
     * Refuses air, any state not rendered as a plain model, and the controller block itself, which
     * stops a controller being disguised as a controller.
     */
    public static boolean isValidAppearance(BlockState state) {
        return !state.isAir()
                && state.getRenderShape() == RenderShape.MODEL
                && state.getBlock() != ModBlocks.DUNGEON_EXIT_CONTROLLER.get();
    }

    private void synchronize(boolean camouflaged) {
        setChanged();
        // With no level attached, only the dirty flag is set; onLoad later brings the property
        // into line.
        if (level == null) {
            return;
        }

        BlockState current = getBlockState();
        // Calls setBlock only when the value actually differs; flag 3 notifies neighbours and
        // sends the change to clients.
        if (current.getValue(DungeonExitControllerBlock.CAMOUFLAGED) != camouflaged) {
            level.setBlock(worldPosition, current.setValue(DungeonExitControllerBlock.CAMOUFLAGED, camouflaged), 3);
        }

        if (!level.isClientSide()) {
            // Re-reads the state from the level because setBlock may just have replaced it, so the
            // update carries the current CAMOUFLAGED value.
            BlockState latest = level.getBlockState(worldPosition);
            level.sendBlockUpdated(worldPosition, latest, latest, 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        super.saveAdditional(tag, lookupProvider);

        // Only the block id is written. Other properties are not kept, and FACING is derived again
        // on load.
        if (appearance != null) {
            tag.putString(APPEARANCE, BuiltInRegistries.BLOCK.getKey(appearance.getBlock()).toString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        super.loadAdditional(tag, lookupProvider);

        // The field is cleared first so that a tag without a usable id leaves no stale disguise
        // behind.
        appearance = null;
        ResourceLocation appearanceId = ResourceLocation.tryParse(tag.getString(APPEARANCE));
        if (appearanceId == null) {
            return;
        }

        Block block = BuiltInRegistries.BLOCK.get(appearanceId);
        BlockState appearanceState = block.defaultBlockState();
        if (appearanceState.hasProperty(HorizontalDirectionalBlock.FACING) && getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)) {
            appearanceState = appearanceState.setValue(
                    HorizontalDirectionalBlock.FACING,
                    getBlockState().getValue(HorizontalDirectionalBlock.FACING)
            );
        }
        // An id the registry does not know resolves to air, which is refused here, along with any
        // state that fails isValidAppearance.
        if (block != Blocks.AIR && isValidAppearance(appearanceState)) {
            appearance = appearanceState;
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Derives CAMOUFLAGED again from the loaded field, so the block state and the saved
        // appearance agree.
        synchronize(appearance != null);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookupProvider) {
        // The update tag is the full save data, so clients get the appearance id they need to
        // render the disguise.
        return saveWithoutMetadata(lookupProvider);
    }
}
