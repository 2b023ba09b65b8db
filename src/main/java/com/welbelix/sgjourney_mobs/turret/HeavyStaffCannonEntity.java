/*
 * Runs a multiblock turret that a seated player aims and fires by hand, or that aims and fires at
 * hostile entities on its own when its crew is ready. Each server tick first rechecks the
 * structure once per second, then does one of two things. If a player sits in the seat, the aim
 * follows that player's look; if not, the turret picks a target, turns toward it and fires once it
 * has stayed aligned. Each shot costs stored energy, and a redstone signal pauses firing.
 * ShipFrame maps between local block coordinates and world space, and clients smooth the synced
 * yaw and pitch through the visual helper.
 */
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class HeavyStaffCannonEntity extends BlockEntity implements ControlledCannon {
	/**
	 * Energy taken per shot; automatic targeting and fire both stop while less than this is
	 * stored.
	 */
	public static final int SHOT_RF = 4000;

	/**
	 * Yaw and pitch are in the turret's local frame, not world space. Cooldown counts down once
	 * per tick and is set to 20 after each shot. alignedTicks counts consecutive aligned ticks and
	 * is capped at TurretAiming.SETTLE_TICKS. manualControl is only read back from the update tag,
	 * for client rendering.
	 */
	public UUID owner; public float yaw, pitch; public boolean automatic; private int cooldown, ticks, alignedTicks; private boolean manualControl; private final TurretAiming.Visual visual = new TurretAiming.Visual();
	/**
	 * The seat entity exists only while a player is mounted, and the target is cached between
	 * ticks so the search need not run every tick.
	 */
	private CannonSeat seat; private final TurretCrew crew = new TurretCrew(this); private LivingEntity target;
	public TurretCrew crew() { return crew; } public UUID crewOwner() { return owner; }
	public boolean crewAuthorized(Player p) { return authorized(p); }
	public void crewEnable() { automatic = true; }
	@Override public void setRemoved() {
		// The crew is released only on the server, before the block entity is removed.
		if (level != null && !level.isClientSide()) crew.release();
		super.setRemoved();
	}
	/**
	 * The energy store is given the game time, a check that the block entity still exists, and
	 * setChanged to mark the chunk dirty.
	 */
	public final CannonEnergy energy = new CannonEnergy(() -> level == null ? 0L : level.getGameTime(), () -> !isRemoved(), this::setChanged);

	public HeavyStaffCannonEntity(BlockPos pos, BlockState state) { super(TurretRegistration.DEVICE, pos, state); }
	/**
	 * Flag 2 sends the block update to clients, so changes to yaw, pitch and energy reach the
	 * renderer through getUpdateTag.
	 */
	public void changed() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); }
	/**
	 * An unowned turret accepts anyone, and so does an operator with permission level 2. The first
	 * authorized player to interact becomes the owner.
	 */
	public boolean authorized(Player p) { return owner == null || owner.equals(p.getUUID()) || p.hasPermissions(2); }

	public void interact(Player p, ItemStack stack) {
		if (!authorized(p)) { p.displayClientMessage(Component.literal("This turret belongs to another player."), true); return; }
		if (owner == null) owner = p.getUUID();
		if (stack.is(Items.REDSTONE)) {
			// The insert is simulated first, so dust is only used when all 1,000 RF fit. If the
			// store has room for less, nothing is inserted and the dust stays in hand.
			int inserted = energy.receiveEnergy(1_000, true);
			if (inserted == 1_000) { energy.receiveEnergy(1_000, false); if (!p.isCreative()) stack.shrink(1); changed(); }
			p.displayClientMessage(Component.literal("Heavy Staff Cannon: " + energy.getEnergyStored() + " / 200,000 RF"), true); return;
		}
		if (p.isShiftKeyDown()) {
			if (stack.isEmpty() && p instanceof ServerPlayer server) crew.open(server);
			return;
		}
		// A player who is already riding, or an occupied live seat, blocks a second mount.
		if (p.isPassenger() || seat != null && !seat.isRemoved() && !seat.getPassengers().isEmpty()) return;
		crew.release();
		ShipFrame frame = ShipFrame.at(level, worldPosition); if (!frame.valid()) return;
		// Mounting needs a valid ship frame and a newly spawned seat. If spawning or riding fails,
		// the seat is discarded so no empty seat is left behind.
		seat = TurretRegistration.SEAT.create(level); if (seat == null) return;
		seat.bind(worldPosition, frame); seat.setPos(seatPosition(frame));
		if (level.addFreshEntity(seat) && p.startRiding(seat, true)) {
			p.displayClientMessage(Component.literal("Aim with mouse • Hold attack to fire • Sneak to leave • " + energy.getEnergyStored() + " RF"), false); changed();
		} else { seat.discard(); seat = null; }
	}

	@Override public Vec3 seatPosition(ShipFrame frame) {
		// The seat sits 0.48 blocks behind the block centre, opposite the block's facing, and 1.2
		// blocks above its base. That point is then mapped into world space by the frame.
		Vec3 away = direction(0F, getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot()).scale(.48);
		return frame.position(Vec3.atLowerCornerOf(worldPosition).add(.5, 1.2, .5).subtract(away));
	}

	public static Vec3 direction(float pitch, float yaw) {
		return Vec3.directionFromRotation(pitch, yaw);
	}
	/**
	 * The barrel pivot is at local height 2.95 above the block centre. The muzzle lies 1.62 blocks
	 * along the current aim from that pivot. The result is local, so callers map it with
	 * frame.position.
	 */
	public Vec3 localMuzzle() { return Vec3.atLowerCornerOf(worldPosition).add(.5, 2.95, .5).add(direction(pitch, yaw).scale(1.62)); }

	public void serverTick() {
		ticks++; if (cooldown > 0) cooldown--;
		// The crew is told each tick whether a player is seated.
		crew.tick(seat != null && !seat.isRemoved() && !seat.getPassengers().isEmpty(), yaw);
		// Every second, break the turret if any part of its 3x3x4 structure is missing or out of place
		if (ticks % 20 == 0 && !MountedControlDevices.isAddress(level, worldPosition)) {
			// Each cell of the 3×3×4 structure must hold the part index y*9+(z+1)*3+x+1. For
			// example, the controller at (0,0,0) must be part 4 and the top corner at (1,3,1) part
			// 35. An unloaded chunk ends the whole tick instead of breaking the turret.
			for (int y = 0; y < 4; y++) for (int z = -1; z <= 1; z++) for (int x = -1; x <= 1; x++) {
				BlockPos p = worldPosition.offset(x, y, z); if (!level.hasChunkAt(p)) return;
				BlockState s = level.getBlockState(p); int expected = y * 9 + (z + 1) * 3 + x + 1;
				if (!s.is(TurretRegistration.BLOCK) || s.getValue(HeavyStaffCannonBlock.PART) != expected) { level.destroyBlock(worldPosition, true); return; }
			}
		}
		ShipFrame frame = ShipFrame.at(level, worldPosition); if (!frame.valid()) return;
		// A removed or empty seat is dropped so the turret falls back to automatic mode.
		if (seat != null && (seat.isRemoved() || seat.getPassengers().isEmpty())) seat = null;
		if (seat != null) {
			alignedTicks = 0;
			if (seat.getFirstPassenger() instanceof ServerPlayer p) {
				// The player's world look vector is rotated into the local frame, so aiming stays
				// right on a moving or rotated frame.
				Vec3 local = frame.inverseNormal(p.getLookAngle()).normalize(); setAim(local);
				if (ticks % 20 == 0) p.displayClientMessage(Component.literal("Heavy Staff Cannon • " + energy.getEnergyStored() + " RF" + (paused() ? " • REDSTONE PAUSE" : "")), true);
			}
			// The turret syncs every other tick and returns early, so manual control never runs
			// the automatic logic.
			if (ticks % 2 == 0) changed(); return;
		}
		if (!crew.ready() || !automatic || owner == null || energy.getEnergyStored() < SHOT_RF || paused()) { alignedTicks = 0; return; }
		Vec3 origin = frame.position(Vec3.atLowerCornerOf(worldPosition).add(.5, 2.95, .5));
		// A cached target is dropped once it is no longer hostile, is beyond 64 blocks (compared
		// squared, 4096), or can no longer be hit.
		if (target != null && (!hostile(target) || origin.distanceToSqr(target.getEyePosition()) > 64 * 64 || !canTarget(target, frame))) target = null;
		// The entity search runs only every 10 ticks. It scans a box 64 blocks around the pivot
		// and keeps the nearest hostile that canTarget accepts.
		if (target == null && ticks % 10 == 0) target = TurretTargeting.nearest(level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(origin, origin).inflate(64), this::hostile), entity -> origin.distanceToSqr(entity.getEyePosition()), 64 * 64, entity -> canTarget(entity, frame));
		if (target == null) { alignedTicks = 0; return; }
		Vec3 aim = aimAt(target, frame); turnToward(aim); if (ticks % 2 == 0) changed();
		// The line of sight is checked from the actual current muzzle before the turret fires at
		// its own target.
		if (cooldown == 0 && alignedTicks >= TurretAiming.SETTLE_TICKS && clear(frame.position(localMuzzle()), target.getEyePosition())) fire(null);
	}

	private Vec3 aimAt(LivingEntity entity, ShipFrame frame) {
		// The world vector from pivot to eye is rotated into the local frame and normalized.
		return frame.inverseNormal(entity.getEyePosition().subtract(frame.position(Vec3.atLowerCornerOf(worldPosition).add(.5, 2.95, .5)))).normalize();
	}

	/**
	 * Targets are judged by the pose the turret would need, not its current one. The required
	 * pitch must lie within −55..25, the same range setAim clamps to. The line from the muzzle it
	 * would then have must also be clear, so a target can be chosen before the barrel turns.
	 */
	private boolean canTarget(LivingEntity entity, ShipFrame frame) {
		Vec3 aim = aimAt(entity, frame); float goalPitch = TurretAiming.pitch(aim.y);
		if (goalPitch < -55 || goalPitch > 25) return false;
		Vec3 localMuzzle = Vec3.atLowerCornerOf(worldPosition).add(.5, 2.95, .5).add(direction(goalPitch, TurretAiming.yaw(aim.x, aim.z)).scale(1.62));
		return clear(frame.position(localMuzzle), entity.getEyePosition());
	}

	private boolean paused() { return level.hasNeighborSignal(worldPosition); }
	/**
	 * The ray is tested only against block collision shapes, ignoring fluids and entities, and is
	 * clear only when it hits nothing.
	 */
	private boolean clear(Vec3 muzzle, Vec3 target) {
		return level.clip(new ClipContext(muzzle, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
	}

	private void setAim(Vec3 direction) {
		// For example, a direction of (0,0,1) gives yaw 0 and (−1,0,0) gives yaw 90.
		this.yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
		// y is clamped before asin so rounding past ±1 cannot give NaN. Looking straight up, y=1
		// gives −90, which is clamped to −55.
		this.pitch = net.minecraft.util.Mth.clamp((float) -Math.toDegrees(Math.asin(net.minecraft.util.Mth.clamp(direction.y, -1, 1))), -55, 25);
	}
	@FunctionalInterface
	public interface LevelLookup { Entity player(UUID id); }
	public static boolean protectedEntity(Entity entity, UUID owner, LevelLookup lookup) { return TurretThreats.protectedEntity(entity, owner, lookup); }
	private boolean hostile(LivingEntity entity) { return TurretThreats.hostile(entity, owner, id -> level.getPlayerByUUID(id)); }

	private void turnToward(Vec3 direction) {
		float goalYaw = TurretAiming.yaw(direction.x, direction.z), goalPitch = TurretAiming.pitch(direction.y);
		// Yaw approaches its goal at rate 3 and pitch at rate 2 per tick. alignedTicks resets to 0
		// on any tick the turret is not aligned.
		yaw = TurretAiming.approachYaw(yaw, goalYaw, 3); pitch = TurretAiming.approachPitch(pitch, goalPitch, 2);
		alignedTicks = TurretAiming.aligned(yaw, pitch, goalYaw, goalPitch) ? Math.min(alignedTicks + 1, TurretAiming.SETTLE_TICKS) : 0;
	}
	private boolean alignedWith(Vec3 direction) { return TurretAiming.aligned(yaw, pitch, TurretAiming.yaw(direction.x, direction.z), TurretAiming.pitch(direction.y)); }

	/**
	 * A null gunner means an automatic shot and a non-null gunner a manual one. Energy and
	 * cooldown are charged only after the bolt spawns.
	 */
	public void fire(ServerPlayer gunner) {
		if (!(level instanceof ServerLevel serverLevel) || cooldown > 0 || paused() || energy.getEnergyStored() < SHOT_RF) return;
		if (gunner != null && (seat == null || seat.getFirstPassenger() != gunner || !authorized(gunner))) return;
		// Fire is public, so an automatic shot repeats every condition serverTick checks before it
		// fires.
		if (gunner == null && (!crew.ready() || !automatic || owner == null || seat != null || target == null || !hostile(target) || alignedTicks < TurretAiming.SETTLE_TICKS)) return;
		ShipFrame frame = ShipFrame.at(level, worldPosition); if (!frame.valid()) return;
		if (gunner == null && (!alignedWith(aimAt(target, frame)) || !canTarget(target, frame))) return;
		Vec3 muzzle = frame.position(localMuzzle()), direction = frame.normal(direction(pitch, yaw)).normalize();
		Vec3 breechPivot = frame.position(Vec3.atLowerCornerOf(worldPosition).add(.5, 2.95, .5));
		// The path from the barrel pivot to just past the muzzle must be clear, so a barrel inside
		// a wall cannot fire.
		if (!clear(breechPivot, muzzle.add(direction.scale(.25)))) return;
		CannonBolt bolt = TurretRegistration.BOLT.create(serverLevel); if (bolt == null) return;
		// The bolt moves 2.5 blocks per tick along the world-space aim.
		bolt.setPos(muzzle); bolt.setDeltaMovement(direction.scale(2.5)); bolt.turretOwner = owner;
		// The bolt is credited to the seated gunner, else the owner if online, else the crew's
		// gunner. If none exists, it has no owner entity.
		Entity shooter = gunner != null ? gunner : serverLevel.getPlayerByUUID(owner); if (shooter == null) shooter = crew.gunner(); if (shooter != null) bolt.setOwner(shooter);
		if (!serverLevel.addFreshEntity(bolt)) return;
		energy.depleteEnergy(SHOT_RF, false); cooldown = 20; changed();
		serverLevel.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 1.5F, .65F);
	}
	@Override public boolean hasGunner(CannonSeat candidate) { return seat == candidate; }
	/**
	 * A new seat replaces the old one only if none is set or the old one was removed.
	 */
	@Override public void acceptSeat(CannonSeat candidate) { if (seat == null || seat.isRemoved()) seat = candidate; }

	@Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.saveAdditional(tag, registries); crew.save(tag, registries); if (owner != null) tag.putUUID("Owner", owner); tag.putBoolean("Automatic", automatic); tag.putFloat("Yaw", yaw); tag.putFloat("Pitch", pitch); tag.putInt("RF", energy.getEnergyStored()); tag.putInt("Cooldown", cooldown); }
	/**
	 * Loaded values are sanitized: non-finite yaw or pitch becomes 0, yaw is wrapped, pitch is
	 * clamped to −55..25 and cooldown to 0..20. alignedTicks always restarts at 0. On the client,
	 * the visual is fed the new pose, with the flag true only for automatic mode without manual
	 * control.
	 */
	@Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.loadAdditional(tag, registries); if (level == null || !level.isClientSide()) crew.load(tag, registries); owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null; automatic = tag.getBoolean("Automatic"); yaw = Float.isFinite(tag.getFloat("Yaw")) ? net.minecraft.util.Mth.wrapDegrees(tag.getFloat("Yaw")) : 0; pitch = Float.isFinite(tag.getFloat("Pitch")) ? net.minecraft.util.Mth.clamp(tag.getFloat("Pitch"), -55, 25) : 0; energy.setEnergy(tag.getInt("RF")); cooldown = net.minecraft.util.Mth.clamp(tag.getInt("Cooldown"), 0, 20); alignedTicks = 0; manualControl = tag.getBoolean("ManualControl"); if (level != null && level.isClientSide()) visual.accept(yaw, pitch, level.getGameTime(), automatic && !manualControl); }

	/**
	 * Render time is game time plus the partial tick, so visual interpolation runs between ticks.
	 */
	private double renderTime(float partial) { return level == null ? 0 : (double) level.getGameTime() + partial; }
	private void primeVisual(float partial) { if (!visual.initialized()) visual.accept(yaw, pitch, renderTime(partial), false); }
	public float renderYaw(float partial) { primeVisual(partial); return visual.yaw(renderTime(partial)); }
	public float renderPitch(float partial) { primeVisual(partial); return visual.pitch(renderTime(partial)); }

	/**
	 * The update tag comes from the crew and carries a live ManualControl flag, which
	 * saveAdditional never writes.
	 */
	@Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { CompoundTag tag = crew.updateTag(registries); tag.putBoolean("ManualControl", seat != null && !seat.getPassengers().isEmpty()); return tag; }
	@Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
