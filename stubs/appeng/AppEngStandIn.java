// Stand-in for AE2 (not the real code): registers the charger and the quantum ring, the blocks this mod's code reaches.
package appeng;

import appeng.blockentity.misc.ChargerBlockEntity;
import appeng.blockentity.qnb.QuantumBridgeBlockEntity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AppEngStandIn {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ae2");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ae2");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ae2");

    public static final DeferredBlock<Block> CHARGER = BLOCKS.register("charger", () -> new MachineBlock(ChargerBlockEntity::new));
    public static final DeferredBlock<Block> QUANTUM_RING = BLOCKS.register("quantum_ring", () -> new MachineBlock(QuantumBridgeBlockEntity::new));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChargerBlockEntity>> CHARGER_ENTITY =
            BLOCK_ENTITIES.register("charger", () -> BlockEntityType.Builder.of(ChargerBlockEntity::new, CHARGER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuantumBridgeBlockEntity>> QUANTUM_RING_ENTITY =
            BLOCK_ENTITIES.register("quantum_ring", () -> BlockEntityType.Builder.of(QuantumBridgeBlockEntity::new, QUANTUM_RING.get()).build(null));

    static {
        ITEMS.register("charger", () -> new BlockItem(CHARGER.get(), new Item.Properties()));
        ITEMS.register("quantum_ring", () -> new BlockItem(QUANTUM_RING.get(), new Item.Properties()));
    }

    private AppEngStandIn() {
    }

    /** A block holding one of the block entities above; the charger runs its work cycle every server tick. */
    private static final class MachineBlock extends Block implements EntityBlock {
        private final BiFunction<BlockPos, BlockState, BlockEntity> factory;

        MachineBlock(BiFunction<BlockPos, BlockState, BlockEntity> factory) {
            super(BlockBehaviour.Properties.of());
            this.factory = factory;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return factory.apply(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // The charger's work cycle runs here on every server tick whether or not it is on a
            // grid; in AE2 the charger is ticked by its grid's tick scheduling instead.
            return level.isClientSide() ? null : (l, pos, s, blockEntity) -> {
                if (blockEntity instanceof ChargerBlockEntity charger) charger.doWork();
            };
        }
    }

    /** Attaches the registries to the mod bus and gives the charger its item slot and its FE input. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(RegisterCapabilitiesEvent.class, event -> {
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, CHARGER_ENTITY.get(), (charger, side) -> charger.inv);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, CHARGER_ENTITY.get(), (charger, side) -> charger.energy);
        });
    }
}
