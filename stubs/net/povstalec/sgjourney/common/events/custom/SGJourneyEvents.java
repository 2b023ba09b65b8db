// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.events.custom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

public class SGJourneyEvents {
    // True when a listener cancelled the transport.
    public static boolean onTransporterTravellerTransport(MinecraftServer server, Transporter transporter, Transporter destination, Entity traveler) {
        return NeoForge.EVENT_BUS.post(new TransporterEvent.TravellerTransport(server, transporter, destination, traveler)).isCanceled();
    }
}
