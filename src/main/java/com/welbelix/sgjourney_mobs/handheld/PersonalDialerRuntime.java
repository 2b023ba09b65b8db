/*
 * Server-side driver for handheld dialers. It keeps one Session per player UUID, opens it while
 * the player holds a dialer and ticks it after each player tick. A session finds the nearest
 * usable stargate within crystal range and feeds it energy from the dialer. When a dial is
 * requested, it engages the address symbols on game ticks divisible by four and records the
 * outcome to memory crystals. The menu reads the session's public fields and calls dial, stop and
 * disconnect; status holds a numeric code that is synced to the client.
 */
package com.welbelix.sgjourney_mobs.handheld;

import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.config.CommonDHDConfig;
import net.povstalec.sgjourney.common.config.StargateJourneyConfig;
import net.povstalec.sgjourney.common.items.crystals.MemoryCrystalItem;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.memory_entry.StargateConnectionEntry;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class PersonalDialerRuntime {

    /**
     * A plain HashMap touched only from server event handlers and the menu's server-side calls.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Reuses the session when it wraps the same stack instance in the same level. Otherwise it
     * stops the old one with status 6, replaces it, and scans for a gate at once so the menu has
     * one to show.
     */
    public static Session open(ServerPlayer p, ItemStack stack) {
        Session old = SESSIONS.get(p.getUUID());
        if (old != null && old.state.owner == stack && old.level == p.serverLevel()) return old;
        if (old != null) old.stop(6);
        Session s = new Session(p, stack);
        SESSIONS.put(p.getUUID(), s);
        s.findGate();
        return s;
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Session s = SESSIONS.get(p.getUUID());
        // A session ends when the dialer leaves both hands, the player dies, or the level changes;
        // level is fixed at creation, so a dimension change needs a new session.
        if (s != null && (!s.held() || !p.isAlive() || p.serverLevel() != s.level)) {
            s.stop(6); SESSIONS.remove(p.getUUID()); s = null;
        }
        if (s == null) {
            // The main hand wins when both hands hold a dialer.
            ItemStack held = p.getMainHandItem().getItem() instanceof PersonalDialerItem
                    ? p.getMainHandItem() : p.getOffhandItem();
            if (held.getItem() instanceof PersonalDialerItem) s = open(p, held);
        }
        if (s != null) s.tick();
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        Session s = SESSIONS.remove(e.getEntity().getUUID());
        if (s != null) s.stop(6);
    }

    /**
     * Sessions are dropped without stop, so gates are not reset here.
     */
    @SubscribeEvent public static void shutdown(ServerStoppedEvent e) { SESSIONS.clear(); }

    public static final class Session {

        public final ServerPlayer player;
        public final ServerLevel level;
        public final PersonalDialerState state;
        public AbstractStargateEntity<?> gate;
        /**
         * Starts at 1, the same no-gate code that findGate sets.
         */
        public int status = 1, progress;

        /**
         * Non-null exactly while a dial is running; progress counts how many of these symbols are
         * engaged.
         */
        private int[] symbols;
        /**
         * started drives the 1200-tick dial timeout; scanAt spaces gate rescans 20 ticks apart.
         */
        private long started, scanAt;
        /**
         * While set, findGate keeps the current gate. It is set on dial and kept after a
         * successful connection.
         */
        private boolean pinned;
        /**
         * The connection id captured when this session's dial connected, so the pin is released
         * once that connection ends.
         */
        private UUID connection;

        Session(ServerPlayer p, ItemStack stack) {
            this.player = p;
            this.level  = p.serverLevel();
            this.state  = new PersonalDialerState(p, stack);
        }

        public boolean held() {
            // Identity check against the stack the state was built from, so an equal copy does not
            // count.
            return player.getMainHandItem() == state.owner || player.getOffhandItem() == state.owner;
        }

        public boolean active() { return symbols != null; }

        /**
         * A gate qualifies only if its block entity still sits loaded at its position, the player
         * has permission, and its centre lies within crystal range; the check is squared, so range
         * 32 allows up to 1024. With restricted crystals, the gate must also share at least one
         * network with them.
         */
        public boolean usable(AbstractStargateEntity<?> g) {
            if (g == null || g.isRemoved() || !level.hasChunkAt(g.getBlockPos())
                    || level.getBlockEntity(g.getBlockPos()) != g
                    || !g.hasPermissions(player, false)) return false;
            PersonalDialerState.Crystals c = state.crystals();
            if (player.distanceToSqr(g.getBlockPos().getX() + 0.5,
                    g.getBlockPos().getY() + 0.5, g.getBlockPos().getZ() + 0.5)
                    > (double) c.range() * c.range()) return false;
            return !c.restricted() || !Collections.disjoint(c.networks(), g.getCachedNetworks());
        }

        /**
         * Visits only chunks already loaded (getChunkNow does not load any) across a square of
         * side 2 * range. The >> 4 turns block coordinates into chunk coordinates: x = 11 with
         * range 16 spans blocks -5..27, which is chunks -1..1.
         */
        public void findGate() {
            if (pinned) return;
            gate = null;
            double best = Double.MAX_VALUE;
            int range = state.crystals().range();
            int minX = (player.blockPosition().getX() - range) >> 4;
            int maxX = (player.blockPosition().getX() + range) >> 4;
            int minZ = (player.blockPosition().getZ() - range) >> 4;
            int maxZ = (player.blockPosition().getZ() + range) >> 4;
            for (int x = minX; x <= maxX; x++)
                for (int z = minZ; z <= maxZ; z++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                    if (chunk == null) continue;
                    for (BlockEntity be : chunk.getBlockEntities().values())
                        if (be instanceof AbstractStargateEntity<?> g && usable(g)) {
                            double d = player.distanceToSqr(g.getBlockPos().getX() + 0.5,
                                    g.getBlockPos().getY() + 0.5, g.getBlockPos().getZ() + 0.5);
                            // Nearest gate wins; equal distances fall back to the lower packed position.
                            if (d < best || d == best && gate != null
                                    && g.getBlockPos().asLong() < gate.getBlockPos().asLong()) {
                                best = d; gate = g;
                            }
                        }
                }
            // Only idle codes (0, 1, 2, 5) are refreshed, so dial and error codes persist. The
            // result is 1 with no gate, 5 if the gate is connected, 0 with a control crystal, else
            // 2.
            if (status <= 2 || status == 5)
                status = gate == null ? 1 : gate.isConnected() ? 5 : state.crystals().control() ? 0 : 2;
        }

        /**
         * Order matters: charge the dialer, drop a gate that became unusable, unpin once this
         * session's connection is gone, rescan every 20 ticks, power the gate, then advance any
         * dial.
         */
        public void tick() {
            state.charge();
            long time = level.getGameTime();
            // Losing the gate stops any dial with status 10 and delays the next scan by 20 ticks.
            if (gate != null && !usable(gate)) { stop(10); gate = null; scanAt = time + 20; }
            if (pinned && !active() && (gate == null || !gate.isConnected()
                    || !Objects.equals(connection, gate.getConnectionID()))) {
                pinned = false; connection = null;
            }
            if (!pinned && time >= scanAt) { findGate(); scanAt = time + 20; }
            if (gate == null) return;

            PersonalDialerState.Crystals c = state.crystals();
            // The gate is fed whenever a control crystal is present, whether or not a dial is
            // running.
            if (c.control()) powerGate(c);
            if (!active()) return;
            // 1200 ticks after dial(); fail goes through stop, which resets any partial address
            // this session owns.
            if (time - started > 1200) { fail("Charging/dialing timed out. Check the core, fuel and crystals.", 9); return; }
            if (!c.control()) { fail("Install a large control crystal.", 2); return; }
            if (gate.isConnected()) { fail("Gate became busy.", 7); return; }
            if (time % 4 != 0) return;

            boolean energyRequired = !StargateJourneyConfig.disable_energy_use.get();
            long cost = Math.max(0L, CommonDHDConfig.milky_way_dhd_button_press_energy_cost.get());
            // Status 3 while the dialer lacks one press worth of energy; the timeout keeps
            // counting.
            if (energyRequired && state.energy < cost) { status = 3; return; }
            if (!ownsPartial()) { fail("Another device changed the gate address.", 7); return; }
            // The press cost is paid before the symbol is engaged.
            if (energyRequired) { state.energy -= cost; state.save(); }

            StargateInfo.FeedbackMessage result = gate.directEngageSymbol(symbols[progress], true);
            if (result.feedback().isError()) {
                recordAttempt(result);
                fail("Gate: " + result.feedback(), 9);
                return;
            }
            progress++; status = 4;
            // After the last symbol the attempt is recorded and the dial ends. The gate stays
            // pinned only if it connected; otherwise status becomes 9.
            if (progress == symbols.length) {
                recordAttempt(result);
                symbols = null;
                connection = gate.getConnectionID();
                status = gate.isConnected() ? 5 : 9;
                pinned = gate.isConnected();
            }
        }

        private void powerGate(PersonalDialerState.Crystals c) {
            // Sends up to the transfer rate and no more than the gap to the crystal target.
            // Example: transfer 500 and gate 200 below target gives 200.
            long wanted = Math.min(c.transfer(), Math.max(0L, c.target() - gate.energyStorage.getTrueEnergyStored()));
            long cost = StargateJourneyConfig.disable_energy_use.get() ? 0L
                    : Math.max(0L, CommonDHDConfig.milky_way_dhd_button_press_energy_cost.get());
            // With no dial running, one press is still held back.
            int remaining = active() ? Math.max(1, symbols.length - progress) : 1;
            // Keep enough charge for the remaining symbol presses.
            long reserve = cost > state.capacity() / remaining ? state.capacity() : cost * remaining;
            wanted = Math.min(wanted, Math.max(0L, state.energy - reserve));
            if (wanted <= 0L) return;
            // The amount is simulated first, then only what the gate accepts is committed and
            // deducted.
            long accepted = gate.energyStorage.receiveLongEnergy(wanted, true);
            if (accepted <= 0L) return;
            long sent = gate.energyStorage.receiveLongEnergy(accepted, false);
            state.energy -= sent;
            state.save();
            gate.setChanged();
        }

        /**
         * Checks run in order before committing: a gate scan (skipped while pinned), a control
         * crystal, a gate that is idle with no address entered, no other session dialing it, a
         * readable address in device slot 'slot' whose symbols fit the gate, and a power path.
         * Each rejection sets status and leaves the session idle.
         */
        public void dial(int slot) {
            if (active() || slot < 0 || slot > 3) return;
            findGate();
            if (!usable(gate)) { status = 1; return; }
            PersonalDialerState.Crystals c = state.crystals();
            if (!c.control()) { status = 2; return; }
            if (gate.isConnected() || !gate.getAddress().isEmpty()) {
                status = 7; return;
            }
            for (Session other : SESSIONS.values())
                if (other != this && other.active() && other.gate == gate) {
                    status = 7; return;
                }
            Optional<Address.Immutable> address = DialingComputerCartouche.readAddress(
                    state.inventory.getStackInSlot(slot), player.getServer());
            if (address.isEmpty()) { status = 8; return; }
            int[] proposed = address.get().toArray();
            for (int symbol : proposed)
                if (gate.isSymbolOutOfBounds(symbol)) { status = 8; return; }
            // Refuses only when energy use is on, the crystals cannot feed the gate, and the gate
            // holds no energy.
            if (!StargateJourneyConfig.disable_energy_use.get()
                    && (c.transfer() == 0L || c.target() == 0L)
                    && gate.energyStorage.getTrueEnergyStored() == 0L) {
                fail("Install energy and transfer crystals to power the gate.", 2);
                return;
            }
            // Pinning stops rescans from switching gates mid-dial; status 3 arms the tick loop.
            symbols = proposed; progress = 0; pinned = true;
            started = level.getGameTime(); status = 3;
        }

        /**
         * Builds one connection-entry tag and passes it through each memory crystal in device
         * slots 5–12. Each crystal returns the tag for the next, and a null return ends the chain.
         */
        private void recordAttempt(StargateInfo.FeedbackMessage feedback) {
            if (symbols == null) return;
            CompoundTag tag = new StargateConnectionEntry("", level.getGameTime(),
                    new StargateConnection.Result(new Address.Immutable(symbols),
                        feedback.feedback())).save();
            for (int i = 5; i < 13 && tag != null; i++) {
                ItemStack stack = state.inventory.getStackInSlot(i);
                if (stack.getItem() instanceof MemoryCrystalItem memory)
                    tag = memory.saveCompound(stack, tag, true);
            }
            state.save();
        }

        // True while the gate's encoded symbols are exactly the ones this session has engaged so far.
        private boolean ownsPartial() {
            // Compares the gate's symbols with the first progress symbols, so a press from another
            // device, or a reset, makes this false.
            return gate != null && symbols != null && Arrays.equals(gate.getEncodedSymbols().toArray(),
                    Arrays.copyOf(symbols, progress));
        }

        /**
         * The gate is reset only when this session has engaged symbols that are still the gate's
         * partial address and no connection formed, so another dial or an open wormhole is left
         * alone. Dial state is then cleared and status set to the reason code.
         */
        public void stop(int reason) {
            if (active() && progress > 0 && gate != null && !gate.isRemoved()
                    && !gate.isConnected() && ownsPartial())
                gate.resetStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
            symbols = null; pinned = false; connection = null; status = reason;
        }

        public void disconnect() {
            // During a dial this only aborts it; otherwise a usable gate is asked to disconnect
            // and any error is shown to the player.
            if (active()) { stop(6); return; }
            if (!usable(gate)) return;
            StargateInfo.FeedbackMessage result = gate.disconnectStargate(
                    StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT.withInfo());
            if (result.feedback().isError())
                player.displayClientMessage(Component.literal("Gate: " + result.feedback()), false);
            pinned = false; connection = null; status = 6;
        }

        private void fail(String message, int reason) {
            // stop runs first so status carries the reason; the message then goes to chat rather
            // than the action bar.
            stop(reason);
            player.displayClientMessage(Component.literal(message), false);
        }
    }
}
