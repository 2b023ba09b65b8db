/*
 * Tracks an iris fitted to a gate block entity: a one-slot iris inventory, a closing progress from
 * 0 (open) to 58 (closed), and a motion that tickIris applies each tick through moveIris.
 * Installing fills the empty cells inside the gate footprint with iris part blocks, and removing
 * clears the parts anchored to this gate. Travelers and raid impacts are tested against the hole
 * radius that the current progress leaves. An RF iris pays gate energy per hit and while closed,
 * and is forced open when energy runs short; other non-shield irises lose durability instead.
 * State changes call gate.synchronize, and save/load persist the inventory, progress, motion and
 * forced-open flag.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.items.RfIrisItem;
import com.welbelix.sgjourney_mobs.stargate.IrisDefenseManager;
import com.welbelix.wayfarer.core.GateTransitMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.config.CommonIrisConfig;
import net.povstalec.sgjourney.common.init.DamageSourceInit;
import net.povstalec.sgjourney.common.init.StatisticsInit;
import net.povstalec.sgjourney.common.init.TagInit;
import net.povstalec.sgjourney.common.items.StargateIrisItem;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

public final class GateIris extends IrisInfo {
    /**
     * Equals NATIVE_RADIUS times RADIAL_SCALE (2.5 × 1.0625 = 2.65625), and is the radius
     * holeRadius shrinks as the iris closes.
     */
    public static final double RADIUS = 2.65625;
    public static final double NATIVE_RADIUS = 2.5;
    public static final double RADIAL_SCALE = 1.0625;
    public static final double PLANE_Z = -0.03125;
    public static final double MODEL_BLADE_Z = 0.03125;
    public static final double COLLISION_HALF_DEPTH = 0.015625;
    private final GateBlockEntity gate;
    /**
     * Set when an RF iris runs out of energy; while set, tickIris keeps the motion at
     * OPENING_COMPUTER until progress reaches 0, and command refuses closing.
     */
    private boolean forcedOpen;
    /**
     * Id of the raid impact whose energy is still being collected across raidImpact calls; null
     * when none is pending, and dropped by tickIris after 100 ticks.
     */
    private String pendingImpact;
    private long pendingSince;
    /**
     * Energy already drained toward the pending impact's cost, so later calls only request the
     * remainder.
     */
    private long pendingEnergy;
    /**
     * Progress at the start of the current tick, used as the interpolation start in
     * getIrisProgress.
     */
    private int previous;
    /**
     * Suppresses the inventory's synchronize callback while load deserializes the slot.
     */
    private boolean loading;
    /**
     * Sign of the last moving direction, or 0 when idle, so the open/close sound plays once per
     * start or reversal rather than every tick.
     */
    private int lastSoundMotion;

    public GateIris(GateBlockEntity gate) {
        super(null);
        this.gate = gate;
    }

    /**
     * The single slot accepts only StargateIrisItem stacks, one item at most; insertItem hands any
     * other stack back untouched, and content changes sync the gate except during load.
     */
    protected ItemStackHandler createIrisHandler() {
        return new ItemStackHandler(1) {
            public boolean isItemValid(int slot, ItemStack stack) {
                return stack.getItem() instanceof StargateIrisItem;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return isItemValid(slot, stack) ? super.insertItem(slot, stack, simulate) : stack;
            }

            protected void onContentsChanged(int slot) {
                if (gate != null && !loading) {
                    gate.synchronize();
                }
            }
        };
    }

    public boolean energyShield() {
        return AtlantisShieldCompat.isShield(getIris());
    }

    /**
     * Resets the iris to fully open and idle in one step, with previous also zeroed so no opening
     * animation is interpolated.
     */
    void openEnergyShield() {
        oldIrisProgress = 0;
        irisProgress = 0;
        previous = 0;
        irisMotion = IrisMotion.IDLE;
        forcedOpen = false;
        gate.synchronize();
        JourneyInterfaces.event(gate, null, null);
    }

    /**
     * Refuses when an iris is already fitted, the stack is not an iris item, its durability is 0
     * or below, or the footprint is not loaded and empty; only a single copied item is installed,
     * with a physical iris starting fully closed (58) and an energy shield open (0).
     */
    public boolean addIris(ItemStack stack) {
        if (hasIris()
                || !(stack.getItem() instanceof StargateIrisItem)
                || StargateIrisItem.getDurability(stack) <= 0
                || !canInstall()) {
            return false;
        }

        ItemStack installed = stack.copyWithCount(1);
        setIris(installed);
        irisProgress = oldIrisProgress = (short) (energyShield() ? 0 : 58);
        irisMotion = IrisMotion.IDLE;
        lastSoundMotion = 0;
        parts(true);
        gate.synchronize();
        return true;
    }

    /**
     * Also clears any pending raid impact so a later iris does not inherit its partial energy
     * payment.
     */
    public void removeIris() {
        lastSoundMotion = 0;
        unsetIris();
        oldIrisProgress = irisProgress = 0;
        irisMotion = IrisMotion.IDLE;
        forcedOpen = false;
        pendingImpact = null;
        parts(false);
        gate.synchronize();
    }

    public void drop() {
        // Read before removeIris, which empties the slot, so the item can still be dropped
        // afterward.
        ItemStack item = getIris();
        removeIris();
        if (!item.isEmpty()) {
            Block.popResource(gate.getLevel(), gate.getBlockPos(), item);
        }
    }

    /**
     * Collects the cells in columns -2..2 and rows 1..6 that are not in GateStructure.CELLS,
     * mapped to world positions by the gate's facing.
     */
    Iterable<BlockPos> positions() {
        List<BlockPos> result = new ArrayList<>();
        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        for (int column = -2; column <= 2; column++) {
            for (int row = 1; row <= 6; row++) {
                if (!GateStructure.CELLS.contains(new GateStructure.Cell(column, row))) {
                    result.add(GateStructure.position(gate.getBlockPos(), facing, column, row));
                }
            }
        }
        return result;
    }

    /**
     * Every interior cell must be loaded and air; with no level the iris cannot be installed.
     */
    private boolean canInstall() {
        Level level = gate.getLevel();
        if (level == null) {
            return false;
        }
        for (BlockPos pos : positions()) {
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Server-side only; unloaded cells are skipped in both directions.
     */
    private void parts(boolean install) {
        Level level = gate.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        for (BlockPos pos : positions()) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (install && state.isAir()) {
                // Projects the offset onto the clockwise side of the facing to recover the column;
                // e.g. facing north, clockwise is east, so a cell two blocks east gives column 2
                // and U = 6, shifting -2..2 into 2..6.
                int column = (pos.getX() - gate.getBlockPos().getX()) * facing.getClockWise().getStepX()
                        + (pos.getZ() - gate.getBlockPos().getZ()) * facing.getClockWise().getStepZ();
                level.setBlock(pos,
                        Wayfarer.IRIS_PART.get().defaultBlockState()
                                .setValue(GatePartBlock.FACING, facing)
                                .setValue(GatePartBlock.U, column + 4)
                                .setValue(GatePartBlock.V, pos.getY() - gate.getBlockPos().getY()),
                        3);
            } else if (!install && state.is(Wayfarer.IRIS_PART.get())
                    && GatePartBlock.anchor(pos, state).equals(gate.getBlockPos())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    protected void setIrisState() {
    }

    protected void syncIrisProgress() {
        oldIrisProgress = irisProgress;
    }

    /**
     * Returns false when the move cannot happen, which tickIris uses to drop back to IDLE: a
     * shield that cannot engage is opened, an RF iris needs at least ENERGY_PER_TICK stored to
     * close, and progress already at the clamp limit counts as no move.
     */
    @Override
    public boolean moveIris(IrisMotion motion) {
        if (motion.isClosing() && energyShield() && !AtlantisShieldCompat.canEngage(gate)) {
            openEnergyShield();
            return false;
        }
        if (!hasIris() || motion.isClosing() && rf() && gate.power().getTrueEnergyStored() < RfIrisItem.ENERGY_PER_TICK) {
            return false;
        }

        int next = Math.clamp(irisProgress + motion.value, 0, 58);
        if (next == irisProgress) {
            return false;
        }
        // Plays only when starting from idle or reversing; e.g. three closing ticks from idle play
        // one sound, since lastSoundMotion stays at the same sign.
        if (!energyShield() && (lastSoundMotion == 0 || lastSoundMotion != Integer.signum(motion.value))) {
            GateAudio.play(gate, motion.isOpening() ? "iris_open" : "iris_close", 1.0F);
        }
        lastSoundMotion = Integer.signum(motion.value);
        oldIrisProgress = irisProgress;
        irisProgress = (short) next;
        gate.synchronize();
        JourneyInterfaces.event(gate, null, null);
        return true;
    }

    /**
     * Server-side requests from a player in the same level who may build and interact at the gate;
     * requests already satisfied (stop while idle, open at 0, close at 58) return true without
     * changing anything.
     */
    public boolean playerControl(Player player, IrisMotion motion) {
        Level level = gate.getLevel();
        if (level == null || level.isClientSide
                || player.level() != level
                || !player.mayBuild()
                || !level.mayInteract(player, gate.getBlockPos())
                || !hasIris()) {
            return false;
        }
        if (!motion.isMoving && irisMotion == IrisMotion.IDLE
                || motion.isOpening() && irisProgress == 0
                || motion.isClosing() && irisProgress == 58) {
            return true;
        }
        boolean accepted = command(motion);
        // The energy message is shown only when a close request is refused and the iris is not
        // already closing.
        if (!accepted && motion.isClosing() && irisMotion != motion) {
            player.displayClientMessage(Component.translatable(
                    "message.wayfarer.iris_needs_energy",
                    energyShield() ? AtlantisShieldCompat.ENERGY_PER_TICK : RfIrisItem.ENERGY_PER_TICK
            ), true);
        }
        return accepted || irisMotion == motion;
    }

    /**
     * Sets the requested motion without moving the iris; tickIris performs the movement. A
     * repeated motion returns false, and closing is refused while forced open.
     */
    public boolean command(IrisMotion motion) {
        if (motion.isClosing() && energyShield() && !AtlantisShieldCompat.canEngage(gate)) {
            openEnergyShield();
            return false;
        }
        if (!hasIris() || forcedOpen && motion.isClosing()) {
            return false;
        }
        if (irisMotion == motion) {
            return false;
        }
        irisMotion = motion;
        gate.synchronize();
        return true;
    }

    /**
     * Routed through command so external callers get the same shield, forced-open and duplicate
     * checks.
     */
    public void setIrisMotion(IrisMotion motion) {
        command(motion);
    }

    public void tickIris() {
        // Captured first so the client lerp spans exactly this tick's change.
        previous = irisProgress;
        if (forcedOpen) {
            irisMotion = IrisMotion.OPENING_COMPUTER;
            if (irisProgress == 0) {
                forcedOpen = false;
            }
        }
        // A closed RF iris requests 500 energy each tick; any shortfall forces it open. The upkeep
        // is skipped while a raid impact is still collecting energy.
        if (rf() && isIrisClosed() && pendingImpact == null && !forcedOpen
                && gate.power().depleteEnergy(500L, false) < 500L) {
            forcedOpen = true;
            irisMotion = IrisMotion.OPENING_COMPUTER;
        }
        if (pendingImpact != null && gate.getLevel().getGameTime() - pendingSince > 100L) {
            pendingImpact = null;
        }
        if (irisMotion.isMoving && !moveIris(irisMotion)) {
            irisMotion = IrisMotion.IDLE;
            gate.synchronize();
        }
        // When idle, old progress is pinned to the current value and the sound state resets, so
        // the next move replays the sound.
        if (!irisMotion.isMoving) {
            lastSoundMotion = 0;
            oldIrisProgress = irisProgress;
        }
        AtlantisShieldCompat.tick(gate);
    }

    /**
     * Interpolates from the tick-start progress to the current one by the partial tick; 0 with no
     * iris fitted.
     */
    public float getIrisProgress(float partial) {
        return hasIris() ? Mth.lerp(partial, previous, irisProgress) : 0.0F;
    }

    @Override
    public void decreaseIrisDurability() {
        // Only a physical iris wears; RF irises and energy shields pay with energy or nothing.
        if (!hasIris() || rf() || energyShield()) {
            return;
        }
        // When decreaseDurability returns false the iris is removed, which also clears its part
        // blocks.
        if (!StargateIrisItem.decreaseDurability(irisItemHandler.getStackInSlot(0))) {
            removeIris();
        } else {
            gate.synchronize();
        }
    }

    @Override
    public void playIrisThudSound() {
        // Falls back to the standard hit sound when the shield sound is not played.
        if (energyShield() && AtlantisShieldCompat.sound(gate, "pegasus_shield_hit", 2.0F)) {
            return;
        }
        GateAudio.play(gate, "iris_hit", 1.0F);
    }

    private boolean rf() {
        return getIris().getItem() instanceof RfIrisItem;
    }

    /**
     * Non-RF irises always absorb. An RF iris needs 20000 energy per point, checked by simulation
     * first so nothing is drained on a shortfall; e.g. 2 counted entities cost 40000, and with
     * 30000 stored the iris is forced open and false returned.
     */
    private boolean absorb(int points) {
        if (!rf()) {
            return true;
        }

        long energy = points * 20000L;
        if (gate.power().depleteEnergy(energy, true) < energy) {
            forcedOpen = true;
            command(IrisMotion.OPENING_COMPUTER);
            return false;
        }
        gate.power().depleteEnergy(energy, false);
        return true;
    }

    /**
     * Returns true when the traveler is stopped. An open iris, or a creative or spectator player
     * when the config allows it, lets the group pass.
     */
    public boolean impact(Entity traveler, Vec3 destination) {
        if (!hasIris() || irisProgress == 0) {
            return false;
        }
        if (traveler instanceof Player player && (player.isCreative() || player.isSpectator())
                && CommonIrisConfig.creative_ignores_iris.get()) {
            return false;
        }
        if (!blocks(traveler, destination)) {
            return false;
        }

        List<Entity> group = traveler.getSelfAndPassengers().toList();
        // Energy is charged only for entities that would actually be damaged: non-creative,
        // non-spectator and not tagged NO_IRIS_DAMAGE.
        if (!absorb((int) group.stream().filter(entity ->
                (!(entity instanceof Player player) || !player.isCreative() && !player.isSpectator())
                        && !entity.getType().is(TagInit.Entities.NO_IRIS_DAMAGE)).count())) {
            // When the RF iris cannot pay, the group is still stopped this time but takes no
            // damage, and the iris starts opening.
            return true;
        }

        playIrisThudSound();
        for (Entity entity : group) {
            // Creative and spectator riders get a message and skip the event and durability loss.
            if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
                player.displayClientMessage(
                        Component.translatable("message.sgjourney.stargate.error.iris"), true);
                continue;
            } else if (entity instanceof LivingEntity living) {
                if (entity instanceof ServerPlayer player) {
                    player.awardStat(StatisticsInit.TIMES_SMASHED_AGAINST_IRIS.get());
                }
                DamageSource source = DamageSourceInit.damageSource(
                        entity.getServer(), DamageSourceInit.IRIS);
                living.hurt(source, Float.MAX_VALUE);
            } else {
                entity.kill();
            }

            JourneyInterfaces.event(
                    gate,
                    null,
                    "iris_thud",
                    EntityType.getKey(entity.getType()).toString(),
                    entity instanceof Player player ? player.getGameProfile().getName()
                            : entity.getName().getString(),
                    entity.getUUID().toString()
            );
            // Durability may run out mid-loop; once the iris is removed, later calls return early.
            if (!entity.getType().is(TagInit.Entities.NO_IRIS_DAMAGE)) {
                decreaseIrisDurability();
            }
        }
        return true;
    }

    /**
     * A fully closed iris blocks everything; otherwise the traveler and its passengers are boxed
     * at the destination, each shifted by the same offset, and the farthest edge is compared
     * against the hole radius.
     */
    private boolean blocks(Entity entity, Vec3 destination) {
        if (isIrisClosed()) {
            return true;
        }

        AABB box = entity.getBoundingBox().move(destination.subtract(entity.position()));
        for (Entity passenger : entity.getPassengers()) {
            box = box.minmax(passenger.getBoundingBox().move(destination.subtract(entity.position())));
        }

        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        double centerX = gate.getBlockPos().getX() + 0.5;
        double centerZ = gate.getBlockPos().getZ() + 0.5;
        // Projects the x/z offset onto the horizontal axis across the gate face: -dx·stepZ +
        // dz·stepX.
        double minLateral = -(box.minX - centerX) * facing.getStepZ()
                + (box.minZ - centerZ) * facing.getStepX();
        double maxLateral = -(box.maxX - centerX) * facing.getStepZ()
                + (box.maxZ - centerZ) * facing.getStepX();
        double lateral = Math.max(Math.abs(minLateral), Math.abs(maxLateral));
        // Vertical offset from the ring center, 3.625 blocks above the gate base
        double vertical = Math.max(
                Math.abs(box.minY - gate.getBlockPos().getY() - GateTransitMath.CENTER_Y),
                Math.abs(box.maxY - gate.getBlockPos().getY() - GateTransitMath.CENTER_Y));
        // E.g. at progress 29 the radius is 1.328125; an edge 1.0 to the side and 1.0 off center
        // gives about 1.414, so the traveler is blocked.
        return Math.hypot(lateral, vertical) > holeRadius();
    }

    /**
     * Linear in progress: 0 gives 2.65625, 29 gives 1.328125, 58 gives 0.
     */
    public double holeRadius() {
        return GateIris.RADIUS * (1.0 - irisProgress / 58.0);
    }

    /**
     * An open iris passes raids unless it is closing, which waits; a forced-open iris also waits.
     */
    public IrisDefenseManager.ImpactResult raidImpact(EntityType<?> type, String id) {
        if (!hasIris() || irisProgress == 0) {
            pendingImpact = null;
            pendingEnergy = 0;
            return irisMotion.isClosing() ? IrisDefenseManager.ImpactResult.WAITING
                    : IrisDefenseManager.ImpactResult.PASSED;
        }
        if (forcedOpen) {
            return IrisDefenseManager.ImpactResult.WAITING;
        }

        int damage = IrisDefenseManager.getImpactDamage(type);
        if (rf()) {
            long now = gate.getLevel().getGameTime();
            // A new id restarts the payment, so energy collected for one impact is never credited
            // to another.
            if (!Objects.equals(id, pendingImpact)) {
                pendingImpact = id;
                pendingSince = now;
                pendingEnergy = 0;
            }
            long cost = damage * 20000L;
            // Drains only the still-missing energy; e.g. damage 3 costs 60000, and if 40000 was
            // paid earlier only 20000 is requested now.
            pendingEnergy += gate.power().depleteEnergy(Math.max(0, cost - pendingEnergy), false);
            if (pendingEnergy < cost) {
                // Waits up to 100 ticks for the rest; after that the iris is forced open and the
                // impact forgotten.
                if (now - pendingSince < 100L) {
                    return IrisDefenseManager.ImpactResult.WAITING;
                }
                forcedOpen = true;
                irisMotion = IrisMotion.OPENING_COMPUTER;
                pendingImpact = null;
                pendingEnergy = 0;
                return IrisDefenseManager.ImpactResult.WAITING;
            }
            pendingImpact = null;
            pendingEnergy = 0;
        } else {
            // A physical iris loses one durability per damage point and lets the raid pass once it
            // breaks.
            for (int i = 0; i < damage; i++) {
                decreaseIrisDurability();
                if (!hasIris()) {
                    return IrisDefenseManager.ImpactResult.PASSED;
                }
            }
        }
        playIrisThudSound();
        return IrisDefenseManager.ImpactResult.BLOCKED;
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("IrisInventory", serializeIrisInventory(registries));
        tag.putShort("IrisProgress", irisProgress);
        // Motion is stored by ordinal and read back with IrisMotion.fromByte.
        tag.putByte("IrisMotion", (byte) irisMotion.ordinal());
        tag.putBoolean("IrisForcedOpen", forcedOpen);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Kept so a client can animate from its previous progress to the loaded value.
        int old = irisProgress;
        loading = true;
        try {
            if (tag.contains("IrisInventory")) {
                deserializeIrisInventory(registries, tag.getCompound("IrisInventory"));
            } else {
                irisItemHandler.setStackInSlot(0, ItemStack.EMPTY);
            }
        } finally {
            // Reset in finally so a failed deserialize does not leave syncing suppressed.
            loading = false;
        }

        // Clamped to 0..58, and forced to 0 when no iris was loaded.
        irisProgress = (short) (hasIris() ? Math.clamp(tag.getShort("IrisProgress"), 0, 58) : 0);
        oldIrisProgress = irisProgress;
        previous = gate.getLevel() != null && gate.getLevel().isClientSide ? old : irisProgress;
        irisMotion = hasIris() ? IrisMotion.fromByte(tag.getByte("IrisMotion")) : IrisMotion.IDLE;
        // Restoring the direction sign keeps a reload mid-move from replaying the sound.
        lastSoundMotion = irisMotion.isMoving ? Integer.signum(irisMotion.value) : 0;
        forcedOpen = tag.getBoolean("IrisForcedOpen");
        // With no motion there is nothing to animate, so previous snaps to the loaded progress
        // even on the client.
        if (!irisMotion.isMoving) {
            previous = irisProgress;
        }
    }
}
