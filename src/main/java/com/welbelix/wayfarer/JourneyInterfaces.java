/*
 * Bridges gates to SG-Journey tech interfaces. at and attached find the gate behind an interface
 * and record the interface position on that gate. visit and event fan events out to the recorded
 * interfaces and drop positions that no longer lead back to the gate. The numeric helpers derive
 * chevron, energy, open-time, comparator and symbol values. Observer is ticked per gate and turns
 * state changes into interface events in order: disconnect and reset, engage, chevrons, rotation,
 * then the wormhole opening.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.wayfarer.core.DialingTimeline;
import com.welbelix.wayfarer.core.GateConnection;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity.InterfaceType;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;
import net.povstalec.sgjourney.common.blockstates.InterfaceMode;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

/**
 * Adapts sgjourney_mobs' stargate events to SG-Journey's tech-interface contract.
 */
public final class JourneyInterfaces {
    private JourneyInterfaces() {
    }

    /**
     * Any block of a multi-block gate is resolved to its anchor through GatePartBlock. Ori
     * supergate anchors delegate to their endpoint. Unloaded chunks and removed gates give null.
     */
    public static GateBlockEntity at(Level level, BlockPos position) {
        if (level == null || !level.hasChunkAt(position)) {
            return null;
        }
        BlockState state = level.getBlockState(position);
        BlockPos anchor = state.getBlock() instanceof GatePartBlock ? GatePartBlock.anchor(position, state) : position;
        if (!level.hasChunkAt(anchor)) {
            return null;
        }
        if (level.getBlockEntity(anchor) instanceof OriSupergateBlockEntity supergate) {
            return supergate.endpoint();
        }
        return level.getBlockEntity(anchor) instanceof GateBlockEntity gate && !gate.isRemoved() ? gate : null;
    }

    /**
     * Looks at the block the interface faces. If that finds no gate, a Tauri crystal interface
     * whose energy block entity is not an SG-Journey stargate falls back to
     * SupergateControlLinks.nearby.
     */
    public static GateBlockEntity attached(AbstractInterfaceEntity device) {
        Level level = device.getLevel();
        if (level == null || !(device.getBlockState().getBlock() instanceof AbstractInterfaceBlock)) {
            return null;
        }
        GateBlockEntity gate = at(level, device.getBlockPos().relative(device.getDirection()));
        if (gate == null && device instanceof TauriCrystalInterfaceEntity tauriCrystal
                && !(device.getEnergyBlockEntity() instanceof AbstractStargateEntity)) {
            gate = SupergateControlLinks.nearby(tauriCrystal);
        }
        // Each successful lookup registers the interface on the gate, which is how visit later
        // finds it.
        if (gate != null) {
            gate.interfacePositions().add(device.getBlockPos().immutable());
        }
        return gate;
    }

