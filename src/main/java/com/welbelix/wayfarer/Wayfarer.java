/*
 * Registers the mod's gate, DHD and generator content and connects it to the game. Each static
 * field queues a block, item, block-entity type, sound or menu on a deferred register, and nothing
 * is created until those registers are attached to the mod bus. The `register` method attaches the
 * registers, then adds listeners for common setup, capabilities, networking, chunk loading and the
 * creative tab. The capability listener lets the gate and frame blocks answer for the gate block
 * entity that `JourneyInterfaces.at` resolves, so callers reach the same gate from any of its
 * positions.
 */
package com.welbelix.wayfarer;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.povstalec.sgjourney.api.stargate.DHDControlledStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;

/**
 * Static holder with no instances; all state lives in the registers and holders declared below.
 */
public final class Wayfarer {
    /**
     * Namespace for blocks, items, block entities, menus and tooltip keys. The sound register
     * below uses "wayfarer" instead, so sound ids live in a different namespace from everything
     * else.
     */
    public static final String MODID = "sgjourney_mobs";

    /**
     * Static fields initialize in textual order, so these registers must stay above every field
     * that calls register on them; moving one below would leave it null when those initializers
     * run.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /**
     * These four crystal items are plain items with default properties, and the creative-tab
     * listener in register does not add them.
     */
    public static final DeferredItem<Item> AESIR_VARIANT_CRYSTAL = ITEMS.registerSimpleItem("aesir_variant_crystal");
    public static final DeferredItem<Item> MILKY_WAY_VARIANT_CRYSTAL = ITEMS.registerSimpleItem("milky_way_variant_crystal");
    public static final DeferredItem<Item> PEGASUS_VARIANT_CRYSTAL = ITEMS.registerSimpleItem("pegasus_variant_crystal");
    public static final DeferredItem<Item> UNIVERSE_VARIANT_CRYSTAL = ITEMS.registerSimpleItem("universe_variant_crystal");

    /**
     * One register for all three block-entity types; each type is built lazily from blocks fetched
     * with get().
     */
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    /**
     * Sound ids resolve as "wayfarer:<name>", and each event below builds its ResourceLocation in
     * that same namespace so the holder id and the event location match.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "wayfarer");

    /**
     * A fixed-range event is heard up to 96 blocks away regardless of the volume it is played at;
     * the four holders after this one use the same range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KAWOOSH = SOUNDS.register(
            "gate_kawoosh", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("wayfarer", "gate_kawoosh"), 96.0f));
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_ROLL = SOUNDS.register(
            "gate_ring_roll_start", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("wayfarer", "gate_ring_roll_start"), 96.0f));
    public static final DeferredHolder<SoundEvent, SoundEvent> CHEVRON_OPEN = SOUNDS.register(
            "gate_chevron_open", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("wayfarer", "gate_chevron_open"), 96.0f));
    public static final DeferredHolder<SoundEvent, SoundEvent> CHEVRON_SHUT = SOUNDS.register(
            "gate_chevron_shut", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("wayfarer", "gate_chevron_shut"), 96.0f));
    public static final DeferredHolder<SoundEvent, SoundEvent> DIAL_FAIL = SOUNDS.register(
            "gate_dial_fail", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("wayfarer", "gate_dial_fail"), 96.0f));

    /**
     * Hardness 5 and blast resistance 1200. noOcclusion and dynamicShape stop it culling
     * neighbours and let the shape change with state, and PushReaction.BLOCK keeps pistons from
     * moving it.
     */
    public static final DeferredBlock<GateBlock> GATE = BLOCKS.register("wayfarer_gate",
            () -> new GateBlock(BlockBehaviour.Properties.of()
                    .strength(5.0f, 1200.0f)
                    .noOcclusion()
                    .dynamicShape()
                    .pushReaction(PushReaction.BLOCK)));
    // Air-like transit block: no collision, replaceable, unbreakable, no drops.
    public static final DeferredBlock<GateTrainPortalBlock> TRAIN_PORTAL = BLOCKS.register(
            "gate_train_portal",
            () -> new GateTrainPortalBlock(BlockBehaviour.Properties.of()
                    .air()
                    .noCollission()
                    .noOcclusion()
                    .replaceable()
                    .noLootTable()
                    .strength(-1.0f, 3_600_000.0f)
                    .pushReaction(PushReaction.BLOCK)));

