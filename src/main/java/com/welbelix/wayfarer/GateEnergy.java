/*
 * Handles energy for gates: building their storage, charging the opening cost, drawing per-tick
 * upkeep and closing links that run out of time or power, and moving energy from interface devices
 * into a gate. storage wraps SGJourneyEnergy so that negative amounts are ignored and every real
 * change marks the owning block entity dirty. establish and legacyTick both use the pattern of a
 * simulated depleteEnergy followed by a real one only if the full amount is available. Both work
 * out the connection type through JourneyNetworkBridge, registering gates that are not yet known.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.SupergateLifetime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.config.CommonZPMConfig;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

public final class GateEnergy {
    private GateEnergy() {}

    public static SGJourneyEnergy storage(BlockEntity owner, long capacity, long transfer,
                                          boolean supergate) {
        return new SGJourneyEnergy(capacity, transfer, 0) {
            @Override
            public void onEnergyChanged(long amount, boolean simulate) {
                // Only real, non-zero changes mark the block entity dirty; simulated changes do
                // not.
                if (!simulate && amount != 0) owner.setChanged();
            }

            @Override
            public long receiveLongEnergy(long amount, boolean simulate) {
                // Negative requests are clamped to zero, so receive and deplete can never run in
                // reverse.
                return super.receiveLongEnergy(Math.max(0, amount), simulate);
            }

            @Override
            public long depleteEnergy(long amount, boolean simulate) {
                return super.depleteEnergy(Math.max(0, amount), simulate);
            }

            @Override
            public void setEnergyNoUpdate(long amount) {
                // Stored energy is kept within 0 and the true maximum, whatever value the caller
                // passes in.
                super.setEnergyNoUpdate(Math.clamp(amount, 0, getTrueMaxEnergyStored()));
            }

            @Override
            public long receiveZeroPointEnergy(long amount, boolean simulate) {
                // Supergates refuse zero-point energy entirely when the config disallows it for
                // stargates; other owners accept it as ordinary energy.
                return supergate && !CommonZPMConfig.stargates_use_zero_point_energy.get()
                    ? 0 : receiveLongEnergy(amount, simulate);
            }
        };
    }

    public static long reserve(long capacity) {
        // Computes the floor of two-thirds of the capacity without forming capacity * 2, which
        // could overflow. For example, 11 / 3 * 2 = 6 and 11 % 3 * 2 / 3 = 1, giving 7, which
        // equals floor(22 / 3).
        return capacity / 3 * 2 + capacity % 3 * 2 / 3;
    }

    static StargateConnection.Type type(GateBlockEntity source, GateBlockEntity target) {
        var from = JourneyNetworkBridge.find(source); if (from == null) from = JourneyNetworkBridge.register(source);
        var to = JourneyNetworkBridge.find(target); if (to == null) to = JourneyNetworkBridge.register(target);
        return StargateConnection.getType(((ServerLevel) source.getLevel()).getServer(), from, to);
    }

    static boolean establish(GateBlockEntity source, GateBlockEntity target) {
        if (!StargateConnection.REQUIRE_ENERGY) return true;
        long cost = SupergatePower.opening(type(source, target), source, target);
        // A dry run first checks the cost, so a gate that cannot pay loses nothing and reports the
        // cost it lacked.
        if (source.power().depleteEnergy(cost, true) < cost) {
            source.interfaceFeedback(StargateInfo.Feedback.NOT_ENOUGH_POWER
                .withInfo(SGJourneyEnergy.energyToString(cost)));
            return false;
        }
        source.power().depleteEnergy(cost, false);
        return true;
    }

    static void legacyTick(GateBlockEntity source) {
        // Only the outgoing end of an open, travel-ready link outside a journey session pays
        // upkeep and checks limits, so the work is done once per link.
        if (source.connection() == null || source.incoming()
                || source.journeySession() != null || !source.travelReady()) return;
        GateBlockEntity target = GateNetwork.peer(source); if (target == null) return;
        // The first 80 ticks of the connection do not count toward its open time.
        long time = Math.max(0, (long) source.connectionAge(0) - 80);
        boolean supergate = source.supergate() || target.supergate();
        if (SupergateLifetime.expired(supergate, time)) {
            close(source, StargateInfo.Feedback.EXCEEDED_CONNECTION_TIME);
            return;
        }
        // A non-supergate link older than the configured open time is marked special (the limit is
        // in seconds, converted at 20 ticks each). Without the energy bypass it closes; with the
        // bypass it stays open and upkeep uses the special power draw.
        boolean special = !supergate && time > CommonStargateConfig.max_wormhole_open_time.get() * 20L;
        if (special && !StargateConnection.ENERGY_BYPASS_ENABLED) {
            close(source, StargateInfo.Feedback.EXCEEDED_CONNECTION_TIME);
            return;
        }
        if (StargateConnection.REQUIRE_ENERGY) {
            long draw = SupergatePower.upkeep(type(source, target).getPowerDraw(special), source, target);
            // The source pays if it can cover the whole draw. Otherwise the target pays, but only
            // when the config allows drawing from both ends. Partial payment never happens.
            if (source.power().depleteEnergy(draw, true) >= draw) source.power().depleteEnergy(draw, false);
            else if (CommonStargateConfig.can_draw_power_from_both_ends.get()
                    && target.power().depleteEnergy(draw, true) >= draw) target.power().depleteEnergy(draw, false);
            else {
                close(source, StargateInfo.Feedback.RAN_OUT_OF_POWER);
                return;
            }
        }
        if (autoclose(source) || autoclose(target))
            close(source, StargateInfo.Feedback.CONNECTION_ENDED_BY_AUTOCLOSE);
    }

    private static boolean autoclose(GateBlockEntity gate) {
        AbstractDHDEntity<?> controller = DhdComponents.controller(gate);
        // Autoclose needs a DHD with a positive autoclose setting, an interface that has been
        // used, and a time since the last traveler greater than that setting.
        return controller != null && controller.autocloseTicks() > 0
            && gate.interfaceUsed() && gate.interfaceLastTraveler() > controller.autocloseTicks();
    }

    private static void close(GateBlockEntity source, StargateInfo.Feedback feedback) {
        // The peer is looked up before disconnect is called, and both ends receive the same
        // feedback.
        GateBlockEntity target = GateNetwork.peer(source);
        GateNetwork.disconnect(source); source.interfaceFeedback(feedback);
        if (target != null) target.interfaceFeedback(feedback);
    }

    public static void supplyInterface(AbstractInterfaceEntity device, GateBlockEntity gate) {
        if (!(device.getLevel() instanceof ServerLevel)) return;
        // The gate is topped up toward the device's energy target, capped by the device's maximum
        // deplete. For example, with a target of 5000, 3200 stored and a cap of 1000, the need is
        // 1000.
        long need = Math.min(Math.max(0, device.getEnergyTarget() - gate.power().getTrueEnergyStored()),
            Math.max(0, device.getMaxEnergyDeplete()));
        transfer(device.energyStorage, gate.power(), need);
    }

    // Moves up to request energy; anything the target refuses after removal is put back into the source.
    static long transfer(SGJourneyEnergy source, SGJourneyEnergy target, long request) {
        // Two dry runs bound the real move by what the source can give and what the target will
        // take. If the target accepts nothing, the source is left untouched.
        long available = source.depleteEnergy(Math.max(0, request), true);
        long accepted = target.receiveLongEnergy(available, true);
        if (accepted <= 0) return 0;
        long removed = source.depleteEnergy(accepted, false);
        long stored = target.receiveLongEnergy(removed, false);
        if (stored < removed) {
            // The refund goes through setEnergyNoUpdate and then onEnergyChanged, so the source is
            // still marked changed. For example, if 300 are removed and 280 stored, 20 go back.
            source.setEnergyNoUpdate(source.getTrueEnergyStored() + removed - stored);
            source.onEnergyChanged(removed - stored, false);
        }
        return stored;
    }
}
