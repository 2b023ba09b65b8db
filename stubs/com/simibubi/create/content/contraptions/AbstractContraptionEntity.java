// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.contraptions;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An entity carrying a contraption. Its position is where the contraption's local origin is, turned by yaw
 * about the vertical; passengers sit on the contraption's seats.
 */
public class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;
    public float yaw, pitch, prevYaw, prevPitch;
    private final Map<Entity, Vec3> collidingEntities = new WeakHashMap<>();

    public AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    /** Takes the contraption and seats whoever sat on its blocks when they were taken. */
    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
        contraption.getInitialPassengers().forEach((seat, passenger) -> addSittingPassenger(passenger, contraption.getSeats().indexOf(seat)));
        contraption.getInitialPassengers().clear();
    }

    /**
     * The partialTicks argument is ignored and only yaw turns the vector, so pitch never applies;
     * Create's entities blend their full rotation between ticks.
     */
    public Vec3 applyRotation(Vec3 local, float partialTicks) {
        double angle = Math.toRadians(yaw), cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vec3(local.x * cos - local.z * sin, local.y, local.x * sin + local.z * cos);
    }

    public Vec3 reverseRotation(Vec3 global, float partialTicks) {
        double angle = Math.toRadians(-yaw), cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vec3(global.x * cos - global.z * sin, global.y, global.x * sin + global.z * cos);
    }

    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        return applyRotation(local, partialTicks).add(position());
    }

    public Vec3 toLocalVector(Vec3 global, float partialTicks) {
        return reverseRotation(global.subtract(position()), partialTicks);
    }

    /** Remembers an entity standing on the contraption, by its local position. */
    public void registerColliding(Entity entity) {
        collidingEntities.put(entity, toLocalVector(entity.position(), 1));
    }

    public Map<Entity, Vec3> getCollidingEntities() {
        return collidingEntities;
    }

    /** A click on a block of the contraption: a free seat takes the player. */
    public boolean handlePlayerInteraction(Player player, BlockPos localPos, Direction side, InteractionHand interactionHand) {
        int index = contraption == null ? -1 : contraption.getSeats().indexOf(localPos);
        if (index < 0 || contraption.getSeatMapping().containsValue(index)) return false;
        addSittingPassenger(player, index);
        return true;
    }

    public void addSittingPassenger(Entity passenger, int seatIndex) {
        if (seatIndex < 0) return;
        contraption.getSeatMapping().put(passenger.getUUID(), seatIndex);
        passenger.startRiding(this, true);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (contraption != null) contraption.getSeatMapping().remove(passenger.getUUID());
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Accepts every passenger here; Create refuses once each seat is taken.
        return true;
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        BlockPos seat = contraption == null ? null : contraption.getSeatOf(passenger.getUUID());
        if (seat == null) return;
        Vec3 at = toGlobalVector(Vec3.atBottomCenterOf(seat).add(0, 0.5, 0), 1);
        callback.accept(passenger, at.x, at.y, at.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        contraption = new Contraption();
        contraption.readNBT(level(), tag.getCompound("Contraption"), false);
        yaw = tag.getFloat("Yaw");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (contraption != null) tag.put("Contraption", contraption.writeNBT(registryAccess(), false));
        tag.putFloat("Yaw", yaw);
    }
}
