// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.povstalec.sgjourney.common.block_entities.CartoucheEntity;
import net.povstalec.sgjourney.common.block_entities.dhd.MilkyWayDHDEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.MilkyWayStargateEntity;
import net.povstalec.sgjourney.common.block_entities.transporter.GoauldTransportRingsEntity;

public class BlockEntityInit {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "sgjourney");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldTransportRingsEntity>> GOAULD_TRANSPORT_RINGS =
            BLOCK_ENTITIES.register("transport_rings",
                    () -> BlockEntityType.Builder.of(GoauldTransportRingsEntity::new, BlockInit.TRANSPORT_RINGS.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CartoucheEntity>> SANDSTONE_CARTOUCHE =
            cartouche("sandstone_cartouche", () -> BlockInit.SANDSTONE_CARTOUCHE.get());
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CartoucheEntity>> RED_SANDSTONE_CARTOUCHE =
            cartouche("red_sandstone_cartouche", () -> BlockInit.RED_SANDSTONE_CARTOUCHE.get());
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CartoucheEntity>> STONE_CARTOUCHE =
            cartouche("stone_cartouche", () -> BlockInit.STONE_CARTOUCHE.get());
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MilkyWayStargateEntity>> MILKY_WAY_STARGATE =
            BLOCK_ENTITIES.register("milky_way_stargate", () -> {
                BlockEntityType<?>[] type = new BlockEntityType<?>[1];
                BlockEntityType<MilkyWayStargateEntity> built = BlockEntityType.Builder.<MilkyWayStargateEntity>of(
                        (pos, state) -> new MilkyWayStargateEntity(type[0], pos, state), BlockInit.MILKY_WAY_STARGATE.get()).build(null);
                type[0] = built;
                return built;
            });

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MilkyWayDHDEntity>> MILKY_WAY_DHD =
            BLOCK_ENTITIES.register("milky_way_dhd",
                    () -> BlockEntityType.Builder.of(MilkyWayDHDEntity::new, BlockInit.MILKY_WAY_DHD.get()).build(null));

    private static DeferredHolder<BlockEntityType<?>, BlockEntityType<CartoucheEntity>> cartouche(String name, java.util.function.Supplier<Block> block) {
        return BLOCK_ENTITIES.register(name, () -> {
            BlockEntityType<?>[] type = new BlockEntityType<?>[1];
            BlockEntityType<CartoucheEntity> built = BlockEntityType.Builder.<CartoucheEntity>of(
                    (pos, state) -> new CartoucheEntity(type[0], pos, state), block.get()).build(null);
            type[0] = built;
            return built;
        });
    }

    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
