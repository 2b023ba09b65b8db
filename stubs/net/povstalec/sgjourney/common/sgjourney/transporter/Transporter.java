// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.transporter;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.common.sgjourney.TransporterConnection;
import net.povstalec.sgjourney.common.sgjourney.TransporterID;

public interface Transporter {
    ServerLevel getLevel();

    boolean isLoaded();

    MinecraftServer getServer();

    TransporterID getID();

    ResourceKey<Level> getDimension();

    Vec3 getPosition();

    Vec3 transportPos();

    double getInnerRadius();

    default Component getName() {
        return Component.literal(String.valueOf(getID()));
    }

    default Vec3 getForward() {
        return new Vec3(1, 0, 0);
    }

    default Vec3 getUp() {
        return new Vec3(0, 1, 0);
    }

    default Vec3 getRight() {
        return new Vec3(0, 0, 1);
    }

    default Vec3 toTransporterCoords(Vec3 vector, boolean position) {
        return new Vec3(vector.dot(getForward()), vector.dot(getUp()), vector.dot(getRight()));
    }

    default Vec3 fromTransporterCoords(Vec3 vector, boolean position) {
        return getForward().scale(vector.x).add(getUp().scale(vector.y)).add(getRight().scale(vector.z));
    }

    boolean receiveTraveler(TransporterConnection connection, Transporter source, Entity traveler, Vec3 relativePosition, Vec3 motion, Vec3 look);
}
