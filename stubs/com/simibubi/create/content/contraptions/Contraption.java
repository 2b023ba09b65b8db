// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.impl.contraption.BlockMovementChecksImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.level.material.FluidState;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Blocks lifted out of the world, kept by their position relative to the anchor, with the seats among them.
 * Assembly takes the movable blocks joined to the anchor; no block is rendered or collided with.
 */
public class Contraption {
    /**
     * A fixed cap here; Create reads the most blocks a contraption may move from its server
     * config.
     */
    private static final int MAX_BLOCKS = 256;

    public BlockPos anchor;
    protected final Map<BlockPos, StructureBlockInfo> blocks = new LinkedHashMap<>();
    protected final List<BlockPos> seats = new ArrayList<>();
    protected final Map<UUID, Integer> seatMapping = new HashMap<>();
    private Map<BlockPos, Entity> initialPassengers = new HashMap<>();
    protected final MountedStorageManager storage = new MountedStorageManager();
    private final Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();
    private Level world;

    /** Takes the movable blocks joined to pos (pos itself first); false when pos holds none. */
    public boolean assemble(Level level, BlockPos pos) {
        // Create leaves assemble to each kind of contraption; this stub fills outward over the six
        // neighbours for every kind.
        world = level;
        anchor = pos.immutable();
        Queue<BlockPos> open = new ArrayDeque<>(List.of(anchor));
        List<BlockPos> seen = new ArrayList<>(open);
        while (!open.isEmpty() && blocks.size() < MAX_BLOCKS) {
            BlockPos at = open.remove();
            BlockState state = level.getBlockState(at);
            if (state.isAir() || !BlockMovementChecksImpl.isMovementAllowed(state, level, at)) continue;
            BlockEntity be = level.getBlockEntity(at);
            addBlock(level, at, Pair.of(new StructureBlockInfo(at, state, be == null ? null : be.saveWithFullMetadata(level.registryAccess())), be));
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                if (!seen.contains(next)) { seen.add(next); open.add(next); }
            }
        }
        return !blocks.isEmpty();
    }

    protected void addBlock(Level level, BlockPos pos, Pair<StructureBlockInfo, BlockEntity> capture) {
        BlockPos local = toLocalPos(pos);
        StructureBlockInfo info = capture.getKey();
        blocks.put(local, new StructureBlockInfo(local, info.state(), info.nbt()));
        if (capture.getValue() != null) storage.addBlock(level, info.state(), pos, local, capture.getValue());
    }

    protected BlockPos toLocalPos(BlockPos pos) {
        return pos.subtract(anchor);
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public List<BlockPos> getSeats() {
        return seats;
    }

    public Map<UUID, Integer> getSeatMapping() {
        return seatMapping;
    }

    public BlockPos getSeatOf(UUID passenger) {
        Integer index = seatMapping.get(passenger);
        return index == null || index < 0 || index >= seats.size() ? null : seats.get(index);
    }

    /** Who sat on the blocks when they were taken, by local position; the entity seats them when it starts. */
    public Map<BlockPos, Entity> getInitialPassengers() {
        return initialPassengers;
    }

    public MountedStorageManager getStorage() {
        return storage;
    }

    /** Clears the taken blocks from the world (offset moves the anchor). */
    public void removeBlocksFromWorld(Level level, BlockPos offset) {
        for (BlockPos local : blocks.keySet())
            level.setBlock(anchor.offset(local).offset(offset), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
    }

    /** Puts the blocks back where the transform takes them, with their saved block entity data. */
    public void addBlocksToWorld(Level level, StructureTransform transform) {
        for (StructureBlockInfo info : blocks.values()) {
            BlockPos at = transform.apply(info.pos());
            level.setBlock(at, info.state(), Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(at);
            if (be != null && info.nbt() != null) be.loadWithComponents(info.nbt(), level.registryAccess());
        }
    }

    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Anchor", anchor.asLong());
        ListTag list = new ListTag();
        for (StructureBlockInfo info : blocks.values()) {
            CompoundTag block = new CompoundTag();
            block.putLong("Pos", info.pos().asLong());
            block.putInt("State", Block.getId(info.state()));
            if (info.nbt() != null) block.put("Data", info.nbt());
            list.add(block);
        }
        tag.put("Blocks", list);
        tag.putLongArray("Seats", seats.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    public void readNBT(Level level, CompoundTag tag, boolean spawnData) {
        world = level;
        blocks.clear();
        seats.clear();
        presentBlockEntities.clear();
        anchor = BlockPos.of(tag.getLong("Anchor"));
        for (Tag entry : tag.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            BlockPos pos = BlockPos.of(block.getLong("Pos"));
            blocks.put(pos, new StructureBlockInfo(pos, Block.stateById(block.getInt("State")), block.contains("Data") ? block.getCompound("Data") : null));
        }
        for (long seat : tag.getLongArray("Seats")) seats.add(BlockPos.of(seat));
    }

    /** No portal slicing here: every block is shown. */
    public boolean isHiddenInPortal(BlockPos local) {
        return false;
    }

    /** The block entity the contraption shows at a local position, made from its saved data. */
    public BlockEntity getBlockEntityClientSide(BlockPos local) {
        StructureBlockInfo info = blocks.get(local);
        if (info == null || !(info.state().getBlock() instanceof EntityBlock block)) return null;
        return presentBlockEntities.computeIfAbsent(local, at -> {
            BlockEntity be = block.newBlockEntity(at, info.state());
            if (be != null && world != null) {
                be.setLevel(world);
                if (info.nbt() != null) be.loadWithComponents(info.nbt(), world.registryAccess());
            }
            return be;
        });
    }

    /** The contraption's own blocks as a block getter. */
    public BlockGetter getContraptionWorld() {
        // A plain block getter here, where Create gives a wrapped level of its own.
        return new BlockGetter() {
            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return getBlockEntityClientSide(pos);
            }

            @Override
            public BlockState getBlockState(BlockPos pos) {
                StructureBlockInfo info = blocks.get(pos);
                return info == null ? Blocks.AIR.defaultBlockState() : info.state();
            }

            @Override
            public FluidState getFluidState(BlockPos pos) {
                return getBlockState(pos).getFluidState();
            }
        };
    }
}
