// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.capabilities.BlockCapability;

// The world held in maps: block states by position (air where unset), block entities by position,
// entities in a list. tick() advances time, runs due scheduled block ticks, then ticks entities and
// block entities that have a ticker.
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private static final Holder<Biome> PLAINS = Holder.direct(Biome.PLAINS);
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockEntity, TickerBinding> tickers = new IdentityHashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    // Highest non-air y per column (key packs x and z like a ChunkPos).
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private static final float[] MOON_BRIGHTNESS = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
    private Difficulty difficulty = Difficulty.EASY;
    private DamageSources damageSources;
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess);
        }
        return damageSources;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        // This gives null unless a subclass overrides getServer, whereas every Minecraft level
        // supplies a recipe manager.
        return getServer() == null ? null : getServer().getRecipeManager();
    }

    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, C context) {
        return getCapability(cap, pos, null, null, context);
    }

    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) {
            state = getBlockState(pos);
            blockEntity = getBlockEntity(pos);
        }
        return cap.getCapability(this, pos, state, blockEntity, context);
    }

    // Capabilities are looked up fresh on every call, so there is no cache to invalidate.
    public void invalidateCapabilities(BlockPos pos) {
    }

    /**
     * This and the next three methods do nothing here. In Minecraft, sounds, level events and
     * particles reach nearby players.
     */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // Walks the cells along the segment and returns the nearest hit on a block or fluid shape.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double len = delta.length();
        int steps = Math.max(1, (int) Math.ceil(len * 4.0));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            // The segment is sampled four times per block of length, so a cell touched only across
            // a corner can be skipped. Minecraft steps through every cell the segment crosses.
            BlockPos pos = BlockPos.containing(from.add(delta.scale((double) i / steps)));
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            BlockHitResult hit = clipCell(context, pos, from, to);
            if (hit != null) {
                return hit;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (VoxelShape shape : List.of(context.getBlockShape(state, this, pos), context.getFluidShape(getFluidState(pos), this, pos))) {
            for (AABB box : shape.toAabbs()) {
                AABB world = box.move(pos);
                var point = world.clip(from, to);
                if (point.isPresent()) {
                    double dist = point.get().distanceToSqr(from);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = new BlockHitResult(point.get(), faceOf(world, point.get()), pos, world.contains(from));
                    }
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 p) {
        double e = 1.0E-6;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    // Every chunk is present: there is no chunk loading.
    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return Math.max(from.getY(), to.getY()) >= getMinBuildHeight() && Math.min(from.getY(), to.getY()) < getMaxBuildHeight();
    }

    public boolean shouldTickBlocksAt(long chunkPos) {
        return true;
    }

    // The power a neighbouring block sends into pos's side; signals are not conducted through
    // solid blocks here, only sources right next to pos count.
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) {
                return true;
            }
        }
        return false;
    }

    // --- blocks ---

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Positions outside the build height also read as plain air here, whereas Minecraft
        // returns void air for them.
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        // Only plain air leaves the map; other air-like states (a mod's marker blocks) are kept.
        if (state.is(Blocks.AIR)) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        updateColumnTop(pos, state);
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) {
            old.onRemove(this, pos, state, moving);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, moving);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) {
                    setBlockEntity(be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, old.getBlock());
        }
        // The flag mask matches Minecraft's, but the indirect (diagonal) shape updates that
        // Minecraft runs before and after, such as redstone wire's, are not done here.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    private void updateColumnTop(BlockPos pos, BlockState state) {
        long column = ChunkPos.asLong(pos.getX(), pos.getZ());
        Integer top = columnTops.get(column);
        if (!state.isAir()) {
            if (top == null || pos.getY() > top) {
                columnTops.put(column, pos.getY());
            }
        } else if (top != null && pos.getY() == top) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int y = top - 1;
            while (y >= getMinBuildHeight() && getBlockState(p.set(pos.getX(), y, pos.getZ())).isAir()) {
                y--;
            }
            if (y < getMinBuildHeight()) {
                columnTops.remove(column);
            } else {
                columnTops.put(column, y);
            }
        }
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Neighbours are visited in Direction declaration order, down, up, north, south, west,
        // east. Minecraft's shape updates go west, east, north, south, down, up.
        for (Direction dir : Direction.values()) {
            BlockPos np = pos.relative(dir);
            BlockState neighbour = getBlockState(np);
            BlockState updated = neighbour.updateShape(dir.getOpposite(), state, this, np, pos);
            if (updated != neighbour) {
                if (updated.isAir()) {
                    destroyBlock(np, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
                } else {
                    setBlock(np, updated, flags, recursionLeft);
                }
            }
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            // The breaking entity is not passed on to the drops, and no break effect or game event
            // follows, as Minecraft's destroyBlock does.
            Block.dropResources(state, this, pos, getBlockEntity(pos));
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Each neighbour is notified at once in Direction declaration order. Minecraft uses west,
        // east, down, up, north, south and queues updates raised while one is running.
        for (Direction dir : Direction.values()) {
            neighborChanged(pos.relative(dir), block, pos);
        }
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        for (Direction dir : Direction.values()) {
            if (dir != skip) {
                neighborChanged(pos.relative(dir), block, pos);
            }
        }
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (!isClientSide) {
            getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
        }
    }

    /**
     * This does nothing here, whereas Minecraft notifies comparators beside pos so they re-read
     * the signal.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        // The event runs at once here. Minecraft's server level queues block events and runs them
        // later in the tick, sending successful ones to clients.
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, id, param);
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Duplicates are kept, so the same block at the same position can tick more than once.
        // Minecraft ignores a tick already scheduled for that position and block, and orders due
        // ticks by time and priority rather than by insertion.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    // Fluids do not flow here, so fluid ticks have nothing to do.
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    // --- block entities ---

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
            tickers.remove(old);
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
            tickers.remove(be);
        }
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    public List<BlockEntity> blockEntitiesInChunk(ChunkPos chunk) {
        List<BlockEntity> out = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.getBlockPos();
            if (!be.isRemoved() && p.getX() >> 4 == chunk.x && p.getZ() >> 4 == chunk.z) {
                out.add(be);
            }
        }
        return out;
    }

    // --- chunks, heights, biomes (no chunk storage: a chunk is a view of the maps) ---

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public DimensionType dimensionType() {
        return dimension == NETHER ? DimensionType.NETHER : dimension == END ? DimensionType.END : DimensionType.OVERWORLD;
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType().minY();
    }

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        Integer top = columnTops.get(ChunkPos.asLong(x, z));
        if (top == null) {
            return getMinBuildHeight();
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = top; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position reports plains here, where Minecraft reads the biome stored in the chunk.
        return PLAINS;
    }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    // --- entities ---

    public boolean addFreshEntity(Entity entity) {
        // Only an entity already in the list is refused, by equals. Minecraft's server level
        // refuses an entity that is already removed or whose UUID is already present.
        if (entity == null || entities.contains(entity)) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) {
            if (uuid.equals(e.getUUID())) {
                return e;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(live());
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : live()) {
            if (e instanceof Player p) {
                out.add(p);
            }
        }
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (uuid.equals(p.getUUID())) {
                return p;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : live()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : live()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    private List<Entity> live() {
        List<Entity> out = new ArrayList<>(entities.size());
        for (Entity e : entities) {
            if (!e.isRemoved()) {
                out.add(e);
            }
        }
        return out;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Vec3 p = entity.position();
        // Every player counts here, spectators included; Minecraft's overload taking an entity
        // leaves spectators out.
        return getNearestPlayer(p.x, p.y, p.z, maxDistance, e -> true);
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player player : players()) {
            double d = player.position().distanceToSqr(x, y, z);
            if (predicate.test(player) && (maxDistance < 0.0 || d < maxDistance * maxDistance) && d < bestSq) {
                bestSq = d;
                best = player;
            }
        }
        return best;
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Player player : players()) {
            if (player.isAlive() && !player.isSpectator() && player.position().distanceToSqr(x, y, z) < range * range) {
                return true;
            }
        }
        return false;
    }

    // --- collisions (block shapes only) ---

    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed((int) Math.floor(box.minX - 1.0E-7), (int) Math.floor(box.minY - 1.0E-7), (int) Math.floor(box.minZ - 1.0E-7),
                (int) Math.floor(box.maxX + 1.0E-7), (int) Math.floor(box.maxY + 1.0E-7), (int) Math.floor(box.maxZ + 1.0E-7))) {
            BlockState state = getBlockState(p);
            if (state.isAir()) {
                continue;
            }
            VoxelShape shape = state.getCollisionShape(this, p, context).move(p.getX(), p.getY(), p.getZ());
            if (shape.toAabbs().stream().anyMatch(b -> b.intersects(box))) {
                out.add(shape);
            }
        }
        return out;
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only block shapes are checked. Minecraft's noCollision also counts hard-collision
        // entities such as boats and shulkers, and the world border for a given entity.
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                (int) Math.ceil(box.maxX) - 1, (int) Math.ceil(box.maxY) - 1, (int) Math.ceil(box.maxZ) - 1)) {
            if (!getFluidState(p).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The game's formula, with no chunk inhabited time kept and full-moon brightness by phase.
        if (difficulty == Difficulty.PEACEFUL) {
            return new DifficultyInstance(0.0F);
        }
        float f = 0.75F;
        float dayFactor = Math.clamp((dayTime - 72000.0F) / 1440000.0F, 0.0F, 1.0F) * 0.25F;
        f += dayFactor;
        float moon = MOON_BRIGHTNESS[(int) (dayTime / 24000L % 8L + 8L) % 8];
        float extra = Math.clamp(moon * 0.25F, 0.0F, dayFactor);
        if (difficulty == Difficulty.EASY) {
            extra *= 0.5F;
        }
        return new DifficultyInstance(difficulty.getId() * (f + extra));
    }

    // --- ticking ---

    public void tick(BooleanSupplier hasTimeLeft) {
        // The time budget is ignored, and there is no weather, chunk, spawning or raid work.
        // Minecraft's server level tick does all of these.
        tick();
    }

    public void tick() {
        gameTime++;
        // Day time always advances here, whereas Minecraft stops it when the doDaylightCycle game
        // rule is off.
        dayTime++;
        runScheduledTicks();
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && !e.isPassenger()) {
                if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
                    // The level does not reset the entity's previous position and rotation or
                    // raise its tick count before tick(), as Minecraft's server level does;
                    // passengers get the same treatment below.
                    e.tick();
                    NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
                }
                for (Entity passenger : e.getPassengers()) {
                    tickPassenger(e, passenger);
                }
            }
        }
        List<Entity> removed = entities.stream().filter(Entity::isRemoved).toList();
        entities.removeAll(removed);
        for (Entity e : removed) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
        tickBlockEntities();
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(passenger)).isCanceled()) {
            passenger.rideTick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(passenger));
        }
        for (Entity p : passenger.getPassengers()) {
            tickPassenger(passenger, p);
        }
    }

    private void runScheduledTicks() {
        if (scheduledTicks.isEmpty() || isClientSide) {
            return;
        }
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.time <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) {
                state.tick(asServerLevel(), t.pos, random);
            }
        }
    }

    private void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved() || be.getLevel() != this) {
                continue;
            }
            BlockState state = getBlockState(be.getBlockPos());
            if (!be.getType().isValid(state)) {
                continue;
            }
            TickerBinding binding = tickers.get(be);
            if (binding == null || binding.state != state) {
                binding = new TickerBinding(state, state.getBlock() instanceof EntityBlock eb ? tickerFor(eb, state, be) : null);
                tickers.put(be, binding);
            }
            if (binding.ticker != null) {
                binding.ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> BlockEntityTicker<BlockEntity> tickerFor(EntityBlock block, BlockState state, T be) {
        return (BlockEntityTicker<BlockEntity>) block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
    }

    @Override
    public void close() {
    }

    private ServerLevel asServerLevel() {
        return (ServerLevel) this;
    }

    private record ScheduledTick(BlockPos pos, Block block, long time) {
    }

    private record TickerBinding(BlockState state, BlockEntityTicker<BlockEntity> ticker) {
    }
}
