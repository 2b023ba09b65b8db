// Stand-in for the Atlantis DHD add-on to Stargate Journey (not the real code): only the shield item this mod knows by id.
package sgjatlantis_dhd;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.povstalec.sgjourney.common.items.StargateIrisItem;

/** The Pegasus energy shield, installed on a gate like an iris (Stargate Journey's iris item); it does not wear. */
public final class AtlantisDhdStandIn {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("sgjatlantis_dhd");
    public static final DeferredItem<Item> PEGASUS_UPGRADED_SHIELD = ITEMS.register("pegasus_upgraded_shield",
            () -> new StargateIrisItem(new Item.Properties().stacksTo(1),
                    ResourceLocation.fromNamespaceAndPath("sgjatlantis_dhd", "textures/entity/stargate/shield/pegasus_upgraded_shield.jpg"),
                    () -> Integer.MAX_VALUE));

    private AtlantisDhdStandIn() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
