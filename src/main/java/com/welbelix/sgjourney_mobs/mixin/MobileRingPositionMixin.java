/*
 * Overrides the position and axis methods of the Goa'uld and Ancient block-entity rings. Each
 * override starts from the ring block or its transporter block in local coordinates.
 * SableRingSpace then converts that point or axis using the level and the ship found at the ring's
 * position.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.api.transporter.BlockEntityTransporter;
import net.povstalec.sgjourney.api.transporter.Transporter;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransporterEntity;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.ancient.AncientBlockEntityTransportRings;
import net.povstalec.sgjourney.common.sgjourney.transporter.transport_rings.goauld.GoauldBlockEntityTransportRings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Maps ring positions and directions into world space through SableRingSpace.
 */
@Mixin(value = {
        GoauldBlockEntityTransportRings.class,
        AncientBlockEntityTransportRings.class
}, remap = false)
public abstract class MobileRingPositionMixin implements Transporter {
    // At runtime, this is an instance of one of the two target classes, so the cast reaches their
    // BlockEntityTransporter methods.
    @Unique
    private BlockEntityTransporter<?> sgmobs$block() {
        return (BlockEntityTransporter<?>) (Object) this;
    }

    @Override
    public Vec3 getPosition() {
        // Starts from the centre of the ring block before mapping it to world space.
        return SableRingSpace.world(getLevel(), sgmobs$block().getBlockPos().getCenter());
    }

    @Override
    public Vec3 transportPos() {
        // Returns null when the lookup yields anything other than an AbstractTransporterEntity,
        // including no entity at all.
        BlockEntity entity = sgmobs$block().getTransporterEntity(getServer());
        return entity instanceof AbstractTransporterEntity<?> transporter
                ? SableRingSpace.world(getLevel(), transporter.transportPos().getCenter())
                : null;
    }

    /**
     * Axis directions of the ring, rotated by the ship the ring block sits on.
     */
    public Vec3 getForward() {
        return SableRingSpace.vector(SableRingSpace.ship(getLevel(), sgmobs$block().getBlockPos()),
                new Vec3(1.0D, 0.0D, 0.0D)).normalize();
    }

    // The up axis is the ship-rotated +Y unit vector; normalize keeps the result at length 1.
    public Vec3 getUp() {
        return SableRingSpace.vector(SableRingSpace.ship(getLevel(), sgmobs$block().getBlockPos()),
                new Vec3(0.0D, 1.0D, 0.0D)).normalize();
    }

    // The right axis is the ship-rotated +Z, next to forward's +X and up's +Y.
    public Vec3 getRight() {
        return SableRingSpace.vector(SableRingSpace.ship(getLevel(), sgmobs$block().getBlockPos()),
                new Vec3(0.0D, 0.0D, 1.0D)).normalize();
    }
}
