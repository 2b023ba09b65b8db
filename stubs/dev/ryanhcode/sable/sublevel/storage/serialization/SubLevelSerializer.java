// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.util.SableNBTUtils;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Saves a sub-level as {uuid, pose, plot: {plot_x, plot_z, chunks: {local chunk: {sections: {index: {blocks: [{pos, state}]}},
 * block_entities: [...]}}}}, and loads such data back into a level. Section i starts at the level's lowest y plus 16 i.
 */
public final class SubLevelSerializer {
    private SubLevelSerializer() {
    }

    public static SubLevelData toData(ServerSubLevel subLevel, List<UUID> connected) {
        LevelPlot plot = subLevel.getPlot();
        ServerLevel level = (ServerLevel) subLevel.getLevel();
        CompoundTag chunks = new CompoundTag();
        for (BlockPos pos : plot.getBlocks()) {
            String key = Long.toString(plot.toLocal(new ChunkPos(pos)).toLong());
            if (!chunks.contains(key)) {
                CompoundTag chunk = new CompoundTag();
                chunk.put("sections", new CompoundTag());
                chunk.put("block_entities", new ListTag());
                chunks.put(key, chunk);
            }
            CompoundTag sections = chunks.getCompound(key).getCompound("sections");
            int y = pos.getY() - level.getMinBuildHeight();
            String index = Integer.toString(y >> 4);
            if (!sections.contains(index)) sections.put(index, new CompoundTag());
            CompoundTag block = new CompoundTag();
            block.putInt("pos", (pos.getX() & 15) | (pos.getZ() & 15) << 4 | (y & 15) << 8);
            block.put("state", NbtUtils.writeBlockState(level.getBlockState(pos)));
            ListTag blocks = sections.getCompound(index).getList("blocks", Tag.TAG_COMPOUND);
            blocks.add(block);
            sections.getCompound(index).put("blocks", blocks);
            BlockEntity device = level.getBlockEntity(pos);
            if (device != null) chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND).add(device.saveWithFullMetadata(level.registryAccess()));
        }
        CompoundTag plotTag = new CompoundTag();
        plotTag.putInt("plot_x", plot.plotX());
        plotTag.putInt("plot_z", plot.plotZ());
        plotTag.put("chunks", chunks);
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", subLevel.getUniqueId());
        tag.put("pose", SableNBTUtils.writePose3d(subLevel.logicalPose()));
        tag.put("plot", plotTag);
        return new SubLevelData(tag);
    }

    public static SubLevelData fromData(CompoundTag tag) {
        return new SubLevelData(tag.copy());
    }

    /** Makes the saved sub-level in the level, at the same plot, with its blocks and block entities. */
    public static ServerSubLevel fullyLoad(ServerLevel level, SubLevelData data) {
        CompoundTag tag = data.fullTag();
        CompoundTag plotTag = tag.getCompound("plot");
        ServerSubLevel subLevel = SubLevelContainer.getContainer(level).add(tag.getUUID("uuid"), plotTag.getInt("plot_x"), plotTag.getInt("plot_z"));
        subLevel.logicalPose().set(SableNBTUtils.readPose3d(tag.getCompound("pose")));
        subLevel.updateLastPose();
        subLevel.renderPose().set(subLevel.logicalPose());
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            ChunkPos chunk = subLevel.getPlot().toGlobal(new ChunkPos(Long.parseLong(key)));
            CompoundTag sections = chunks.getCompound(key).getCompound("sections");
            for (String index : sections.getAllKeys()) {
                for (Tag entry : sections.getCompound(index).getList("blocks", Tag.TAG_COMPOUND)) {
                    int packed = ((CompoundTag) entry).getInt("pos");
                    BlockPos pos = chunk.getBlockAt(packed & 15, level.getMinBuildHeight() + Integer.parseInt(index) * 16 + (packed >> 8 & 15), packed >> 4 & 15);
                    level.setBlock(pos, NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), ((CompoundTag) entry).getCompound("state")), 2 | 16);
                    subLevel.getPlot().add(pos);
                }
            }
            for (Tag entry : chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND)) {
                BlockPos pos = BlockEntity.getPosFromTag((CompoundTag) entry);
                BlockEntity device = BlockEntity.loadStatic(pos, level.getBlockState(pos), (CompoundTag) entry, level.registryAccess());
                if (device != null) level.setBlockEntity(device);
            }
        }
        return subLevel;
    }
}
