// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.events.custom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.stargate.Stargate;

public abstract class StargateEvent extends Event implements ICancellableEvent {
    private final MinecraftServer server;
    private final Stargate stargate;

    protected StargateEvent(MinecraftServer server, Stargate stargate) {
        this.server = server;
        this.stargate = stargate;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Stargate getStargate() {
        return stargate;
    }

    public static class Connect extends StargateEvent {
        private final Stargate connectedStargate;
        private final Address.Type addressType;
        private final Dialing.Action action;

        public Connect(MinecraftServer server, Stargate stargate, Stargate connectedStargate, Address.Type addressType, Dialing.Action action) {
            super(server, stargate);
            this.connectedStargate = connectedStargate;
            this.addressType = addressType;
            this.action = action;
        }

        public Stargate getConnectedStargate() {
            return connectedStargate;
        }

        public Address.Type getAddressType() {
            return addressType;
        }

        public Dialing.Action action() {
            return action;
        }
    }

    public static class Dial extends StargateEvent {
        private final Address.Immutable address;
        private final Dialing.Action action;

        public Dial(MinecraftServer server, Stargate stargate, Address.Immutable address, Dialing.Action action) {
            super(server, stargate);
            this.address = address;
            this.action = action;
        }

        public Address.Immutable getAddress() {
            return address;
        }

        public Dialing.Action action() {
            return action;
        }
    }

    public static class WormholeTravel extends StargateEvent {
        private final Stargate destinationStargate;
        private final Entity traveler;

        public WormholeTravel(MinecraftServer server, Stargate stargate, Stargate destinationStargate, Entity traveler) {
            super(server, stargate);
            this.destinationStargate = destinationStargate;
            this.traveler = traveler;
        }

        public Stargate getDestinationStargate() {
            return destinationStargate;
        }

        public Entity getTraveler() {
            return traveler;
        }
    }
}
