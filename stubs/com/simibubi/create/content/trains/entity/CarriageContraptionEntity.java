// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A carriage's body in one level. Its carriage places it; a driver at the controls sets the train's target speed. */
public class CarriageContraptionEntity extends AbstractContraptionEntity {
    /** The speed, in blocks a tick, a driver asks for. */
    public static final double TOP_SPEED = 0.6;
    private static final EntityDataAccessor<Optional<UUID>> TRACK_GRAPH = SynchedEntityData.defineId(CarriageContraptionEntity.class,
            EntityDataSerializer.forValueType(StreamCodec.of((buf, id) -> {
                buf.writeBoolean(id.isPresent());
                id.ifPresent(buf::writeUUID);
            }, buf -> buf.readBoolean() ? Optional.of(buf.readUUID()) : Optional.empty())));
    private static final EntityDataAccessor<CarriageSyncData> CARRIAGE_DATA = SynchedEntityData.defineId(CarriageContraptionEntity.class,
            EntityDataSerializer.forValueType(StreamCodec.of((buf, data) -> data.write(buf), CarriageSyncData::new)));

    private Carriage carriage;
    public UUID trainId;
    public int carriageIndex;
    public boolean firstPositionUpdate, leftTickingChunks, validForRender = true;
    public int nonDamageTicks;
    private UUID controllingPlayer;

    public CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TRACK_GRAPH, Optional.empty());
        builder.define(CARRIAGE_DATA, new CarriageSyncData());
    }

    public Carriage getCarriage() {
        return carriage;
    }

    public void setCarriage(Carriage carriage) {
        this.carriage = carriage;
        trainId = carriage.train.id;
        carriageIndex = carriage.train.carriages.indexOf(carriage);
        contraption = carriage.contraption;
    }

    @Override
    public void tick() {
        if (nonDamageTicks > 0) nonDamageTicks--;
        super.tick();
        tickContraption();
    }

    /** The contraption's own tick; a carriage moves with its train, so here only the previous rotation is kept. */
    protected void tickContraption() {
        prevYaw = yaw;
        prevPitch = pitch;
    }

    public Optional<UUID> getControllingPlayer() {
        return Optional.ofNullable(controllingPlayer);
    }

    public void setControllingPlayer(UUID player) {
        controllingPlayer = player;
    }

    /** A player takes the controls at a local position; false when someone else drives. */
    public boolean startControlling(BlockPos controlsLocalPos, Player player) {
        if (controllingPlayer != null && !controllingPlayer.equals(player.getUUID())) return false;
        controllingPlayer = player.getUUID();
        return true;
    }

    /** The driver's held keys (0 forward, 1 back) set the train's target speed; false for anyone else. */
    public boolean control(BlockPos controlsLocalPos, Collection<Integer> heldControls, Player player) {
        if (carriage == null || !player.getUUID().equals(controllingPlayer)) return false;
        carriage.train.targetSpeed = heldControls.contains(0) ? TOP_SPEED : heldControls.contains(1) ? -TOP_SPEED : 0;
        return true;
    }

    public boolean canInteractWithBlock(Player player, Vec3 localPoint, double range) {
        return player.distanceToSqr(toGlobalVector(localPoint, 1)) <= range * range;
    }

    public void setServerSidePrevPosition() {
        xo = getX();
        yo = getY();
        zo = getZ();
    }

    /** Copies the carriage's wheel places into the synced data. */
    public void syncCarriage() {
        if (carriage != null) getCarriageData().update(carriage);
    }

    public CarriageSyncData getCarriageData() {
        return entityData.get(CARRIAGE_DATA);
    }
}
