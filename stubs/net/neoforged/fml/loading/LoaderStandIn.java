// Stand-in for NeoForge's mod loader (not the real code): does the loader's part for this mod and no more.
package net.neoforged.fml.loading;

import appeng.AppEngStandIn;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;
import dev.shadowsoffire.apothic_enchanting.ApothicEnchantingStandIn;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import mekanism.MekanismStandIn;
import net.minecraft.client.Minecraft;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.CapabilityHooks;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.povstalec.sgjourney.StargateJourney;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import sgjatlantis_dhd.AtlantisDhdStandIn;

/**
 * Starts the mod as NeoForge would: builds the mod bus, loads Stargate Journey's replacement, constructs the
 * {@code @Mod} class, registers the {@code @EventBusSubscriber} classes found by scanning the mod's classes,
 * fires the mod-bus events in the loader's order and, as a dedicated server, loads the data, creates the
 * levels, runs the server lifecycle and reads console commands from standard input until {@code stop}.
 * With {@code --client} it runs the client registration pass once and prints what registered.
 */
public final class LoaderStandIn {
    public static final String MOD_ID = "sgjourney_mobs";
    private static final String MOD_PACKAGE = "com/welbelix/";
    /** Registries whose entries others need while being built go first, as in the game. */
    private static final List<ResourceKey<? extends Registry<?>>> FIRST = List.of(Registries.SOUND_EVENT, Registries.FLUID,
            Registries.BLOCK, Registries.DATA_COMPONENT_TYPE, Registries.ENTITY_TYPE, Registries.ITEM);

    private static IEventBus modBus;
    private static Path resources;

    private LoaderStandIn() {
    }

