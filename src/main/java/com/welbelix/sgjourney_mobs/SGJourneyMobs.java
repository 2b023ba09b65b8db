/*
 * Entry point of the mod: the loader constructs the @Mod class with the mod event bus, and the
 * constructor attaches the deferred registers and feature registration helpers to that bus, then
 * adds instance listeners for later lifecycle events. Those listeners fire after construction, as
 * the loader posts each event: extra valid blocks for existing block entity types, entity
 * attributes, block and item capabilities, networking, creative tab contents and a queued
 * common-setup task. In this class, registered objects are read through .get() only inside
 * listeners, which run after the registries are filled. The nested client class subscribes to
 * client-side mod bus events for model layers, menu screens, item client extensions and entity
 * renderers.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.block_entities.anvil.GoauldAnvilBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.generator.GoauldGeneratorPortBlockEntity;
import com.welbelix.sgjourney_mobs.client.ClientModEvents;
import com.welbelix.sgjourney_mobs.client.render.entity.WraithBlastRenderer;
import com.welbelix.sgjourney_mobs.client.render.item.P90ClientItemExtensions;
import com.welbelix.sgjourney_mobs.client.render.item.ZatClientItemExtensions;
import com.welbelix.sgjourney_mobs.ancientchair.AncientChairRegistration;
import com.welbelix.sgjourney_mobs.ancientpanel.AncientPanelRegistration;
import com.welbelix.sgjourney_mobs.antiprior.AntiPriorRegistration;
import com.welbelix.sgjourney_mobs.compat.OptionalCompatLoader;
import com.welbelix.sgjourney_mobs.compat.ftbquests.FTBQuestsInstaller;
import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.AdriaRenderer;
import com.welbelix.sgjourney_mobs.entities.AsgardCompanionRenderer;
import com.welbelix.sgjourney_mobs.entities.AsgardEngineer;
import com.welbelix.sgjourney_mobs.entities.AsgardScientist;
import com.welbelix.sgjourney_mobs.entities.BirdGuard;
import com.welbelix.sgjourney_mobs.entities.BirdGuardRenderer;
import com.welbelix.sgjourney_mobs.entities.Bynarr;
import com.welbelix.sgjourney_mobs.entities.BynarrRenderer;
import com.welbelix.sgjourney_mobs.entities.CarsonBeckett;
import com.welbelix.sgjourney_mobs.entities.CarsonBeckettRenderer;
import com.welbelix.sgjourney_mobs.entities.ColonelReynolds;
import com.welbelix.sgjourney_mobs.entities.ColonelReynoldsRenderer;
import com.welbelix.sgjourney_mobs.entities.DanielJackson;
import com.welbelix.sgjourney_mobs.entities.DanielJacksonRenderer;
import com.welbelix.sgjourney_mobs.entities.Darrel;
import com.welbelix.sgjourney_mobs.entities.DarrelRenderer;
import com.welbelix.sgjourney_mobs.entities.DogGuard;
import com.welbelix.sgjourney_mobs.entities.DogGuardRenderer;
import com.welbelix.sgjourney_mobs.entities.EliteSerpentGuard;
import com.welbelix.sgjourney_mobs.entities.EliteSerpentGuardRenderer;
import com.welbelix.sgjourney_mobs.entities.FirstPrime;
import com.welbelix.sgjourney_mobs.entities.FirstPrimeRenderer;
import com.welbelix.sgjourney_mobs.entities.Freyr;
import com.welbelix.sgjourney_mobs.entities.GeneralHammond;
import com.welbelix.sgjourney_mobs.entities.GeneralHammondRenderer;
import com.welbelix.sgjourney_mobs.entities.GeniiSoldier;
import com.welbelix.sgjourney_mobs.entities.GeniiSoldierRenderer;
import com.welbelix.sgjourney_mobs.entities.Heimdall;
import com.welbelix.sgjourney_mobs.entities.Hermiod;
import com.welbelix.sgjourney_mobs.entities.HostileUnas;
import com.welbelix.sgjourney_mobs.entities.HostileUnasModel;
import com.welbelix.sgjourney_mobs.entities.HostileUnasRenderer;
import com.welbelix.sgjourney_mobs.entities.JackONeill;
import com.welbelix.sgjourney_mobs.entities.JackONeillRenderer;
import com.welbelix.sgjourney_mobs.entities.JanetFraiser;
import com.welbelix.sgjourney_mobs.entities.JanetFraiserRenderer;
import com.welbelix.sgjourney_mobs.entities.JayFelger;
import com.welbelix.sgjourney_mobs.entities.JayFelgerRenderer;
import com.welbelix.sgjourney_mobs.entities.JohnSheppard;
import com.welbelix.sgjourney_mobs.entities.JohnSheppardRenderer;
import com.welbelix.sgjourney_mobs.entities.KullWarrior;
import com.welbelix.sgjourney_mobs.entities.KullWarriorRenderer;
import com.welbelix.sgjourney_mobs.entities.LyaOfTheNox;
import com.welbelix.sgjourney_mobs.entities.LyaOfTheNoxRenderer;
import com.welbelix.sgjourney_mobs.entities.NakaiCompanionRenderer;
import com.welbelix.sgjourney_mobs.entities.NakaiEngineer;
import com.welbelix.sgjourney_mobs.entities.NakaiSoldier;
import com.welbelix.sgjourney_mobs.entities.NakaiTechnician;
import com.welbelix.sgjourney_mobs.entities.NecroJaffa;
import com.welbelix.sgjourney_mobs.entities.NecroJaffaRenderer;
import com.welbelix.sgjourney_mobs.entities.OriCommander;
import com.welbelix.sgjourney_mobs.entities.OriCommanderRenderer;
import com.welbelix.sgjourney_mobs.entities.OriDoci;
import com.welbelix.sgjourney_mobs.entities.OriDociRenderer;
import com.welbelix.sgjourney_mobs.entities.OriLieutenant;
import com.welbelix.sgjourney_mobs.entities.OriLieutenantRenderer;
import com.welbelix.sgjourney_mobs.entities.OriPrior;
import com.welbelix.sgjourney_mobs.entities.OriPriorRenderer;
import com.welbelix.sgjourney_mobs.entities.OriSoldier;
import com.welbelix.sgjourney_mobs.entities.OriSoldierRenderer;
import com.welbelix.sgjourney_mobs.entities.RadekZelenka;
import com.welbelix.sgjourney_mobs.entities.RadekZelenkaRenderer;
import com.welbelix.sgjourney_mobs.entities.Replicator;
import com.welbelix.sgjourney_mobs.entities.ReplicatorCarter;
import com.welbelix.sgjourney_mobs.entities.ReplicatorCarterRenderer;
import com.welbelix.sgjourney_mobs.entities.ReplicatorRenderer;
import com.welbelix.sgjourney_mobs.entities.RodneyMcKay;
import com.welbelix.sgjourney_mobs.entities.RodneyMcKayRenderer;
import com.welbelix.sgjourney_mobs.entities.RononDex;
import com.welbelix.sgjourney_mobs.entities.RononDexRenderer;
import com.welbelix.sgjourney_mobs.entities.SGMarine;
import com.welbelix.sgjourney_mobs.entities.SGMarineRenderer;
import com.welbelix.sgjourney_mobs.entities.SamanthaCarter;
import com.welbelix.sgjourney_mobs.entities.SamanthaCarterRenderer;
import com.welbelix.sgjourney_mobs.entities.SerpentGuard;
import com.welbelix.sgjourney_mobs.entities.SerpentGuardRenderer;
import com.welbelix.sgjourney_mobs.entities.SystemLord;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;
import com.welbelix.sgjourney_mobs.entities.SystemLordRaRenderer;
import com.welbelix.sgjourney_mobs.entities.SystemLordRenderer;
import com.welbelix.sgjourney_mobs.entities.Tealc;
import com.welbelix.sgjourney_mobs.entities.TealcRenderer;
import com.welbelix.sgjourney_mobs.entities.TeylaEmmagan;
import com.welbelix.sgjourney_mobs.entities.TeylaEmmaganRenderer;
import com.welbelix.sgjourney_mobs.entities.Thor;
import com.welbelix.sgjourney_mobs.entities.Tomin;
import com.welbelix.sgjourney_mobs.entities.TominRenderer;
import com.welbelix.sgjourney_mobs.entities.VanirSoldier;
import com.welbelix.sgjourney_mobs.entities.VanirSoldierRenderer;
import com.welbelix.sgjourney_mobs.entities.Wraith;
import com.welbelix.sgjourney_mobs.entities.WraithQueen;
import com.welbelix.sgjourney_mobs.entities.WraithQueenRenderer;
import com.welbelix.sgjourney_mobs.entities.WraithRenderer;
import com.welbelix.sgjourney_mobs.gamekeeper.GamekeeperEntity;
import com.welbelix.sgjourney_mobs.gamekeeper.GamekeeperRenderer;
import com.welbelix.sgjourney_mobs.gamekeeper.SimulationPortalRenderer;
import com.welbelix.sgjourney_mobs.galaxymap.GalaxyMapRegistration;
import com.welbelix.sgjourney_mobs.items.VanirArmorItem;
import com.welbelix.sgjourney_mobs.sg30.SG30Registration;
import com.welbelix.sgjourney_mobs.sgc.SgcRegistration;
import com.welbelix.wayfarer.Wayfarer;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.energy.ComponentEnergyStorage;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.povstalec.sgjourney.common.init.BlockEntityInit;

import org.slf4j.Logger;

/**
 * The annotation value is the MODID constant, so the id the loader matches against the mod's
 * declared metadata and the id used by the nested client subscriber stay the same string.
 */
