/*
 * Stores an optional block state that a door frame disguises itself as, and passes it to the
 * client model as model data under CAMOUFLAGE. setAppearance and clearAppearance change the stored
 * state. Each then calls updateCamouflageState, which marks the entity dirty, keeps the block's
 * CAMOUFLAGED property in step, and pushes updates to clients. Clients receive the saved tag
 * through getUpdateTag or getUpdatePacket and rebuild model data in handleUpdateTag. Only the
 * block id is saved, so a loaded appearance is that block's default state, checked again with
 * isValidAppearance. Subclasses pass their own block entity type through the protected
 * constructor.
 */
package com.welbelix.sgjourney_mobs.block_entities.door;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorFrameBlock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorMultiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

public class GoauldDoorFrameBlockEntity extends BlockEntity {
    public static final ModelProperty<BlockState> CAMOUFLAGE = new ModelProperty<>();
    private static final String APPEARANCE = "appearance";

    @Nullable
    private BlockState appearance;

    @Override
    public ModelData getModelData() {
        // With no appearance, the model gets empty data and falls back to the frame's own look.
        return this.appearance == null ? ModelData.EMPTY : ModelData.of(CAMOUFLAGE, this.appearance);
    }

    private void refreshClientModel() {
        Level level = this.level;
        // This runs only on the client. It requests fresh model data and then marks the block for
        // re-render, so the new disguise becomes visible.
        if (level != null && level.isClientSide()) {
            this.requestModelDataUpdate();
            BlockState state = this.getBlockState();
            level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.handleUpdateTag(tag, registries);
        this.refreshClientModel();
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // Data packets are routed through handleUpdateTag so they also trigger the model refresh.
        this.handleUpdateTag(packet.getTag(), registries);
    }

    public GoauldDoorFrameBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.GOAULD_DOOR_FRAME.get(), pos, state);
    }

    protected GoauldDoorFrameBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean setAppearance(BlockState nextAppearance) {
        // A rejected state returns false and leaves the current appearance and block state
        // untouched.
        if (!isValidAppearance(nextAppearance)) {
            return false;
        }

        this.appearance = nextAppearance;
        this.updateCamouflageState(true);
        return true;
    }

    public static boolean isValidAppearance(BlockState state) {
        Block block = state.getBlock();
        // An accepted state must meet all of these: not air; drawn as a baked model; a full-cube
        // collision shape, measured in an empty world at the origin; not one of the four listed
        // blocks; and not any door block. This stops a frame from disguising itself as another
        // door part.
        return !state.isAir()
                && state.getRenderShape() == RenderShape.MODEL
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                && block != ModBlocks.DIALING_COMPUTER.get()
                && block != ModBlocks.STARGATE_DISPLAY_MONITOR.get()
                && block != ModBlocks.GOAULD_CRAFTING_TABLE.get()
                && block != ModBlocks.GOAULD_ENCHANTING_TABLE.get()
                && !GoauldDoorMultiblock.isDoorBlock(state);
    }

    public boolean clearAppearance() {
        boolean hadAppearance = this.appearance != null;
        // This is read before the update. The method reports a change if either the stored
        // appearance or the block property showed a disguise, so clearing a frame whose property
        // was set without an appearance still returns true.
        boolean wasCamouflaged = this.getBlockState().hasProperty(GoauldDoorFrameBlock.CAMOUFLAGED)
                && this.getBlockState().getValue(GoauldDoorFrameBlock.CAMOUFLAGED);
        this.appearance = null;
        this.updateCamouflageState(false);
        return hadAppearance || wasCamouflaged;
    }

    @Nullable
    public BlockState getAppearance() {
        return appearance;
    }

    private void updateCamouflageState(boolean camouflaged) {
        // The entity is marked dirty before the null-level check, so the change is saved even when
        // there is no level yet.
        this.setChanged();
        Level level = this.level;
        if (level == null) {
            return;
        }

        BlockState current = this.getBlockState();
        // setBlock runs only when the property exists and actually differs, so an unchanged state
        // causes no block update.
        if (current.hasProperty(GoauldDoorFrameBlock.CAMOUFLAGED)
                && current.getValue(GoauldDoorFrameBlock.CAMOUFLAGED) != camouflaged) {
            BlockState updated = current.setValue(GoauldDoorFrameBlock.CAMOUFLAGED, camouflaged);
            level.setBlock(this.worldPosition, updated, Block.UPDATE_ALL);
        }

        this.refreshClientModel();
        // On the server, the state is re-read after the possible setBlock and sent out, so clients
        // fetch the new tag through getUpdatePacket.
        if (!level.isClientSide()) {
            BlockState synced = level.getBlockState(this.worldPosition);
            level.sendBlockUpdated(this.worldPosition, synced, synced, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (this.appearance != null) {
            // Only the block's registry id is written, so any properties of the disguise state,
            // such as facing, are lost on reload.
            tag.putString(APPEARANCE, BuiltInRegistries.BLOCK.getKey(this.appearance.getBlock()).toString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // The appearance is cleared first, so a tag without a parseable id leaves the frame
        // undisguised.
        this.appearance = null;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(APPEARANCE));
        if (id == null) {
            return;
        }

        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState loaded = block.defaultBlockState();
        // The air check drops ids the registry resolves to air, and the validity check drops
        // blocks that are no longer allowed as disguises.
        if (block != Blocks.AIR && isValidAppearance(loaded)) {
            this.appearance = loaded;
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // On load, the CAMOUFLAGED property is re-applied from the loaded appearance so the block
        // state and the stored data agree.
        this.updateCamouflageState(this.appearance != null);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved data, so the appearance reaches clients both on chunk
        // load and in data packets.
        return this.saveWithoutMetadata(registries);
    }
}
