package com.welbelix.sgjourney_mobs.turret;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Controller of the Ancient twin cannon. A player seated in the dome aims and fires it by hand;
 * with a companion token in its crew slot it defends on its own. Each shot costs SHOT_RF and the
 * two barrels fire in turn. On a ceiling the whole turret is mirrored vertically, so aim angles are
 * kept in model space and reflected into the world.
 */
public final class AncientTurretEntity extends BlockEntity implements ControlledCannon {
    public static final int SHOT_RF = 5_000;
    public static final int REDSTONE_RF = 1_000;
    /**
     * Model-space pitch limits: the dome looks up to 80 degrees above the horizon and 10 below.
     */
    private static final float MIN_PITCH = -80.0F;
    private static final float MAX_PITCH = 10.0F;
    private static final double RANGE = 64.0D;
    private static final int COOLDOWN = 10;
    private static final double BOLT_SPEED = 3.0D;

    public UUID owner;
    public float yaw;
    public float pitch;
    public boolean automatic;
    /**
     * Entity id of the manned gunner seat, or -1. Synced to clients, which hide the shell for the
     * player seated inside.
     */
    public int gunnerSeatId = -1;
    public final CannonEnergy energy = new CannonEnergy(
            () -> level == null ? 0L : level.getGameTime(), () -> !isRemoved(), this::setChanged);

    private final TurretCrew crew = new TurretCrew(this);
    private final TurretAiming.Visual visual = new TurretAiming.Visual();
    private CannonSeat seat;
    private LivingEntity target;
    private int cooldown;
    private int ticks;
    private int alignedTicks;
    /**
     * 0 or 1: the barrel that fires next.
     */
    private int barrel;
    private boolean manualControl;

    public AncientTurretEntity(BlockPos pos, BlockState state) {
        super(AncientTurretRegistration.DEVICE, pos, state);
    }

    @Override
    public TurretCrew crew() {
        return crew;
    }

    @Override
    public UUID crewOwner() {
        return owner;
    }

    @Override
    public boolean crewAuthorized(Player player) {
        return authorized(player);
    }

    /**
     * A companion placed in the crew slot turns automatic defence on.
     */
    @Override
    public void crewEnable() {
        automatic = true;
    }

    @Override
    public void setRemoved() {
        // The crew only exists on the server.
        if (level != null && !level.isClientSide()) crew.release();
        super.setRemoved();
    }

