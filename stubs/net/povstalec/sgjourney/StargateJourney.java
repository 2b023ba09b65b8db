// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.povstalec.sgjourney.api.stargate.DHDControlledStargate;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.init.BlockEntityInit;
import net.povstalec.sgjourney.common.init.BlockInit;
import net.povstalec.sgjourney.common.init.DataComponentInit;
import net.povstalec.sgjourney.common.init.EntityInit;
import net.povstalec.sgjourney.common.init.FluidInit;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.init.SoundInit;
import net.povstalec.sgjourney.common.init.StargateInit;
import net.povstalec.sgjourney.common.init.StatisticsInit;
import net.povstalec.sgjourney.common.items.ZeroPointModule;
import net.povstalec.sgjourney.common.packets.ServerboundDHDUpdatePacket;
import net.povstalec.sgjourney.common.recipe.LiquidizingRecipe;

// Entry point of the replacement: attaches its registries to the mod bus and its server logic to the game bus.
public class StargateJourney {
    public static final String MODID = "sgjourney";

    public StargateJourney(IEventBus modEventBus) {
        register(modEventBus);
    }

    public static void register(IEventBus modEventBus) {
        StargateInit.register(modEventBus);
        BlockInit.register(modEventBus);
        BlockEntityInit.register(modEventBus);
        ItemInit.register(modEventBus);
        EntityInit.register(modEventBus);
        FluidInit.register(modEventBus);
        SoundInit.register(modEventBus);
        StatisticsInit.register(modEventBus);
        DataComponentInit.register(modEventBus);
        modEventBus.addListener(RegisterEvent.class, event -> event.register(Registries.RECIPE_SERIALIZER, helper -> helper.register(
                ResourceLocation.fromNamespaceAndPath(MODID, "naquadah_liquidizing"), LiquidizingRecipe.NaquadahLiquidizer.SERIALIZER)));
        modEventBus.addListener(RegisterCapabilitiesEvent.class, event ->
                event.registerItem(Capabilities.EnergyStorage.ITEM, (stack, context) -> ZeroPointModule.energyStorage(stack), ItemInit.ZPM.get()));
        // A gate offers its network record to the DHDs that look for a gate beside them.
        modEventBus.addListener(RegisterCapabilitiesEvent.class, event -> event.registerBlockEntity(
                DHDControlledStargate.DHD_CONTROLLED_STARGATE_CAPABILITY_BLOCK, BlockEntityInit.MILKY_WAY_STARGATE.get(), (gate, side) -> gate.getStargate()));
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, event ->
                event.registrar(MODID).playToServer(ServerboundDHDUpdatePacket.TYPE, ServerboundDHDUpdatePacket.STREAM_CODEC, ServerboundDHDUpdatePacket::handle));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> event.getDispatcher().register(
                Commands.literal(MODID).requires(source -> source.hasPermission(2))
                        .then(Commands.literal("stargateNetwork")
                                .then(Commands.literal("forceStellarUpdate").executes(context -> {
                                    StargateNetwork.get(context.getSource().getServer()).stellarUpdate();
                                    context.getSource().sendSuccess(() -> Component.literal("Stellar update finished"), true);
                                    return 1;
                                })))));
    }

    private static void tick(MinecraftServer server) {
        StargateNetwork.get(server).tick(server);
        TransporterNetwork.get(server).tick(server);
    }
}
