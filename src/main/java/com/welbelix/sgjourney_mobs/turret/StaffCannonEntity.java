/*
 * Block entity for a multi-block cannon turret. A seated player can aim and fire it by hand, or,
 * when it has a ready crew and an owner, it picks hostile living entities and fires on its own,
 * using shots from a single stored vial. Each server tick, serverTick counts down the cooldown,
 * ticks the crew and every 20 ticks checks the 3×3×2 structure. It then either copies a rider's
 * look direction into yaw and pitch, or finds a target, tracks it and turns toward it until
 * aligned. Manual shots arrive as fire(gunner) from outside; automatic shots call fire(null), and
 * both re-check the shot, spend fuel through StaffCannonFuel.afterShot and spawn a CannonBolt.
 * Positions are built in block-local space and mapped through the ShipFrame at this block, and
 * changed() persists state and pushes a block update whose payload comes from crew.updateTag.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.povstalec.sgjourney.common.init.SoundInit;

public final class StaffCannonEntity extends BlockEntity implements ControlledCannon {
    /**
     * Height of the rotation pivot above the block's lower corner; muzzle, aim and line-of-sight
     * math all start from (0.5, PIVOT_Y, 0.5).
     */
    public static final double PIVOT_Y = 1.3425925925925923;
    /**
     * Holds at most one vial; the setters in this class copy it with a count of one, and EMPTY
     * means no fuel, which shots() reports as 0.
     */
    private ItemStack powerVial = ItemStack.EMPTY;
    /**
     * Exposes powerVial to menus as a Container through a getter and a setter, with changed()
     * passed as its callback so edits are saved and synced.
     */
    private final TurretFuelContainer fuelInventory = new TurretFuelContainer(
            () -> powerVial,
            vial -> powerVial = vial,
            this::changed
    );

    public Container fuelInventory() {
        return fuelInventory;
    }


    /**
     * Crew state ticked from serverTick, saved and loaded with this entity's tag; its ready() is
     * required for automatic fire.
     */
    private final TurretCrew crew = new TurretCrew(this);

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

    @Override
    public void crewEnable() {
    }

    @Override
    public void setRemoved() {
        // Crew release runs only on the server side, before the superclass marks the entity
        // removed.
        if (level != null && !level.isClientSide()) {
            crew.release();
        }

        super.setRemoved();
    }

    /**
     * null means unclaimed: anyone passes authorized() and the first interact claims it; automatic
     * fire also requires a non-null owner.
     */
    public UUID owner;
    /**
     * Yaw and pitch are in degrees in the frame's local space, using the same convention as
     * direction(); setAim and loadAdditional keep pitch within -55..25.
     */
    public float yaw;
    public float pitch;
    /**
     * Ticks until the next shot: set to 25 after a shot and to 20 when the vial can't pay.
     */
    private int cooldown;
    /**
     * Free-running counter for periodic work: structure check and fuel message every 20, target
     * search every 10, sync every 2.
     */
    private int ticks;
    /**
     * Consecutive aligned ticks, capped at TurretAiming.SETTLE_TICKS; automatic fire waits until
     * the cap is reached.
     */
    private int alignedTicks;
    private LivingEntity target;
    /**
     * Seat entity for a manual gunner; treated as vacant when it is removed or has no passengers.
     */
    private CannonSeat seat;

    public StaffCannonEntity(final BlockPos pos, final BlockState state) {
        this(StaffCannonRegistration.DEVICE, pos, state);
    }

    public StaffCannonEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    /**
     * Name shown in status and reload messages, chosen by the block's browning() flag.
     */
    private String weaponName() {
        return this.getBlockState().getBlock() instanceof final StaffCannonBlock block && block.browning()
                ? "M2 Browning"
                : "Staff Cannon";
    }
    public void changed() {
        this.setChanged();
        if (this.level != null) {
            // Flag 2 sends the update to clients, which then receive getUpdatePacket built from
            // getUpdateTag.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    public boolean authorized(final Player player) {
        // Permission level 2 is the vanilla operator level, so operators can use any turret.
        return this.owner == null || this.owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /**
     * Checks run in priority order: an unauthorized player is refused, and any use claims an
     * unowned turret. Then a vial reloads, sneaking with an empty hand opens the crew menu, and
     * anything else tries to mount.
     */
    public void interact(final Player player, final ItemStack stack) {
        if (!this.authorized(player)) {
            player.displayClientMessage(Component.literal("This turret belongs to another player."), true);
            return;
        } else if (this.owner == null) {
            this.owner = player.getUUID();
        }

        if (StaffCannonFuel.isVial(stack)) {
            // The swapped-out vial goes back to the player; a creative player's stack is not
            // shrunk, but the turret still gets its own copy.
            final ItemStack previous = this.powerVial;
            this.powerVial = stack.copyWithCount(1);
            if (!player.isCreative()) {
                stack.shrink(1);
            }

            this.returnVial(player, previous);
            this.changed();
            player.displayClientMessage(Component.literal(this.fuelStatus()), true);
        } else if (player.isShiftKeyDown()) {
            if (stack.isEmpty() && player instanceof final ServerPlayer server) {
                this.crew.open(server);
            }
        } else if (!player.isPassenger() && (this.seat == null || this.seat.isRemoved() || this.seat.getPassengers().isEmpty())) {
            this.crew.release();
            final ShipFrame frame = ShipFrame.at(this.level, this.worldPosition);
            if (frame.valid()) {
                this.seat = TurretRegistration.SEAT.create(this.level);
                if (this.seat != null) {
                    this.seat.bind(this.worldPosition, frame);
                    this.seat.setPos(this.seatPosition(frame));
                    // If the seat can't be added or the player can't ride it, the seat is
                    // discarded so no empty seat stays in the world and a later click can retry.
                    if (this.level.addFreshEntity(this.seat) && player.startRiding(this.seat, true)) {
                        player.displayClientMessage(Component.literal(
                                "Aim with mouse • Hold attack to fire • Sneak to leave • " + this.fuelStatus()), false);
                        this.changed();
                    } else {
                        this.seat.discard();
                        this.seat = null;
                    }
                }
            }
        }
    }

    @Override
    public Vec3 seatPosition(final ShipFrame frame) {
        return frame.position(Vec3.atLowerCornerOf(this.worldPosition).add(
                        0.5, 0.6, 0.5)
                .subtract(direction(0.0F, this.getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot()).scale(1.05)));
    }

    /**
     * Vanilla rotation convention: yaw 0 points to +Z and positive pitch points down, so the
     * -55..25 pitch range allows 55° up and 25° down.
     */
    public static Vec3 direction(final float pitch, final float yaw) {
        return Vec3.directionFromRotation(pitch, yaw);
    }

    /**
     * Muzzle sits 1.44 blocks from the pivot along the current aim, still in block-local
     * coordinates; callers map it with frame.position.
     */
    public Vec3 localMuzzle() {
        return Vec3.atLowerCornerOf(this.worldPosition).add(
                        0.5, PIVOT_Y, 0.5)
                .add(direction(this.pitch, this.yaw).scale(1.44));
    }

    @Override
    public void serverTick() {
        ++this.ticks;
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        // The crew is told whether a rider currently occupies the seat.
        this.crew.tick(this.seat != null && !this.seat.isRemoved() && !this.seat.getPassengers().isEmpty(), this.yaw);
        // Break the turret when any part of its 3x3x2 structure is missing
        if (this.ticks % 20 == 0 && !MountedControlDevices.isAddress(this.level, this.worldPosition)) {
            for (int y = 0; y < 2; ++y) {
                for (int z = -1; z <= 1; ++z) {
                    for (int x = -1; x <= 1; ++x) {
                        final BlockPos partPos = this.worldPosition.offset(x, y, z);
                        // An unloaded part chunk ends the whole tick instead of breaking the
                        // turret, so a chunk border never destroys it.
                        if (!this.level.hasChunkAt(partPos)) {
                            return;
                        }
                        final BlockState state = this.level.getBlockState(partPos);
                        // Expected PART index counts x fastest, then z, then y: the master block
                        // (0,0,0) is 0+3+0+1 = 4, and the corner (1,1,1) is 9+6+1+1 = 17.
                        final int part = y * 9 + (z + 1) * 3 + x + 1;
                        if (!state.is(this.getBlockState().getBlock()) || state.getValue(StaffCannonBlock.PART) != part) {
                            // Destroys the master block with drops when a part is the wrong block
                            // or carries the wrong index.
                            this.level.destroyBlock(this.worldPosition, true);
                            return;
                        }
                    }
                }
            }
        }

        final ShipFrame frame = ShipFrame.at(this.level, this.worldPosition);
        // Without a valid frame the turret neither aims nor fires this tick.
        if (!frame.valid()) {
            return;
        }
        // Drops a stale seat reference so the automatic branch can run again.
        if (this.seat != null && (this.seat.isRemoved() || this.seat.getPassengers().isEmpty())) {
            this.seat = null;
        }

        if (this.seat != null) {
            // Resetting alignment makes automatic fire settle afresh after a manual session.
            this.alignedTicks = 0;
            if (this.seat.getFirstPassenger() instanceof final ServerPlayer player) {
                // The rider's world look vector is rotated into frame-local space, so yaw and
                // pitch stay relative to the turret.
                final Vec3 local = frame.inverseNormal(player.getLookAngle()).normalize();
                this.setAim(local);
                if (this.ticks % 20 == 0) {
                    player.displayClientMessage(Component.literal(this.fuelStatus() + (this.paused() ? " • REDSTONE PAUSE" : "")), true);
                }
            }

            // Syncing every second tick while aiming limits block-update traffic.
            if (this.ticks % 2 == 0) {
                this.changed();
            }
        } else if (this.crew.ready() && this.owner != null && StaffCannonFuel.shots(this.powerVial) > 0 && !this.paused()) {
            final Vec3 origin = frame.position(Vec3.atLowerCornerOf(this.worldPosition).add(0.5, PIVOT_Y, 0.5));
            // Drops a target that is no longer hostile, is farther than 64 blocks (4096 = 64²)
            // from the pivot, or is out of pitch range or line of sight.
            if (this.target != null && (
                    !this.hostile(this.target) || origin.distanceToSqr(this.target.getEyePosition()) > 4096.0
                            || !this.canTarget(this.target, frame))) {
                this.target = null;
            }

            // A new search runs only every 10 ticks: it scans a 64-block box and takes the nearest
            // hostile within 4096 squared distance that canTarget accepts.
            if (this.target == null && this.ticks % 10 == 0) {
                this.target = TurretTargeting.nearest(
                        this.level.getEntitiesOfClass(LivingEntity.class, new AABB(origin, origin).inflate(64.0), this::hostile),
                        target -> origin.distanceToSqr(target.getEyePosition()),
                        4096.0,
                        target -> this.canTarget(target, frame)
                );
            }

            if (this.target == null) {
                this.alignedTicks = 0;
                return;
            }

            final Vec3 aim = this.aimAt(this.target, frame);
            this.turnToward(aim);
            if (this.ticks % 2 == 0) {
                this.changed();
            }

            // Fires only off cooldown, once settled, with a clear ray from the muzzle to the
            // target's eyes; fire(null) repeats its own checks.
            if (this.cooldown == 0 && this.alignedTicks >= TurretAiming.SETTLE_TICKS
                    && this.clear(frame.position(this.localMuzzle()), this.target.getEyePosition())) {
                this.fire(null);
            }
        } else {
            // With no crew, owner, fuel or power, alignment resets so the turret must settle again
            // later.
            this.alignedTicks = 0;
        }
    }

    /**
     * Unit vector from the pivot to the entity's eyes, rotated into frame-local space; used both
     * for turning and for target checks.
     */
    private Vec3 aimAt(final LivingEntity entity, final ShipFrame frame) {
        return frame.inverseNormal(entity.getEyePosition().subtract(
                frame.position(Vec3.atLowerCornerOf(this.worldPosition).add(0.5,
                        PIVOT_Y, 0.5)))).normalize();
    }

    /**
     * Rejects targets that would need pitch beyond -55 or 25. It then tests line of sight from
     * where the muzzle would be once aimed at them, not from where it points now.
     */
    private boolean canTarget(final LivingEntity entity, final ShipFrame frame) {
        final Vec3 aim = this.aimAt(entity, frame);
        final float desiredPitch = TurretAiming.pitch(aim.y);
        if (!(desiredPitch < -55.0F) && !(desiredPitch > 25.0F)) {
            final Vec3 muzzle = Vec3.atLowerCornerOf(this.worldPosition).add(
                            0.5, PIVOT_Y, 0.5)
                    .add(direction(desiredPitch, TurretAiming.yaw(aim.x, aim.z)).scale(1.44));
            return this.clear(frame.position(muzzle), entity.getEyePosition());
        } else {
            return false;
        }
    }

    private boolean paused() {
        // Any redstone signal reaching the block pauses both automatic and manual fire.
        return this.level.hasNeighborSignal(this.worldPosition);
    }

    private boolean clear(final Vec3 a, final Vec3 b) {
        // True when a ray from a to b hits no block collision shape; fluids are ignored and
        // entities are not part of this test.
        return this.level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    private void setAim(final Vec3 d) {
        // Inverse of direction(): d = (0,0,1) gives yaw atan2(0,1) = 0 and pitch 0. d.y is clamped
        // before asin so rounding just past ±1 can't produce NaN, and pitch is then limited to
        // -55..25.
        this.yaw = (float)Math.toDegrees(Math.atan2(-d.x, d.z));
        this.pitch = Mth.clamp((float)(-Math.toDegrees(Math.asin(Mth.clamp(d.y, -1.0, 1.0)))), -55.0F, 25.0F);
    }

    private boolean hostile(final LivingEntity entity) {
        return TurretThreats.hostile(entity, this.owner, uuid -> this.level.getPlayerByUUID(uuid));
    }

    /**
     * Turns at most 3° of yaw and 2° of pitch per tick toward the goal. alignedTicks grows by one
     * per aligned tick up to SETTLE_TICKS and drops to 0 as soon as alignment is lost.
     */
    private void turnToward(final Vec3 aim) {
        final float goalYaw = TurretAiming.yaw(aim.x, aim.z);
        final float goalPitch = TurretAiming.pitch(aim.y);
        this.yaw = TurretAiming.approachYaw(this.yaw, goalYaw, 3.0F);
        this.pitch = TurretAiming.approachPitch(this.pitch, goalPitch, 2.0F);
        this.alignedTicks = TurretAiming.aligned(this.yaw, this.pitch, goalYaw, goalPitch) ? Math.min(this.alignedTicks + 1, TurretAiming.SETTLE_TICKS) : 0;
    }

    private boolean alignedWith(final Vec3 aim) {
        return TurretAiming.aligned(this.yaw, this.pitch, TurretAiming.yaw(aim.x, aim.z), TurretAiming.pitch(aim.y));
    }

    @Override
    public void fire(final ServerPlayer gunner) {
        if (!(this.level instanceof ServerLevel)) {
            return;
        } else if (this.cooldown > 0 || this.paused()) {
            return;
        } else if (gunner != null && (this.seat == null || this.seat.getFirstPassenger() != gunner || !this.authorized(gunner))) {
            return;
        } else if (gunner == null && (!this.crew.ready() || this.seat != null || this.owner == null || this.target == null
                || !this.hostile(this.target) || this.alignedTicks < TurretAiming.SETTLE_TICKS)) {
            return;
        } else {
            // A creative gunner keeps the vial unchanged; for others the spent vial is computed
            // now but stored only after the bolt spawns.
            final ItemStack nextVial = gunner != null && gunner.isCreative()
                    ? this.powerVial
                    : StaffCannonFuel.afterShot(this.powerVial);
            if (gunner == null || !gunner.isCreative()) {
                // afterShot returns EMPTY when the vial can't pay, so the shot is refused and the
                // 20-tick cooldown delays the next try.
                if (nextVial.isEmpty()) {
                    this.cooldown = 20;
                    if (gunner != null) {
                        gunner.displayClientMessage(Component.literal(this.weaponName() + ": reload with a naquadah vial."), true);
                    }

                    return;
                }
            }

            final ShipFrame frame = ShipFrame.at(this.level, this.worldPosition);
            if (!frame.valid()) {
                return;
            } else {
                if (gunner == null) {
                    // Automatic fire re-checks alignment, reach and the muzzle ray against the
                    // current frame before spending anything.
                    if (!this.alignedWith(this.aimAt(this.target, frame)) || !this.canTarget(this.target, frame)
                            || !this.clear(frame.position(this.localMuzzle()), this.target.getEyePosition())) {
                        return;
                    }
                }

                final Vec3 muzzle = frame.position(this.localMuzzle());
                final Vec3 forward = frame.normal(direction(this.pitch, this.yaw)).normalize();
                final Vec3 pivot = frame.position(Vec3.atLowerCornerOf(this.worldPosition).add(
                        0.5, PIVOT_Y, 0.5));
                // The ray from the pivot to a quarter block past the muzzle must also be clear, so
                // the bolt is not spawned inside a block.
                if (!this.clear(pivot, muzzle.add(forward.scale(8.0 / 32.0)))) {
                    return;
                } else {
                    final CannonBolt bolt = TurretRegistration.BOLT.create(this.level);
                    if (bolt == null) {
                        return;
                    } else {
                        bolt.setPos(muzzle);
                        // The bolt travels 2.5 blocks per tick along the barrel.
                        bolt.setDeltaMovement(forward.scale(2.5));
                        bolt.turretOwner = this.owner;
                        // The bolt's owner is the gunner, then the owner if that player is loaded,
                        // then the crew's gunner, and is left unset if all are null.
                        Entity shooter = gunner;
                        if (shooter == null) {
                            shooter = this.level.getPlayerByUUID(this.owner);
                        }

                        if (shooter == null) {
                            shooter = this.crew.gunner();
                        }

                        if (shooter != null) {
                            bolt.setOwner(shooter);
                        }

                        // If the bolt can't be added, no fuel is used and no cooldown is set.
                        if (!this.level.addFreshEntity(bolt)) {
                            return;
                        } else {
                            this.powerVial = nextVial;
                            this.cooldown = 25;
                            this.changed();
                            this.level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundInit.MATOK_FIRE.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean hasGunner(final CannonSeat cannonSeat) {
        // Identity comparison: only the exact seat this turret holds counts as its gunner's seat.
        return this.seat == cannonSeat;
    }

    @Override
    public void acceptSeat(final CannonSeat cannonSeat) {
        // Adopts the given seat only when none is held or the held one is removed, so a live seat
        // is never replaced.
        if (this.seat == null || this.seat.isRemoved()) {
            this.seat = cannonSeat;
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        this.crew.save(tag, provider);
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }

        tag.putFloat("Yaw", this.yaw);
        tag.putFloat("Pitch", this.pitch);
        if (!this.powerVial.isEmpty()) {
            tag.put("PowerVial", this.powerVial.save(provider));
        }

        tag.putInt("Cooldown", this.cooldown);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Crew data is read when the level is not yet set, as during loading, or on the server,
        // never on a client level.
        if (this.level == null || !this.level.isClientSide()) {
            this.crew.load(tag, provider);
        }

        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // Non-finite stored angles fall back to 0; yaw is wrapped to -180..180 and pitch clamped
        // to the aim limits.
        this.yaw = Float.isFinite(tag.getFloat("Yaw")) ? Mth.wrapDegrees(tag.getFloat("Yaw")) : 0.0F;
        this.pitch = Float.isFinite(tag.getFloat("Pitch")) ? Mth.clamp(tag.getFloat("Pitch"), -55.0F, 25.0F) : 0.0F;
        // A missing PowerVial tag yields an empty compound, which parses to EMPTY; any non-vial
        // item is discarded below.
        this.powerVial = ItemStack.parseOptional(provider, tag.getCompound("PowerVial"));
        if (!StaffCannonFuel.isVial(this.powerVial)) {
            this.powerVial = ItemStack.EMPTY;
        } else {
            this.powerVial = this.powerVial.copyWithCount(1);
        }

        // Clamping to 0..25 keeps a corrupt tag from freezing the turret with a huge cooldown.
        this.cooldown = Mth.clamp(tag.getInt("Cooldown"), 0, 25);
    }

    private void returnVial(final Player player, final ItemStack vial) {
        // Falls back to dropping the vial at the player when the inventory has no room.
        if (!vial.isEmpty() && !player.getInventory().add(vial)) {
            player.drop(vial, false);
        }
    }

    /**
     * Clears the slot before returning the vial, so the same stack is never held by both the
     * turret and the player.
     */
    public void ejectVial(final Player player) {
        final ItemStack vial = this.powerVial;
        this.powerVial = ItemStack.EMPTY;
        this.returnVial(player, vial);
        this.changed();
    }

    /**
     * Produces text such as "Staff Cannon • 3 shots • 3 mB" for a vial holding 3 mB of liquid
     * naquadah.
     */
    private String fuelStatus() {
        return this.weaponName() + " • " + StaffCannonFuel.shots(this.powerVial) + " shots • "
                + StaffCannonFuel.fluid(this.powerVial).getAmount() + " mB";
    }

    @Override
    protected void applyImplicitComponents(final DataComponentInput input) {
        super.applyImplicitComponents(input);
        final ItemStack vial = input.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyOne();
        this.powerVial = StaffCannonFuel.isVial(vial) ? vial.copyWithCount(1) : ItemStack.EMPTY;
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        builder.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                this.powerVial.isEmpty() ? List.of() : List.of(this.powerVial.copy())));
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider provider) {
        // Client sync data comes entirely from crew.updateTag; getUpdatePacket's create(this) uses
        // this tag as its payload.
        return this.crew.updateTag(provider);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
