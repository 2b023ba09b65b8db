// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.config.StargateJourneyConfig;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.data.Universe;
import net.povstalec.sgjourney.common.misc.Trinary;

// One dial: counts connection, kawoosh and open time, draws power, moves travelers, ends itself.
public class StargateConnection {
    public static boolean REQUIRE_ENERGY = !StargateJourneyConfig.disable_energy_use.get();
    public static boolean ENERGY_BYPASS_ENABLED = true;
    public static final int KAWOOSH_TICKS = 40;

    private final UUID id;
    private final Type type;
    private final Stargate dialingStargate;
    private final List<Stargate> dialedStargates = new ArrayList<>();
    private final boolean doKawoosh;
    private int connectionTime;
    private int kawooshTime;
    private int openTime;
    private int timeSinceLastTraveler;
    private boolean used;

    public StargateConnection(UUID id, Type type, Stargate dialingStargate, Stargate dialedStargate, boolean doKawoosh) {
        this.id = id;
        this.type = type;
        this.dialingStargate = dialingStargate;
        this.dialedStargates.add(dialedStargate);
        this.doKawoosh = doKawoosh;
    }

    public static Type getType(MinecraftServer server, Stargate from, Stargate to) {
        Universe universe = Universe.get(server);
        AddressRegion a = from.getDimension() == null ? null : universe.getAddressRegionFromDimension(from.getDimension());
        AddressRegion b = to.getDimension() == null ? null : universe.getAddressRegionFromDimension(to.getDimension());
        if (a != null && a == b)
            return Type.SYSTEM_WIDE;
        if (a != null && b != null && a.getGalaxy().equals(b.getGalaxy()))
            return Type.INTERSTELLAR;
        return Type.INTERGALACTIC;
    }

    public UUID getID() {
        return id;
    }

    public Type getConnectionType() {
        return type;
    }

    public Stargate getDialingStargate() {
        return dialingStargate;
    }

    public Stargate getDialedStargate() {
        return dialedStargates.get(0);
    }

    public Collection<Stargate> getDialedStargates() {
        return dialedStargates;
    }

    public int getConnectionTime() {
        return connectionTime;
    }

    public int getKawooshTime() {
        return kawooshTime;
    }

    public int getOpenTime() {
        return openTime;
    }

    public int getTimeSinceLastTraveler() {
        return timeSinceLastTraveler;
    }

    public void setTimeSinceLastTraveler(int ticks) {
        timeSinceLastTraveler = ticks;
    }

    public boolean doKawoosh() {
        return doKawoosh;
    }

    public boolean used() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean requiresEnergyBypass(int openTicks) {
        return openTicks > CommonStargateConfig.max_wormhole_open_time.get() * 20;
    }

    public long getPowerDraw() {
        return type.getPowerDraw(requiresEnergyBypass(openTime));
    }

    private List<Stargate> endpoints() {
        List<Stargate> all = new ArrayList<>(dialedStargates);
        all.add(0, dialingStargate);
        return all;
    }

    public void tick(MinecraftServer server) {
        for (Stargate gate : endpoints())
            if (!gate.checkValidity()) {
                terminate(server, StargateInfo.Feedback.CONNECTION_ENDED_BY_NETWORK.withInfo());
                return;
            }
        connectionTime++;
        int establish = dialingStargate.wormholeEstablishTime(doKawoosh);
        if (connectionTime < establish) {
            dialingStargate.doWhileConnecting(this, false, connectionTime);
            for (Stargate gate : dialedStargates)
                gate.doWhileConnecting(this, true, connectionTime);
        } else if (doKawoosh && kawooshTime < KAWOOSH_TICKS) {
            kawooshTime++;
        } else {
            openTime++;
            timeSinceLastTraveler++;
            if (requiresEnergyBypass(openTime) && !ENERGY_BYPASS_ENABLED) {
                terminate(server, StargateInfo.Feedback.EXCEEDED_CONNECTION_TIME.withInfo());
                return;
            }
            if (REQUIRE_ENERGY && !drawPower(getPowerDraw())) {
                terminate(server, StargateInfo.Feedback.RAN_OUT_OF_POWER.withInfo());
                return;
            }
            dialingStargate.doWhileConnected(this, false);
            for (Stargate gate : dialedStargates)
                gate.doWhileConnected(this, true);
            dialingStargate.doWormhole(this, false, StargateInfo.WormholeTravel.ENABLED);
            if (!StargateNetwork.get(server).hasConnection(id))
                return;
        }
        for (Stargate gate : endpoints())
            gate.updateFromConnection(this);
        if (openTime > 0 && (dialingStargate.shouldAutoclose(this, true) == Trinary.TRUE
                || dialedStargates.stream().anyMatch(gate -> gate.shouldAutoclose(this, false) == Trinary.TRUE)))
            terminate(server, StargateInfo.Feedback.CONNECTION_ENDED_BY_AUTOCLOSE.withInfo());
    }

    private boolean drawPower(long draw) {
        if (draw <= 0)
            return true;
        if (dialingStargate.extractEnergy(draw, true) >= draw) {
            dialingStargate.extractEnergy(draw, false);
            return true;
        }
        if (dialingStargate.canPowerFromOtherSide() && getDialedStargate().extractEnergy(draw, true) >= draw) {
            getDialedStargate().extractEnergy(draw, false);
            return true;
        }
        return false;
    }

    public void terminate(MinecraftServer server, StargateInfo.FeedbackMessage feedback) {
        StargateNetwork.get(server).removeConnection(id);
        for (Stargate gate : endpoints())
            gate.resetStargate(feedback);
    }

    public void sendStargateMessage(Address.Immutable sender, String message) {
        for (Stargate gate : endpoints())
            if (!sender.equals(gate.get9ChevronAddress()))
                gate.receiveStargateMessage(message);
    }

    public enum Type {
        SYSTEM_WIDE(5_000L, 1L),
        INTERSTELLAR(50_000L, 5L),
        INTERGALACTIC(500_000L, 50L);

        private final long establishingCost;
        private final long powerDraw;

        Type(long establishingCost, long powerDraw) {
            this.establishingCost = establishingCost;
            this.powerDraw = powerDraw;
        }

        public long getEstablishingPowerCost() {
            return establishingCost;
        }

        // Past the maximum open time the gate keeps the wormhole open at a much higher draw.
        public long getPowerDraw(boolean energyBypass) {
            return energyBypass ? powerDraw * 1000 : powerDraw;
        }
    }

    public enum State {
        IDLE(Direction.NONE),
        OUTGOING_CONNECTION(Direction.OUTGOING),
        INCOMING_CONNECTION(Direction.INCOMING);

        private final Direction direction;

        State(Direction direction) {
            this.direction = direction;
        }

        public boolean isConnected() {
            return this != IDLE;
        }

        public Direction getDirection() {
            return direction;
        }
    }

    public enum Direction {
        NONE,
        OUTGOING,
        INCOMING
    }

    public record Result(Address.Immutable address, StargateInfo.Feedback feedback) {
    }
}
