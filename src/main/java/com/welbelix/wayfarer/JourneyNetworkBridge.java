/*
 * Links a custom gate block entity to SGJourney's stargate registry and network, so that
 * SGJourney's own dialing and connection logic can drive it. find resolves the address saved on
 * the block to a registered JourneyGate that still matches that block. register reuses that gate
 * or any matching one; failing that, it builds a registration tag and feeds it through the list's
 * deserializer. It then writes the address back to the block and adds the gate to the network.
 * dial, showAddresses and relocate call register, while close, remove, live and
 * checkConnectionState call find. terminate ends the gate's connection, and a server-stopping
 * handler calls it for each JourneyGate that still has a connection.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.JourneyGateEntityLookup;
import com.welbelix.wayfarer.core.GateAddress;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.povstalec.sgjourney.api.stargate.BlockEntityStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.AddressRegion;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class JourneyNetworkBridge {
    private JourneyNetworkBridge() {
    }

    /**
     * Returns null off the server, when the saved address is not 9 symbols long (such as before
     * the first registration), when the list holds no JourneyGate at that address, or when the
     * gate found there no longer matches this block.
     */
    static JourneyGate find(GateBlockEntity physical) {
        if (!(physical.getLevel() instanceof ServerLevel level)) return null;
        BlockEntityList list = BlockEntityList.get(level.getServer());
        int[] saved = physical.journeyAddress();
        if (saved.length == 9
                && list.getStargate(new Address.Immutable(saved)) instanceof JourneyGate gate
                && gate.matches(physical)) return gate;
        return null;
    }

    /**
     * Assumes a server level, since the cast fails otherwise. Repeated calls reuse the existing
     * registration instead of creating another entry.
     */
    static JourneyGate register(GateBlockEntity physical) {
        ServerLevel level = (ServerLevel) physical.getLevel();
        MinecraftServer server = level.getServer();
        BlockEntityList list = BlockEntityList.get(server);
        JourneyGate gate = find(physical);
        if (gate == null) {
            // The full scan finds a registration whose address was never saved on this block, so a
            // duplicate entry is not generated.
            gate = list.getStargates().values().stream()
                    .filter(JourneyGate.class::isInstance)
                    .map(JourneyGate.class::cast)
                    .filter(existing -> existing.matches(physical))
                    .findFirst()
                    .orElse(null);
        }
        if (gate == null) {
            // The gate is created by deserializing a one-entry "stargates" tag keyed by the new
            // address, so the list builds it from these fields the same way it builds gates when
            // loading saved data.
            Address.Immutable address = list.generate9ChevronAddress(level.getRandom());
            CompoundTag data = new CompoundTag();
            data.putString("stargate_type", JourneyGateRegistration.id(JourneyGateRegistration.family(physical)).toString());
            data.putString("Dimension", level.dimension().location().toString());
            data.putLong("SGMobsPosition", physical.getBlockPos().asLong());
            Vec3 center = physical.portalCenter();
            data.putDouble("SGMobsCenterX", center.x);
            data.putDouble("SGMobsCenterY", center.y);
            data.putDouble("SGMobsCenterZ", center.z);
            // Supergates store their measured portal radius, and every other gate uses the fixed
            // 2.44.
            data.putDouble("SGMobsRadius", physical.supergate() ? physical.portalRadius() : 2.44D);
            data.putBoolean("SGMobsSupergate", physical.supergate());
            data.putUUID("SGMobsIdentity", physical.networkId());
            data.putInt("SGMobsFacing", physical.getBlockState().getValue(GateBlock.FACING).get3DDataValue());
            CompoundTag gates = new CompoundTag();
            gates.put(address.toString(), data);
            CompoundTag addition = new CompoundTag();
            addition.put("stargates", gates);
            list.deserialize(addition);
            // If deserializing did not produce a JourneyGate at the new address, registration
            // stops with an exception instead of returning a gate the list does not hold.
            if (!(list.getStargate(address) instanceof JourneyGate created)) {
                throw new IllegalStateException("Could not register SGMobs gate with SGJourney");
            }
            gate = created;
            // Marks the list dirty so the new entry is saved.
            list.setDirty();
        }
        // Runs on every call, fresh or reused, so later find calls go straight to this gate
        // through the saved address.
        physical.journeyAddress(gate.get9ChevronAddress().toArray());
        StargateNetwork.get(server).addStargate(gate);
        return gate;
    }

    /**
     * Returns 4 only when a connection is established and this gate owns the resulting connection
     * id, and returns 5 otherwise. A rejection is logged, and the feedback is sent to the player
     * only if playerId is non-null and that player is online.
     */
    static int dial(GateBlockEntity physical, GateAddress selected, UUID playerId) {
        ServerLevel level = (ServerLevel) physical.getLevel();
        JourneyGate gate = register(physical);
        StargateInfo.FeedbackMessage feedback =
                gate.instaDial(new Address.Mutable(selected.symbols()), true, Dialing.Action.EXECUTE);
        if (feedback.feedback().isConnectionEstablished() && gate.owns(gate.connectionId())) return 4;
        LogUtils.getLogger().info("SG Mobs native dial rejected: source={}, dimension={}, address={}, feedback={}, session={}, owned={}",
                physical.getBlockPos(), level.dimension().location(), Arrays.toString(selected.symbols()),
                feedback.feedback(), gate.connectionId(), gate.owns(gate.connectionId()));
        ServerPlayer player = playerId == null ? null : level.getServer().getPlayerList().getPlayer(playerId);
        if (player != null) player.sendSystemMessage(feedback.getMessageComponent());
        return 5;
    }

    /**
     * Lets the registered gate check its own connection first, if one is found. Then, if the block
     * still records a session the network no longer has, it clears the block's link, even when no
     * registered gate exists.
     */
    static void checkConnectionState(GateBlockEntity physical) {
        if (!(physical.getLevel() instanceof ServerLevel level)) return;
        JourneyGate gate = find(physical);
        if (gate != null) gate.checkNetworkConnection();
        UUID expected = physical.journeySession();
        if (expected != null && !StargateNetwork.get(level.getServer()).hasConnection(expected)) {
            LogUtils.getLogger().info("Resetting missing native gate connection: dimension={}, pos={}, session={}",
                    level.dimension().location(), physical.getBlockPos(), expected);
            physical.endJourneyLink(expected);
        }
    }

    /**
     * True only when a registered gate exists and owns the session id recorded on the block.
     */
    static boolean live(GateBlockEntity physical) {
        JourneyGate gate = find(physical);
        return gate != null && gate.owns(physical.journeySession());
    }

    /**
     * The network-side disconnect runs only when the block's session equals the gate's current
     * connection, so a stale session cannot cut a newer connection. The block's link is ended in
     * every case.
     */
    static void close(GateBlockEntity physical) {
        JourneyGate gate = find(physical);
        UUID expected = physical.journeySession();
        if (expected != null && gate != null && expected.equals(gate.connectionId())) {
            gate.bypassDisconnectStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_NETWORK.withInfo());
        }
        physical.endJourneyLink(expected);
    }

    /**
     * Disconnects first, then removes the gate from the network and finally deletes its entry from
     * the block entity list.
     */
    static void remove(GateBlockEntity physical) {
        JourneyGate gate = find(physical);
        if (gate == null) return;
        gate.bypassDisconnectStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_NETWORK.withInfo());
        StargateNetwork.get(gate.getServer()).removeStargate(gate);
        BlockEntityList.get(gate.getServer()).removeStargate(gate.get9ChevronAddress());
    }

    /**
     * For a move within the same level that keeps the same network id, the registration and its
     * address are kept and updated from the target. Otherwise any old registration is removed. In
     * both cases register(target) then reuses the updated gate or creates a new one.
     */
    static void relocate(GateBlockEntity source, GateBlockEntity target) {
        JourneyGate gate = find(source);
        if (gate != null && source.getLevel() == target.getLevel()
                && source.networkId().equals(target.networkId())) {
            gate.updateFromBlockEntity(target);
            // Cached two-way controller data refers to the old block, so it is cleared after the
            // update.
            gate.controllerCache().clearTwoWays();
            BlockEntityList.get(gate.getServer()).setDirty();
        } else if (gate != null) {
            remove(source);
        }
        register(target);
    }

    /**
     * The 9-symbol address is always shown. The 7- and 8-symbol addresses appear only when the
     * gate has a region and the returned address has exactly the requested type.
     */
    static void showAddresses(GateBlockEntity physical, Player player) {
        JourneyGate gate = register(physical);
        send(player, "SGJourney 9-symbol (this gate)", gate.get9ChevronAddress());
        AddressRegion region = gate.getAddressRegion();
        if (region == null) return;
        Address.Immutable seven = gate.getConnectionAddress(region, Address.Type.ADDRESS_7_CHEVRON);
        if (seven != null && seven.getType() == Address.Type.ADDRESS_7_CHEVRON) {
            send(player, "SGJourney 7-symbol (region's preferred gate)", seven);
        }
        Address.Immutable eight = gate.getConnectionAddress(region, Address.Type.ADDRESS_8_CHEVRON);
        if (eight != null && eight.getType() == Address.Type.ADDRESS_8_CHEVRON) {
            send(player, "SGJourney 8-symbol (region's preferred gate)", eight);
        }
    }

    /**
     * The address is first extended with its point of origin. Each symbol is then zero-padded to
     * two digits and joined with hyphens, so symbols 7, 12 and 3 become "07-12-03". Clicking the
     * green text copies that same string.
     */
    private static void send(Player player, String label, Address.Immutable raw) {
        int[] symbols = Address.Immutable.extendWithPointOfOrigin(raw).toArray();
        String text = Arrays.stream(symbols)
                .mapToObj(s -> String.format(Locale.ROOT, "%02d", s))
                .collect(Collectors.joining("-"));
        player.sendSystemMessage(Component.literal(label + ": ").append(Component.literal(text)
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, text)))));
    }

    static void terminate(JourneyGate gate, StargateInfo.FeedbackMessage feedback) {
        StargateNetwork network = StargateNetwork.get(gate.getServer());
        StargateConnection connection = gate.connectionId() == null ? null : network.getConnection(gate.connectionId());
        // The connection is touched only when this gate is its dialing gate or one of its dialed
        // gates; otherwise only this gate is reset.
        if (connection != null && (connection.getDialingStargate() == gate
                || connection.getDialedStargates().contains(gate))) {
            ArrayList<Stargate> endpoints = new ArrayList<>(connection.getDialedStargates());
            endpoints.add(connection.getDialingStargate());
            // If any endpoint is already bound to another connection, only reset the gates still tied to this one
            boolean reused = endpoints.stream().anyMatch(endpoint -> {
                // JourneyGates compare their own connection id. Loaded native gates are compared
                // through their looked-up entity, and unloaded or other endpoints count as not
                // reused.
                if (endpoint instanceof JourneyGate custom) return !connection.getID().equals(custom.connectionId());
                if (endpoint instanceof BlockEntityStargate<?> nativeGate && nativeGate.isLoaded()) {
                    AbstractStargateEntity<?> entity = JourneyGateEntityLookup.get(nativeGate, gate.getServer());
                    return entity != null && !connection.getID().equals(entity.getConnectionID());
                }
                return false;
            });
            // When an endpoint has moved on, the connection is removed from the network directly.
            // Only endpoints still holding its id are reset, so gates on a newer connection keep
            // it. Otherwise connection.terminate ends the connection as a whole.
            if (reused) {
                network.removeConnection(connection.getID());
                for (Stargate endpoint : endpoints) {
                    if (endpoint instanceof JourneyGate custom && connection.getID().equals(custom.connectionId())) {
                        custom.resetStargate(feedback);
                    } else if (endpoint instanceof BlockEntityStargate<?> nativeGate && nativeGate.isLoaded()) {
                        AbstractStargateEntity<?> entity = JourneyGateEntityLookup.get(nativeGate, gate.getServer());
                        if (entity != null && connection.getID().equals(entity.getConnectionID())) nativeGate.resetStargate(feedback);
                    }
                }
            } else {
                connection.terminate(gate.getServer(), feedback);
            }
        }
        // Runs even when no matching connection was found, so the gate never keeps a dangling
        // connection state.
        gate.resetStargate(feedback);
    }

    /**
     * On server shutdown, each JourneyGate in the list that still has a connection id is
     * terminated with network-ended feedback.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Stargate gate : BlockEntityList.get(event.getServer()).getStargates().values()) {
            if (gate instanceof JourneyGate custom && custom.connectionId() != null) {
                terminate(custom, StargateInfo.Feedback.CONNECTION_ENDED_BY_NETWORK.withInfo());
            }
        }
    }
}
