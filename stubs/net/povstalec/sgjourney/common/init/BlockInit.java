// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.povstalec.sgjourney.common.blocks.CartoucheBlock;
import net.povstalec.sgjourney.common.blocks.dhd.MilkyWayDHDBlock;
import net.povstalec.sgjourney.common.blocks.stargate.MilkyWayStargateBlock;
import net.povstalec.sgjourney.common.blocks.transporter.GoauldTransportRingsBlock;

public class BlockInit {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("sgjourney");

    public static final DeferredBlock<Block> SANDSTONE_CARTOUCHE = BLOCKS.register("sandstone_cartouche",
            () -> new CartoucheBlock(BlockBehaviour.Properties.of().strength(1.5F), () -> BlockEntityInit.SANDSTONE_CARTOUCHE.get()));
    public static final DeferredBlock<Block> RED_SANDSTONE_CARTOUCHE = BLOCKS.register("red_sandstone_cartouche",
            () -> new CartoucheBlock(BlockBehaviour.Properties.of().strength(1.5F), () -> BlockEntityInit.RED_SANDSTONE_CARTOUCHE.get()));
    public static final DeferredBlock<Block> STONE_CARTOUCHE = BLOCKS.register("stone_cartouche",
            () -> new CartoucheBlock(BlockBehaviour.Properties.of().strength(1.5F), () -> BlockEntityInit.STONE_CARTOUCHE.get()));
    public static final DeferredBlock<Block> TRANSPORT_RINGS = BLOCKS.register("transport_rings",
            () -> new GoauldTransportRingsBlock(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final DeferredBlock<Block> MILKY_WAY_STARGATE = BLOCKS.register("milky_way_stargate",
            () -> new MilkyWayStargateBlock(BlockBehaviour.Properties.of().strength(6.0F, 1200.0F)));
    public static final DeferredBlock<Block> MILKY_WAY_DHD = BLOCKS.register("milky_way_dhd",
            () -> new MilkyWayDHDBlock(BlockBehaviour.Properties.of().strength(6.0F, 1200.0F)));

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