@Mod(SGJourneyMobs.MODID)
public class SGJourneyMobs
{
    public static final String MODID = "sgjourney_mobs";
    /**
     * One static logger for the class, used both by the constructor and by the client setup
     * listener in the nested class.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge passes the mod's own event bus into this constructor, which runs once when the
     * loader instantiates the class. Deferred registers must be attached here, before the registry
     * events fire; a register that is never attached leaves its entries unbound, and the .get()
     * calls in the listeners below would have nothing behind them.
     */
    public SGJourneyMobs(IEventBus bus)
    {
        ModBlocks.registerBlockItems();
        SG30Registration.register(bus);
        SgcRegistration.register(bus);
        ModEntities.ENTITIES.register(bus);
        ModAttachments.ATTACHMENTS.register(bus);
        ModDataComponents.DATA_COMPONENTS.register(bus);
        ModSounds.SOUNDS.register(bus);
        ModItems.ITEMS.register(bus);
        ModBlocks.BLOCKS.register(bus);
        ModBlockEntities.BLOCK_ENTITIES.register(bus);
        ModMenus.MENUS.register(bus);
        ModDialingMenus.MENUS.register(bus);

        // Feature groups below receive the same bus, so anything they attach is processed
        // alongside the registers above.
        OptionalCompatLoader.load(bus); // ensure optional compat listeners are registered
        Wayfarer.register(bus);
        AncientChairRegistration.register(bus);
        AncientPanelRegistration.register(bus);
        AntiPriorRegistration.register(bus);
        GalaxyMapRegistration.register(bus);

        // Each listener's event type is taken from its method's parameter type, so each method
        // here receives only its own event. The instance methods are bound to this object;
        // ModNetworking::register is a static method added the same way.
        bus.addListener(this::commonSetup);
        bus.addListener(this::addBlockEntityValidBlocks);
        bus.addListener(this::registerAttributes);
        bus.addListener(this::registerCapabilities);
        bus.addListener(ModNetworking::register);
        bus.addListener(this::addCreative);

        LOGGER.info("SGJourneyMobs mod initialized.");
    }

