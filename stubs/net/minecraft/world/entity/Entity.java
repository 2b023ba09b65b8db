// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentInternals;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

// Sable adds its movement extension to every entity (through its mixin in the game).
public abstract class Entity implements SyncedDataHolder, IAttachmentHolder, dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private double x, y, z;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    protected boolean onGround;
    public boolean hurtMarked, hasImpulse, noPhysics, blocksBuilding;
    public int tickCount;
    public float fallDistance;
    private int remainingFireTicks, ticksFrozen;
    private boolean noGravity, invulnerable, shiftKeyDown, invisible, customNameVisible;
    @Nullable private Component customName;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private CompoundTag persistentData;
    @Nullable private Collection<ItemEntity> captureDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }
    @Nullable public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y) + getEyeHeight(), Mth.lerp(partialTick, zo, z));
    }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y), Mth.lerp(partialTick, zo, z));
    }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setOldPosAndRot() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { absMoveTo(x, y, z, yRot, xRot); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? this.x + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? this.y + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? this.z + z : z;
        float nyRot = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float nxRot = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        if (level != this.level) return changeDimension(new DimensionTransition(level, new Vec3(nx, ny, nz), deltaMovement, nyRot, nxRot, DimensionTransition.DO_NOTHING)) != null;
        moveTo(nx, ny, nz, nyRot, nxRot);
        setYHeadRot(nyRot);
        return true;
    }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }
    // No collision world: movement is applied as given.
    private Vec3 collide(Vec3 movement) { return movement; }
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(x + movement.x, y + movement.y, z + movement.z);
            return;
        }
        Vec3 moved = collide(movement);
        setPos(x + moved.x, y + moved.y, z + moved.z);
    }
    /**
     * Always false in this stub, while the game checks whether the eye position is inside a
     * suffocating block.
     */
    public boolean isInWall() { return false; }
    protected double getDefaultGravity() { return 0.0; }
    /**
     * Empty here, while the game runs the inside-block handling of each block the entity touches
     * from this method.
     */
    protected void checkInsideBlocks() {
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 movement) { this.deltaMovement = movement; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public Vec3 getKnownMovement() { return deltaMovement; }
    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {
    }
    public void setYBodyRot(float yBodyRot) {
    }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    /**
     * This stub ignores the partial tick, so the rotation is never interpolated, while the game
     * lerps the view rotation by it.
     */
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getXRot(), getYRot()); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float f1 = -yRot * ((float) Math.PI / 180F);
        float f2 = Mth.cos(f1);
        float f3 = Mth.sin(f1);
        float f4 = Mth.cos(f);
        float f5 = Mth.sin(f);
        return new Vec3(f3 * f4, -f5, f2 * f4);
    }

    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    /**
     * This stub asks other.isPushable(), where the game asks other.canBeCollidedWith().
     */
    public boolean canCollideWith(Entity other) { return other.isPushable() && !isPassengerOfSameVehicle(other); }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    /**
     * Always false here, whereas the game compares scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public final void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }
    public void clearFire() { remainingFireTicks = 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    /**
     * This stub returns false with no side effect, while the game first marks the entity hurt
     * (hurtMarked) unless it is invulnerable to the source, and then also returns false.
     */
    public boolean hurt(DamageSource source, float amount) { return false; }
    public void sendSystemMessage(Component message) {
    }
    /**
     * This stub always plays in the NEUTRAL source and ignores silence, unlike the game, which
     * skips silent entities and takes the source from getSoundSource().
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, SoundSource.NEUTRAL, volume, pitch);
    }
    // No walking physics, so no steps: kept for overriding.
    protected void playStepSound(BlockPos pos, BlockState state) {
    }
    public boolean shouldRenderAtSqrDistance(double distanceSquared) {
        // The game multiplies the same average box side by a view-distance scale and treats a NaN
        // size as 1, and neither happens in this stub.
        double size = (bb.maxX - bb.minX + bb.maxY - bb.minY + bb.maxZ - bb.minZ) / 3.0 * 64.0;
        return distanceSquared < size * size;
    }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }

    public boolean isAlive() { return !isRemoved(); }
    public final boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void unsetRemoved() { removalReason = null; }
    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // This stub ejects passengers only for a destroying reason and tells no level callback
        // about the removal, while in the game every removal makes the passengers stop riding and
        // notifies the level.
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
    }

    public void tick() { baseTick(); }
    /**
     * This stub does only the bookkeeping here, while the game's baseTick also handles portals,
     * water, lava, fire damage and freezing.
     */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.getFirst(); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }
    public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers)); }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false)).isCanceled()) return;
            vehicle = null;
            old.removePassenger(this);
        }
    }
    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(x, bb.maxY, z); }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction callback) {
        // This stub seats riders at the top of the vehicle's box, while the game uses the
        // vehicle's passenger attachment point minus the rider's vehicle attachment point.
        if (hasPassenger(passenger)) callback.accept(passenger, x, y + getBbHeight(), z);
    }

    // As in vanilla, another level gets a copy of this entity (same UUID and data) and this one is removed.
    @Nullable public Entity changeDimension(DimensionTransition transition) {
        if (!(level instanceof ServerLevel) || isRemoved()) return null;
        ServerLevel target = transition.newLevel();
        Vec3 pos = transition.pos();
        if (target == level) {
            moveTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            transition.postDimensionTransition().onTransition(this);
            return this;
        }
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, target.dimension())).isCanceled()) return null;
        ejectPassengers();
        stopRiding();
        Entity copy = type.create(target);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.moveTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        remove(RemovalReason.CHANGED_DIMENSION);
        target.addFreshEntity(copy);
        transition.postDimensionTransition().onTransition(copy);
        return copy;
    }

    public void restoreFrom(Entity old) {
        CompoundTag tag = old.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
    }

    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) captureDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }
    @Nullable public Collection<ItemEntity> captureDrops(@Nullable Collection<ItemEntity> value) {
        Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }
    public void stopSeenByPlayer(ServerPlayer player) {
    }
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> accessor) {
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The game stores the custom name as JSON text and load parses it back, while this stub
        // writes plain text and load reads it as a literal, so styling is lost.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = AttachmentInternals.serializeAttachments(this, registryAccess());
        if (attachments != null) tag.put("neoforge:attachments", attachments);
        addAdditionalSaveData(tag);
        return tag;
    }
    public boolean save(CompoundTag tag) {
        // This stub also saves removed entities, which the game refuses once the removal reason
        // says not to save, and unlike the game it writes no list of passengers.
        if (isPassenger()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }
    @Nullable protected final String getEncodeId() {
        var key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        setOldPosAndRot();
        setYHeadRot(yRot);
        setYBodyRot(yRot);
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        noGravity = tag.getBoolean("NoGravity");
        ticksFrozen = tag.getInt("TicksFrozen");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        persistentData = tag.contains("NeoForgeData") ? tag.getCompound("NeoForgeData").copy() : null;
        if (tag.contains("neoforge:attachments")) AttachmentInternals.deserializeAttachments(this, registryAccess(), tag.getCompound("neoforge:attachments"));
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }
}
