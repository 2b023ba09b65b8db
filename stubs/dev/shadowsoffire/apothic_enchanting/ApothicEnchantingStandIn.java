// Stand-in for Apothic Enchanting (not the real code): registers the filtering shelf and loads the shelves' stats.
package dev.shadowsoffire.apothic_enchanting;

import dev.shadowsoffire.apothic_enchanting.table.EnchantingStatRegistry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The filtering shelf (a plain block here) and the stat data under stubs/data/apothic_enchanting/enchanting_stats. */
public final class ApothicEnchantingStandIn {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("apothic_enchanting");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("apothic_enchanting");
    /**
     * A bare block with no block entity: unlike the real filtering shelf, it stores no enchanted
     * books, so it keeps no enchantment out of a table.
     */
    public static final DeferredBlock<Block> FILTERING_SHELF = BLOCKS.register("filtering_shelf", () -> new Block(BlockBehaviour.Properties.of()));
    public static final DeferredItem<Item> FILTERING_SHELF_ITEM = ITEMS.register("filtering_shelf", () -> new BlockItem(FILTERING_SHELF.get(), new Item.Properties()));

    private ApothicEnchantingStandIn() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        NeoForge.EVENT_BUS.addListener(AddReloadListenerEvent.class, event -> event.addListener(EnchantingStatRegistry.INSTANCE));
    }
}
