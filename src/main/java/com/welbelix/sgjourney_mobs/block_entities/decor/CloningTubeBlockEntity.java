/*
 * Stores which entity type a cloning tube shows and builds one floating, unspawned instance of it
 * for rendering. setDisplayEntity and clearDisplayEntity change the id, discard the cached
 * instance and push the change to clients. The id is saved under display_entity and sent to
 * clients as the full save tag. On load it is checked against the entity registry.
 * getOrCreateDisplayEntity builds the instance lazily from the current id, and setRemoved discards
 * it.
 */
package com.welbelix.sgjourney_mobs.block_entities.decor;

import com.welbelix.sgjourney_mobs.ModBlockEntities;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class CloningTubeBlockEntity extends BlockEntity {
    private static final String DISPLAY_ENTITY = "display_entity";

    @Nullable private ResourceLocation displayEntityId;
    /**
     * Built on demand from displayEntityId and discarded whenever the id changes or the block is
     * removed.
     */
    @Nullable private Entity cachedDisplayEntity;
    /**
     * One block wide and three tall, from the block's corner; at (10, 64, 5) it spans (10, 64, 5)
     * to (11, 67, 6).
     */
    private final AABB renderBounds;

    public CloningTubeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CLONING_TUBE.get(), pos, state);
        this.renderBounds = new AABB(
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                pos.getX() + 1.0D,
                pos.getY() + 3.0D,
                pos.getZ() + 1.0D
        );
    }

    public void setDisplayEntity(ResourceLocation entityId) {
        // Setting the id that is already shown leaves the cache alone and sends no update.
        if (Objects.equals(displayEntityId, entityId)) return;
        displayEntityId = entityId;
        releaseCachedDisplayEntity();
        synchronize();
    }

    public boolean clearDisplayEntity() {
        if (displayEntityId == null) return false;
        displayEntityId = null;
        releaseCachedDisplayEntity();
        synchronize();
        return true;
    }

    public @Nullable ResourceLocation getDisplayEntityId() {
        return displayEntityId;
    }

    public AABB getRenderBounds() {
        return renderBounds;
    }

    public @Nullable Entity getOrCreateDisplayEntity() {
        // A cached instance wins; with no id or no level this returns null without building
        // anything.
        if (cachedDisplayEntity != null || displayEntityId == null || level == null) return cachedDisplayEntity;

        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(displayEntityId).orElse(null);
        // An unregistered id caches nothing, so every call repeats the lookup and returns null.
        if (entityType == null) return null;

        cachedDisplayEntity = entityType.create(level);
        if (cachedDisplayEntity != null) {
            cachedDisplayEntity.setCustomNameVisible(false);
            // Display-only copy: keep it floating in place inside the tube.
            cachedDisplayEntity.setNoGravity(true);
            // Centred on the block horizontally and raised 0.35 above its floor.
            cachedDisplayEntity.setPos(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.35D, worldPosition.getZ() + 0.5D);
        }
        return cachedDisplayEntity;
    }
    private void synchronize() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // With no id the key is left out entirely.
        if (displayEntityId != null) tag.putString(DISPLAY_ENTITY, displayEntityId.toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ResourceLocation loadedEntityId = ResourceLocation.tryParse(tag.getString(DISPLAY_ENTITY));
        // An id that names no registered entity type is treated as no display at all.
        if (loadedEntityId != null && BuiltInRegistries.ENTITY_TYPE.getOptional(loadedEntityId).isEmpty()) {
            loadedEntityId = null;
        }
        // A resync with the same id keeps the existing rendered instance instead of rebuilding it.
        if (!Objects.equals(displayEntityId, loadedEntityId)) releaseCachedDisplayEntity();
        displayEntityId = loadedEntityId;
    }

    private void releaseCachedDisplayEntity() {
        if (cachedDisplayEntity != null) {
            cachedDisplayEntity.discard();
            cachedDisplayEntity = null;
        }
    }
    @Override
    public void setRemoved() {
        // Discards the render-only instance so it isn't left behind once the tube is gone.
        releaseCachedDisplayEntity();
        super.setRemoved();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same tag as a save, so their loadAdditional picks up display_entity.
        return saveWithoutMetadata(registries);
    }
}
