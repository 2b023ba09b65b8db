/*
 * Snaps entities in the client level to the positions, rotations and velocities that a group
 * transit packet lists, and ClientRegistration installs apply as that packet's client handler.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.GroupTransitPayload;
import com.welbelix.wayfarer.core.GateTransitMath;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ClientGroupTransit
{
    private ClientGroupTransit()
    {
    }

    public static void apply(GroupTransitPayload packet)
    {
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null || !mc.level.dimension().location().equals(packet.dimension()))
            return;

        for (GroupTransitPayload.State state : packet.states())
        {
            Entity entity = mc.level.getEntity(state.id());

            // Skips the local player, and any entity whose network id now belongs to a different
            // UUID than the packet expected.
            if (entity == null || entity == mc.player || !entity.getUUID().equals(state.uuid()))
                continue;

            // Head and body turn by the same yaw change as the entity, so their offsets from its
            // facing are kept: old yaw 10 and new yaw 100 turn a head at 20 into 110.
            float turn = state.yaw() - entity.getYRot();
            float head = entity.getYHeadRot() + turn;
            float body = (entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot()) + turn;

            GateTransitMath.Point p = state.position();

            // lerpTo with zero steps sets the interpolation target and moveTo sets the current
            // position, so the entity jumps instead of gliding from its old spot.
            entity.lerpTo(p.x(), p.y(), p.z(), state.yaw(), state.pitch(), 0);
            entity.moveTo(p.x(), p.y(), p.z(), state.yaw(), state.pitch());
            entity.setYHeadRot(head);
            entity.setYBodyRot(body);

            GateTransitMath.Point v = state.velocity();
            entity.setDeltaMovement(v.x(), v.y(), v.z());
        }
    }
}
