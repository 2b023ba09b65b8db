// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Holds the registered payloads and delivers sent payloads in-process: the payload is encoded with its
// codec, decoded again, and the copy is handed to the handler registered for the receiving side.
public class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();
    private static final Set<ResourceLocation> FAILED = ConcurrentHashMap.newKeySet();
    private static Supplier<RegistryAccess> registryAccess = () -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.registryAccess() : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    };
    // Maps the server-side player a clientbound payload is sent to onto the player object the client side
    // sees (a client stand-in may set this); by default the receiving player itself.
    private static Function<Player, Player> clientPlayer = Function.identity();
    // The server-side player that a serverbound payload comes from; null while no local client is connected.
    private static Supplier<Player> serverPlayerOfClient = () -> null;

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> toClient, IPayloadHandler<T> toServer, String version, boolean optional) {
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toClient, IPayloadHandler<T> toServer,
            String version, boolean optional) {
        if (PAYLOADS.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        PAYLOADS.put(type.id(), new Registration<>(codec, toClient, toServer, version, optional));
    }

    public static boolean hasChannel(ICommonPacketListener listener, ResourceLocation payloadId) {
        return listener != null && PAYLOADS.containsKey(payloadId);
    }

    public static void setRegistryAccess(Supplier<RegistryAccess> access) {
        registryAccess = access;
    }

    public static void setClientPlayer(Function<Player, Player> mapping) {
        clientPlayer = mapping;
    }

    public static void setServerPlayerOfClient(Supplier<Player> player) {
        serverPlayerOfClient = player;
    }

    public static void deliverToClient(Player receiver, CustomPacketPayload payload) {
        deliver(payload, true, clientPlayer.apply(receiver));
    }

    public static void deliverToServer(CustomPacketPayload payload) {
        Player sender = serverPlayerOfClient.get();
        if (sender == null) {
            LOGGER.debug("No server-side player for the local client; payload {} dropped", payload.type().id());
            return;
        }
        deliver(payload, false, sender);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient, Player player) {
        Registration<T> reg = (Registration<T>) PAYLOADS.get(payload.type().id());
        IPayloadHandler<T> handler = reg == null ? null : toClient ? reg.toClient() : reg.toServer();
        if (handler == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent "
                    + (toClient ? "to the client" : "to the server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess.get());
        try {
            reg.codec().encode(buf, (T) payload);
            T copy = reg.codec().decode(buf);
            handler.handle(copy, new Context(player));
        } catch (RuntimeException e) {
            // Logged fully once per payload type, so a payload sent every tick does not flood the console.
            if (FAILED.add(payload.type().id())) {
                LOGGER.error("Failed to handle payload {}", payload.type().id(), e);
            } else {
                LOGGER.debug("Failed to handle payload {}", payload.type().id(), e);
            }
        } finally {
            buf.release();
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }
    }
}
