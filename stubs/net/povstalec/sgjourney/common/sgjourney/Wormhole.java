// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.events.custom.StargateEvent;

// Sends entities that cross the gate plane from its front (local x from <= 0 to > 0) to the other gate, arriving in front of it.
public class Wormhole {
    private double innerRadius = 2.5;

    public Wormhole() {
    }

    public boolean wormholeEntities(MinecraftServer server, StargateConnection connection, Stargate self, Stargate destination,
            StargateInfo.WormholeTravel travel, List<Entity> entities) {
        if (destination == null || travel == StargateInfo.WormholeTravel.DISABLED)
            return false;
        innerRadius = self.getInnerRadius();
        Vec3 center = self.getPosition();
        boolean used = false;
        for (Entity entity : entities) {
            if (entity.isPassenger() || entity.isRemoved())
                continue;
            Vec3 previous = self.toStargateCoords(new Vec3(entity.xOld, entity.yOld, entity.zOld).subtract(center), true);
            Vec3 current = self.toStargateCoords(entity.position().subtract(center), true);
            if (!shouldWormhole(center, entity, previous.x, current.x, current.x - previous.x))
                continue;
            if (self instanceof net.povstalec.sgjourney.common.sgjourney.stargate.Stargate from
                    && destination instanceof net.povstalec.sgjourney.common.sgjourney.stargate.Stargate to
                    && NeoForge.EVENT_BUS.post(new StargateEvent.WormholeTravel(server, from, to, entity)).isCanceled())
                continue;
            Vec3 velocity = self.toStargateCoords(entity.getDeltaMovement(), false);
            Vec3 look = self.toStargateCoords(entity.getLookAngle(), false);
            // Turned half way round the up axis: what went in moving +x leaves moving -x.
            Entity arrived = destination.receiveTraveler(connection, self, entity, new Vec3(-current.x, current.y, -current.z),
                    new Vec3(-velocity.x, velocity.y, -velocity.z), new Vec3(-look.x, look.y, -look.z));
            if (arrived != null)
                used = true;
        }
        return used;
    }

    public Entity receiveTraveler(StargateConnection connection, ServerLevel level, Stargate origin, Stargate self, Entity traveler,
            Vec3 position, Vec3 velocity, Vec3 look) {
        float yRot = (float) (Math.toDegrees(Math.atan2(-look.x, look.z)));
        float xRot = (float) (-Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, look.normalize().y)))));
        Entity arrived;
        if (traveler instanceof ServerPlayer player) {
            player.teleportTo(level, position.x, position.y, position.z, java.util.Set.of(), yRot, xRot);
            arrived = player;
        } else if (traveler.level() == level) {
            traveler.teleportTo(position.x, position.y, position.z);
            traveler.setYRot(yRot);
            traveler.setXRot(xRot);
            arrived = traveler;
        } else {
            arrived = traveler.changeDimension(new DimensionTransition(level, position, velocity, yRot, xRot, DimensionTransition.DO_NOTHING));
        }
        if (arrived != null) {
            arrived.setDeltaMovement(velocity);
            arrived.hurtMarked = true;
            playWormholeSound(level, arrived);
        }
        return arrived;
    }

    public boolean shouldWormhole(Vec3 center, Entity traveler, double previousX, double x, double deltaX) {
        return previousX <= 0 && x > 0 && deltaX > 0
                && traveler.getBoundingBox().getCenter().distanceTo(center) <= innerRadius + 0.5;
    }

    public static void playWormholeSound(Level level, Entity traveler) {
        level.playSound(null, traveler.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.5F, 1.0F);
    }
}
