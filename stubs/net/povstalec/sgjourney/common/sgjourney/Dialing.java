// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.data.Universe;
import net.povstalec.sgjourney.common.events.custom.StargateEvent;

public class Dialing {
    public enum Action {
        EXECUTE,
        SIMULATE;

        public boolean simulate() {
            return this == SIMULATE;
        }
    }

    // Finds the gate an address leads to: 9 chevrons name a gate, 7 and 8 name a solar system (its first gate).
    public static Stargate findTarget(MinecraftServer server, Stargate dialing, Address address) {
        Address.Immutable full = Address.Immutable.extendWithPointOfOrigin(new Address.Immutable(address));
        Address.Type type = full.getType();
        if (type == Address.Type.ADDRESS_9_CHEVRON)
            return BlockEntityList.get(server).getStargate(full);
        Universe universe = Universe.get(server);
        AddressRegion region = type == Address.Type.ADDRESS_7_CHEVRON
                ? universe.getSameGalaxyAddressRegion(dialing.getAddressRegion(), full)
                : universe.getAddressRegionFromExtragalacticAddress(full);
        if (region == null)
            return null;
        return StargateNetwork.get(server).getPreferredStargate(region.getResourceKey(), dialing);
    }

    public static StargateInfo.FeedbackMessage dialStargate(MinecraftServer server, Stargate dialing, Address address,
            boolean kawoosh, boolean toDHD, Action action) {
        if (server == null)
            return StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo();
        if (!new Address.Mutable(address).canBeDialed())
            return StargateInfo.Feedback.INVALID_ADDRESS.withInfo();
        if (dialing instanceof net.povstalec.sgjourney.common.sgjourney.stargate.Stargate common
                && NeoForge.EVENT_BUS.post(new StargateEvent.Dial(server, common, new Address.Immutable(address), action)).isCanceled())
            return StargateInfo.Feedback.TARGET_OUTSIDE_STARGATE_NETWORK.withInfo();
        Stargate target = findTarget(server, dialing, address);
        if (target == null)
            return StargateInfo.Feedback.INVALID_ADDRESS.withInfo();
        if (target == dialing)
            return StargateInfo.Feedback.SELF_DIAL.withInfo();
        return target.tryConnect(dialing, new Address.Immutable(address).getType(), kawoosh, action);
    }

    public static StargateInfo.FeedbackMessage connectStargates(MinecraftServer server, Stargate source, Stargate target,
            Address.Type addressType, boolean kawoosh, Action action) {
        if (source instanceof net.povstalec.sgjourney.common.sgjourney.stargate.Stargate from
                && target instanceof net.povstalec.sgjourney.common.sgjourney.stargate.Stargate to
                && NeoForge.EVENT_BUS.post(new StargateEvent.Connect(server, from, to, addressType, action)).isCanceled())
            return StargateInfo.Feedback.TARGET_OUTSIDE_STARGATE_NETWORK.withInfo();
        return StargateNetwork.get(server).createConnection(source, target, addressType, kawoosh, action);
    }
}
