// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.events.custom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.povstalec.sgjourney.common.sgjourney.TransporterConnection;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

public abstract class TransporterEvent extends Event implements ICancellableEvent {
    protected final Transporter transporter;
    protected final Transporter destination;
    protected Entity traveler;

    protected TransporterEvent(Transporter transporter, Transporter destination, Entity traveler) {
        this.transporter = transporter;
        this.destination = destination;
        this.traveler = traveler;
    }

    public Transporter getTransporter() {
        return transporter;
    }

    public Transporter getDestinationTransporter() {
        return destination;
    }

    public Entity getTraveler() {
        return traveler;
    }

    // Asked before a traveller is taken apart; cancelling keeps it where it is.
    public static class TravellerTransport extends TransporterEvent {
        private final MinecraftServer server;

        public TravellerTransport(MinecraftServer server, Transporter transporter, Transporter destination, Entity traveler) {
            super(transporter, destination, traveler);
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }
    }

    public static class EntityTransport extends TransporterEvent {
        private final ServerLevel level;
        private final TransporterConnection connection;
        private final Vec3 position;
        private final Vec3 motion;
        private final Vec3 look;

        public EntityTransport(ServerLevel level, TransporterConnection connection, Transporter transporter, Transporter destination,
                Entity traveler, Vec3 position, Vec3 motion, Vec3 look) {
            super(transporter, destination, traveler);
            this.level = level;
            this.connection = connection;
            this.position = position;
            this.motion = motion;
            this.look = look;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public TransporterConnection getConnection() {
            return connection;
        }

        public Vec3 getPosition() {
            return position;
        }

        public Vec3 getMotion() {
            return motion;
        }

        public Vec3 getLook() {
            return look;
        }

        public void setTraveler(Entity traveler) {
            this.traveler = traveler;
        }
    }
}
