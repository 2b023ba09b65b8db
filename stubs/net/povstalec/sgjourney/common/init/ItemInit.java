// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.povstalec.sgjourney.common.items.KaraKeshItem;
import net.povstalec.sgjourney.common.items.StaffWeaponItem;
import net.povstalec.sgjourney.common.items.VialItem;
import net.povstalec.sgjourney.common.items.ZeroPointModule;

public class ItemInit {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("sgjourney");

    public static final DeferredItem<Item> MATOK = ITEMS.register("matok", () -> new StaffWeaponItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> VIAL = ITEMS.register("vial", () -> new VialItem(new Item.Properties().stacksTo(16)));
    // Refined naquadah, which the naquadah liquidizer turns into liquid naquadah.
    public static final DeferredItem<Item> NAQUADAH = ITEMS.register("naquadah", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> ZPM = ITEMS.register("zpm", () -> new ZeroPointModule(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> KARA_KESH = ITEMS.register("kara_kesh", () -> new KaraKeshItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> JAFFA_CHESTPLATE = armor("jaffa_chestplate");
    public static final DeferredItem<Item> JAFFA_LEGGINGS = armor("jaffa_leggings");
    public static final DeferredItem<Item> JAFFA_BOOTS = armor("jaffa_boots");
    public static final DeferredItem<Item> SYSTEM_LORD_HELMET = armor("system_lord_helmet");
    public static final DeferredItem<Item> SYSTEM_LORD_CHESTPLATE = armor("system_lord_chestplate");
    public static final DeferredItem<Item> SYSTEM_LORD_LEGGINGS = armor("system_lord_leggings");
    public static final DeferredItem<Item> SYSTEM_LORD_BOOTS = armor("system_lord_boots");
    public static final DeferredItem<Item> SANDSTONE_CARTOUCHE = ITEMS.register("sandstone_cartouche",
            () -> new BlockItem(BlockInit.SANDSTONE_CARTOUCHE.get(), new Item.Properties()));
    public static final DeferredItem<Item> RED_SANDSTONE_CARTOUCHE = ITEMS.register("red_sandstone_cartouche",
            () -> new BlockItem(BlockInit.RED_SANDSTONE_CARTOUCHE.get(), new Item.Properties()));
    public static final DeferredItem<Item> STONE_CARTOUCHE = ITEMS.register("stone_cartouche",
            () -> new BlockItem(BlockInit.STONE_CARTOUCHE.get(), new Item.Properties()));
    public static final DeferredItem<Item> TRANSPORT_RINGS = ITEMS.register("transport_rings",
            () -> new BlockItem(BlockInit.TRANSPORT_RINGS.get(), new Item.Properties()));
    public static final DeferredItem<Item> MILKY_WAY_STARGATE = ITEMS.register("milky_way_stargate",
            () -> new BlockItem(BlockInit.MILKY_WAY_STARGATE.get(), new Item.Properties().stacksTo(1)));

    // Worn pieces; their protection is not modelled.
    private static DeferredItem<Item> armor(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties().stacksTo(1)));
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
