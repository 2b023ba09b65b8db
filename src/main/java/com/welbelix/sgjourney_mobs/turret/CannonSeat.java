/*
 * An invisible, physics-free seat entity that carries one rider while crewing a ControlledCannon
 * block entity. Each server tick it discards itself if it has no passenger, if the block entity at
 * its anchor is gone or is not a cannon, or if a fresh ShipFrame at the anchor no longer matches
 * the carriage and ship id captured by bind. In MANUAL pose it offers itself to the cannon through
 * acceptSeat and follows seatPosition. In any other pose it must be owned by the cannon's crew and
 * follows the crew position. Pose and crew anchor are synced to clients, while the tick logic
 * reads the plain anchor field.
 */
package com.welbelix.sgjourney_mobs.turret;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class CannonSeat extends Entity {
   /**
    * Synced pose value, compared against TurretCrewPlacement constants. It starts at 0 in
    * defineSynchedData.
    */
   private static final EntityDataAccessor<Integer> CREW_POSE = SynchedEntityData.defineId(CannonSeat.class, EntityDataSerializers.INT);
   private static final EntityDataAccessor<BlockPos> CREW_ANCHOR = SynchedEntityData.defineId(CannonSeat.class, EntityDataSerializers.BLOCK_POS);

   public void setCrewAnchor(BlockPos anchor) {
      this.entityData.set(CREW_ANCHOR, anchor);
   }

   public BlockPos crewAnchor() {
      return this.entityData.get(CREW_ANCHOR);
   }

   public boolean standingCrew() {
      return crewPose() == TurretCrewPlacement.STANDING;
   }

   public void setCrewPose(int pose) {
      this.entityData.set(CREW_POSE, pose);
   }

   private int crewPose() {
      return this.entityData.get(CREW_POSE);
   }

   public boolean shouldRiderSit() {
      return TurretCrewPlacement.seated(crewPose());
   }

   /**
    * MANUAL keeps the default rider placement. Every other pose puts the rider exactly at the
    * seat's own coordinates.
    */
   protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
      if (crewPose() == TurretCrewPlacement.MANUAL) {
         super.positionRider(passenger, callback);
      } else {
         callback.accept(passenger, this.getX(), this.getY(), this.getZ());
      }
   }

   /**
    * Block entity position used by tick. It is separate from the synced CREW_ANCHOR, which tick
    * never reads.
    */
   public BlockPos anchor = BlockPos.ZERO;
   public UUID ownerShip;
   private Entity carriage;

   /**
    * Run this before the seat ticks: tick compares these three fields against a new ShipFrame at
    * the anchor and discards the seat on any mismatch.
    */
   void bind(BlockPos anchor, ShipFrame frame) {
      this.anchor = anchor;
      this.ownerShip = frame.shipId();
      this.carriage = frame.carriage();
   }

   public CannonSeat(EntityType<? extends CannonSeat> type, Level level) {
      super(type, level);
      // With no physics and no gravity, the seat only moves through the setPos calls in tick.
      this.noPhysics = true;
      this.setNoGravity(true);
   }

   protected void defineSynchedData(SynchedEntityData.Builder b) {
      b.define(CREW_POSE, 0);
      b.define(CREW_ANCHOR, BlockPos.ZERO);
   }

   protected void readAdditionalSaveData(CompoundTag t) {
      this.anchor = BlockPos.of(t.getLong("Anchor"));
      this.ownerShip = t.hasUUID("Ship") ? t.getUUID("Ship") : null;
   }

   protected void addAdditionalSaveData(CompoundTag t) {
      t.putLong("Anchor", this.anchor.asLong());
      if (this.ownerShip != null) {
         t.putUUID("Ship", this.ownerShip);
      }
   }

   public void tick() {
      super.tick();
      // Motion is cleared on both sides before the client returns, so the seat never drifts
      // between position updates.
      this.setDeltaMovement(Vec3.ZERO);
      if (this.level().isClientSide()) {
         return;
      }

      // A seat only exists while ridden; once the rider leaves, it removes itself on the next
      // server tick.
      if (this.getPassengers().isEmpty()) {
         this.discard();
         return;
      }

      BlockEntity block = this.level().getBlockEntity(this.anchor);
      if (!(block instanceof ControlledCannon cannon) || block.isRemoved()) {
         this.discard();
         return;
      }

      ShipFrame frame = ShipFrame.at(this.level(), this.anchor);
      // The carriage is compared by reference and the ship id by Objects.equals, so two null ids
      // count as a match.
      if (!frame.valid() || this.carriage != frame.carriage() || !Objects.equals(this.ownerShip, frame.shipId())) {
         this.discard();
         return;
      }

      if (crewPose() != TurretCrewPlacement.MANUAL) {
         // In crew poses the cannon's crew must still claim this seat, and the position comes from
         // the crew rather than from the cannon.
         if (!cannon.crew().owns(this)) {
            this.discard();
            return;
         }
         this.setPos(cannon.crew().position(frame));
         return;
      }

      // The cannon is offered the seat before the gunner check, so a seat it does not take as
      // gunner is discarded in the same tick.
      cannon.acceptSeat(this);
      if (!cannon.hasGunner(this)) {
         this.discard();
         return;
      }
      this.setPos(cannon.seatPosition(frame));
   }

   /**
    * At most one passenger.
    */
   protected boolean canAddPassenger(Entity passenger) {
      return this.getPassengers().isEmpty();
   }

   /**
    * Seats are never written with the chunk, so none survive a reload.
    */
   public boolean shouldBeSaved() {
      return false;
   }

   public boolean isPickable() {
      return false;
   }

   public boolean isPushable() {
      return false;
   }
}