    /**
     * Runs after registries are filled. enqueueWork defers the task so it runs on the main thread
     * after the parallel setup phase, not on a setup worker thread, which keeps the install from
     * running alongside other mods' setup code.
     */
    private void commonSetup(FMLCommonSetupEvent event)
    {
        // Install the FTB Quests integration if the mod is present.
        event.enqueueWork(FTBQuestsInstaller::installIfAvailable);
    }

    /**
     * A block entity type only accepts the blocks in its valid set; adding a block here lets an
     * existing type be created for it. Without these calls the blocks below would not count as
     * valid for those types, so the matching block entities would not be accepted for them.
     */
    private void addBlockEntityValidBlocks(BlockEntityTypeAddBlocksEvent event)
    {
        // The custom lectern block reuses the vanilla lectern block entity type rather than a type
        // of its own, so it must be added to that type's valid blocks.
        event.modify(BlockEntityType.LECTERN, ModBlocks.GOAULD_LECTERN.get());

        // Adds the ring spawner block to a block entity type registered by the sgjourney mod,
        // whose holder comes from that mod's BlockEntityInit.
        event.modify(BlockEntityInit.GOAULD_TRANSPORT_RINGS.get(), ModBlocks.TRANSPORT_RING_SPAWNER.get());
    }

    /**
     * Providers registered with registerBlockEntity are only called for the given type, so the
     * lambdas get that type's block entity. The side argument may be null for a lookup that has no
     * face; a returned null means the block exposes no handler for that query.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event)
    {
        // The queried side is passed straight through, so the block entity decides per face which
        // energy handler, if any, to return.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.TAURI_CRYSTAL_INTERFACE.get(),
            (be, side) -> be.getEnergyHandler(side)
        );

        // The side is ignored: every face, and a faceless lookup, gets the same fluid tank.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.NAQUADAH_FLUID_TANK.get(),
                (be, side) -> be.getFluidTank()
        );

        // The block entity is wrapped as a vanilla Container, so it must implement that interface.
        // A new wrapper is made on every query; it holds no state of its own, so all faces see the
        // same slots of the block entity.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.GOAULD_CONTAINER.get(),
                (be, side) -> new InvWrapper(be)
        );

        // Registered per block rather than per block entity type, so the provider may be called
        // with no block entity or one of another type; the instanceof check returns null in those
        // cases. The anvil block entity itself is returned as the energy handler, so it must
        // implement the energy storage interface.
        event.registerBlock(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                (level, pos, blockState, blockEntity, dir) ->
                        blockEntity instanceof GoauldAnvilBlockEntity ?
                                (GoauldAnvilBlockEntity) blockEntity : null,
                ModBlocks.GOAULD_ANVIL.get()
        );

        // The generator port is registered twice, once per capability. This provider returns the
        // port itself as the fluid handler only while supportsFluid() is true; otherwise
        // neighbours see no fluid handler on any face.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.GOAULD_GENERATOR_PORT.get(),
                (be, side) -> {
                    // The local only names the provider's typed argument; the side is not
                    // consulted.
                    GoauldGeneratorPortBlockEntity p = be;
                    return p.supportsFluid() ? p : null;
                }
        );

        // Same pattern for energy: the port is its own energy storage only while supportsEnergy()
        // is true. A port can therefore expose fluid, energy, both or neither, as those two
        // methods decide.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.GOAULD_GENERATOR_PORT.get(),
                (be, side) -> {
                    GoauldGeneratorPortBlockEntity p = be;
                    return p.supportsEnergy() ? p : null;
                }
        );

        // Called for each item stack of the four listed items whenever its energy capability is
        // queried. The instanceof check pattern-binds the armour item so its capacity can be read;
        // an item that is not a VanirArmorItem gets null, meaning no energy handler.
        event.registerItem(
                Capabilities.EnergyStorage.ITEM,
                (stack, context) -> {
                    var item = stack.getItem();
                    if (item instanceof VanirArmorItem armor) {
                        // Each Vanir armour piece stores energy up to its own capacity.
                        int capacity = armor.getEnergyCapacity();
                        // The energy is kept in the stack's VANIR_ENERGY data component, so the
                        // charge travels with the item stack itself. The capacity is also used as
                        // the maximum insert and extract per transfer; for example, with a
                        // capacity of 1000, one insert into an empty piece could accept all 1000
                        // at once, and one extract could drain it fully.
                        return new ComponentEnergyStorage(stack, ModDataComponents.VANIR_ENERGY.get(), capacity, capacity, capacity);
                    }
                    return null;
                },
                ModItems.VANIR_HELMET.get(),
                ModItems.VANIR_CHESTPLATE.get(),
                ModItems.VANIR_LEGGINGS.get(),
                ModItems.VANIR_BOOTS.get()
        );
    }

    /**
     * The event fires once for each creative tab, so each block checks the tab key and adds
     * entries only for its own tab. Entries are appended in call order, so the order of accept
     * calls is the order players see inside each tab.
     */
    private void addCreative(BuildCreativeModeTabContentsEvent event)
    {
        // ResourceKey instances are interned, so comparing with == matches the vanilla tab
        // constants.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES)
        {
            event.accept(ModItems.DUNGEON_BLUEPRINT_WAND.get());
            event.accept(ModItems.GOAULD_STARGATE_LOCATOR.get());
            event.accept(ModItems.GOAULD_CONNECTION_FITTER.get());
            event.accept(ModBlocks.GOLD_PILE.get());
        }

        // Spawn eggs are added only to the vanilla spawn egg tab, one per mob; reordering these
        // lines reorders the tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS)
        {
            event.accept(ModItems.SYSTEM_LORD_SPAWN_EGG.get());
            event.accept(ModItems.SAMANTHA_CARTER_SPAWN_EGG.get());
            event.accept(ModItems.JACK_ONEILL_SPAWN_EGG.get());
            event.accept(ModItems.DANIEL_JACKSON_SPAWN_EGG.get());
            event.accept(ModItems.TEALC_SPAWN_EGG.get());
            event.accept(ModItems.JOHN_SHEPPARD_SPAWN_EGG.get());
            event.accept(ModItems.RODNEY_MCKAY_SPAWN_EGG.get());
            event.accept(ModItems.RONON_DEX_SPAWN_EGG.get());
            event.accept(ModItems.TEYLA_EMMAGAN_SPAWN_EGG.get());
            event.accept(ModItems.GENERAL_HAMMOND_SPAWN_EGG.get());
            event.accept(ModItems.LYA_OF_THE_NOX_SPAWN_EGG.get());
            event.accept(ModItems.COLONEL_REYNOLDS_SPAWN_EGG.get());
            event.accept(ModItems.SG_MARINE_SPAWN_EGG.get());
            event.accept(ModItems.GENII_SOLDIER_SPAWN_EGG.get());
            event.accept(ModItems.VANIR_SOLDIER_SPAWN_EGG.get());
            event.accept(ModItems.GAMEKEEPER_SPAWN_EGG.get());
            event.accept(ModItems.NAKAI_SOLDIER_SPAWN_EGG.get());
            event.accept(ModItems.NAKAI_ENGINEER_SPAWN_EGG.get());
            event.accept(ModItems.NAKAI_TECHNICIAN_SPAWN_EGG.get());
            event.accept(ModItems.ORI_SOLDIER_SPAWN_EGG.get());
            event.accept(ModItems.ORI_LIEUTENANT_SPAWN_EGG.get());
            event.accept(ModItems.ORI_COMMANDER_SPAWN_EGG.get());
            event.accept(ModItems.TOMIN_SPAWN_EGG.get());
            event.accept(ModItems.ASGARD_SCIENTIST_SPAWN_EGG.get());
            event.accept(ModItems.ASGARD_ENGINEER_SPAWN_EGG.get());
            event.accept(ModItems.HEIMDALL_SPAWN_EGG.get());
            event.accept(ModItems.HERMIOD_SPAWN_EGG.get());
            event.accept(ModItems.FREYR_SPAWN_EGG.get());
            event.accept(ModItems.THOR_SPAWN_EGG.get());
            event.accept(ModItems.RADEK_ZELENKA_SPAWN_EGG.get());
            event.accept(ModItems.CARSON_BECKETT_SPAWN_EGG.get());
            event.accept(ModItems.JANET_FRAISER_SPAWN_EGG.get());
            event.accept(ModItems.JAY_FELGER_SPAWN_EGG.get());
            event.accept(ModItems.DARREL_SPAWN_EGG.get());
            event.accept(ModItems.REPLICATOR_SPAWN_EGG.get());
            event.accept(ModItems.REPLICATOR_CARTER_SPAWN_EGG.get());
            event.accept(ModItems.NECRO_JAFFA_SPAWN_EGG.get());
            event.accept(ModItems.SYSTEM_LORD_RA_SPAWN_EGG.get());
            event.accept(ModItems.FIRST_PRIME_SPAWN_EGG.get());
            event.accept(ModItems.DOG_GUARD_SPAWN_EGG.get());
            event.accept(ModItems.SERPENT_GUARD_SPAWN_EGG.get());
            event.accept(ModItems.ELITE_SERPENT_GUARD_SPAWN_EGG.get());
            event.accept(ModItems.WRAITH_SPAWN_EGG.get());
            event.accept(ModItems.WRAITH_QUEEN_SPAWN_EGG.get());
            event.accept(ModItems.KULL_WARRIOR_SPAWN_EGG.get());
            event.accept(ModItems.BIRD_GUARD_SPAWN_EGG.get());
            event.accept(ModItems.ADRIA_SPAWN_EGG.get());
            event.accept(ModItems.BYNARR_SPAWN_EGG.get());
            event.accept(ModItems.ORI_PRIOR_SPAWN_EGG.get());
            event.accept(ModItems.ORI_DOCI_SPAWN_EGG.get());
        }

        // Blocks are passed as ItemLike, and the tab adds their item form, so each block listed
        // here needs a registered block item.
        if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS)
        {
            event.accept(ModBlocks.GOLD_HIEROGLYPH_BLOCK.get());
            event.accept(ModBlocks.DARK_GOLD_HIEROGLYPH_BLOCK.get());
            event.accept(ModBlocks.BELISKNER_WALL_PANEL.get());
            event.accept(ModBlocks.CLONING_TUBE.get());
            event.accept(ModBlocks.RED_NETHER_BRICK_RAMP.get());
            event.accept(ModBlocks.RED_NETHER_BRICK_BULLNOSE.get());
        }

