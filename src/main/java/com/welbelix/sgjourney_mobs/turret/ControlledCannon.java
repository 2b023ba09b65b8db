/*
 * Contract for a crewed cannon block entity: the block ticks it, CannonSeat registers through
 * acceptSeat and checks hasGunner, and fire acts for a server player.
 */
package com.welbelix.sgjourney_mobs.turret;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public interface ControlledCannon {

    void serverTick();

    TurretCrew crew();

    UUID crewOwner();

    boolean crewAuthorized(Player player);

    void crewEnable();

    Vec3 seatPosition(ShipFrame frame);

    void acceptSeat(CannonSeat seat);

    boolean hasGunner(CannonSeat seat);

    void fire(ServerPlayer player);
}
