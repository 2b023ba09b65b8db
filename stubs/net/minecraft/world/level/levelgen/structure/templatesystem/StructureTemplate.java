// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Blocks (with block entity data) and entity data of a box, in the game's NBT layout
// (size, palette, blocks, entities).
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;
    private String author = "?";

    public Vec3i getSize() {
        return size;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void fillFromWorld(Level level, BlockPos pos, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return;
        }
        BlockPos max = pos.offset(size).offset(-1, -1, -1);
        List<StructureBlockInfo> found = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(pos, max)) {
            BlockState state = level.getBlockState(p);
            if (toIgnore != null && state.is(toIgnore)) {
                continue;
            }
            BlockPos rel = p.subtract(pos);
            BlockEntity be = level.getBlockEntity(p);
            found.add(new StructureBlockInfo(rel, state, be != null ? be.saveWithId(level.registryAccess()) : null));
        }
        blocks.clear();
        // Blocks keep scan order here; Minecraft sorts captured blocks by y, x, z and places full
        // blocks first and block entities last.
        blocks.addAll(found);
        entities.clear();
        if (withEntities) {
            fillEntityList(level, pos, max.offset(1, 1, 1));
        }
        this.size = size;
    }

    private void fillEntityList(Level level, BlockPos min, BlockPos max) {
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(Vec3.atLowerCornerOf(min), Vec3.atLowerCornerOf(max)), e -> !(e instanceof Player))) {
            CompoundTag tag = new CompoundTag();
            if (e.save(tag)) {
                tag.remove("UUID");
                Vec3 rel = e.position().subtract(min.getX(), min.getY(), min.getZ());
                entities.add(new StructureEntityInfo(rel, BlockPos.containing(rel), tag));
            }
        }
    }

    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        return filterBlocks(offset, settings, block, true);
    }

    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block, boolean relativePosition) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                // Unlike Minecraft, the settings' bounding box is not applied here, so blocks
                // outside it are still returned.
                BlockPos p = relativePosition ? calculateRelativePosition(settings, info.pos()).offset(offset) : info.pos();
                out.add(new StructureBlockInfo(p, info.state().rotate(settings.getRotation()), info.nbt()));
            }
        }
        return out;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    // The rotation pivot comes from the settings; processorPos only matters to structure processors.
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos processorPos, StructurePlaceSettings settings, RandomSource random, int flags) {
        // Minecraft still places entities when there are no blocks and entities are not ignored;
        // this stub returns false.
        if (blocks.isEmpty()) {
            return false;
        }
        for (StructureBlockInfo info : blocks) {
            if (settings.getProcessors().stream().anyMatch(p -> p.ignores(info.state().getBlock()))) {
                continue;
            }
            BlockPos pos = calculateRelativePosition(settings, info.pos()).offset(offset);
            if (settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(pos)) {
                continue;
            }
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            // Only ignore processors are applied, and no neighbour shape updates follow placement,
            // as Minecraft does unless the shape is known.
            if (level.setBlock(pos, state, flags) && info.nbt() != null) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    be.loadWithComponents(info.nbt(), level.getLevel().registryAccess());
                    be.setChanged();
                }
            }
        }
        if (!settings.isIgnoreEntities()) {
            placeEntities(level, offset, settings);
        }
        return true;
    }

    private void placeEntities(ServerLevelAccessor level, BlockPos offset, StructurePlaceSettings settings) {
        Level world = level.getLevel();
        for (StructureEntityInfo info : entities) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(info.nbt.getString("id"))).orElse(null);
            Entity entity = type == null ? null : type.create(world);
            if (entity == null) {
                continue;
            }
            entity.load(info.nbt);
            // Unlike Minecraft, the settings' bounding box does not filter entities, and their yaw
            // is not rotated or mirrored.
            Vec3 pos = transform(info.pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot()).add(offset.getX(), offset.getY(), offset.getZ());
            entity.setUUID(java.util.UUID.randomUUID());
            entity.moveTo(pos.x, pos.y, pos.z);
            // Minecraft adds passengers too (addFreshEntityWithPassengers); this adds only the
            // entity.
            world.addFreshEntity(entity);
        }
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos start) {
        Vec3i corner = size.offset(-1, -1, -1);
        BlockPos a = transform(BlockPos.ZERO, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
        BlockPos b = transform(BlockPos.ZERO.offset(corner), settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
        return BoundingBox.fromCorners(a, b).moved(start.getX(), start.getY(), start.getZ());
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    public static Vec3 transform(Vec3 v, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = v.x, y = v.y, z = v.z;
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = 1.0 - z;
            case FRONT_BACK -> x = 1.0 - x;
            default -> mirrored = false;
        }
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, y, px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            default -> mirrored ? new Vec3(x, y, z) : v;
        };
    }

    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> ids = new HashMap<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            Integer id = ids.get(info.state());
            if (id == null) {
                id = palette.size();
                palette.add(info.state());
                ids.put(info.state(), id);
            }
            CompoundTag b = new CompoundTag();
            b.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            b.putInt("state", id);
            if (info.nbt() != null) {
                b.put("nbt", info.nbt());
            }
            blockList.add(b);
        }
        ListTag paletteList = new ListTag();
        for (BlockState s : palette) {
            paletteList.add(NbtUtils.writeBlockState(s));
        }
        ListTag entityList = new ListTag();
        for (StructureEntityInfo e : entities) {
            CompoundTag t = new CompoundTag();
            ListTag p = new ListTag();
            p.add(DoubleTag.valueOf(e.pos.x));
            p.add(DoubleTag.valueOf(e.pos.y));
            p.add(DoubleTag.valueOf(e.pos.z));
            t.put("pos", p);
            t.put("blockPos", ints(e.blockPos.getX(), e.blockPos.getY(), e.blockPos.getZ()));
            if (e.nbt != null) {
                t.put("nbt", e.nbt);
            }
            entityList.add(t);
        }
        tag.put("blocks", blockList);
        tag.put("palette", paletteList);
        tag.put("entities", entityList);
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        // A fixed DataVersion, where Minecraft writes the running game's current one.
        tag.putInt("DataVersion", 3955);
        return tag;
    }

    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag s = tag.getList("size", Tag.TAG_INT);
        size = s.size() == 3 ? new Vec3i(s.getInt(0), s.getInt(1), s.getInt(2)) : Vec3i.ZERO;
        // Only the first of several palettes is kept, where Minecraft loads each one.
        ListTag paletteList = tag.contains("palettes", Tag.TAG_LIST) ? tag.getList("palettes", Tag.TAG_LIST).getList(0) : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockLookup, paletteList.getCompound(i)));
        }
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.getCompound(i);
            ListTag p = b.getList("pos", Tag.TAG_INT);
            int id = b.getInt("state");
            // Out-of-range ids are dropped; Minecraft's palette maps them to air.
            if (id < 0 || id >= palette.size()) {
                continue;
            }
            blocks.add(new StructureBlockInfo(new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)), palette.get(id),
                    b.contains("nbt", Tag.TAG_COMPOUND) ? b.getCompound("nbt") : null));
        }
        ListTag entityList = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag e = entityList.getCompound(i);
            ListTag p = e.getList("pos", Tag.TAG_DOUBLE);
            ListTag bp = e.getList("blockPos", Tag.TAG_INT);
            if (e.contains("nbt", Tag.TAG_COMPOUND)) {
                entities.add(new StructureEntityInfo(new Vec3(p.getDouble(0), p.getDouble(1), p.getDouble(2)),
                        new BlockPos(bp.getInt(0), bp.getInt(1), bp.getInt(2)), e.getCompound("nbt")));
            }
        }
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) {
            list.add(IntTag.valueOf(v));
        }
        return list;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }
}