        // Functional blocks go first, followed by crafting devices, generator parts, tanks and
        // pipes, then plain items such as the iris, the tokens and the medical kit, which also
        // land in this tab.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS)
        {
            event.accept(ModBlocks.DUNGEON_LOBBY.get());
            event.accept(ModBlocks.DUNGEON_EXIT_CONTROLLER.get());
            event.accept(ModBlocks.TAURI_RING_PANEL.get());
            event.accept(ModBlocks.DIALING_COMPUTER.get());
            event.accept(ModBlocks.STARGATE_DISPLAY_MONITOR.get());
            event.accept(ModBlocks.GOAULD_LECTERN.get());
            event.accept(ModBlocks.GOAULD_SARCOPHAGUS.get());
            event.accept(ModBlocks.GOAULD_STAFF_RACK.get());
            event.accept(ModBlocks.GOAULD_ANUBIS_BRAZIER_DAIS.get());
            event.accept(ModBlocks.GOAULD_APOPHIS_LAMP_DAIS.get());
            event.accept(ModBlocks.GOAULD_HORUS_STATUE.get());
            event.accept(ModBlocks.TRANSPORT_RING_SPAWNER.get());
            event.accept(ModBlocks.TAURI_CRYSTAL_INTERFACE.get());
            event.accept(ModBlocks.GOAULD_SECURITY_DOOR.get());
            event.accept(ModBlocks.GOAULD_SECURITY_DOOR_2X2.get());
            event.accept(ModBlocks.GOAULD_SECURITY_DOOR_1X2.get());
            event.accept(ModBlocks.GOAULD_SECURITY_DOOR_1X1.get());
            event.accept(ModBlocks.GOAULD_FORCEFIELD_DOOR.get());
            event.accept(ModBlocks.GOAULD_MESS_HALL_BENCH_TABLE.get());
            event.accept(ModBlocks.TAURI_CHAIR.get());
            event.accept(ModBlocks.GOAULD_CONTAINER.get());

            // Goa'uld crafting devices
            event.accept(ModBlocks.GOAULD_CRAFTING_TABLE.get());
            event.accept(ModBlocks.GOAULD_ENCHANTING_TABLE.get());
            event.accept(ModBlocks.GOAULD_ANVIL.get());

            // Goa'uld Generator parts
            event.accept(ModBlocks.GOAULD_GENERATOR_CASING.get());
            event.accept(ModBlocks.GOAULD_GENERATOR_GLASS.get());
            event.accept(ModBlocks.GOAULD_GENERATOR_CORE.get());
            event.accept(ModBlocks.GOAULD_GENERATOR_CONTROLLER.get());
            event.accept(ModBlocks.GOAULD_GENERATOR_PORT.get());

            // Naquadah fluid tanks and pipes
            event.accept(ModBlocks.SMALL_NAQUADAH_FLUID_TANK.get());
            event.accept(ModBlocks.MEDIUM_NAQUADAH_FLUID_TANK.get());
            event.accept(ModBlocks.LARGE_NAQUADAH_FLUID_TANK.get());
            event.accept(ModBlocks.SMALL_NAQUADAH_FLUID_PIPE.get());
            event.accept(ModBlocks.MEDIUM_NAQUADAH_FLUID_PIPE.get());
            event.accept(ModBlocks.LARGE_NAQUADAH_FLUID_PIPE.get());
            
            // Items as well as blocks can be accepted here; from this point on the entries are
            // items, not blocks.
            event.accept(ModItems.RF_IRIS.get());
            event.accept(ModItems.SAMANTHA_CARTER_TOKEN.get());
            event.accept(ModItems.REPLICATOR_CARTER_TOKEN.get());
            event.accept(ModItems.JACK_ONEILL_TOKEN.get());
            event.accept(ModItems.DANIEL_JACKSON_TOKEN.get());
            event.accept(ModItems.TEALC_TOKEN.get());
            event.accept(ModItems.JOHN_SHEPPARD_TOKEN.get());
            event.accept(ModItems.RODNEY_MCKAY_TOKEN.get());
            event.accept(ModItems.RONON_DEX_TOKEN.get());
            event.accept(ModItems.TEYLA_EMMAGAN_TOKEN.get());
            event.accept(ModItems.GENERAL_HAMMOND_TOKEN.get());
            event.accept(ModItems.LYA_OF_THE_NOX_TOKEN.get());
            event.accept(ModItems.COLONEL_REYNOLDS_TOKEN.get());
            event.accept(ModItems.SG_MARINE_TOKEN.get());
            event.accept(ModItems.GENII_SOLDIER_TOKEN.get());
            event.accept(ModItems.NAKAI_SOLDIER_TOKEN.get());
            event.accept(ModItems.NAKAI_ENGINEER_TOKEN.get());
            event.accept(ModItems.NAKAI_TECHNICIAN_TOKEN.get());
            event.accept(ModItems.ORI_SOLDIER_TOKEN.get());
            event.accept(ModItems.ORI_LIEUTENANT_TOKEN.get());
            event.accept(ModItems.ORI_COMMANDER_TOKEN.get());
            event.accept(ModItems.TOMIN_TOKEN.get());
            event.accept(ModItems.ASGARD_SCIENTIST_TOKEN.get());
            event.accept(ModItems.ASGARD_ENGINEER_TOKEN.get());
            event.accept(ModItems.HEIMDALL_TOKEN.get());
            event.accept(ModItems.HERMIOD_TOKEN.get());
            event.accept(ModItems.FREYR_TOKEN.get());
            event.accept(ModItems.THOR_TOKEN.get());
            event.accept(ModItems.RADEK_ZELENKA_TOKEN.get());
            event.accept(ModItems.CARSON_BECKETT_TOKEN.get());
            event.accept(ModItems.JANET_FRAISER_TOKEN.get());
            event.accept(ModItems.JAY_FELGER_TOKEN.get());
            event.accept(ModItems.SYSTEM_LORD_TOKEN.get());
            event.accept(ModItems.RA_TOKEN.get());
            event.accept(ModItems.FIRST_PRIME_TOKEN.get());
            event.accept(ModItems.HORUS_GUARD_TOKEN.get());
            event.accept(ModItems.DOG_GUARD_TOKEN.get());
            event.accept(ModItems.SERPENT_GUARD_TOKEN.get());
            event.accept(ModItems.ELITE_SERPENT_GUARD_TOKEN.get());
            event.accept(ModItems.NECRO_JAFFA_TOKEN.get());
            event.accept(ModItems.KULL_WARRIOR_TOKEN.get());
            event.accept(ModItems.TOOD_TOKEN.get());
            event.accept(ModItems.WRAITH_QUEEN_TOKEN.get());
            event.accept(ModItems.PRIOR_TIER_2_TOKEN.get());
            event.accept(ModItems.PRIOR_TIER_3_TOKEN.get());
            event.accept(ModItems.PRIOR_TIER_4_TOKEN.get());
            event.accept(ModItems.DOCI_TOKEN.get());
            event.accept(ModItems.ADRIA_ORICI_TOKEN.get());
            event.accept(ModItems.ADRIA_ARMORED_TOKEN.get());
            event.accept(ModItems.ADRIA_ASCENDED_TOKEN.get());

            // Healing
            event.accept(ModItems.MEDICAL_KIT.get());
        }

    }
    /** Attach entity attributes for the mod's living entities. */
    private void registerAttributes(EntityAttributeCreationEvent event)
    {
        // Every living entity type needs its attributes here, or the game cannot create instances
        // of it. Each call builds a fresh attribute set from that class's builder. Types such as
        // the portal, blasts and bench seat appear only in the renderer list, not here.
        event.put(ModEntities.DARREL.get(), Darrel.createAttributes().build());
        event.put(ModEntities.REPLICATOR.get(), Replicator.createAttributes().build());
        event.put(ModEntities.REPLICATOR_CARTER.get(), ReplicatorCarter.createAttributes().build());
        event.put(ModEntities.SAMANTHA_CARTER.get(), SamanthaCarter.createAttributes().build());
        event.put(ModEntities.JACK_ONEILL.get(), JackONeill.createAttributes().build());
        event.put(ModEntities.DANIEL_JACKSON.get(), DanielJackson.createAttributes().build());
        event.put(ModEntities.TEALC.get(), Tealc.createAttributes().build());
        event.put(ModEntities.JOHN_SHEPPARD.get(), JohnSheppard.createAttributes().build());
        event.put(ModEntities.RODNEY_MCKAY.get(), RodneyMcKay.createAttributes().build());
        event.put(ModEntities.RONON_DEX.get(), RononDex.createAttributes().build());
        event.put(ModEntities.TEYLA_EMMAGAN.get(), TeylaEmmagan.createAttributes().build());
        event.put(ModEntities.GENERAL_HAMMOND.get(), GeneralHammond.createAttributes().build());
        event.put(ModEntities.LYA_OF_THE_NOX.get(), LyaOfTheNox.createAttributes().build());
        event.put(ModEntities.COLONEL_REYNOLDS.get(), ColonelReynolds.createAttributes().build());
        event.put(ModEntities.SG_MARINE.get(), SGMarine.createAttributes().build());
        event.put(ModEntities.GENII_SOLDIER.get(), GeniiSoldier.createAttributes().build());
        event.put(ModEntities.GAMEKEEPER.get(), GamekeeperEntity.createAttributes().build());
        event.put(ModEntities.VANIR_SOLDIER.get(), VanirSoldier.createAttributes().build());
        event.put(ModEntities.NAKAI_SOLDIER.get(), NakaiSoldier.createAttributes().build());
        event.put(ModEntities.NAKAI_ENGINEER.get(), NakaiEngineer.createAttributes().build());
        event.put(ModEntities.NAKAI_TECHNICIAN.get(), NakaiTechnician.createAttributes().build());
        event.put(ModEntities.ORI_SOLDIER.get(), OriSoldier.createAttributes().build());
        event.put(ModEntities.ORI_LIEUTENANT.get(), OriLieutenant.createAttributes().build());
        event.put(ModEntities.ORI_COMMANDER.get(), OriCommander.createAttributes().build());
        event.put(ModEntities.TOMIN.get(), Tomin.createAttributes().build());
        event.put(ModEntities.ASGARD_SCIENTIST.get(), AsgardScientist.createAttributes().build());
        event.put(ModEntities.ASGARD_ENGINEER.get(), AsgardEngineer.createAttributes().build());
        event.put(ModEntities.HEIMDALL.get(), Heimdall.createAttributes().build());
        event.put(ModEntities.HERMIOD.get(), Hermiod.createAttributes().build());
        event.put(ModEntities.FREYR.get(), Freyr.createAttributes().build());
        event.put(ModEntities.THOR.get(), Thor.createAttributes().build());
        event.put(ModEntities.RADEK_ZELENKA.get(), RadekZelenka.createAttributes().build());
        event.put(ModEntities.CARSON_BECKETT.get(), CarsonBeckett.createAttributes().build());
        event.put(ModEntities.JANET_FRAISER.get(), JanetFraiser.createAttributes().build());
        event.put(ModEntities.JAY_FELGER.get(), JayFelger.createAttributes().build());
        event.put(ModEntities.BYNARR.get(), Bynarr.createAttributes().build());
        event.put(ModEntities.ADRIA.get(), Adria.createAttributes().build());
        event.put(ModEntities.SYSTEM_LORD.get(), SystemLord.createAttributes().build());
        // The UNAS type takes its attributes from the HostileUnas class, matching the
        // HostileUnasRenderer used for it on the client.
        event.put(ModEntities.UNAS.get(), HostileUnas.createAttributes().build());
        event.put(ModEntities.SYSTEM_LORD_RA.get(), SystemLordRa.createAttributes().build());
        event.put(ModEntities.FIRST_PRIME.get(), FirstPrime.createAttributes().build());
        event.put(ModEntities.BIRD_GUARD.get(), BirdGuard.createAttributes().build());
        event.put(ModEntities.SERPENT_GUARD.get(), SerpentGuard.createAttributes().build());
        event.put(ModEntities.ELITE_SERPENT_GUARD.get(), EliteSerpentGuard.createAttributes().build());
        event.put(ModEntities.WRAITH.get(), Wraith.createAttributes().build());
        event.put(ModEntities.WRAITH_QUEEN.get(), WraithQueen.createAttributes().build());
        event.put(ModEntities.DOG_GUARD.get(), DogGuard.createAttributes().build());
        event.put(ModEntities.KULL_WARRIOR.get(), KullWarrior.createAttributes().build());
        event.put(ModEntities.NECRO_JAFFA.get(), NecroJaffa.createAttributes().build());
        event.put(ModEntities.ORI_PRIOR.get(), OriPrior.createAttributes().build());
        event.put(ModEntities.ORI_DOCI.get(), OriDoci.createAttributes().build());
    }

    // Client-only mod bus listeners, subscribed only on the client dist.
    @EventBusSubscriber(modid = MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ClientOnly
    {
        /**
         * Holds only static listeners and is never instantiated.
         */
        private ClientOnly() {}

        /**
         * The supplier is stored by the event and called later, when the client builds its model
         * layers; this is the only layer definition registered in this class.
         */
        @SubscribeEvent
        public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event)
        {
            // Ensure the Hostile Unas body layer is registered for the client.
            event.registerLayerDefinition(HostileUnasModel.LAYER, HostileUnasModel::createBodyLayer);
        }

        /**
         * Screen bindings are kept in ClientModEvents; this listener only forwards the event to
         * it.
         */
        @SubscribeEvent
        public static void registerMenuScreens(RegisterMenuScreensEvent event)
        {
            ClientModEvents.registerMenuScreens(event);
        }

        /**
         * Each item gets its own client extension instance, attached to that single item.
         */
        @SubscribeEvent
        public static void registerClientExtensions(RegisterClientExtensionsEvent event)
        {
            event.registerItem(new ZatClientItemExtensions(), ModItems.ZAT.get());
            event.registerItem(new P90ClientItemExtensions(), ModItems.P90.get());
        }

        /**
         * Every entity type that the client can see needs a renderer provider here, or the client
         * has nothing to draw it with. The providers themselves are only called later, when the
         * client builds its entity renderers.
         */
        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event)
        {
            // EntityRenderers.register writes to a shared static map, so the registrations are
            // queued to run on the main thread after the parallel setup phase, not on a setup
            // worker thread.
            event.enqueueWork(() ->
            {
                EntityRenderers.register(ModEntities.DARREL.get(), DarrelRenderer::new);
                EntityRenderers.register(ModEntities.REPLICATOR.get(), ReplicatorRenderer::new);
                EntityRenderers.register(ModEntities.REPLICATOR_CARTER.get(), ReplicatorCarterRenderer::new);
                EntityRenderers.register(ModEntities.SAMANTHA_CARTER.get(), SamanthaCarterRenderer::new);
                EntityRenderers.register(ModEntities.JACK_ONEILL.get(), JackONeillRenderer::new);
                EntityRenderers.register(ModEntities.DANIEL_JACKSON.get(), DanielJacksonRenderer::new);
                EntityRenderers.register(ModEntities.TEALC.get(), TealcRenderer::new);
                EntityRenderers.register(ModEntities.JOHN_SHEPPARD.get(), JohnSheppardRenderer::new);
                EntityRenderers.register(ModEntities.RODNEY_MCKAY.get(), RodneyMcKayRenderer::new);
                EntityRenderers.register(ModEntities.RONON_DEX.get(), RononDexRenderer::new);
                EntityRenderers.register(ModEntities.TEYLA_EMMAGAN.get(), TeylaEmmaganRenderer::new);
                EntityRenderers.register(ModEntities.GENERAL_HAMMOND.get(), GeneralHammondRenderer::new);
                EntityRenderers.register(ModEntities.LYA_OF_THE_NOX.get(), LyaOfTheNoxRenderer::new);
                EntityRenderers.register(ModEntities.COLONEL_REYNOLDS.get(), ColonelReynoldsRenderer::new);
                EntityRenderers.register(ModEntities.SG_MARINE.get(), SGMarineRenderer::new);
                EntityRenderers.register(ModEntities.GENII_SOLDIER.get(), GeniiSoldierRenderer::new);
                EntityRenderers.register(ModEntities.GAMEKEEPER.get(), GamekeeperRenderer::new);
                EntityRenderers.register(ModEntities.SIMULATION_PORTAL.get(), SimulationPortalRenderer::new);
                EntityRenderers.register(ModEntities.VANIR_SOLDIER.get(), VanirSoldierRenderer::new);
                // One renderer class serves all three Nakai types; each type still gets its own
                // renderer instance built from this provider.
                EntityRenderers.register(ModEntities.NAKAI_SOLDIER.get(), NakaiCompanionRenderer::new);
                EntityRenderers.register(ModEntities.NAKAI_ENGINEER.get(), NakaiCompanionRenderer::new);
                EntityRenderers.register(ModEntities.NAKAI_TECHNICIAN.get(), NakaiCompanionRenderer::new);
                EntityRenderers.register(ModEntities.ORI_SOLDIER.get(), OriSoldierRenderer::new);
                EntityRenderers.register(ModEntities.ORI_LIEUTENANT.get(), OriLieutenantRenderer::new);
                EntityRenderers.register(ModEntities.ORI_COMMANDER.get(), OriCommanderRenderer::new);
                EntityRenderers.register(ModEntities.TOMIN.get(), TominRenderer::new);
                // AsgardCompanionRenderer is shared by six types: the scientist, the engineer,
                // Heimdall, Hermiod, Freyr and Thor.
                EntityRenderers.register(ModEntities.ASGARD_SCIENTIST.get(), AsgardCompanionRenderer::new);
                EntityRenderers.register(ModEntities.ASGARD_ENGINEER.get(), AsgardCompanionRenderer::new);
                EntityRenderers.register(ModEntities.HEIMDALL.get(), AsgardCompanionRenderer::new);
                EntityRenderers.register(ModEntities.HERMIOD.get(), AsgardCompanionRenderer::new);
                EntityRenderers.register(ModEntities.FREYR.get(), AsgardCompanionRenderer::new);
                EntityRenderers.register(ModEntities.THOR.get(), AsgardCompanionRenderer::new);
                EntityRenderers.register(ModEntities.RADEK_ZELENKA.get(), RadekZelenkaRenderer::new);
                EntityRenderers.register(ModEntities.CARSON_BECKETT.get(), CarsonBeckettRenderer::new);
                EntityRenderers.register(ModEntities.JANET_FRAISER.get(), JanetFraiserRenderer::new);
                EntityRenderers.register(ModEntities.JAY_FELGER.get(), JayFelgerRenderer::new);
                EntityRenderers.register(ModEntities.BYNARR.get(), BynarrRenderer::new);
                EntityRenderers.register(ModEntities.ADRIA.get(), AdriaRenderer::new);
                EntityRenderers.register(ModEntities.SYSTEM_LORD.get(), SystemLordRenderer::new);
                EntityRenderers.register(ModEntities.UNAS.get(), HostileUnasRenderer::new);
                EntityRenderers.register(ModEntities.SYSTEM_LORD_RA.get(), SystemLordRaRenderer::new);
                EntityRenderers.register(ModEntities.FIRST_PRIME.get(), FirstPrimeRenderer::new);
                EntityRenderers.register(ModEntities.BIRD_GUARD.get(), BirdGuardRenderer::new);
                EntityRenderers.register(ModEntities.SERPENT_GUARD.get(), SerpentGuardRenderer::new);
                EntityRenderers.register(ModEntities.ELITE_SERPENT_GUARD.get(), EliteSerpentGuardRenderer::new);
                EntityRenderers.register(ModEntities.DOG_GUARD.get(), DogGuardRenderer::new);
                EntityRenderers.register(ModEntities.WRAITH.get(), WraithRenderer::new);
                EntityRenderers.register(ModEntities.WRAITH_QUEEN.get(), WraithQueenRenderer::new);
                EntityRenderers.register(ModEntities.WRAITH_BLAST.get(), WraithBlastRenderer::new);
                // NoopRenderer draws nothing, so zat blasts and bench seats exist in the world but
                // are invisible on the client.
                EntityRenderers.register(ModEntities.ZAT_BLAST.get(), NoopRenderer::new);
                EntityRenderers.register(ModEntities.GOAULD_BENCH_SEAT.get(), NoopRenderer::new);
                EntityRenderers.register(ModEntities.KULL_WARRIOR.get(), KullWarriorRenderer::new);
                EntityRenderers.register(ModEntities.NECRO_JAFFA.get(), NecroJaffaRenderer::new);
                EntityRenderers.register(ModEntities.ORI_PRIOR.get(), OriPriorRenderer::new);
                EntityRenderers.register(ModEntities.ORI_DOCI.get(), OriDociRenderer::new);
                // A lambda is needed because the extra arguments cannot be passed through a
                // constructor reference. ThrownItemRenderer draws the entity as its item sprite
                // facing the camera, at scale 1.0 and at full brightness whatever the light level;
                // it requires the entity class to implement ItemSupplier.
                EntityRenderers.register(ModEntities.PRIOR_FIRE_BLAST.get(),
                        context -> new ThrownItemRenderer<>(context, 1.0F, true));
            });
            // Logged as soon as the task is queued, so the message can appear before the queued
            // renderer registrations have actually run.
            LOGGER.info("Renderers registered for all SGJourney Mobs including the Ori Prior.");
        }
    }
}