    /**
     * Flag 2 sends the new aim and seat to clients.
     */
    public void changed() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /**
     * An unowned turret accepts anyone; otherwise the owner or a player with permission level 2.
     */
    public boolean authorized(Player player) {
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    public boolean ceiling() {
        return getBlockState().getValue(AncientTurretBlock.CEILING);
    }

    private boolean manned() {
        return seat != null && !seat.isRemoved() && !seat.getPassengers().isEmpty();
    }

    /**
     * Redstone dust adds 1,000 RF when it fits whole. Sneaking with an empty hand opens the crew
     * slot. Anything else seats the player in the dome, unless someone already sits there.
     */
    public void interact(Player player, ItemStack stack) {
        if (!authorized(player)) {
            player.displayClientMessage(Component.literal("This turret belongs to another player."), true);
            return;
        }
        if (owner == null) owner = player.getUUID();
        if (stack.is(Items.REDSTONE)) {
            if (energy.receiveEnergy(REDSTONE_RF, true) == REDSTONE_RF) {
                energy.receiveEnergy(REDSTONE_RF, false);
                if (!player.isCreative()) stack.shrink(1);
                changed();
            }
            player.displayClientMessage(Component.literal("Ancient Turret: " + energy.getEnergyStored() + " / 200,000 RF"), true);
            return;
        }
        if (player.isShiftKeyDown()) {
            if (stack.isEmpty() && player instanceof ServerPlayer server) crew.open(server);
            return;
        }
        if (player.isPassenger() || manned()) return;
        crew.release();
        ShipFrame frame = ShipFrame.at(level, worldPosition);
        if (!frame.valid()) return;
        seat = AncientTurretRegistration.SEAT.create(level);
        if (seat == null) return;
        seat.bind(worldPosition, frame);
        seat.setPos(seatPosition(frame));
        // A seat that cannot spawn or be mounted is discarded, so no empty seat is left behind.
        if (level.addFreshEntity(seat) && player.startRiding(seat, true)) {
            player.displayClientMessage(Component.literal("Aim with mouse • Hold attack to fire • Sneak to leave • "
                    + energy.getEnergyStored() + " RF"), false);
            changed();
        } else {
            seat.discard();
            seat = null;
        }
    }

    /**
     * The gunner sits where a seated crew member would, in the middle of the dome.
     */
    @Override
    public Vec3 seatPosition(ShipFrame frame) {
        float base = getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot();
        return frame.position(TurretCrewPlacement.localFeet(worldPosition, TurretCrewPlacement.ANCIENT_SEATED,
                yaw, base, ceiling(), 1.8));
    }

    /**
     * Leaving the dome puts the rider 3 blocks in front of the turret, level with its lowest
     * layer.
     */
    public Vec3 exitPosition(LivingEntity passenger) {
        Vec3 front = Vec3.directionFromRotation(0.0F, getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot());
        Vec3 local = Vec3.atLowerCornerOf(worldPosition).add(0.5, ceiling() ? 1 - AncientTurretGeometry.LAYERS : 0, 0.5)
                .add(front.scale(3.0));
        ShipFrame frame = ShipFrame.at(level, worldPosition);
        return frame.valid() ? frame.position(local) : local;
    }

    /**
     * Block-local pivot of the barrels; on a ceiling it hangs below the controller.
     */
    private Vec3 localPivot() {
        return origin().add(AncientTurretGeometry.modelPoint(new Vec3(0, AncientTurretGeometry.PIVOT_Y, 0), ceiling()));
    }

    private Vec3 origin() {
        return Vec3.atLowerCornerOf(worldPosition).add(0.5, 0.0, 0.5);
    }

    private Vec3 localMuzzle(float aimPitch, float aimYaw, int index) {
        return origin().add(AncientTurretGeometry.barrel(aimPitch, aimYaw, index, AncientTurretGeometry.MUZZLE, ceiling()));
    }

    /**
     * Unit aim from the pivot to the entity's eyes, in model space (reflected on a ceiling).
     */
    private Vec3 aimAt(LivingEntity entity, ShipFrame frame) {
        Vec3 local = frame.inverseNormal(entity.getEyePosition().subtract(frame.position(localPivot()))).normalize();
        return AncientTurretGeometry.reflectNormal(local, ceiling());
    }

    @Override
    public void serverTick() {
        ticks++;
        if (cooldown > 0) cooldown--;
        crew.tick(manned(), yaw);
        // Once a second the 75 cells are checked; a missing or foreign cell breaks the turret.
        if (ticks % 20 == 0 && !MountedControlDevices.isAddress(level, worldPosition)) {
            boolean ceiling = ceiling();
            for (int part = 0; part < AncientTurretGeometry.CELLS; part++) {
                BlockPos cell = worldPosition.offset(AncientTurretGeometry.offset(part, ceiling));
                // An unloaded chunk ends the check without destroying anything.
                if (!level.hasChunkAt(cell)) return;
                BlockState state = level.getBlockState(cell);
                if (!state.is(AncientTurretRegistration.BLOCK) || state.getValue(AncientTurretBlock.PART) != part) {
                    level.destroyBlock(worldPosition, true);
                    return;
                }
            }
        }
        ShipFrame frame = ShipFrame.at(level, worldPosition);
        if (!frame.valid()) return;
        if (seat != null && (seat.isRemoved() || seat.getPassengers().isEmpty())) {
            seat = null;
            changed();
        }
        if (seat != null) {
            alignedTicks = 0;
            if (seat.getFirstPassenger() instanceof ServerPlayer player) {
                setAim(AncientTurretGeometry.reflectNormal(frame.inverseNormal(player.getLookAngle()).normalize(), ceiling()));
                if (ticks % 20 == 0) player.displayClientMessage(Component.literal("Ancient Turret • "
                        + energy.getEnergyStored() + " RF" + (paused() ? " • REDSTONE PAUSE" : "")), true);
            }
            if (ticks % 2 == 0) changed();
            return;
        }
        if (!crew.ready() || !automatic || owner == null || energy.getEnergyStored() < SHOT_RF || paused()) {
            alignedTicks = 0;
            return;
        }
        Vec3 pivot = frame.position(localPivot());
        // A target is dropped once it is no longer hostile, leaves the range or the arc, or hides.
        if (target != null && (!hostile(target) || pivot.distanceToSqr(target.getEyePosition()) > RANGE * RANGE
                || !canTarget(target, frame))) target = null;
        if (target == null && ticks % 10 == 0) {
            target = TurretTargeting.nearest(
                    level.getEntitiesOfClass(LivingEntity.class, new AABB(pivot, pivot).inflate(RANGE), this::hostile),
                    entity -> pivot.distanceToSqr(entity.getEyePosition()), RANGE * RANGE,
                    entity -> canTarget(entity, frame));
        }
        if (target == null) {
            alignedTicks = 0;
            return;
        }
        turnToward(aimAt(target, frame));
        if (ticks % 2 == 0) changed();
        if (cooldown == 0 && alignedTicks >= TurretAiming.SETTLE_TICKS) fire(null);
    }

    /**
     * The target must lie within the pitch arc and be visible from where the muzzle would be.
     */
    private boolean canTarget(LivingEntity entity, ShipFrame frame) {
        Vec3 aim = aimAt(entity, frame);
        float goalPitch = TurretAiming.pitch(aim.y);
        if (goalPitch < MIN_PITCH || goalPitch > MAX_PITCH) return false;
        return clear(frame.position(localMuzzle(goalPitch, TurretAiming.yaw(aim.x, aim.z), barrel)), entity.getEyePosition());
    }

    private boolean hostile(LivingEntity entity) {
        return TurretThreats.hostile(entity, owner, id -> level.getPlayerByUUID(id));
    }

    /**
     * Any redstone signal at the controller pauses firing.
     */
    private boolean paused() {
        return level.hasNeighborSignal(worldPosition);
    }

    private boolean clear(Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    private void setAim(Vec3 direction) {
        yaw = TurretAiming.yaw(direction.x, direction.z);
        pitch = Mth.clamp(TurretAiming.pitch(direction.y), MIN_PITCH, MAX_PITCH);
    }

    private void turnToward(Vec3 aim) {
        float goalYaw = TurretAiming.yaw(aim.x, aim.z);
        float goalPitch = TurretAiming.pitch(aim.y);
        yaw = TurretAiming.approachYaw(yaw, goalYaw, 4.0F);
        pitch = Mth.clamp(TurretAiming.approachPitch(pitch, goalPitch, 3.0F), MIN_PITCH, MAX_PITCH);
        alignedTicks = TurretAiming.aligned(yaw, pitch, goalYaw, goalPitch)
                ? Math.min(alignedTicks + 1, TurretAiming.SETTLE_TICKS) : 0;
    }

    /**
     * Public, so every condition is checked again for the gunner path and for the automatic path
     * (gunner null).
     */
    @Override
    public void fire(ServerPlayer gunner) {
        if (!(level instanceof ServerLevel server) || cooldown > 0 || paused() || energy.getEnergyStored() < SHOT_RF) return;
        if (gunner != null && (seat == null || seat.getFirstPassenger() != gunner || !authorized(gunner))) return;
        if (gunner == null && (!crew.ready() || !automatic || owner == null || seat != null || target == null
                || !hostile(target) || alignedTicks < TurretAiming.SETTLE_TICKS)) return;
        ShipFrame frame = ShipFrame.at(level, worldPosition);
        if (!frame.valid()) return;
        if (gunner == null) {
            Vec3 aim = aimAt(target, frame);
            if (!TurretAiming.aligned(yaw, pitch, TurretAiming.yaw(aim.x, aim.z), TurretAiming.pitch(aim.y))
                    || !canTarget(target, frame)) return;
        }
        Vec3 muzzle = frame.position(localMuzzle(pitch, yaw, barrel));
        Vec3 direction = frame.normal(AncientTurretGeometry.reflectNormal(
                AncientTurretGeometry.modelDirection(pitch, yaw), ceiling())).normalize();
        // The path from the pivot to just past the muzzle must be free, so no bolt starts inside a
        // block.
        if (!clear(frame.position(localPivot()), muzzle.add(direction.scale(0.25)))) return;
        AncientTurretBolt bolt = AncientTurretRegistration.BOLT.create(server);
        if (bolt == null) return;
        bolt.setPos(muzzle);
        bolt.setDeltaMovement(direction.scale(BOLT_SPEED));
        bolt.turretOwner = owner;
        // The shooter is the gunner, else the online owner, else the crew companion.
        Entity shooter = gunner != null ? gunner : owner == null ? null : server.getPlayerByUUID(owner);
        if (shooter == null) shooter = crew.gunner();
        if (shooter != null) bolt.setOwner(shooter);
        // Energy and cooldown are spent only once the bolt exists.
        if (!server.addFreshEntity(bolt)) return;
        energy.depleteEnergy(SHOT_RF, false);
        cooldown = COOLDOWN;
        barrel = 1 - barrel;
        changed();
        server.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 1.5F, 1.3F);
    }

    @Override
    public boolean hasGunner(CannonSeat candidate) {
        return seat == candidate;
    }

    @Override
    public void acceptSeat(CannonSeat candidate) {
        if (seat == null || seat.isRemoved()) seat = candidate;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        crew.save(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("Automatic", automatic);
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        tag.putInt("RF", energy.getEnergyStored());
        tag.putInt("Cooldown", cooldown);
        tag.putInt("Barrel", barrel);
    }

    /**
     * Non-finite angles reset to 0, pitch is clamped to the arc and cooldown to 0..COOLDOWN.
     * Clients feed the loaded aim to the visual easing.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (level == null || !level.isClientSide()) crew.load(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        automatic = tag.getBoolean("Automatic");
        yaw = Float.isFinite(tag.getFloat("Yaw")) ? Mth.wrapDegrees(tag.getFloat("Yaw")) : 0.0F;
        pitch = Float.isFinite(tag.getFloat("Pitch")) ? Mth.clamp(tag.getFloat("Pitch"), MIN_PITCH, MAX_PITCH) : 0.0F;
        energy.setEnergy(tag.getInt("RF"));
        cooldown = Mth.clamp(tag.getInt("Cooldown"), 0, COOLDOWN);
        barrel = tag.getInt("Barrel") == 1 ? 1 : 0;
        alignedTicks = 0;
        manualControl = tag.getBoolean("ManualControl");
        gunnerSeatId = tag.contains("GunnerSeat") ? tag.getInt("GunnerSeat") : -1;
        if (level != null && level.isClientSide()) visual.accept(yaw, pitch, level.getGameTime(), automatic && !manualControl);
    }

    private double renderTime(float partial) {
        return level == null ? 0 : (double) level.getGameTime() + partial;
    }

    private void primeVisual(float partial) {
        if (!visual.initialized()) visual.accept(yaw, pitch, renderTime(partial), false);
    }

    public float renderYaw(float partial) {
        primeVisual(partial);
        return visual.yaw(renderTime(partial));
    }

    public float renderPitch(float partial) {
        primeVisual(partial);
        return visual.pitch(renderTime(partial));
    }

    /**
     * ManualControl and GunnerSeat tell clients whether, and from which seat, the dome is manned.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = crew.updateTag(registries);
        tag.putBoolean("ManualControl", manned());
        tag.putInt("GunnerSeat", manned() ? seat.getId() : -1);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
