// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.transporter_controller;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.misc.AutoCache;
import net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

// A control panel linked to the nearest ring platform.
public abstract class TransporterControllerEntity extends BlockEntity {
    public final AutoCache.Receiver<TransporterControllerEntity, AbstractTransportRingsEntity<?>> transporterCache =
            new AutoCache.Receiver<>(this, rings -> rings.controllerCache);

    public TransporterControllerEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        transporterCache.setFetch(this::findTransporter);
    }

    public double maxDiscoveryDistance() {
        return 16.0;
    }

    protected AbstractTransportRingsEntity<?> findTransporter() {
        if (!(level instanceof ServerLevel serverLevel))
            return null;
        AbstractTransportRingsEntity<?> nearest = null;
        double best = maxDiscoveryDistance() * maxDiscoveryDistance();
        for (Transporter transporter : TransporterNetwork.get(serverLevel).getTransportersInDimension(level.dimension())) {
            if (!(transporter instanceof BlockEntityTransporter<?> block))
                continue;
            double distance = block.getBlockPos().distSqr(worldPosition);
            if (distance <= best && block.getTransporterEntity(serverLevel.getServer()) instanceof AbstractTransportRingsEntity<?> rings) {
                best = distance;
                nearest = rings;
            }
        }
        return nearest;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TransporterControllerEntity controller) {
        if (level.isClientSide())
            return;
        AbstractTransportRingsEntity<?> rings = controller.transporterCache.get();
        if (rings != null && rings.isRemoved())
            controller.transporterCache.clearTwoWays();
    }
}
