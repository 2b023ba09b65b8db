// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ContraptionRelocationPacket;
import com.simibubi.create.content.kinetics.crusher.CrushingRecipe;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.graph.TrackGraphRequestPacket;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Create's start: the rail and its block entity, the contraption and carriage entities, the crushing recipes, the packets,
 * and the railway ticking on the server.
 */
public final class Create {
    public static final String ID = "create";
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, ID);
    private static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, ID);
    private static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, ID);

    public static final DeferredBlock<TrackBlock> TRACK = BLOCKS.register("track", () -> new TrackBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TrackBlockEntity>> TRACK_ENTITY = BLOCK_ENTITIES.register("track",
            () -> BlockEntityType.Builder.of(TrackBlockEntity::new, TRACK.get()).build(null));
    public static final DeferredHolder<EntityType<?>, EntityType<CarriageContraptionEntity>> CARRIAGE = ENTITIES.register("carriage_contraption",
            () -> EntityType.Builder.<CarriageContraptionEntity>of(CarriageContraptionEntity::new, MobCategory.MISC).sized(1, 1).build("carriage_contraption"));
    /**
     * Create declares AbstractContraptionEntity abstract and registers its subclasses; this stub
     * registers the base class itself as the contraption entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbstractContraptionEntity>> CONTRAPTION = ENTITIES.register("contraption",
            () -> EntityType.Builder.<AbstractContraptionEntity>of(AbstractContraptionEntity::new, MobCategory.MISC).sized(1, 1).build("contraption"));
    public static final DeferredHolder<RecipeType<?>, RecipeType<CrushingRecipe>> CRUSHING = RECIPE_TYPES.register("crushing",
            () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath(ID, "crushing")));
    public static final DeferredHolder<RecipeSerializer<?>, CrushingRecipe.Serializer> CRUSHING_SERIALIZER = RECIPE_SERIALIZERS.register("crushing",
            CrushingRecipe.Serializer::new);

    private Create() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        RECIPE_TYPES.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> {
            var registrar = event.registrar(ID);
            registrar.playToClient(ContraptionRelocationPacket.TYPE, ContraptionRelocationPacket.STREAM_CODEC, (packet, context) -> packet.handle(context.player()));
            // Client and server share one process here, so a client's graph request needs no answer.
            registrar.playToServer(TrackGraphRequestPacket.TYPE, TrackGraphRequestPacket.STREAM_CODEC, (packet, context) -> {});
        });
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, event -> RAILWAYS.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> RAILWAYS.clear());
    }
}