    public static void main(String[] args) throws Exception {
        boolean client = List.of(args).contains("--client");
        // The game folder, whose config/ the mods write to (FTB Quests' chapters go to config/ftbquests).
        FMLPaths.setGameDir(Files.createTempDirectory("sgjourney_mobs-game"));
        System.out.println("Game folder: " + FMLPaths.GAMEDIR.get());
        boot(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        if (client) {
            System.out.println("Client registration done.");
            return;
        }
        // The world goes to a new temporary folder on each run, so nothing is kept from one run to
        // the next, unlike a real server's world folder.
        MinecraftServer server = startServer(Files.createTempDirectory("sgjourney_mobs-world"));
        System.out.println("Server started. Type commands (without /); 'stop' ends.");
        runConsole(server, System.in);
    }

    /** Loads the mods and fires the mod-bus events for the given side. Returns the mod bus. */
    public static IEventBus boot(Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        resources = modRoot();
        // The mods whose stand-ins are part of this build; CC:Tweaked's, Structurize's and Curios' need no start of their own, FTB Quests is only its entry.
        for (String id : List.of("minecraft", "neoforge", StargateJourney.MODID, "computercraft", "minecolonies", "structurize", "ae2", "curios", "mekanism", "apothic_enchanting", "ftbquests", "sgjatlantis_dhd", "sable", "simulated", Create.ID)) ModList.get().addMod(id, null);
        ModList.get().addMod(MOD_ID, resources);
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        bootstrap();
        StargateJourney.register(modBus);
        AppEngStandIn.register(modBus);
        MekanismStandIn.register(modBus);
        ApothicEnchantingStandIn.register(modBus);
        AtlantisDhdStandIn.register(modBus);
        Create.register(modBus);
        List<Class<?>> mods = new ArrayList<>();
        Map<Class<?>, EventBusSubscriber.Bus> subscribers = new LinkedHashMap<>();
        scan(dist, mods, subscribers);
        // Only a public constructor taking just the mod bus is looked up, so a @Mod class without
        // one fails with NoSuchMethodException; NeoForge's loader also accepts constructors that
        // take the mod container or the dist, or no arguments.
        for (Class<?> mod : mods) mod.getConstructor(IEventBus.class).newInstance(modBus);
        subscribers.forEach((type, bus) -> (bus == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type));

        modBus.post(new NewRegistryEvent());
        registries().forEach(registry -> modBus.post(new RegisterEvent(registry.key(), registry)));
        ModifyDefaultComponentsEvent defaults = modBus.post(new ModifyDefaultComponentsEvent());
        for (var change : defaults.getModifications()) {
            DataComponentPatch.Builder patch = DataComponentPatch.builder();
            change.getValue().accept(patch);
            patch.build().entrySet().forEach(entry -> change.getKey().asItem().components().compute(entry.getKey(), (type, old) -> entry.getValue().orElse(null)));
        }
        modBus.post(new BlockEntityTypeAddBlocksEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        CapabilityHooks.registerVanillaProviders(capabilities);
        modBus.post(capabilities);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterTicketControllersEvent(new HashMap<>()));
        modBus.post(new FMLCommonSetupEvent());
        int entries = 0;
        for (ResourceKey<CreativeModeTab> tab : creativeTabs()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            modBus.post(event);
            entries += event.getEntries().size();
        }
        System.out.println("Registered " + BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).count()
                + " blocks, " + BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).count()
                + " items, " + BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).count()
                + " entity types, " + entries + " creative tab entries.");
        if (dist == Dist.CLIENT) clientSetup();
        return modBus;
    }

    /**
     * The game's bootstrap: its content registers itself when the holding classes load. Also the entries
     * of the game's own data that the mod reads (the looting enchantment), MineColonies' registry and Simulated's.
     */
    private static void bootstrap() throws ClassNotFoundException {
        for (String type : List.of("world.level.block.Blocks", "world.item.Items", "world.entity.EntityType",
                "world.level.block.entity.BlockEntityType", "world.inventory.MenuType", "sounds.SoundEvents",
                "core.particles.ParticleTypes", "core.component.DataComponents", "world.level.material.Fluids",
                "world.entity.ai.attributes.Attributes", "world.effect.MobEffects", "world.item.crafting.RecipeType",
                "world.item.crafting.RecipeSerializer")) {
            Class.forName("net.minecraft." + type, true, LoaderStandIn.class.getClassLoader());
        }
        // NeoForge's own registries (attachment types) exist before the mods register into them.
        Class.forName("net.neoforged.neoforge.registries.NeoForgeRegistries", true, LoaderStandIn.class.getClassLoader());
        // Enchantments here form a registry built in code that holds only looting, whereas in the
        // game they are data-driven entries loaded from data packs with the other dynamic
        // registries.
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        Registry.register(BuiltInRegistries.REGISTRY, Registries.ENCHANTMENT.location(), enchantments);
        enchantments.register(Enchantments.LOOTING, new Enchantment(Component.translatable("enchantment.minecraft.looting"), 3));
        // MineColonies' own registry, which its start creates for the mods that add buildings.
        Registry.register(BuiltInRegistries.REGISTRY, CommonMinecoloniesAPIImpl.BUILDINGS.location(), new MappedRegistry<>(CommonMinecoloniesAPIImpl.BUILDINGS));
        // Simulated's registry of navigation-table targets, which its start creates for the mods that add targets.
        ResourceKey<Registry<Object>> targets = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("simulated", "navigation_target"));
        Registry.register(BuiltInRegistries.REGISTRY, targets.location(), new MappedRegistry<>(targets));
    }

    private static void clientSetup() {
        Minecraft minecraft = new Minecraft();
        minecraft.setResourceManager(new MultiPackResourceManager(List.of(resources.resolve("assets"))));
        modBus.post(MenuScreens.createRegisterEvent());
        List<KeyMapping> keys = new ArrayList<>();
        modBus.post(new RegisterKeyMappingsEvent(keys));
        modBus.post(new RegisterClientExtensionsEvent());
        List<PreparableReloadListener> reloadListeners = new ArrayList<>();
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        modBus.post(new FMLClientSetupEvent());
        // Then the first resource reload loads the shaders, builds the models and renderers and runs the mods' listeners.
        modBus.post(new RegisterShadersEvent(minecraft.getResourceManager()));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(minecraft.getEntityModels()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        minecraft.createRenderers();
        modBus.post(new EntityRenderersEvent.AddLayers(minecraft.getEntityRenderDispatcher().renderers,
                minecraft.getEntityRenderDispatcher().getSkinMap()));
        // Both executors run the work on the calling thread and join waits for it, so the
        // listeners reload one after another; the game hands this work to background executors.
        for (PreparableReloadListener listener : reloadListeners) listener.reload(minecraft.getResourceManager(), Runnable::run, Runnable::run).join();
        System.out.println("Client: " + minecraft.getEntityRenderDispatcher().renderers.size() + " entity renderers, "
                + keys.size() + " key mappings, " + reloadListeners.size() + " reload listeners.");
    }

    /** Loads the data, creates the levels and fires the server lifecycle up to ServerStartedEvent. */
    public static MinecraftServer startServer(Path world) {
        ResourceManager data = new MultiPackResourceManager(List.of(resources.resolve("data")));
        MinecraftServer server = new MinecraftServer(world, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY), data);
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        NeoForge.EVENT_BUS.post(reload);
        List<PreparableReloadListener> listeners = new ArrayList<>(reload.getListeners());
        listeners.add(server.getRecipeManager());
        listeners.add(server.getAdvancements());
        for (PreparableReloadListener listener : listeners) listener.reload(data, Runnable::run, Runnable::run).join();
        server.addLevel(Level.OVERWORLD, new ServerLevel(server, Level.OVERWORLD, 0L));
        for (ResourceLocation id : data.listResources("dimension", id -> id.getPath().endsWith(".json")).keySet()) {
            String path = id.getPath().substring("dimension/".length(), id.getPath().length() - ".json".length());
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path));
            server.addLevel(key, new ServerLevel(server, key, 0L));
        }
        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLifecycleHooks.handleServerStarted(server);
        return server;
    }

    /** One server tick, with the tick events around it. */
    public static void tick(MinecraftServer server) {
        // The supplier always answers true, whereas the game's reports whether time is left in the
        // current tick.
        BooleanSupplier hasTime = () -> true;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, server));
        server.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, server));
    }

    /** Runs a console command at permission level 4, as the server console does. */
    public static void command(MinecraftServer server, String line) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    /** Adds a player to the overworld, as a log-in does. */
    public static ServerPlayer join(MinecraftServer server, String name) {
        // The UUID comes from the name's bytes alone, so it differs from the offline-mode UUID the
        // game derives from the name with an "OfflinePlayer:" prefix.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public static void stop(MinecraftServer server) {
        ServerLifecycleHooks.handleServerStopping(server);
        server.stopServer();
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** Ticks the server 20 times a second and runs the lines typed on the console until "stop". */
    private static void runConsole(MinecraftServer server, InputStream in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader console = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = console.readLine()) != null; ) lines.add(line.trim());
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    stop(server);
                    return;
                }
                if (!line.isEmpty()) command(server, line);
            }
            tick(server);
            long left = 50_000_000L - (System.nanoTime() - start);
            if (left > 0) Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
        }
    }

    private static List<Registry<?>> registries() {
        List<Registry<?>> ordered = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : FIRST) ordered.add(BuiltInRegistries.REGISTRY.get(key.location()));
        BuiltInRegistries.REGISTRY.stream().filter(registry -> !ordered.contains(registry)).forEach(ordered::add);
        return ordered;
    }

    @SuppressWarnings("unchecked")
    private static List<ResourceKey<CreativeModeTab>> creativeTabs() throws IllegalAccessException {
        List<ResourceKey<CreativeModeTab>> tabs = new ArrayList<>();
        for (Field field : CreativeModeTabs.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) tabs.add((ResourceKey<CreativeModeTab>) field.get(null));
        }
        BuiltInRegistries.CREATIVE_MODE_TAB.keySet().forEach(id -> tabs.add(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id)));
        return tabs;
    }

    /** The folder (or jar) the mod's resources and classes come from. */
    private static Path modRoot() throws URISyntaxException {
        URL toml = LoaderStandIn.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("META-INF/neoforge.mods.toml is not on the classpath");
        return Path.of(toml.toURI()).getParent().getParent();
    }

    /** Finds the @Mod and @EventBusSubscriber classes of the mod by reading the class files, as the loader does. */
    private static void scan(Dist dist, List<Class<?>> mods, Map<Class<?>, EventBusSubscriber.Bus> subscribers) throws IOException, ClassNotFoundException {
        List<String> found = new ArrayList<>();
        Map<String, EventBusSubscriber.Bus> buses = new HashMap<>();
        try (Stream<Path> files = Files.walk(resources.resolve(MOD_PACKAGE))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        String name = reader.getClassName().replace('/', '.');
                        if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) found.add("@" + name);
                        if (!descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) return null;
                        buses.put(name, EventBusSubscriber.Bus.GAME);
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            private boolean sided;
                            private boolean onSide;

                            @Override
                            public void visitEnum(String attribute, String type, String value) {
                                if (attribute.equals("bus")) buses.put(name, EventBusSubscriber.Bus.valueOf(value));
                            }

                            @Override
                            public AnnotationVisitor visitArray(String attribute) {
                                if (!attribute.equals("value")) return null;
                                sided = true;
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visitEnum(String ignored, String type, String value) {
                                        if (Dist.valueOf(value) == dist) onSide = true;
                                    }
                                };
                            }

                            @Override
                            public void visitEnd() {
                                if (sided && !onSide) buses.remove(name);
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        for (String entry : found) mods.add(Class.forName(entry.substring(1)));
        for (Map.Entry<String, EventBusSubscriber.Bus> entry : new java.util.TreeMap<>(buses).entrySet()) {
            subscribers.put(Class.forName(entry.getKey()), entry.getValue());
        }
    }
}
