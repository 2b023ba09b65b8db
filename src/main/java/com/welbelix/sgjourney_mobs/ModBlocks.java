/*
 * Registers the mod's blocks on one NeoForge deferred block register for the sgjourney_mobs
 * namespace, keeping each DeferredBlock handle as a public constant whose supplier builds the
 * block with its hardness, blast resistance, sound, light and shape settings only when the
 * register fires. Sized families of blast doors, naquadah tanks and pipes go through private
 * factory methods that share one property set and pass the size to the block constructor.
 * registerBlockItems then adds an item to ModItems.ITEMS for each placeable block, leaving
 * multiblock parts, frames, panels and the staff-rack top without one. It must run before the item
 * register fires.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.blocks.anvil.GoauldAnvilBlock;
import com.welbelix.sgjourney_mobs.blocks.container.GoauldContainerBlock;
import com.welbelix.sgjourney_mobs.blocks.container.GoauldContainerPartBlock;
import com.welbelix.sgjourney_mobs.blocks.crafting.GoauldCraftingTableBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.CloningTubeBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.GoauldBrazierDaisBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.GoauldHorusStatueBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.GoauldMessHallBenchTableBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.GoauldMessHallBenchTablePartBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.RedNetherBrickBullnoseBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.RedNetherBrickRampBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.TauriChairBlock;
import com.welbelix.sgjourney_mobs.blocks.decor.ThorsHammerPillarBlock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorFrameBlock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldDoorPanelBlock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldForcefieldDoorBlock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldSecurityDoor1x1Block;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldSecurityDoor1x2Block;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldSecurityDoor2x2Block;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldSecurityDoorBlock;
import com.welbelix.sgjourney_mobs.blocks.door.GoauldSecurityDoorItem;
import com.welbelix.sgjourney_mobs.blocks.door.SgcBlastDoorBlock;
import com.welbelix.sgjourney_mobs.blocks.door.SgcBlastDoorPanelBlock;
import com.welbelix.sgjourney_mobs.blocks.dungeon.DungeonExitControllerBlock;
import com.welbelix.sgjourney_mobs.blocks.dungeon.DungeonLobbyBlock;
import com.welbelix.sgjourney_mobs.blocks.dungeon.DungeonLobbyPartBlock;
import com.welbelix.sgjourney_mobs.blocks.enchanting.GoauldEnchantingTableBlock;
import com.welbelix.sgjourney_mobs.blocks.fluid.NaquadahFluidPipeBlock;
import com.welbelix.sgjourney_mobs.blocks.fluid.NaquadahFluidTankBlock;
import com.welbelix.sgjourney_mobs.blocks.generator.GoauldGeneratorControllerBlock;
import com.welbelix.sgjourney_mobs.blocks.generator.GoauldGeneratorGlassBlock;
import com.welbelix.sgjourney_mobs.blocks.generator.GoauldGeneratorPartBlock;
import com.welbelix.sgjourney_mobs.blocks.generator.GoauldGeneratorPortBlock;
import com.welbelix.sgjourney_mobs.blocks.lectern.GoauldLecternBlock;
import com.welbelix.sgjourney_mobs.blocks.rack.GoauldStaffRackBlock;
import com.welbelix.sgjourney_mobs.blocks.rack.GoauldStaffRackTopBlock;
import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusBlock;
import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusPartBlock;
import com.welbelix.sgjourney_mobs.blocks.stargate.CartoucheTableBlock;
import com.welbelix.sgjourney_mobs.blocks.stargate.DialingComputerBlock;
import com.welbelix.sgjourney_mobs.blocks.stargate.StargateDisplayMonitorBlock;
import com.welbelix.sgjourney_mobs.blocks.stargate.TauriCrystalInterfaceBlock;
import com.welbelix.sgjourney_mobs.blocks.transporter.TauriRingPanelBlock;
import com.welbelix.sgjourney_mobs.blocks.transporter.TransportRingSpawnerBlock;
import com.welbelix.sgjourney_mobs.gamekeeper.GoldPileBlock;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state, which Java initializes in textual order the first time the class is
 * touched. Each register call stores a supplier rather than a block, so no block object exists
 * until NeoForge fires block registration, and calling get() on any handle before then fails.
 */
public class ModBlocks {
    
