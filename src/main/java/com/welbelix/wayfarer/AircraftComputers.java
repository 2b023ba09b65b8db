/*
 * Moves running ComputerCraft computers from an aircraft's source block entities to the block
 * entities at the same positions in another level, and back again on rollback. begin returns a
 * no-op Transfer unless the move crosses levels and ComputerCraft is loaded. Otherwise it gathers
 * each computer block entity that has a server computer in the bodies' loaded chunks and queues a
 * begin event to each. handoff or rollback then moves each runtime with ComputerCraft's private
 * transferStateFrom and refreshes the new owners, while close queues the end event, so the
 * Transfer suits try-with-resources.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.computer.GoauldComputer;

import dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;

/** Transfers every live ComputerCraft runtime owned by an aircraft. */
final class AircraftComputers {
    /**
     * Shared no-op transfer, used for same-level moves or when ComputerCraft is absent.
     */
    private static final Transfer NONE = new Transfer() {
        @Override public void handoff(ServerLevel target) { }
        @Override public void rollback() { }
        @Override public void close() { }
    };

    private AircraftComputers() {
    }

    interface Transfer extends AutoCloseable {
        void handoff(ServerLevel target);
        void rollback();
        @Override void close();
    }

    static Transfer begin(boolean cross, List<Object> bodies, ServerLevel source)
            throws ReflectiveOperationException {
        // Returning here means the Native class, with its ComputerCraft lookups, is never
        // initialised without the mod.
        if (!cross || ModList.get() == null || !ModList.get().isLoaded("computercraft")) {
            return NONE;
        }
        return Native.begin(bodies, source);
    }

    private static final class Native {
        /**
         * MOVE calls target.transferStateFrom(source); FRESH reads and writes the private fresh
         * flag.
         */
        private static final MethodHandle MOVE;
        private static final VarHandle FRESH;

        static {
            try {
                // Resolved only once ModList has confirmed that ComputerCraft
                // is present.
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(
                        AbstractComputerBlockEntity.class, MethodHandles.lookup());
                MOVE = lookup.findVirtual(AbstractComputerBlockEntity.class,
                        "transferStateFrom", MethodType.methodType(void.class,
                                AbstractComputerBlockEntity.class));
                FRESH = lookup.findVarHandle(AbstractComputerBlockEntity.class,
                        "fresh", boolean.class);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("ComputerCraft live transfer API unavailable", e);
            }
        }

        private static final class Entry {
            /**
             * original is the source block entity, kept for lookups by position; owner is
             * whichever block entity currently holds runtime.
             */
            final AbstractComputerBlockEntity original;
            final ServerComputer runtime;
            AbstractComputerBlockEntity owner;

            Entry(AbstractComputerBlockEntity source) {
                this.owner = source;
                this.original = source;
                this.runtime = source.getServerComputer();
            }

            void move(AbstractComputerBlockEntity target) {
                // Moving to the current owner does nothing, so a rollback with no prior handoff,
                // when the source still returns the same entity, is a no-op.
                if (target == owner) return;
                // Before any state moves, the target must be the same block entity type and carry
                // the runtime's computer id.
                if (target.getType() != original.getType()
                        || target.getComputerID() != runtime.getID()) {
                    throw new IllegalStateException("Destination computer identity changed at "
                            + target.getBlockPos());
                }
                // fresh is read from the old owner before the transfer and set on the target
                // afterwards, so the flag travels with the runtime.
                boolean fresh = (boolean) FRESH.get(owner);
                try {
                    MOVE.invokeExact(target, owner);
                } catch (Throwable failure) {
                    throw new IllegalStateException(
                            "Cannot transfer running ComputerCraft instance", failure);
                }
                AbstractComputerBlockEntity previous = owner;
                owner = target;
                FRESH.set(target, fresh);
                // A display is moved only when both the old and the new owner are GoauldComputer
                // devices.
                if (previous instanceof GoauldComputer.Device old
                        && target instanceof GoauldComputer.Device next) {
                    old.moveDisplayTo(next);
                }
                // The runtime is pointed at the target's level and position, then kept alive
                // across the swap.
                runtime.setPosition((ServerLevel) target.getLevel(), target.getBlockPos());
                runtime.keepAlive();
                // Afterwards the target must hold this runtime and the previous owner must hold
                // none; otherwise the transfer fails.
                if (target.getServerComputer() != runtime || previous.getServerComputer() != null) {
                    throw new IllegalStateException(
                            "ComputerCraft runtime ownership was not preserved");
                }
            }

            void refresh() {
                // Inputs and redstone are read again at the new owner, which is marked changed so
                // it gets saved.
                owner.updateInputsImmediately();
                owner.updateRedstone();
                owner.setChanged();
                runtime.keepAlive();
            }
        }

        static Transfer begin(List<Object> bodies, ServerLevel source)
                throws ReflectiveOperationException {
            List<Entry> entries = new ArrayList<>();
            // The identity set ensures that a block entity seen through more than one body or
            // chunk gives only one entry.
            Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Object body : bodies) {
                Object plot = SableAccess.call(body, "getPlot");
                for (Object holder : (Collection<?>) SableAccess.call(plot, "getLoadedChunks")) {
                    Object value = SableAccess.call(holder, "getChunk");
                    if (!(value instanceof LevelChunk chunk)) {
                        throw new IllegalStateException("Aircraft computer chunk unavailable");
                    }
                    for (BlockEntity block : chunk.getBlockEntities().values()) {
                        // Only ComputerBlockEntity instances with a live server computer are
                        // collected.
                        if (block instanceof ComputerBlockEntity computer
                                && found.add(computer) && computer.getServerComputer() != null) {
                            entries.add(new Entry(computer));
                        }
                    }
                }
            }
            // Keep each running computer alive and tell it that a transfer has begun.
            for (Entry entry : entries) {
                entry.runtime.keepAlive();
                entry.runtime.queueEvent("sgmobs_aircraft_transfer", new Object[]{"begin"});
            }
            return new Transfer() {
                @Override
                public void handoff(ServerLevel target) {
                    for (Entry entry : entries) {
                        // Each destination is looked up at the source block position in the target
                        // level.
                        BlockEntity block = target.getBlockEntity(entry.original.getBlockPos());
                        if (!(block instanceof AbstractComputerBlockEntity computer)) {
                            throw new IllegalStateException(
                                    "Destination computer missing at " + entry.original.getBlockPos());
                        }
                        entry.move(computer);
                    }
                    // Refresh runs only after every entry has moved, so no computer is refreshed
                    // while others still sit in the source.
                    for (Entry entry : entries) entry.refresh();
                }

                @Override
                public void rollback() {
                    for (Entry entry : entries) {
                        // Originals are looked up again in the source level; an entry already
                        // owned there returns early in move.
                        BlockEntity block = source.getBlockEntity(entry.original.getBlockPos());
                        if (!(block instanceof AbstractComputerBlockEntity computer)) {
                            throw new IllegalStateException("Original computer missing during rollback");
                        }
                        entry.move(computer);
                    }
                    for (Entry entry : entries) entry.refresh();
                }

                @Override
                public void close() {
                    for (Entry entry : entries) {
                        entry.runtime.keepAlive();
                        // close sends the end event whether handoff, rollback or neither has run.
                        entry.runtime.queueEvent("sgmobs_aircraft_transfer", new Object[]{"end"});
                    }
                }
            };
        }
    }
}