    static void visit(GateBlockEntity gate, Consumer<AbstractInterfaceEntity> action) {
        Level level = gate.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }
        // The loop iterates a copy because it removes entries. Positions in unloaded chunks are
        // kept, while positions whose interface is gone or now attached to another gate are
        // dropped.
        for (BlockPos position : List.copyOf(gate.interfacePositions())) {
            if (!level.hasChunkAt(position)) {
                continue;
            }
            if (level.getBlockEntity(position) instanceof AbstractInterfaceEntity device
                    && attached(device) == gate) {
                action.accept(device);
            } else {
                gate.interfacePositions().remove(position);
            }
        }
    }

    /**
     * A null type reaches every interface type. A null name queues no event but still updates
     * neighbours and marks the device changed, so comparator outputs refresh.
     */
    public static void event(GateBlockEntity gate, InterfaceType type, String name, Object... data) {
        visit(gate, device -> {
            if (type != null && device.getInterfaceType() != type) {
                return;
            }
            if (name != null) {
                device.queueEvent(name, data);
            }
            Level level = device.getLevel();
            level.updateNeighborsAtExceptFromFacing(device.getBlockPos(),
                    device.getBlockState().getBlock(), device.getDirection());
            device.setChanged();
        });
    }

    /**
     * While idle with nothing encoded, symbols typed into the interface input count as chevrons;
     * otherwise the encoded count is used.
     */
    public static int chevrons(GateBlockEntity gate) {
        return gate.connection() == null && gate.encodedCount() == 0
                ? gate.interfaceInput().size()
                : gate.encodedCount();
    }

    public static long energy(GateBlockEntity gate) {
        if (!(gate.getLevel() instanceof ServerLevel)) {
            return 0L;
        }
        JourneyGate logic = JourneyNetworkBridge.find(gate);
        return logic == null ? 0L : logic.getEnergyStored();
    }

    /**
     * Returns zero unless the gate is connected and ready for travel. With an SG-Journey session
     * it reports the network connection's open time. Otherwise it uses connection age minus 80,
     * clamped to 0..Integer.MAX_VALUE, so an age of 100.0 gives 20.
     */
    public static int openTime(GateBlockEntity gate) {
        if (gate.connection() == null || !gate.travelReady()) {
            return 0;
        }
        JourneyGate logic = JourneyNetworkBridge.find(gate);
        if (gate.journeySession() != null && logic != null) {
            StargateConnection connection = StargateNetwork.get(logic.getServer())
                    .getConnection(gate.journeySession());
            return connection == null ? 0 : connection.getOpenTime();
        }
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0.0, gate.connectionAge(0.0F) - 80.0));
    }

    public static int comparator(GateBlockEntity gate, InterfaceMode mode) {
        return switch (mode) {
            // Iris progress is scaled by 15/58 and rounded up, so 29 gives 8. A wormhole reads 7
            // when incoming and 15 when outgoing. Symbols 0..12 give segment 5, 13..25 give 10,
            // and 26..38 give 15. Rotation reads 1 to 13.
            case IRIS -> (int) Math.ceil(gate.irisInfo().getIrisProgress() * 15.0 / 58.0);
            case CHEVRONS_ACTIVE -> chevrons(gate);
            case WORMHOLE_ACTIVE -> gate.connection() == null ? 0 : gate.incoming() ? 7 : 15;
            case RING_SEGMENT -> (currentSymbol(gate) / 13 + 1) * 5;
            case RING_ROTATION -> currentSymbol(gate) % 13 + 1;
            default -> 0;
        };
    }

    /**
     * A non-mechanical dial with encoded chevrons reports its last encoded symbol. Otherwise the
     * ring angle maps onto 39 positions: 90 degrees gives 9.25, which rounds to 9. floorMod keeps
     * negative angles within 0..38.
     */
    public static int currentSymbol(GateBlockEntity gate) {
        if (!gate.mechanicalDialing() && gate.encodedCount() > 0) {
            return gate.dialAddress().symbol(gate.encodedCount() - 1);
        }
        return Math.floorMod((int) Math.round(gate.ringAngle(0.0F) * 39.0 / 360.0 - 0.5), 39);
    }

    static void chevron(GateBlockEntity gate, int count, int symbol) {
        /*
         * Symbol zero reports chevron zero; other symbols map through the timeline's chevron
         * order for the gate's address length.
         */
        int physical = symbol == 0
                ? 0
                : DialingTimeline.chevronOrder(gate.addressLength())[Math.min(
                        count - 1, gate.addressLength() - 1)];
        // One event is queued per interface type, so each type can receive its own argument list.
        for (InterfaceType type : InterfaceType.values()) {
            if (gate.incoming() && !type.hasAdvancedCrystalMethods()) {
                // Incoming chevrons hide the symbol from interfaces without advanced crystal methods.
                event(gate, type, "stargate_chevron_engaged", count, physical, true);
            } else {
                event(gate, type, "stargate_chevron_engaged",
                        count, physical, gate.incoming(), symbol);
            }
        }
    }

    static void reset(GateBlockEntity gate, StargateInfo.Feedback feedback) {
        event(gate, InterfaceType.BASIC, "stargate_reset", feedback.getCode());
        event(gate, InterfaceType.CRYSTAL, "stargate_reset", feedback.getCode(), feedback.getMessage());
        event(gate, InterfaceType.ADVANCED_CRYSTAL, "stargate_reset", feedback.getCode(),
                feedback.getMessage());
    }

    /**
     * Both gates are notified and transit audio is played. Players are named by profile name and
     * other entities by display name, and the events go to every interface type.
     */
    static void traveler(GateBlockEntity source, GateBlockEntity destination, Entity entity) {
        source.interfaceTraveler();
        destination.interfaceTraveler();
        GateAudio.transit(source, destination);
        String type = EntityType.getKey(entity.getType()).toString();
        String name = entity instanceof ServerPlayer player
                ? player.getGameProfile().getName()
                : entity.getName().getString();
        String uuid = entity.getUUID().toString();
        event(source, null, "stargate_deconstructing_entity", type, name, uuid, false);
        event(destination, null, "stargate_reconstructing_entity", type, name, uuid);
    }

    /**
     * Per-gate state between ticks: the last seen session, the chevrons already reported, the last
     * symbol, whether the ring was moving, and whether the open event was sent.
     */
    public static final class Observer {
        private UUID session;
        private int count;
        /**
         * -1 makes the first comparison in movement differ from any ring-derived symbol in 0..38.
         */
        private int symbol = -1;
        private boolean moving;
        private boolean open;

        /**
         * Ring start and stop come from changes in ringMoving. The started event carries true when
         * the angle at partial tick 0.5 exceeds the angle at 0.0.
         */
        private void movement(GateBlockEntity gate) {
            boolean current = gate.ringMoving(0.0F);
            if (moving != current) {
                moving = current;
                if (moving) {
                    event(gate, null, "stargate_rotation_started",
                            gate.ringAngle(0.5F) > gate.ringAngle(0.0F));
                } else {
                    event(gate, null, "stargate_rotation_stopped");
                }
            }
            int currentSymbol = currentSymbol(gate);
            if (currentSymbol != symbol) {
                symbol = currentSymbol;
                // No event is queued; interfaces only update their neighbours for the new symbol.
                event(gate, null, null);
            }
        }

        public void tick(GateBlockEntity gate) {
            GateConnection current = gate.connection();
            UUID connection = current == null ? null : current.session();
            // On a session change, the previous session is closed first (rotation stopped,
            // disconnected, reset), then all counters reset before the new session is announced.
            if (!Objects.equals(connection, session)) {
                if (session != null) {
                    if (moving) {
                        event(gate, null, "stargate_rotation_stopped");
                    }
                    event(gate, null, "stargate_disconnected", gate.interfaceFeedback().getCode(),
                            !gate.incoming());
                    reset(gate, gate.interfaceFeedback());
                }
                session = connection;
                count = 0;
                open = false;
                moving = false;
                symbol = -1;
                if (connection != null) {
                    if (gate.incoming()) {
                        event(gate, null, "stargate_incoming_connection");
                    } else {
                        event(gate, null, "stargate_stargate_engaged",
                                java.util.Arrays.stream(gate.dialAddress().symbols()).boxed().toList());
                        // Non-mechanical dials start from the chevrons already encoded.
                        if (!gate.mechanicalDialing()) {
                            count = gate.encodedCount();
                        }
                    }
                }
            }
            // Without a connection, only ring movement and symbol changes are tracked.
            if (connection == null) {
                movement(gate);
                return;
            }
            // Emit one chevron event for each newly engaged chevron.
            int target = chevrons(gate);
            while (count < target) {
                count++;
                chevron(gate, count, gate.dialAddress().symbol(count - 1));
            }
            movement(gate);
            // The open event fires once per session, when connection age reaches zero while
            // closing has not started.
            if (!open && gate.connectionAge(0.0F) >= 0.0 && gate.closingAge(0.0F) < 0.0) {
                open = true;
                JourneyGate logic = JourneyNetworkBridge.find(gate);
                List<Integer> address = gate.incoming() ? List.<Integer>of()
                        : java.util.Arrays.stream(gate.dialAddress().symbols()).boxed().toList();
                // For incoming wormholes, only advanced crystal interfaces receive the dialing
                // gate's address extended with its point of origin; basic and crystal interfaces
                // get an empty list.
                if (gate.incoming() && logic != null && logic.connectionId() != null) {
                    StargateConnection sgConnection = StargateNetwork.get(logic.getServer())
                            .getConnection(logic.connectionId());
                    if (sgConnection != null) {
                        address = Address.Immutable.extendWithPointOfOrigin(
                                sgConnection.getDialingStargate().getConnectionAddress(
                                        logic.getAddressRegion(), logic.getAddress().getType())).toList();
                    }
                }
                if (gate.incoming()) {
                    event(gate, InterfaceType.BASIC, "stargate_incoming_wormhole", List.of());
                    event(gate, InterfaceType.CRYSTAL, "stargate_incoming_wormhole", List.of());
                    event(gate, InterfaceType.ADVANCED_CRYSTAL, "stargate_incoming_wormhole", address);
                } else {
                    event(gate, null, "stargate_outgoing_wormhole", address);
                }
            }
        }
    }
}
