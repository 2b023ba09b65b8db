/*
 * Stores a connection mode for each of a pipe's six sides and, on the server, moves fluid through
 * groups of linked pipes. serverTick refreshes the block's connection state every 20 ticks. Every
 * TRANSFER_INTERVAL ticks it runs a breadth-first search from this pipe to collect its network.
 * Only the pipe at the lowest position in that set calls transferNetwork, which pulls fluid from
 * extracting endpoints into inserting ones within a shared budget. Both ticks are staggered by
 * position, and modes reach clients through the update tag.
 */
package com.welbelix.sgjourney_mobs.block_entities.fluid;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.blocks.fluid.NaquadahFluidPipeBlock;
import com.welbelix.sgjourney_mobs.blocks.fluid.PipeConnectionMode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class NaquadahFluidPipeBlockEntity extends BlockEntity {
    /**
     * Ticks between transfer runs; transferNetwork multiplies the network rate by it, so one run's
     * budget covers the ticks skipped in between.
     */
    private static final int TRANSFER_INTERVAL = 5;
    /**
     * Caps the pipes one search visits; a larger network is cut off at this count, and its leader
     * is chosen only among the visited pipes.
     */
    private static final int MAX_NETWORK_PIPES = 512;

    public NaquadahFluidPipeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NAQUADAH_FLUID_PIPE.get(), pos, state);
    }

    /**
     * Indexed by Direction.ordinal(), one entry per side.
     */
    private final PipeConnectionMode[] modes = {
            PipeConnectionMode.NORMAL, PipeConnectionMode.NORMAL, PipeConnectionMode.NORMAL,
            PipeConnectionMode.NORMAL, PipeConnectionMode.NORMAL, PipeConnectionMode.NORMAL
    };

    public PipeConnectionMode getMode(Direction side) {
        return modes[side.ordinal()];
    }

    /**
     * A side facing another pipe only toggles between DISCONNECTED and NORMAL, while other sides
     * step through next(). The block state is then rebuilt and sent with UPDATE_ALL so neighbours
     * and clients see the change, and the new mode is returned.
     */
    public PipeConnectionMode cycleMode(Direction side) {
        PipeConnectionMode next = getMode(side).next();
        if (level != null && level.getBlockState(worldPosition.relative(side)).getBlock() instanceof NaquadahFluidPipeBlock) {
            next = getMode(side) == PipeConnectionMode.DISCONNECTED ? PipeConnectionMode.NORMAL : PipeConnectionMode.DISCONNECTED;
        }
        modes[side.ordinal()] = next;
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            if (state.getBlock() instanceof NaquadahFluidPipeBlock pipe) {
                BlockState updated = pipe.refreshConnections(level, worldPosition, state);
                level.setBlock(worldPosition, updated, Block.UPDATE_ALL);
                level.sendBlockUpdated(worldPosition, state, updated, Block.UPDATE_ALL);
            }
        }
        return next;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Modes are stored by enum ordinal, so reordering PipeConnectionMode changes what existing
        // saves load as.
        int[] saved = new int[6];
        for (Direction side : Direction.values()) {
            saved[side.ordinal()] = getMode(side).ordinal();
        }
        tag.putIntArray("ConnectionModes", saved);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        int[] saved = tag.getIntArray("ConnectionModes");
        for (Direction side : Direction.values()) {
            int i = side.ordinal();
            // A missing tag reads as an empty array, and any missing or out-of-range entry falls
            // back to NORMAL, so each of the six sides always gets a valid mode.
            modes[i] = i < saved.length && saved[i] >= 0 && saved[i] < PipeConnectionMode.values().length
                    ? PipeConnectionMode.values()[saved[i]] : PipeConnectionMode.NORMAL;
        }
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, NaquadahFluidPipeBlockEntity pipe) {
        if (!(state.getBlock() instanceof NaquadahFluidPipeBlock pipeBlock)) {
            return;
        }

        // floorMod gives this pipe a fixed slot in the 20-tick cycle and stays non-negative for
        // negative packed positions: -7 gives slot 13. The state is written only when
        // refreshConnections returns a different object, and only clients are notified.
        if (level.getGameTime() % 20 == Math.floorMod(pos.asLong(), 20)) {
            BlockState refreshed = pipeBlock.refreshConnections(level, pos, state);
            if (refreshed != state) {
                level.setBlock(pos, refreshed, Block.UPDATE_CLIENTS);
                state = refreshed;
            }
        }

        // Same staggering: a pipe whose packed position gives slot 3 runs at game times 3, 8, 13
        // and so on.
        if (level.getGameTime() % TRANSFER_INTERVAL != Math.floorMod(pos.asLong(), TRANSFER_INTERVAL)) {
            return;
        }

        // Only the network's leader pipe performs the transfer for the whole network
        PipeNetwork network = collectNetwork(level, pos);
        if (!pos.equals(network.leader())) {
            return;
        }

        transferNetwork(level, network);
    }

    /**
     * The search follows only pipes in loaded chunks whose facing sides both allow the link. The
     * rate is the smallest transfer rate among visited pipes, so one slow pipe limits the whole
     * network. If no visited position holds a pipe block, the rate is 0.
     */
    private static PipeNetwork collectNetwork(Level level, BlockPos origin) {
        Set<BlockPos> pipes = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin.immutable());
        BlockPos leader = origin.immutable();
        int rate = Integer.MAX_VALUE;

        while (!queue.isEmpty() && pipes.size() < MAX_NETWORK_PIPES) {
            BlockPos current = queue.removeFirst();
            // A position can be queued twice, from two neighbours, before it is visited; the
            // failed add skips the repeat.
            if (!pipes.add(current)) {
                continue;
            }
            // The smallest position under BlockPos ordering does not depend on where the search
            // began, so all pipes of a fully searched network pick the same leader.
            if (current.compareTo(leader) < 0) {
                leader = current;
            }

            BlockState state = level.getBlockState(current);
            if (state.getBlock() instanceof NaquadahFluidPipeBlock pipe) {
                rate = Math.min(rate, pipe.getTransferRate());
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (pipes.contains(next) || !level.hasChunkAt(next)) {
                    continue;
                }
                // linkEnabled treats a position without a pipe block entity as allowing the link.
                if (!linkEnabled(level, current, direction) || !linkEnabled(level, next, direction.getOpposite())) {
                    continue;
                }
                if (level.getBlockState(next).getBlock() instanceof NaquadahFluidPipeBlock) {
                    queue.addLast(next.immutable());
                }
            }
        }

        return new PipeNetwork(Set.copyOf(pipes), leader, rate == Integer.MAX_VALUE ? 0 : rate);
    }

    /**
     * Moves up to rate × TRANSFER_INTERVAL per run, so rate 100 gives a budget of 500. Sources are
     * tried in an order rotated by the run number: with 3 endpoints at game time 100, the offset
     * is 20 mod 3 = 2, so endpoint 2 goes first. For each source, the endpoints after it are tried
     * in turn, each simulated before the real drain and fill.
     */
    private static void transferNetwork(Level level, PipeNetwork network) {
        if (network.transferRate() <= 0) {
            return;
        }

        List<Endpoint> endpoints = collectEndpoints(level, network.pipes());
        if (endpoints.size() < 2) {
            return;
        }

        int budget = network.transferRate() * TRANSFER_INTERVAL;
        int offset = Math.floorMod(level.getGameTime() / TRANSFER_INTERVAL, endpoints.size());

        for (int sourceIndex = 0; sourceIndex < endpoints.size() && budget > 0; sourceIndex++) {
            Endpoint source = endpoints.get((sourceIndex + offset) % endpoints.size());
            if (!source.mode().canExtract()) {
                continue;
            }

            FluidStack available = source.handler().drain(budget, IFluidHandler.FluidAction.SIMULATE);
            if (available.isEmpty()) {
                continue;
            }

            for (int destinationIndex = 1; destinationIndex < endpoints.size() && budget > 0; destinationIndex++) {
                Endpoint destination = endpoints.get((sourceIndex + offset + destinationIndex) % endpoints.size());
                // A block touching the network on several faces gives several endpoints; skipping
                // equal positions keeps a block from feeding itself.
                if (!destination.mode().canInsert() || source.pos().equals(destination.pos())) {
                    continue;
                }

                FluidStack offer = available.copyWithAmount(Math.min(available.getAmount(), budget));
                int accepted = destination.handler().fill(offer, IFluidHandler.FluidAction.SIMULATE);
                if (accepted <= 0) {
                    continue;
                }

                // Only the amount the destination said it would take is really drained.
                FluidStack request = offer.copyWithAmount(accepted);
                FluidStack drained = source.handler().drain(request, IFluidHandler.FluidAction.EXECUTE);
                if (drained.isEmpty()) {
                    break;
                }

                int inserted = destination.handler().fill(drained, IFluidHandler.FluidAction.EXECUTE);
                // Anything the destination refuses after the real drain is filled back into the
                // source, and only the inserted amount is charged to the budget.
                if (inserted < drained.getAmount()) {
                    source.handler().fill(drained.copyWithAmount(drained.getAmount() - inserted), IFluidHandler.FluidAction.EXECUTE);
                }
                budget -= inserted;

                // Both the source and the remaining budget have changed, so the offer is simulated
                // again before the next destination.
                available = source.handler().drain(budget, IFluidHandler.FluidAction.SIMULATE);
                if (available.isEmpty()) {
                    break;
                }
            }
        }
    }

    /**
     * Returns false only when the position holds a pipe block entity whose mode on that side is
     * not connected.
     */
    private static boolean linkEnabled(Level level, BlockPos pos, Direction side) {
        return !(level.getBlockEntity(pos) instanceof NaquadahFluidPipeBlockEntity pipe) || pipe.getMode(side).isConnected();
    }

    /**
     * Collects each non-network block beside a network pipe that exposes a fluid handler on the
     * face touching the pipe, where the pipe's side is connected. Each endpoint carries that
     * side's mode, which decides whether transferNetwork may drain it, fill it, or both. Sides
     * leading into unloaded chunks are skipped.
     */
    private static List<Endpoint> collectEndpoints(Level level, Set<BlockPos> pipes) {
        Map<EndpointKey, Endpoint> endpoints = new LinkedHashMap<>();

        for (BlockPos pipe : pipes) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = pipe.relative(direction);
                if (pipes.contains(neighbor) || !level.hasChunkAt(neighbor)) {
                    continue;
                }
                PipeConnectionMode mode = level.getBlockEntity(pipe) instanceof NaquadahFluidPipeBlockEntity entity
                        ? entity.getMode(direction) : PipeConnectionMode.NORMAL;
                if (!mode.isConnected()) {
                    continue;
                }

                IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, neighbor, direction.getOpposite());
                if (handler != null) {
                    endpoints.putIfAbsent(new EndpointKey(neighbor.immutable(), direction.getOpposite(), mode),
                            new Endpoint(neighbor.immutable(), handler, mode));
                }
            }
        }

        return new ArrayList<>(endpoints.values());
    }

    private record EndpointKey(BlockPos pos, Direction side, PipeConnectionMode mode) {
    }

    private record Endpoint(BlockPos pos, IFluidHandler handler, PipeConnectionMode mode) {
    }

    /**
     * pipes is an unmodifiable copy of the searched set.
     */
    private record PipeNetwork(Set<BlockPos> pipes, BlockPos leader, int transferRate) {
    }
}
