// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.povstalec.sgjourney.common.events.custom.SGJourneyEvents;
import net.povstalec.sgjourney.common.events.custom.TransporterEvent;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

public class Transporting {
    public static final double TRANSPORT_HEIGHT = 3.0;

    // relativePosition is measured from the centre of the transport block, so its floor is at y = -0.5.
    public static boolean shouldTransport(Entity traveler, Vec3 relativePosition, double radius) {
        return !traveler.isPassenger() && !traveler.isSpectator()
                && relativePosition.x * relativePosition.x + relativePosition.z * relativePosition.z <= radius * radius
                && relativePosition.y >= -0.5 && relativePosition.y < TRANSPORT_HEIGHT - 0.5;
    }

    public static void deconstructEvent(Transporter transporter, Entity traveler, boolean received) {
        traveler.fallDistance = 0;
    }

    public static boolean transportTraveler(MinecraftServer server, TransporterConnection connection,
            net.povstalec.sgjourney.api.transporter.Transporter origin, net.povstalec.sgjourney.api.transporter.Transporter output, Entity traveler) {
        Vec3 base = origin.transportPos();
        if (base == null || output.transportPos() == null)
            return false;
        Vec3 relative = origin.toTransporterCoords(traveler.position().subtract(base), true);
        if (!shouldTransport(traveler, relative, origin.getInnerRadius()))
            return false;
        if (SGJourneyEvents.onTransporterTravellerTransport(server, origin, output, traveler))
            return false;
        deconstructEvent(origin, traveler, false);
        return output.receiveTraveler(connection, origin, traveler, relative, origin.toTransporterCoords(traveler.getDeltaMovement(), false),
                origin.toTransporterCoords(traveler.getLookAngle(), false));
    }

    public static Entity recursivePassengerTeleport(TransporterConnection connection, ServerLevel level,
            net.povstalec.sgjourney.api.transporter.Transporter origin, net.povstalec.sgjourney.api.transporter.Transporter output,
            Entity traveler, Vec3 position, Vec3 motion, Vec3 look) {
        TransporterEvent.EntityTransport event = new TransporterEvent.EntityTransport(level, connection, origin, output, traveler, position, motion, look);
        if (NeoForge.EVENT_BUS.post(event).isCanceled())
            return event.getTraveler();
        List<Entity> passengers = new ArrayList<>(traveler.getPassengers());
        passengers.forEach(Entity::stopRiding);
        Entity moved = traveler instanceof ServerPlayer player ? transportPlayer(connection, level, output, player, position, motion, look)
                : transportEntity(level, origin, output, traveler, position, motion, look);
        for (Entity passenger : passengers) {
            Entity movedPassenger = recursivePassengerTeleport(connection, level, origin, output, passenger, position, motion, look);
            if (moved != null && movedPassenger != null)
                movedPassenger.startRiding(moved, true);
        }
        if (moved != null)
            for (Entity passenger : moved.getPassengers())
                recursivePassengerMoveVehicleUpdate(passenger, moved);
        return moved;
    }

    private static float yaw(Vec3 look) {
        return (float) Math.toDegrees(Math.atan2(-look.x, look.z));
    }

    private static float pitch(Vec3 look) {
        return (float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, look.normalize().y))));
    }

    public static Entity transportPlayer(TransporterConnection connection, ServerLevel level, Transporter output, ServerPlayer player,
            Vec3 position, Vec3 motion, Vec3 look) {
        player.teleportTo(level, position.x, position.y, position.z, java.util.Set.of(), yaw(look), pitch(look));
        player.setDeltaMovement(motion);
        player.hurtMarked = true;
        deconstructEvent(output, player, true);
        return player;
    }

    public static Entity transportEntity(ServerLevel level, Transporter origin, Transporter output, Entity traveler, Vec3 position,
            Vec3 motion, Vec3 look) {
        Entity moved;
        if (traveler.level() == level) {
            traveler.teleportTo(position.x, position.y, position.z);
            traveler.setYRot(yaw(look));
            moved = traveler;
        } else {
            moved = traveler.changeDimension(new DimensionTransition(level, position, motion, yaw(look), pitch(look), DimensionTransition.DO_NOTHING));
        }
        if (moved != null) {
            moved.setDeltaMovement(motion);
            deconstructEvent(output, moved, true);
        }
        return moved;
    }

    public static void recursivePassengerMoveVehicleUpdate(Entity passenger, Entity vehicle) {
        vehicle.positionRider(passenger);
        for (Entity next : passenger.getPassengers())
            recursivePassengerMoveVehicleUpdate(next, passenger);
    }
}
