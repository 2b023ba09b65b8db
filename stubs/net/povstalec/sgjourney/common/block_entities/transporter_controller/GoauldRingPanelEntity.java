// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.transporter_controller;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.misc.TransporterControllerButton;
import net.povstalec.sgjourney.common.sgjourney.TransporterConnection;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

// Six buttons, one per reachable ring platform (nearest first); pressing one starts a transport there.
public class GoauldRingPanelEntity extends TransporterControllerEntity {
    public static final int BUTTONS = 6;

    protected TransporterControllerButton.ButtonState panelState = TransporterControllerButton.ButtonState.DEFAULT;
    protected final List<TransporterControllerButton<Transporter>> buttons = new ArrayList<>();

    public GoauldRingPanelEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void updateButtons() {
        buttons.clear();
        AbstractTransportRingsEntity<?> own = transporterCache.get();
        if (own == null || !(level instanceof ServerLevel serverLevel))
            return;
        List<Transporter> targets = new ArrayList<>();
        double range = own.maxTransportRange();
        for (Transporter transporter : TransporterNetwork.get(serverLevel).getTransportersInDimension(level.dimension()))
            if (!transporter.getID().equals(own.getID()) && transporter.getPosition().distanceTo(own.getBlockPos().getCenter()) <= range)
                targets.add(transporter);
        targets.sort(Comparator.comparingDouble(t -> t.getPosition().distanceToSqr(own.getBlockPos().getCenter())));
        for (Transporter target : targets.subList(0, Math.min(BUTTONS, targets.size())))
            buttons.add(new TransporterControllerButton<>(panelState, target.isLoaded(), target.getID(), target.getName(), target));
    }

    public TransporterControllerButton<?> getButtonAt(int index) {
        return index >= 0 && index < buttons.size() ? buttons.get(index) : null;
    }

    public boolean pressButton(int index) {
        AbstractTransportRingsEntity<?> own = transporterCache.get();
        if (getButtonAt(index) == null || own == null || !own.canTransport() || !(level instanceof ServerLevel serverLevel))
            return false;
        Transporter target = buttons.get(index).target();
        if (!(own.getTransporter() instanceof net.povstalec.sgjourney.api.transporter.Transporter from)
                || !(target instanceof net.povstalec.sgjourney.api.transporter.Transporter to))
            return false;
        TransporterConnection connection = TransporterNetwork.get(serverLevel).createConnection(from, to);
        if (connection == null)
            return false;
        own.setConnected(true);
        if (target instanceof net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter<?> block
                && block.getTransporterEntity(serverLevel.getServer()) instanceof AbstractTransportRingsEntity<?> other)
            other.setConnected(true);
        return true;
    }
}