    // Unbreakable iris piece with no drops.
    public static final DeferredBlock<GateIrisBlock> IRIS_PART = BLOCKS.register(
            "gate_iris_part",
            () -> new GateIrisBlock(BlockBehaviour.Properties.of()
                    .strength(-1.0f, 3_600_000.0f)
                    .noOcclusion()
                    .dynamicShape()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)));

    // Frame piece of the multi-block gate.
    public static final DeferredBlock<GatePartBlock> PART = BLOCKS.register(
            "gate_frame_part",
            () -> new GatePartBlock(BlockBehaviour.Properties.of()
                    .strength(5.0f, 1200.0f)
                    .noOcclusion()
                    .dynamicShape()
                    .pushReaction(PushReaction.BLOCK)
                    // Frame parts drop nothing themselves.
                    .noLootTable()));

    /**
     * The supplier calls GATE.get() only when items register, which happens after blocks, so the
     * block already exists; stacksTo(1) caps a stack at one gate.
     */
    public static final DeferredItem<BlockItem> GATE_ITEM = ITEMS.register("wayfarer_gate",
            () -> new BlockItem(GATE.get(), new Item.Properties().stacksTo(1)));

    /**
     * Same properties as GATE; it is a separate block that shares the GATE_ENTITY type.
     */
    public static final DeferredBlock<GateBlock> MILKY_WAY_GATE = BLOCKS.register("milky_way_gate",
            () -> new GateBlock(BlockBehaviour.Properties.of()
                    .strength(5.0f, 1200.0f)
                    .noOcclusion()
                    .dynamicShape()
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Single-stack item for the Milky Way gate, built the same way as GATE_ITEM.
     */
    public static final DeferredItem<BlockItem> MILKY_WAY_GATE_ITEM = ITEMS.register("milky_way_gate",
            () -> new BlockItem(MILKY_WAY_GATE.get(), new Item.Properties().stacksTo(1)));

    public static final DeferredBlock<GateBlock> PEGASUS_GATE = BLOCKS.register("pegasus_gate",
            () -> new GateBlock(BlockBehaviour.Properties.of()
                    .strength(5.0f, 1200.0f)
                    .noOcclusion()
                    .dynamicShape()
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Single-stack item for the Pegasus gate.
     */
    public static final DeferredItem<BlockItem> PEGASUS_GATE_ITEM = ITEMS.register("pegasus_gate",
            () -> new BlockItem(PEGASUS_GATE.get(), new Item.Properties().stacksTo(1)));

    public static final DeferredBlock<GateBlock> UNIVERSE_GATE = BLOCKS.register("universe_gate",
            () -> new GateBlock(BlockBehaviour.Properties.of()
                    .strength(5.0f, 1200.0f)
                    .noOcclusion()
                    .dynamicShape()
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Single-stack item for the Universe gate.
     */
    public static final DeferredItem<BlockItem> UNIVERSE_GATE_ITEM = ITEMS.register("universe_gate",
            () -> new BlockItem(UNIVERSE_GATE.get(), new Item.Properties().stacksTo(1)));

    /**
     * One block-entity type is valid on all four gate blocks. PART is not listed, so frame parts
     * carry no entity of their own and are resolved through JourneyInterfaces.at. build(null)
     * passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GateBlockEntity>> GATE_ENTITY =
            ENTITIES.register("wayfarer_gate",
                    () -> BlockEntityType.Builder.of(
                            GateBlockEntity::new,
                            GATE.get(), MILKY_WAY_GATE.get(), PEGASUS_GATE.get(), UNIVERSE_GATE.get()
                    ).build(null));

    /**
     * Declared above the menu holders that use it, for the same initialization-order reason as the
     * block and item registers.
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MODID);

    /**
     * The DHD blocks use hardness 3 and resistance 1200 and have no dynamicShape, unlike the
     * gates.
     */
    public static final DeferredBlock<DhdBlock> ASGARD_DHD =
            BLOCKS.register("asgard_dhd", () -> new DhdBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, 1200.0f)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredBlock<DhdBlock> MILKY_WAY_DHD =
            BLOCKS.register("milky_way_dhd", () -> new DhdBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, 1200.0f)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredBlock<DhdBlock> PEGASUS_DHD =
            BLOCKS.register("pegasus_dhd", () -> new DhdBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, 1200.0f)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredBlock<DhdBlock> PUDDLE_JUMPER_DHD =
            BLOCKS.register("puddle_jumper_dhd", () -> new DhdBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, 1200.0f)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));

    // Puddle jumper DHD item with extra range and control tooltip lines.
    public static final DeferredItem<BlockItem> PUDDLE_JUMPER_DHD_ITEM =
            ITEMS.register("puddle_jumper_dhd",
                    () -> new BlockItem(PUDDLE_JUMPER_DHD.get(), new Item.Properties()) {
                        // Calls super first so any standard lines stay on top, then adds two
                        // translated lines, for example
                        // "tooltip.sgjourney_mobs.puddle_jumper_dhd.range" followed by the
                        // ".control" key.
                        @Override
                        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                                    List<Component> tooltip, TooltipFlag flagIn) {
                            super.appendHoverText(stack, ctx, tooltip, flagIn);
                            tooltip.add(Component.translatable(
                                    "tooltip." + Wayfarer.MODID + ".puddle_jumper_dhd.range"));
                            tooltip.add(Component.translatable(
                                    "tooltip." + Wayfarer.MODID + ".puddle_jumper_dhd.control"));
                        }
                    });

    /**
     * Default stack size, unlike the single-stack gate items.
     */
    public static final DeferredItem<BlockItem> PEGASUS_DHD_ITEM =
            ITEMS.register("pegasus_dhd",
                    () -> new BlockItem(PEGASUS_DHD.get(), new Item.Properties()));

    public static final DeferredItem<BlockItem> ASGARD_DHD_ITEM =
            ITEMS.register("asgard_dhd",
                    () -> new BlockItem(ASGARD_DHD.get(), new Item.Properties()));

    public static final DeferredItem<BlockItem> MILKY_WAY_DHD_ITEM =
            ITEMS.register("milky_way_dhd",
                    () -> new BlockItem(MILKY_WAY_DHD.get(), new Item.Properties()));

    // Shared block-entity type for all standalone DHD blocks.
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DhdBlockEntity>> DHD_ENTITY =
            ENTITIES.register("standalone_dhd",
                    () -> BlockEntityType.Builder.of(
                            DhdBlockEntity::new,
                            ASGARD_DHD.get(),
                            MILKY_WAY_DHD.get(),
                            PEGASUS_DHD.get(),
                            PUDDLE_JUMPER_DHD.get()
                    ).build(null));

    /**
     * IMenuTypeExtension.create takes a factory that also receives a buffer, so the client can
     * rebuild the menu from extra data the server writes when it opens it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DhdCrystalMenu>> DHD_CRYSTAL_MENU =
            MENUS.register("dhd_components",
                    () -> IMenuTypeExtension.create(DhdCrystalMenu::new));

    /**
     * Menu for the standalone DHD, created through the same buffer-aware factory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DhdMenu>> DHD_MENU =
            MENUS.register("standalone_dhd",
                    () -> IMenuTypeExtension.create(DhdMenu::new));

    /**
     * strength(3.5f) sets both hardness and resistance to 3.5. The light function reads LIT on
     * every state, so the block's states must define that property; a lit generator gives light
     * level 3 and an unlit one gives 0.
     */
    public static final DeferredBlock<BasicGeneratorBlock> GENERATOR =
            BLOCKS.register("basic_generator", () -> new BasicGeneratorBlock(
                    BlockBehaviour.Properties.of()
                            .strength(3.5f)
                            .requiresCorrectToolForDrops()
                            .noOcclusion()
                            .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 3 : 0)));

    /**
     * Item form of the generator, with default properties.
     */
    public static final DeferredItem<BlockItem> GENERATOR_ITEM = ITEMS.register("basic_generator",
            () -> new BlockItem(GENERATOR.get(), new Item.Properties()));

    /**
     * Block-entity type bound only to the generator block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BasicGeneratorBlockEntity>> GENERATOR_ENTITY =
            ENTITIES.register("basic_generator",
                    () -> BlockEntityType.Builder.of(
                            BasicGeneratorBlockEntity::new,
                            GENERATOR.get()
                    ).build(null));

    /**
     * Buffer-aware menu type for the generator, created like the DHD menus.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BasicGeneratorMenu>> GENERATOR_MENU =
            MENUS.register("basic_generator",
                    () -> IMenuTypeExtension.create(BasicGeneratorMenu::new));

    // Capability bridges between the gate, DHD and generator blocks and
    // SGJourney's Stargate API, energy storage and item handlers. Every
    // gate-position block (the four gate blocks and the frame parts)
    // resolves its gate through JourneyInterfaces.at.
    private static void generatorCapabilities(RegisterCapabilitiesEvent e) {
        // Registered per block rather than per block entity, because frame parts have no gate
        // entity; the provider ignores its blockEntity argument and resolves the gate from the
        // position.
        e.registerBlock(
                Stargate.STARGATE_CAPABILITY_BLOCK,
                (level, pos, state, blockEntity, side) -> {
                    GateBlockEntity gate = JourneyInterfaces.at(level, pos);
                    // Returning null means the position exposes no capability, for example a frame
                    // part that no longer resolves to a gate.
                    return gate == null ? null : gate.journeyCapability();
                },
                GATE.get(), MILKY_WAY_GATE.get(), PEGASUS_GATE.get(), UNIVERSE_GATE.get(), PART.get());
        // Only the gate block entity itself offers the DHD-controlled capability, and it does so
        // on every side; frame parts do not offer it.
        e.registerBlockEntity(
                DHDControlledStargate.DHD_CONTROLLED_STARGATE_CAPABILITY_BLOCK,
                GATE_ENTITY.get(),
                (blockEntity, side) -> blockEntity.journeyCapability());

        // FE power: every gate-position block answers with the gate's power() storage.
        e.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, blockEntity, side) -> {
                    GateBlockEntity gate = JourneyInterfaces.at(level, pos);
                    // Same position-based lookup as the Stargate capability, so energy inserted at
                    // any frame part reaches the one storage of the gate.
                    return gate == null ? null : gate.power();
                },
                GATE.get(), MILKY_WAY_GATE.get(), PEGASUS_GATE.get(), UNIVERSE_GATE.get(), PART.get());

        // Standalone DHD: energy on every side except UP.
        e.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                DHD_ENTITY.get(),
                (blockEntity, side) -> (side == Direction.UP) ? null : blockEntity.power);

        // Basic Generator: the block entity is its own energy storage;
        // items go through its per-side handler.
        e.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                GENERATOR_ENTITY.get(),
                (blockEntity, side) -> blockEntity);
        // The handler comes from items(side), so each face can expose a different view of the
        // generator's slots.
        e.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                GENERATOR_ENTITY.get(),
                (blockEntity, side) -> blockEntity.items(side));
    }

    /**
     * Prevents instantiation of the static holder.
     */
    private Wayfarer() {
    }

    /**
     * Must be called once with the mod event bus, before registration events fire, or the deferred
     * entries are never created.
     */
    public static void register(IEventBus modBus) {
        // Audio entries are added before the sound register is attached to the bus.
        GateAudio.register(SOUNDS);

        // Each register subscribes to registry events here; the game, not this call order, decides
        // which registry is filled first.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        MENUS.register(modBus);
        // Compat setup runs during common setup.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(GateVehicleCompat::initialize));
        // The event type comes from the method's parameter, so this listens for
        // RegisterCapabilitiesEvent on the mod bus.
        modBus.addListener(Wayfarer::generatorCapabilities);
        // The event type for each of these two listeners comes from the referenced method's
        // parameter.
        modBus.addListener(GroupTransitPayload::register);
        modBus.addListener(GateChunkLoading::register);
        // Adds entries only to the functional-blocks tab, in the order they are accepted. The
        // crystals, train portal, iris and frame part are never added.
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
                event.accept(GENERATOR_ITEM.get());
                event.accept(GATE_ITEM.get());
                event.accept(MILKY_WAY_GATE_ITEM.get());
                event.accept(UNIVERSE_GATE_ITEM.get());
                event.accept(PEGASUS_GATE_ITEM.get());
                event.accept(ASGARD_DHD_ITEM.get());
                event.accept(MILKY_WAY_DHD_ITEM.get());
                event.accept(PEGASUS_DHD_ITEM.get());
                event.accept(PUDDLE_JUMPER_DHD_ITEM.get());
            }
        });
    }
}