    /**
     * Must stay the first field: the factory methods further down read BLOCKS while the later
     * fields are being initialized, so moving this declaration below them would hand those calls a
     * null register. Ids become sgjourney_mobs:<name>, and nothing here is created until this
     * register is attached to the mod event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("sgjourney_mobs");
    
    // Ring Panel - used to activate transporter rings
    public static final DeferredBlock<Block> TAURI_RING_PANEL = BLOCKS.register("tauri_ring_panel", 
        () -> new TauriRingPanelBlock(BlockBehaviour.Properties.of()
                .strength(2.0f, 6.0f)
                .noOcclusion()));
    
    // Transport Ring Spawner
    public static final DeferredBlock<TransportRingSpawnerBlock> TRANSPORT_RING_SPAWNER = BLOCKS.register("transport_ring_spawner",
        () -> new TransportRingSpawnerBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 12.0f)
                .sound(SoundType.METAL)
                .noOcclusion()));
    
    // Dungeon Lobby
    public static final DeferredBlock<DungeonLobbyBlock> DUNGEON_LOBBY = BLOCKS.register("dungeon_lobby",
        () -> new DungeonLobbyBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 12.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
                .noOcclusion()
                .lightLevel(state -> 3)));

    // Dungeon Lobby Part Block (secondary multiblock portion)
    public static final DeferredBlock<DungeonLobbyPartBlock> DUNGEON_LOBBY_PART = BLOCKS.register("dungeon_lobby_part",
        () -> new DungeonLobbyPartBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 12.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
                .noLootTable()
                .noOcclusion()));
    
    // Beliskner Wall Panel
    public static final DeferredBlock<net.minecraft.world.level.block.Block> BELISKNER_WALL_PANEL = BLOCKS.register("beliskner_wall_panel", 
        () -> new net.minecraft.world.level.block.Block(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(4.0f, 12.0f)
                .sound(SoundType.METAL)));
    
    // Cloning Tube
    public static final DeferredBlock<CloningTubeBlock> CLONING_TUBE = BLOCKS.register("cloning_tube",
        () -> new CloningTubeBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(5.0f, 12.0f)
                .sound(SoundType.METAL)
                .noOcclusion()
                .lightLevel(state -> 5)));  // Light level 5
    
    // Thor's Hammer Pillar
    public static final DeferredBlock<ThorsHammerPillarBlock> THORS_HAMMER_PILLAR = BLOCKS.register("thors_hammer_pillar",
        () -> new ThorsHammerPillarBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 12.0f)
                .sound(SoundType.STONE)
                .noOcclusion()));
    // Dungeon Exit Controller
    public static final DeferredBlock<DungeonExitControllerBlock> DUNGEON_EXIT_CONTROLLER = BLOCKS.register("dungeon_exit_controller",
        () -> new DungeonExitControllerBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 12.0f)
                .sound(SoundType.METAL)
                .noOcclusion()));
    
    // Stargate Blocks
    public static final DeferredBlock<net.minecraft.world.level.block.Block> DIALING_COMPUTER = BLOCKS.register("dialing_computer", 
        () -> new DialingComputerBlock(BlockBehaviour.Properties.of()
                .strength(3.5f, 8.0f)
                .sound(SoundType.METAL)
                .noOcclusion()));

    /**
     * Unlike the other stargate blocks, this one omits noOcclusion, so it is treated as an
     * occluding cube for face culling and light. The handle is typed as plain Block, so callers
     * must cast to reach TauriCrystalInterfaceBlock methods.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> TAURI_CRYSTAL_INTERFACE = BLOCKS.register("tauri_crystal_interface", 
        () -> new TauriCrystalInterfaceBlock(BlockBehaviour.Properties.of()
                .strength(3.5f, 8.0f)
                .sound(SoundType.METAL)));

    /**
     * Lighter than its stargate neighbours: hardness 2.5 and resistance 6.0, with stone rather
     * than metal sound.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> CARTOUCHE_TABLE = BLOCKS.register("cartouche_table", 
        () -> new CartoucheTableBlock(BlockBehaviour.Properties.of()
                .strength(2.5f, 6.0f)
                .sound(SoundType.STONE)
                .noOcclusion()));

    /**
     * Same hardness, resistance and sound as the dialing computer; the handle is again typed as
     * plain Block.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> STARGATE_DISPLAY_MONITOR = BLOCKS.register("stargate_display_monitor", 
        () -> new StargateDisplayMonitorBlock(BlockBehaviour.Properties.of()
                .strength(3.5f, 8.0f)
                .sound(SoundType.METAL)
                .noOcclusion()));

    // Goa'uld Security Door
    public static final DeferredBlock<GoauldSecurityDoorBlock> GOAULD_SECURITY_DOOR = BLOCKS.register("goauld_security_door",
        () -> new GoauldSecurityDoorBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
                .noOcclusion()));

    // Goa'uld Security Door 2x2 variant
    public static final DeferredBlock<GoauldSecurityDoor2x2Block> GOAULD_SECURITY_DOOR_2X2 = BLOCKS.register("goauld_security_door_2x2",
        () -> new GoauldSecurityDoor2x2Block(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
            .noOcclusion()));

    // Goa'uld Security Door 1x2 variant
    public static final DeferredBlock<GoauldSecurityDoor1x2Block> GOAULD_SECURITY_DOOR_1X2 = BLOCKS.register("goauld_security_door_1x2",
        () -> new GoauldSecurityDoor1x2Block(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
            .noOcclusion()));

    // Goa'uld Security Door 1x1 variant
    public static final DeferredBlock<GoauldSecurityDoor1x1Block> GOAULD_SECURITY_DOOR_1X1 = BLOCKS.register("goauld_security_door_1x1",
        () -> new GoauldSecurityDoor1x1Block(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
            .noOcclusion()));

    // Goa'uld Forcefield Door
    public static final DeferredBlock<GoauldForcefieldDoorBlock> GOAULD_FORCEFIELD_DOOR = BLOCKS.register("goauld_forcefield_door",
        () -> new GoauldForcefieldDoorBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
        .noOcclusion()));

    // Goa'uld Mess Hall Bench + Table
    public static final DeferredBlock<GoauldMessHallBenchTableBlock> GOAULD_MESS_HALL_BENCH_TABLE = BLOCKS.register("goauld_mess_hall_bench_table",
        () -> new GoauldMessHallBenchTableBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .lightLevel(state -> 4)
            .dynamicShape()
            .noOcclusion()));
    /**
     * Copies the main block's settings, including light level 4 and the tool requirement, so both
     * halves look and mine alike. dynamicShape stops vanilla from caching the shape per state, so
     * it is recomputed on each query. noLootTable means breaking this part yields nothing by
     * itself.
     */
    public static final DeferredBlock<GoauldMessHallBenchTablePartBlock> GOAULD_MESS_HALL_BENCH_TABLE_PART = BLOCKS.register("goauld_mess_hall_bench_table_part",
        () -> new GoauldMessHallBenchTablePartBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .lightLevel(state -> 4)
                .dynamicShape()
            .noLootTable()
            .noOcclusion()));

    // Tauri Chair
    public static final DeferredBlock<TauriChairBlock> TAURI_CHAIR = BLOCKS.register("tauri_chair",
        () -> new TauriChairBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(3.5f, 8.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
            .noOcclusion()));

    // Goa'uld door frame
    public static final DeferredBlock<GoauldDoorFrameBlock> GOAULD_DOOR_FRAME = BLOCKS.register("goauld_door_frame",
        () -> new GoauldDoorFrameBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .noLootTable()
                .noOcclusion()));

    // Goa'uld door panel
    public static final DeferredBlock<GoauldDoorPanelBlock> GOAULD_DOOR_PANEL = BLOCKS.register("goauld_door_panel",
        () -> new GoauldDoorPanelBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
                .noLootTable()
            .noOcclusion()));

    // SGC blast doors. DROP doors close downward over height-1 cells; SIDE doors stack height
    // housing blocks upward and slide sideways. The registry paths must keep the
    // sgc_blast_door_drop_ / sgc_blast_door_side_ prefixes, which GoauldDoorFrameModel matches.
    public static final DeferredBlock<SgcBlastDoorBlock> SGC_BLAST_DOOR_DROP_10X20 = registerSgcBlastDoor(
        "sgc_blast_door_drop_10x20", 20, false);
    /**
     * Only the height (10) and direction change between entries; the leading 10 in each name is
     * never passed to the block.
     */
    public static final DeferredBlock<SgcBlastDoorBlock> SGC_BLAST_DOOR_DROP_10X10 = registerSgcBlastDoor(
        "sgc_blast_door_drop_10x10", 10, false);
    /**
     * Smallest drop door: height 5 with sideways false.
     */
    public static final DeferredBlock<SgcBlastDoorBlock> SGC_BLAST_DOOR_DROP_10X5 = registerSgcBlastDoor(
        "sgc_blast_door_drop_10x5", 5, false);
    /**
     * Same height as the 10x20 drop door, but sideways true selects the stacking, sliding variant.
     */
    public static final DeferredBlock<SgcBlastDoorBlock> SGC_BLAST_DOOR_SIDE_10X20 = registerSgcBlastDoor(
        "sgc_blast_door_side_10x20", 20, true);
    /**
     * Height 10, sideways.
     */
    public static final DeferredBlock<SgcBlastDoorBlock> SGC_BLAST_DOOR_SIDE_10X10 = registerSgcBlastDoor(
        "sgc_blast_door_side_10x10", 10, true);
    /**
     * Height 5, sideways.
     */
    public static final DeferredBlock<SgcBlastDoorBlock> SGC_BLAST_DOOR_SIDE_10X5 = registerSgcBlastDoor(
        "sgc_blast_door_side_10x5", 5, true);

    /**
     * One cell of an extended blast-door slab. The door places and removes these itself, so it has
     * no item and drops nothing.
     */
    public static final DeferredBlock<SgcBlastDoorPanelBlock> SGC_BLAST_DOOR_PANEL = BLOCKS.register("sgc_blast_door_panel",
        () -> new SgcBlastDoorPanelBlock(BlockBehaviour.Properties.of()
                .strength(10.0f, 1200.0f)
                .sound(SoundType.METAL)
                .pushReaction(PushReaction.BLOCK)
                .noLootTable()
                .noOcclusion()));

    /**
     * Blast doors differ only by name, height and direction. PushReaction.BLOCK keeps pistons from
     * moving a housing block out of line.
     */
    private static DeferredBlock<SgcBlastDoorBlock> registerSgcBlastDoor(String name, int height, boolean sideways) {
        // Each call builds a fresh Properties inside the supplier, so the six doors never share a
        // Properties object; height and sideways are captured by the lambda and passed to the
        // constructor once registration runs. Resistance 1200 matches the anvil's, and hardness 10
        // is the highest set in this class.
        return BLOCKS.register(name,
            () -> new SgcBlastDoorBlock(BlockBehaviour.Properties.of()
                    .strength(10.0f, 1200.0f)
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion(), height, sideways));
    }

    // Goa'uld Storage Cabinet
    public static final DeferredBlock<GoauldContainerBlock> GOAULD_CONTAINER = BLOCKS.register("goauld_container",
        () -> new GoauldContainerBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
            .noOcclusion()));
    /**
     * Unlike GOAULD_CONTAINER it omits dynamicShape, so its shapes are cached per state;
     * noLootTable keeps it from dropping anything when broken.
     */
    public static final DeferredBlock<GoauldContainerPartBlock> GOAULD_CONTAINER_PART = BLOCKS.register("goauld_container_part",
        () -> new GoauldContainerPartBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .noLootTable()
            .noOcclusion()));

    // Goa'uld Crafting Table
    public static final DeferredBlock<GoauldCraftingTableBlock> GOAULD_CRAFTING_TABLE = BLOCKS.register("goauld_crafting_table",
        () -> new GoauldCraftingTableBlock(BlockBehaviour.Properties.of()
                .strength(4.5f, 12.0f)
            .sound(SoundType.METAL)
            .noOcclusion()));

    // Goa'uld Enchanting Table
    public static final DeferredBlock<GoauldEnchantingTableBlock> GOAULD_ENCHANTING_TABLE = BLOCKS.register("goauld_enchanting_table",
        () -> new GoauldEnchantingTableBlock(BlockBehaviour.Properties.of()
                .strength(4.5f, 12.0f)
            .sound(SoundType.METAL)
            .noOcclusion()));

    // Goa'uld Anvil
    public static final DeferredBlock<GoauldAnvilBlock> GOAULD_ANVIL = BLOCKS.register("goauld_anvil",
        () -> new GoauldAnvilBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(5.0f, 1200.0f) // Anvil-like blast resistance
                .sound(SoundType.ANVIL)
                .noOcclusion()));

    // Goa'uld Lectern
    public static final DeferredBlock<GoauldLecternBlock> GOAULD_LECTERN = BLOCKS.register("goauld_lectern",
        () -> new GoauldLecternBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(3.5f, 8.0f)
                .sound(SoundType.DEEPSLATE)
                .lightLevel(state -> 9)
                .noOcclusion()));

    // Goa'uld Sarcophagus (multiblock)
    public static final DeferredBlock<GoauldSarcophagusBlock> GOAULD_SARCOPHAGUS = BLOCKS.register("goauld_sarcophagus",
        () -> new GoauldSarcophagusBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(5.5f, 18.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
                .noOcclusion()));

    /**
     * Mirrors the sarcophagus settings (hardness 5.5, resistance 18, tool requirement, dynamic
     * shape) so the whole multiblock mines alike, but noLootTable makes the part drop nothing.
     */
    public static final DeferredBlock<GoauldSarcophagusPartBlock> GOAULD_SARCOPHAGUS_PART = BLOCKS.register("goauld_sarcophagus_part",
        () -> new GoauldSarcophagusPartBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(5.5f, 18.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
                .noLootTable()
            .noOcclusion()));

    // Goa'uld Staff Rack
    public static final DeferredBlock<GoauldStaffRackBlock> GOAULD_STAFF_RACK = BLOCKS.register("goauld_staff_rack",
        () -> new GoauldStaffRackBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(4.0f, 10.0f)
                .sound(SoundType.METAL)
                .noOcclusion()));

    // Goa'uld Light Blocks
    public static final DeferredBlock<GoauldBrazierDaisBlock> GOAULD_ANUBIS_BRAZIER_DAIS = BLOCKS.register("goauld_anubis_brazier_dais",
        () -> new GoauldBrazierDaisBlock(BlockBehaviour.Properties.of()
                .strength(4.0f, 12.0f)
            .sound(SoundType.METAL)
            .noOcclusion()));

    /**
     * Built from the same GoauldBrazierDaisBlock class with identical properties as the Anubis
     * dais; only the registry name tells the two apart, so models, loot and recipes keyed by id
     * are what differ.
     */
    public static final DeferredBlock<GoauldBrazierDaisBlock> GOAULD_APOPHIS_LAMP_DAIS = BLOCKS.register("goauld_apophis_lamp_dais",
        () -> new GoauldBrazierDaisBlock(BlockBehaviour.Properties.of()
                .strength(4.0f, 12.0f)
            .sound(SoundType.METAL)
            .noOcclusion()));

    // Goa'uld Horus Statue
    public static final DeferredBlock<GoauldHorusStatueBlock> GOAULD_HORUS_STATUE = BLOCKS.register("goauld_horus_statue",
        () -> new GoauldHorusStatueBlock(BlockBehaviour.Properties.of()
                .strength(5.0f, 15.0f)
                .sound(SoundType.METAL)
                .dynamicShape()
            .noOcclusion()));

    // Top block for Goa'uld Staff Rack
    public static final DeferredBlock<GoauldStaffRackTopBlock> GOAULD_STAFF_RACK_TOP = BLOCKS.register("goauld_staff_rack_top",
        () -> new GoauldStaffRackTopBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(4.0f, 10.0f)
                .sound(SoundType.METAL)
            .noOcclusion()));

    // Gold Hieroglyph Blocks
    public static final DeferredBlock<net.minecraft.world.level.block.Block> GOLD_HIEROGLYPH_BLOCK = BLOCKS.register("gold_hieroglyph_block",
        () -> new net.minecraft.world.level.block.Block(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(3.0f, 6.0f)
                .sound(SoundType.METAL)));
    /**
     * A plain Block with the same properties as GOLD_HIEROGLYPH_BLOCK; only its id differs.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> DARK_GOLD_HIEROGLYPH_BLOCK = BLOCKS.register("dark_gold_hieroglyph_block",
        () -> new net.minecraft.world.level.block.Block(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(3.0f, 6.0f)
                .sound(SoundType.METAL)));

    // Red Nether Brick Custom Shapes
    public static final DeferredBlock<RedNetherBrickRampBlock> RED_NETHER_BRICK_RAMP = BLOCKS.register("red_nether_brick_ramp",
        () -> new RedNetherBrickRampBlock(
            net.minecraft.world.level.block.Blocks.RED_NETHER_BRICKS.defaultBlockState(),
            BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.RED_NETHER_BRICKS).noOcclusion()));

    /**
     * ofFullCopy takes every property of vanilla red nether bricks (hardness, resistance, sound,
     * tool requirement), and noOcclusion is then added so neighbouring faces are not culled
     * against the partial shape. Unlike the ramp above, no base block state is passed to the
     * constructor.
     */
    public static final DeferredBlock<RedNetherBrickBullnoseBlock> RED_NETHER_BRICK_BULLNOSE = BLOCKS.register("red_nether_brick_bullnose",
        () -> new RedNetherBrickBullnoseBlock(
            BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.RED_NETHER_BRICKS).noOcclusion()));

    // Goa'uld Generator Multiblock Blocks
    public static final DeferredBlock<GoauldGeneratorPartBlock> GOAULD_GENERATOR_CASING = BLOCKS.register("goauld_generator_casing",
        () -> new GoauldGeneratorPartBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(6.0f, 18.0f)
                .sound(SoundType.METAL)));
    /**
     * Glass sound and noOcclusion let faces behind it render; it is softer (4 / 12) than the
     * casing (6 / 18).
     */
    public static final DeferredBlock<GoauldGeneratorGlassBlock> GOAULD_GENERATOR_GLASS = BLOCKS.register("goauld_generator_glass",
        () -> new GoauldGeneratorGlassBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(4.0f, 12.0f)
                .sound(SoundType.GLASS)
                .noOcclusion()));
    /**
     * The light function is evaluated per state: a state with FORMED true emits 12, any other
     * emits 0. The casing uses the same GoauldGeneratorPartBlock class and so carries FORMED too,
     * but only the core is given a light function.
     */
    public static final DeferredBlock<GoauldGeneratorPartBlock> GOAULD_GENERATOR_CORE = BLOCKS.register("goauld_generator_core",
        () -> new GoauldGeneratorPartBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(7.0f, 20.0f)
                .sound(SoundType.METAL)
                .lightLevel(state -> state.getValue(GoauldGeneratorPartBlock.FORMED) ? 12 : 0)));
    /**
     * Emits 9 while the LIT property of the state is true and 0 otherwise. getValue requires LIT
     * to be in this block's state definition, so the property must stay declared on
     * GoauldGeneratorControllerBlock.
     */
    public static final DeferredBlock<GoauldGeneratorControllerBlock> GOAULD_GENERATOR_CONTROLLER = BLOCKS.register("goauld_generator_controller",
        () -> new GoauldGeneratorControllerBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(6.0f, 18.0f)
                .sound(SoundType.METAL)
                .lightLevel(state -> state.getValue(GoauldGeneratorControllerBlock.LIT) ? 9 : 0)));
    /**
     * The three ports share one class and identical properties; their registry ids are the only
     * difference visible here.
     */
    public static final DeferredBlock<GoauldGeneratorPortBlock> GOAULD_GENERATOR_PORT = BLOCKS.register("goauld_generator_port",
        () -> new GoauldGeneratorPortBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(6.0f, 18.0f)
                .sound(SoundType.METAL)));
    /**
     * Same class and properties as GOAULD_GENERATOR_PORT; only the id differs.
     */
    public static final DeferredBlock<GoauldGeneratorPortBlock> GOAULD_GENERATOR_FLUID_PORT = BLOCKS.register("goauld_generator_fluid_port",
        () -> new GoauldGeneratorPortBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(6.0f, 18.0f)
                .sound(SoundType.METAL)));
    /**
     * Same class and properties as the other two ports; only the id differs.
     */
    public static final DeferredBlock<GoauldGeneratorPortBlock> GOAULD_GENERATOR_ENERGY_PORT = BLOCKS.register("goauld_generator_energy_port",
        () -> new GoauldGeneratorPortBlock(BlockBehaviour.Properties.of()
                .requiresCorrectToolForDrops()
                .strength(6.0f, 18.0f)
                .sound(SoundType.METAL)));
    /**
     * Tank sizes are passed as capacityMb and grow fourfold per step: 64000, then 256000, then
     * 1024000.
     */
    public static final DeferredBlock<NaquadahFluidTankBlock> SMALL_NAQUADAH_FLUID_TANK = registerNaquadahTank(
        "small_naquadah_fluid_tank",
        64000);
    /**
     * 256000 is four times the small tank's 64000.
     */
    public static final DeferredBlock<NaquadahFluidTankBlock> MEDIUM_NAQUADAH_FLUID_TANK = registerNaquadahTank(
        "medium_naquadah_fluid_tank",
        256000);
    /**
     * 1024000 is four times the medium tank and sixteen times the small one.
     */
    public static final DeferredBlock<NaquadahFluidTankBlock> LARGE_NAQUADAH_FLUID_TANK = registerNaquadahTank(
        "large_naquadah_fluid_tank",
        1024000);
    /**
     * Pipe rates grow eightfold per step: 1000, then 8000, then 64000.
     */
    public static final DeferredBlock<NaquadahFluidPipeBlock> SMALL_NAQUADAH_FLUID_PIPE = registerNaquadahPipe(
        "small_naquadah_fluid_pipe",
        1000);
    /**
     * 8000 is eight times the small pipe's 1000.
     */
    public static final DeferredBlock<NaquadahFluidPipeBlock> MEDIUM_NAQUADAH_FLUID_PIPE = registerNaquadahPipe(
        "medium_naquadah_fluid_pipe",
        8000);
    /**
     * 64000 is eight times the medium pipe and equals the small tank's whole capacityMb.
     */
    public static final DeferredBlock<NaquadahFluidPipeBlock> LARGE_NAQUADAH_FLUID_PIPE = registerNaquadahPipe(
        "large_naquadah_fluid_pipe",
        64000);

    /**
     * Gives all three tanks the same hardness 6, resistance 18 and tool requirement, so only
     * capacityMb varies between sizes.
     */
    private static DeferredBlock<NaquadahFluidTankBlock> registerNaquadahTank(String name, int capacityMb) {
        // capacityMb is captured by the supplier and reaches the NaquadahFluidTankBlock
        // constructor only when block registration runs; the value lives on the block instance,
        // not in its properties.
        return BLOCKS.register(name,
            () -> new NaquadahFluidTankBlock(BlockBehaviour.Properties.of()
                    .requiresCorrectToolForDrops()
                    .strength(6.0f, 18.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion(), capacityMb));
    }

    /**
     * Pipes are softer than tanks (4 / 12 instead of 6 / 18); transferRate is the only per-size
     * value.
     */
    private static DeferredBlock<NaquadahFluidPipeBlock> registerNaquadahPipe(String name, int transferRate) {
        // The supplier captures transferRate and hands it to the NaquadahFluidPipeBlock
        // constructor once registration runs.
        return BLOCKS.register(name,
            () -> new NaquadahFluidPipeBlock(BlockBehaviour.Properties.of()
                    .requiresCorrectToolForDrops()
                    .strength(4.0f, 12.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion(), transferRate));
    }

    // Gold Pile Block
    public static final DeferredBlock<GoldPileBlock> GOLD_PILE = BLOCKS.register("gold_pile",
        () -> new GoldPileBlock(BlockBehaviour.Properties.of()
                .strength(0.2f)
                .noOcclusion()
                .noCollission()
                .sound(SoundType.METAL)));
    
    // Method to register block items
    public static void registerBlockItems() {
        // Register block items manually
        registerBlockItem("gold_pile", GOLD_PILE);
        // The item reuses the block's id in the item registry. Its supplier calls
        // DUNGEON_LOBBY.get() only when items are registered, which NeoForge does after blocks, so
        // the block already exists by then; called earlier it would fail.
        ModItems.ITEMS.register("dungeon_lobby", () -> new BlockItem(DUNGEON_LOBBY.get(), new Item.Properties()));
        // Part block intentionally does NOT have a BlockItem (part of multiblock)
        ModItems.ITEMS.register("beliskner_wall_panel", () -> new BlockItem(BELISKNER_WALL_PANEL.get(), new Item.Properties()));
        // Goes through the helper at the end of the class, which builds the same plain BlockItem
        // as the inline calls around it.
        registerBlockItem("cloning_tube", CLONING_TUBE);
        // A plain BlockItem with default Item.Properties, identical to what registerBlockItem
        // would build.
        ModItems.ITEMS.register("thors_hammer_pillar", () -> new BlockItem(THORS_HAMMER_PILLAR.get(), new Item.Properties()));
        // Inline registration equivalent to the helper; the block is resolved only when the item
        // supplier runs.
        ModItems.ITEMS.register("dungeon_exit_controller", () -> new BlockItem(DUNGEON_EXIT_CONTROLLER.get(), new Item.Properties()));

        // Register ring panel item
        ModItems.ITEMS.register("tauri_ring_panel", () -> new BlockItem(TAURI_RING_PANEL.get(), new Item.Properties()));

        // DIALING_COMPUTER is typed as plain Block, which is all BlockItem needs, so no cast is
        // required.
        ModItems.ITEMS.register("dialing_computer", () -> new BlockItem(DIALING_COMPUTER.get(), new Item.Properties()));
        ModItems.ITEMS.register("tauri_crystal_interface", () -> new BlockItem(TAURI_CRYSTAL_INTERFACE.get(), new Item.Properties()));
        ModItems.ITEMS.register("cartouche_table", () -> new BlockItem(CARTOUCHE_TABLE.get(), new Item.Properties()));
        ModItems.ITEMS.register("stargate_display_monitor", () -> new BlockItem(STARGATE_DISPLAY_MONITOR.get(), new Item.Properties()));
        // The four security door sizes use GoauldSecurityDoorItem instead of a plain BlockItem,
        // constructed from the block and default properties like the others.
        ModItems.ITEMS.register("goauld_security_door", () -> new GoauldSecurityDoorItem(GOAULD_SECURITY_DOOR.get(), new Item.Properties()));
        // Same item class as the base security door, bound to the 2x2 block.
        ModItems.ITEMS.register("goauld_security_door_2x2", () -> new GoauldSecurityDoorItem(GOAULD_SECURITY_DOOR_2X2.get(), new Item.Properties()));
        // Same item class, bound to the 1x2 block.
        ModItems.ITEMS.register("goauld_security_door_1x2", () -> new GoauldSecurityDoorItem(GOAULD_SECURITY_DOOR_1X2.get(), new Item.Properties()));
        // Same item class, bound to the 1x1 block.
        ModItems.ITEMS.register("goauld_security_door_1x1", () -> new GoauldSecurityDoorItem(GOAULD_SECURITY_DOOR_1X1.get(), new Item.Properties()));
        // Blast doors place from their anchor block with plain block items; the panel has none.
        registerBlockItem("sgc_blast_door_drop_10x20", SGC_BLAST_DOOR_DROP_10X20);
        // Plain item for the 10-high drop door; its id matches the block id.
        registerBlockItem("sgc_blast_door_drop_10x10", SGC_BLAST_DOOR_DROP_10X10);
        // Plain item for the 5-high drop door.
        registerBlockItem("sgc_blast_door_drop_10x5", SGC_BLAST_DOOR_DROP_10X5);
        // Plain item for the 20-high sideways door.
        registerBlockItem("sgc_blast_door_side_10x20", SGC_BLAST_DOOR_SIDE_10X20);
        // Plain item for the 10-high sideways door.
        registerBlockItem("sgc_blast_door_side_10x10", SGC_BLAST_DOOR_SIDE_10X10);
        // Plain item for the 5-high sideways door; SGC_BLAST_DOOR_PANEL gets no item anywhere in
        // this method.
        registerBlockItem("sgc_blast_door_side_10x5", SGC_BLAST_DOOR_SIDE_10X5);
        // Each supplier call creates an instance of an anonymous BlockItem subclass, so this item
        // behaves like a plain BlockItem except for its display name.
        ModItems.ITEMS.register("goauld_forcefield_door", () -> new BlockItem(GOAULD_FORCEFIELD_DOOR.get(), new Item.Properties()) {
            // Overriding getName replaces the translated name that BlockItem would otherwise take
            // from the block's description id.
            @Override
            public Component getName(ItemStack stack) {
                // A literal Component is not translated, so every stack shows this English text in
                // every language, whatever the language files contain.
                return Component.literal("Goa'uld Forcefield Door");
            }
        });
        // Only the main bench-table block gets an item; GOAULD_MESS_HALL_BENCH_TABLE_PART has
        // none, so it can only exist where other code places it.
        ModItems.ITEMS.register("goauld_mess_hall_bench_table", () -> new BlockItem(GOAULD_MESS_HALL_BENCH_TABLE.get(), new Item.Properties()));
    // Part block has no item (multiblock internal)
    ModItems.ITEMS.register("tauri_chair", () -> new BlockItem(TAURI_CHAIR.get(), new Item.Properties()));
        // GOAULD_CONTAINER_PART is left without an item, like the other multiblock parts.
        ModItems.ITEMS.register("goauld_container", () -> new BlockItem(GOAULD_CONTAINER.get(), new Item.Properties()));
        // Plain item with default properties.
        ModItems.ITEMS.register("goauld_crafting_table", () -> new BlockItem(GOAULD_CRAFTING_TABLE.get(), new Item.Properties()));
        // Plain item with default properties.
        ModItems.ITEMS.register("goauld_enchanting_table", () -> new BlockItem(GOAULD_ENCHANTING_TABLE.get(), new Item.Properties()));
        // Plain item; the block's 1200 resistance belongs to the block, not the item.
        ModItems.ITEMS.register("goauld_anvil", () -> new BlockItem(GOAULD_ANVIL.get(), new Item.Properties()));
        // Plain item with default properties.
        ModItems.ITEMS.register("goauld_lectern", () -> new BlockItem(GOAULD_LECTERN.get(), new Item.Properties()));
        // Only the main sarcophagus block is placeable; GOAULD_SARCOPHAGUS_PART gets no item.
        ModItems.ITEMS.register("goauld_sarcophagus", () -> new BlockItem(GOAULD_SARCOPHAGUS.get(), new Item.Properties()));
        // The two dais blocks share a class but get separate items under their own ids.
        ModItems.ITEMS.register("goauld_anubis_brazier_dais", () -> new BlockItem(GOAULD_ANUBIS_BRAZIER_DAIS.get(), new Item.Properties()));
        // Item for the second dais, bound to its own block handle.
        ModItems.ITEMS.register("goauld_apophis_lamp_dais", () -> new BlockItem(GOAULD_APOPHIS_LAMP_DAIS.get(), new Item.Properties()));
        // Plain item with default properties.
        ModItems.ITEMS.register("goauld_horus_statue", () -> new BlockItem(GOAULD_HORUS_STATUE.get(), new Item.Properties()));
        // Only the lower rack gets an item; GOAULD_STAFF_RACK_TOP is registered without one.
        ModItems.ITEMS.register("goauld_staff_rack", () -> new BlockItem(GOAULD_STAFF_RACK.get(), new Item.Properties()));
        // Transport Ring Spawner block item
        ModItems.ITEMS.register("transport_ring_spawner", () -> new BlockItem(TRANSPORT_RING_SPAWNER.get(), new Item.Properties()));
        // Plain hieroglyph block item through the helper.
        registerBlockItem("gold_hieroglyph_block", GOLD_HIEROGLYPH_BLOCK);
        // Same helper, bound to the dark variant.
        registerBlockItem("dark_gold_hieroglyph_block", DARK_GOLD_HIEROGLYPH_BLOCK);
        // Item for the ramp; its properties were copied from vanilla red nether bricks.
        registerBlockItem("red_nether_brick_ramp", RED_NETHER_BRICK_RAMP);
        // Item for the bullnose, registered the same way.
        registerBlockItem("red_nether_brick_bullnose", RED_NETHER_BRICK_BULLNOSE);
        // All seven generator blocks, including the three ports, get plain items, so each piece of
        // the multiblock can be placed by hand.
        ModItems.ITEMS.register("goauld_generator_casing", () -> new BlockItem(GOAULD_GENERATOR_CASING.get(), new Item.Properties()));
        // Plain item for the generator glass.
        ModItems.ITEMS.register("goauld_generator_glass", () -> new BlockItem(GOAULD_GENERATOR_GLASS.get(), new Item.Properties()));
        // Plain item for the core; its light depends on block state, not on the item.
        ModItems.ITEMS.register("goauld_generator_core", () -> new BlockItem(GOAULD_GENERATOR_CORE.get(), new Item.Properties()));
        // Plain item for the controller.
        ModItems.ITEMS.register("goauld_generator_controller", () -> new BlockItem(GOAULD_GENERATOR_CONTROLLER.get(), new Item.Properties()));
        // Plain item for the generic port.
        ModItems.ITEMS.register("goauld_generator_port", () -> new BlockItem(GOAULD_GENERATOR_PORT.get(), new Item.Properties()));
        // Plain item for the fluid port; it shares the port block class.
        ModItems.ITEMS.register("goauld_generator_fluid_port", () -> new BlockItem(GOAULD_GENERATOR_FLUID_PORT.get(), new Item.Properties()));
        // Plain item for the energy port.
        ModItems.ITEMS.register("goauld_generator_energy_port", () -> new BlockItem(GOAULD_GENERATOR_ENERGY_PORT.get(), new Item.Properties()));
        // Plain BlockItem with default Item.Properties, so the size value lives only on the block
        // instance each item places.
        registerBlockItem("small_naquadah_fluid_tank", SMALL_NAQUADAH_FLUID_TANK);
        // Item for the 256000 tank.
        registerBlockItem("medium_naquadah_fluid_tank", MEDIUM_NAQUADAH_FLUID_TANK);
        // Item for the 1024000 tank.
        registerBlockItem("large_naquadah_fluid_tank", LARGE_NAQUADAH_FLUID_TANK);
        // Pipe items are built the same way; transferRate stays on the block.
        registerBlockItem("small_naquadah_fluid_pipe", SMALL_NAQUADAH_FLUID_PIPE);
        // Item for the 8000 pipe.
        registerBlockItem("medium_naquadah_fluid_pipe", MEDIUM_NAQUADAH_FLUID_PIPE);
        // Item for the 64000 pipe, the last registration this method makes.
        registerBlockItem("large_naquadah_fluid_pipe", LARGE_NAQUADAH_FLUID_PIPE);
    }
    
    // Helper method to register block items
    private static void registerBlockItem(String name, DeferredBlock<? extends Block> block) {
        // The name is passed separately from the block, so nothing ties the item id to the block
        // id; a mismatched string just registers the item under another id. Reusing a name already
        // taken on ModItems.ITEMS makes the deferred register reject it as a duplicate.
        // block.get() runs only inside the supplier, during item registration.
        ModItems.ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }
}
