// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// No client is attached: the packet only carries the entity id and its motion.
public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.id = entity.getId();
        this.motion = entity.getDeltaMovement();
    }

    public int getId() {
        return id;
    }

    public Vec3 getMotion() {
        return motion;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
    }
}
