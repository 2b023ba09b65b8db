/*
 * Declares the mod's block entity types, each binding a constructor to the blocks allowed to carry
 * it. Every entry is a supplier, so nothing is built until the block entity registry is filled. By
 * then the blocks fetched through ModBlocks are registered and their get calls resolve. Several
 * types cover a family of blocks, such as the security doors, blast doors, generator ports, tanks
 * and pipes, so one class serves every size or variant of that family.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.block_entities.anvil.GoauldAnvilBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.container.GoauldContainerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.crafting.GoauldCraftingTableBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.decor.CloningTubeBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.decor.GoauldHorusStatueBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldDoorFrameBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.door.SgcBlastDoorBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.dungeon.DungeonExitControllerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidPipeBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidTankBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.generator.GoauldGeneratorControllerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.generator.GoauldGeneratorPortBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.rack.GoauldStaffRackBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.sarcophagus.GoauldSarcophagusBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.CartoucheTableBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.StargateDisplayMonitorBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {

    /**
     * Entries register in the sgjourney_mobs namespace. The holders below return their types only
     * after this register has been attached to the mod event bus and registration has run, so
     * reading one earlier fails.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "sgjourney_mobs");

    /**
     * build(null) supplies no data-fixer type, and every entry here builds the same way.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TauriRingPanelEntity>>
            TAURI_RING_PANEL = BLOCK_ENTITIES.register("tauri_ring_panel",
                    () -> BlockEntityType.Builder.of(TauriRingPanelEntity::new, ModBlocks.TAURI_RING_PANEL.get()).build(null));

    /**
     * The valid-block set has one member here, so only the cloning tube counts as a host for this
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CloningTubeBlockEntity>>
            CLONING_TUBE = BLOCK_ENTITIES.register("cloning_tube",
                    () -> BlockEntityType.Builder.of(CloningTubeBlockEntity::new, ModBlocks.CLONING_TUBE.get()).build(null));

    /**
     * Two blocks share one type: the dungeon exit controller and the Thor's hammer pillar both
     * create a DungeonExitControllerBlockEntity, so that class has to suit both.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DungeonExitControllerBlockEntity>>
            DUNGEON_EXIT_CONTROLLER = BLOCK_ENTITIES.register("dungeon_exit_controller",
                    () -> BlockEntityType.Builder.of(DungeonExitControllerBlockEntity::new, ModBlocks.DUNGEON_EXIT_CONTROLLER.get(), ModBlocks.THORS_HAMMER_PILLAR.get()).build(null));

    /**
     * The id dialing_computer is also used for a menu type in ModDialingMenus. The two sit in
     * separate registries, so the shared name does not clash.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DialingComputerBlockEntity>>
            DIALING_COMPUTER = BLOCK_ENTITIES.register("dialing_computer",
                    () -> BlockEntityType.Builder.of(DialingComputerBlockEntity::new, ModBlocks.DIALING_COMPUTER.get()).build(null));

    /**
     * The class name lacks the BlockEntity suffix used by most entries, as does
     * TauriRingPanelEntity above, so a search by that suffix misses both.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TauriCrystalInterfaceEntity>>
            TAURI_CRYSTAL_INTERFACE = BLOCK_ENTITIES.register("tauri_crystal_interface",
                    () -> BlockEntityType.Builder.of(TauriCrystalInterfaceEntity::new, ModBlocks.TAURI_CRYSTAL_INTERFACE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CartoucheTableBlockEntity>>
            CARTOUCHE_TABLE = BLOCK_ENTITIES.register("cartouche_table",
                    () -> BlockEntityType.Builder.of(CartoucheTableBlockEntity::new, ModBlocks.CARTOUCHE_TABLE.get()).build(null));

    /**
     * Like dialing_computer, this id is shared with a menu type, and the separate registries keep
     * both apart.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StargateDisplayMonitorBlockEntity>>
            STARGATE_DISPLAY_MONITOR = BLOCK_ENTITIES.register("stargate_display_monitor",
                    () -> BlockEntityType.Builder.of(StargateDisplayMonitorBlockEntity::new, ModBlocks.STARGATE_DISPLAY_MONITOR.get()).build(null));

    /**
     * Five blocks share this type: the full-size door, the 2x2, 1x2 and 1x1 variants, and the
     * forcefield door. A new variant must be listed here, or this type will not be valid for its
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldSecurityDoorBlockEntity>>
            GOAULD_SECURITY_DOOR = BLOCK_ENTITIES.register("goauld_security_door",
                    () -> BlockEntityType.Builder.of(GoauldSecurityDoorBlockEntity::new, ModBlocks.GOAULD_SECURITY_DOOR.get(), ModBlocks.GOAULD_SECURITY_DOOR_2X2.get(), ModBlocks.GOAULD_SECURITY_DOOR_1X2.get(), ModBlocks.GOAULD_SECURITY_DOOR_1X1.get(), ModBlocks.GOAULD_FORCEFIELD_DOOR.get()).build(null));

    /**
     * Door frames get their own type and class rather than joining the security door list above.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldDoorFrameBlockEntity>>
            GOAULD_DOOR_FRAME = BLOCK_ENTITIES.register("goauld_door_frame",
                    () -> BlockEntityType.Builder.of(GoauldDoorFrameBlockEntity::new, ModBlocks.GOAULD_DOOR_FRAME.get()).build(null));

    /**
     * Six blast door blocks share one class: three drop and three side variants, in 10x20, 10x10
     * and 10x5 sizes. The type alone does not tell the sizes or the opening direction apart.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SgcBlastDoorBlockEntity>>
            SGC_BLAST_DOOR = BLOCK_ENTITIES.register("sgc_blast_door",
                    () -> BlockEntityType.Builder.of(SgcBlastDoorBlockEntity::new, ModBlocks.SGC_BLAST_DOOR_DROP_10X20.get(), ModBlocks.SGC_BLAST_DOOR_DROP_10X10.get(), ModBlocks.SGC_BLAST_DOOR_DROP_10X5.get(), ModBlocks.SGC_BLAST_DOOR_SIDE_10X20.get(), ModBlocks.SGC_BLAST_DOOR_SIDE_10X10.get(), ModBlocks.SGC_BLAST_DOOR_SIDE_10X5.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldContainerBlockEntity>>
            GOAULD_CONTAINER = BLOCK_ENTITIES.register("goauld_container",
                    () -> BlockEntityType.Builder.of(GoauldContainerBlockEntity::new, ModBlocks.GOAULD_CONTAINER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldCraftingTableBlockEntity>>
            GOAULD_CRAFTING_TABLE = BLOCK_ENTITIES.register("goauld_crafting_table",
                    () -> BlockEntityType.Builder.of(GoauldCraftingTableBlockEntity::new, ModBlocks.GOAULD_CRAFTING_TABLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldEnchantingTableBlockEntity>>
            GOAULD_ENCHANTING_TABLE = BLOCK_ENTITIES.register("goauld_enchanting_table",
                    () -> BlockEntityType.Builder.of(GoauldEnchantingTableBlockEntity::new, ModBlocks.GOAULD_ENCHANTING_TABLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldAnvilBlockEntity>>
            GOAULD_ANVIL = BLOCK_ENTITIES.register("goauld_anvil",
                    () -> BlockEntityType.Builder.of(GoauldAnvilBlockEntity::new, ModBlocks.GOAULD_ANVIL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldSarcophagusBlockEntity>>
            GOAULD_SARCOPHAGUS = BLOCK_ENTITIES.register("goauld_sarcophagus",
                    () -> BlockEntityType.Builder.of(GoauldSarcophagusBlockEntity::new, ModBlocks.GOAULD_SARCOPHAGUS.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldHorusStatueBlockEntity>>
            GOAULD_HORUS_STATUE = BLOCK_ENTITIES.register("goauld_horus_statue",
                    () -> BlockEntityType.Builder.of(GoauldHorusStatueBlockEntity::new, ModBlocks.GOAULD_HORUS_STATUE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldStaffRackBlockEntity>>
            GOAULD_STAFF_RACK = BLOCK_ENTITIES.register("goauld_staff_rack",
                    () -> BlockEntityType.Builder.of(GoauldStaffRackBlockEntity::new, ModBlocks.GOAULD_STAFF_RACK.get()).build(null));

    /**
     * The generator controller has its own type, separate from the ports listed next, so a
     * controller and its ports are distinct block entity classes.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldGeneratorControllerBlockEntity>>
            GOAULD_GENERATOR_CONTROLLER = BLOCK_ENTITIES.register("goauld_generator_controller",
                    () -> BlockEntityType.Builder.of(GoauldGeneratorControllerBlockEntity::new, ModBlocks.GOAULD_GENERATOR_CONTROLLER.get()).build(null));

    /**
     * Three port blocks share one class: the plain, fluid and energy ports. Which kind a port is
     * cannot be read from its type alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GoauldGeneratorPortBlockEntity>>
            GOAULD_GENERATOR_PORT = BLOCK_ENTITIES.register("goauld_generator_port",
                    () -> BlockEntityType.Builder.of(GoauldGeneratorPortBlockEntity::new, ModBlocks.GOAULD_GENERATOR_PORT.get(), ModBlocks.GOAULD_GENERATOR_FLUID_PORT.get(), ModBlocks.GOAULD_GENERATOR_ENERGY_PORT.get()).build(null));

    /**
     * Small, medium and large tanks share one class, so the size cannot be told from the type
     * alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NaquadahFluidTankBlockEntity>>
            NAQUADAH_FLUID_TANK = BLOCK_ENTITIES.register("naquadah_fluid_tank",
                    () -> BlockEntityType.Builder.of(NaquadahFluidTankBlockEntity::new, ModBlocks.SMALL_NAQUADAH_FLUID_TANK.get(), ModBlocks.MEDIUM_NAQUADAH_FLUID_TANK.get(), ModBlocks.LARGE_NAQUADAH_FLUID_TANK.get()).build(null));

    /**
     * Pipes follow the tank pattern: three sizes, one type, one class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NaquadahFluidPipeBlockEntity>>
            NAQUADAH_FLUID_PIPE = BLOCK_ENTITIES.register("naquadah_fluid_pipe",
                    () -> BlockEntityType.Builder.of(NaquadahFluidPipeBlockEntity::new, ModBlocks.SMALL_NAQUADAH_FLUID_PIPE.get(), ModBlocks.MEDIUM_NAQUADAH_FLUID_PIPE.get(), ModBlocks.LARGE_NAQUADAH_FLUID_PIPE.get()).build(null));

}
