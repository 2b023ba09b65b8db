// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()) {
        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }
    });
    public static final Block STONE = register("stone", new Block(stone(MapColor.STONE)));
    /**
     * Unlike Minecraft, this block drops without the correct tool and uses the default sound
     * rather than the metal one.
     */
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().mapColor(MapColor.FIRE).strength(5.0F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(stone(MapColor.STONE)));
    /**
     * Unlike Minecraft, this block has no random ticks, so it never spreads to dirt or turns back
     * into dirt.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(MapColor.STONE).strength(2.0F, 6.0F)));
    public static final Block WATER = register("water", fluidBlock(Fluids.WATER, MapColor.WATER));
    public static final Block LAVA = register("lava", fluidBlock(Fluids.LAVA, MapColor.FIRE));
    /**
     * Sand and gravel are plain blocks here and never fall when unsupported, unlike Minecraft,
     * where both fall.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block SANDSTONE = register("sandstone", new Block(stone(MapColor.SAND).strength(0.8F)));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(stone(MapColor.SAND).strength(0.8F)));
    public static final Block GOLD_ORE = register("gold_ore", new Block(stone(MapColor.STONE).strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(stone(MapColor.DEEPSLATE).strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE)));
    public static final Block IRON_ORE = register("iron_ore", new Block(stone(MapColor.STONE).strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(stone(MapColor.DEEPSLATE).strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE)));
    /**
     * Leaves are plain blocks here, with no distance or persistent properties and no random ticks,
     * so they never decay as Minecraft leaves do.
     */
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new Block(leaves()));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new Block(leaves()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(plant()));
    public static final Block FERN = register("fern", new Block(plant()));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().strength(-1.0F).dynamicShape().noLootTable().noOcclusion().pushReaction(PushReaction.BLOCK)));
    /**
     * Unlike Minecraft's chest, this chest has the stone sound instead of wood and has no wood map
     * colour or lava ignition.
     */
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F).sound(SoundType.STONE)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(stone(MapColor.STONE)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(stone(MapColor.STONE)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(stone(MapColor.STONE)));
    /**
     * Unlike Minecraft's vine, this vine has no per-side attachment properties and never grows.
     */
    public static final Block VINE = register("vine", new Block(plant().strength(0.2F)));
    /**
     * Tall grass and large fern are single blocks here with no upper half, unlike Minecraft, where
     * they are two blocks tall.
     */
    public static final Block TALL_GRASS = register("tall_grass", new Block(plant()));
    public static final Block LARGE_FERN = register("large_fern", new Block(plant()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().mapColor(MapColor.QUARTZ).strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15)));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", new Block(stone(MapColor.NETHER).strength(2.0F, 6.0F)));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().replaceable().noCollission().noLootTable().noOcclusion()));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(stone(MapColor.QUARTZ).strength(2.0F, 6.0F)));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", new Block(stone(MapColor.QUARTZ).strength(0.8F)));
    public static final Block LECTERN = register("lectern", new LecternBlock(Properties.of().strength(2.5F)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(stone(MapColor.STONE).strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(stone(MapColor.DEEPSLATE).strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE)));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static Properties stone(MapColor color) {
        return Properties.of().mapColor(color).requiresCorrectToolForDrops().strength(1.5F, 6.0F);
    }

    private static Properties leaves() {
        return Properties.of().mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion();
    }

    private static Properties plant() {
        return Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY);
    }

    private static Block fluidBlock(FlowingFluid fluid, MapColor color) {
        return new Block(Properties.of().mapColor(color).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable()
                .lightLevel(s -> fluid == Fluids.LAVA ? 15 : 0)) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(BlockStateProperties.LEVEL);
            }

            @Override
            protected FluidState getFluidState(BlockState state) {
                int level = state.getValue(BlockStateProperties.LEVEL);
                return level == 0 ? fluid.defaultFluidState() : fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
            }

            @Override
            protected RenderShape getRenderShape(BlockState state) {
                return RenderShape.INVISIBLE;
            }

            @Override
            protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
                return Shapes.empty();
            }
        };
    }
}
