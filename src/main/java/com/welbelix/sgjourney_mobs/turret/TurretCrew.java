/*
 * Keeps a one-slot container whose companion token stands for a turret's gunner. While the token
 * is valid and no player is seated, tick spawns a companion mob and a seat entity, mounts the mob
 * and turns it along the cannon each tick. release writes the mob back into the token, then
 * discards both entities. Every slot change releases first, so a fresh gunner spawns on a later
 * spawn attempt. The static ACTIVE map ties gunner UUIDs to their crews for lookups from entity
 * code. Saving captures the mob into the token, except while building a client update tag.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Crew controller for a turret; the companion gunner is kept in the token held in its single slot. */
public final class TurretCrew extends SimpleContainer {
    /**
     * Filled when tick spawns a gunner and cleared in release; one map serves every crew in every
     * level.
     */
    private static final Map<UUID, TurretCrew> ACTIVE = new HashMap<>();

    private final BlockEntity block;
    private final ControlledCannon cannon;
    private Mob mob;
    private CannonSeat seat;
    private boolean releasing, updatePacket;
    private int ticks;

    public TurretCrew(BlockEntity block) {
        super(1);
        this.block = block;
        // The block must also implement ControlledCannon, or construction fails on this cast.
        this.cannon = (ControlledCannon) block;
    }

    public static boolean assigned(Entity entity) {
        return entity.getPersistentData().getBoolean("SGMobsTurretGunner");
    }

    public static TurretCrew forGunner(Entity entity) {
        return ACTIVE.get(entity.getUUID());
    }

    public static void unload(Level level) {
        // Iterates a copy because release removes entries from ACTIVE.
        for (TurretCrew crew : new HashSet<>(ACTIVE.values())) {
            if (crew.block.getLevel() == level) crew.release();
        }
    }

    /**
     * Stores the gunner as dead before releasing without a second capture, so the dead state is
     * not overwritten; the owner is told only when online. Returns false for entities that are not
     * gunners.
     */
    public static boolean incapacitate(Entity entity) {
        TurretCrew crew = forGunner(entity);
        if (crew == null) return false;
        crew.capture(true);
        crew.release(false);
        crew.block.setChanged();
        if (entity.level() instanceof ServerLevel level
                && crew.cannon.crewOwner() != null) {
            ServerPlayer owner = level.getServer().getPlayerList()
                    .getPlayer(crew.cannon.crewOwner());
            if (owner != null) owner.displayClientMessage(Component.literal(
                    "Turret companion incapacitated. Remove their token for medical treatment."), false);
        }
        return true;
    }

    /**
     * Any block that is neither the small nor the heavy cannon is treated as the ancient turret.
     */
    private int pose() {
        return block instanceof StaffCannonEntity ? TurretCrewPlacement.STANDING
                : block instanceof HeavyStaffCannonEntity ? TurretCrewPlacement.HEAVY_SEATED : TurretCrewPlacement.ANCIENT_SEATED;
    }

    private float yaw() {
        return block instanceof StaffCannonEntity small ? small.yaw
                : block instanceof HeavyStaffCannonEntity heavy ? heavy.yaw : ((AncientTurretEntity) block).yaw;
    }

    /**
     * Standing cannons place the feet behind the block centre, opposite the aim yaw, at a distance
     * from TurretGripGeometry; other turrets use TurretCrewPlacement. Before any mob exists, a
     * height of 1.8 is assumed.
     */
    public Vec3 position(ShipFrame frame) {
        float base = block.getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot();
        boolean ceiling = block instanceof AncientTurretEntity ancient && ancient.ceiling();
        double height = mob == null ? 1.8 : mob.getBbHeight();
        if (block instanceof StaffCannonEntity small) {
            boolean browning = small.getBlockState().getBlock() instanceof StaffCannonBlock type && type.browning();
            double distance = TurretGripGeometry.standingDistance(browning, small.pitch, height);
            Vec3 local = Vec3.atLowerCornerOf(block.getBlockPos()).add(0.5, 0, 0.5)
                    .subtract(Vec3.directionFromRotation(0, small.yaw).scale(distance));
            return frame.position(local);
        }
        return frame.position(TurretCrewPlacement.localFeet(block.getBlockPos(), pose(), yaw(), base, ceiling, height));
    }

    /**
     * Ready only while the live mob is riding exactly this crew's live seat.
     */
    public boolean ready() { return mob != null && mob.isAlive() && !mob.isRemoved() && seat != null && !seat.isRemoved() && mob.getVehicle() == seat; }
    public Mob gunner() { return ready() ? mob : null; }
    public boolean owns(CannonSeat cannonSeat) { return seat == cannonSeat && ready(); }
    public boolean releasing() { return releasing; }

    public static boolean eligible(ItemStack stack) {
        return stack.getItem() instanceof CompanionTokenItem && !CompanionTokenItem.isDeployed(stack)
                && CompanionTokenItem.getRecovery(stack) > 0;
    }

    /**
     * Does nothing with no mob, a removed mob or an empty slot.
     */
    private void capture(boolean dead) {
        if (mob == null || mob.isRemoved() || getItem(0).isEmpty()) return;
        CompanionTokenItem.storeCompanion(getItem(0), mob, dead);
        block.setChanged();
    }

    public void release() { release(true); }

    private void release(boolean preserve) {
        // Nested calls return at once while a release is in progress.
        if (releasing) return;
        releasing = true;
        if (preserve) capture(false);
        if (mob != null) {
            ACTIVE.remove(mob.getUUID());
            for (EquipmentSlot slot : EquipmentSlot.values()) mob.setItemSlot(slot, ItemStack.EMPTY);
            mob.discard();
            mob = null;
        }
        if (seat != null) { seat.discard(); seat = null; }
        releasing = false;
    }

    public void tick(boolean playerSeated, float cannonYaw) {
        ticks++;
        // Player seated, block gone, empty slot or spent recovery each end the crew for this tick.
        if (playerSeated || block.isRemoved() || getItem(0).isEmpty() || CompanionTokenItem.getRecovery(getItem(0)) <= 0) { release(); return; }
        if (!ready()) {
            // Clears a dead, removed or dismounted gunner before trying to spawn again.
            release();
            // Spawn attempts are only made once per second
            if (ticks % 20 != 0 || !(block.getLevel() instanceof ServerLevel level) || cannon.crewOwner() == null) return;
            ShipFrame startFrame = ShipFrame.at(level, block.getBlockPos());
            if (!startFrame.valid()) return;
            mob = CompanionTokenItem.createTurretCompanion(level, getItem(0), cannon.crewOwner(), cannon.seatPosition(startFrame));
            if (mob == null) return;
            mob.getPersistentData().putBoolean("SGMobsTurretGunner", true);
            // With AI off, no loot pickup and no target, the gunner stays passive; facing is set
            // by hand below.
            mob.setNoAi(true);
            mob.setCanPickUpLoot(false);
            mob.setTarget(null);
            mob.getNavigation().stop();
            seat = (block instanceof AncientTurretEntity ? AncientTurretRegistration.SEAT : TurretRegistration.SEAT).create(level);
            if (seat == null) { release(); return; }
            seat.setCrewPose(pose());
            seat.setCrewAnchor(block.getBlockPos());
            seat.bind(block.getBlockPos(), startFrame);
            seat.setPos(position(startFrame));
            mob.setPos(position(startFrame));
            ACTIVE.put(mob.getUUID(), this);
            // If either entity fails to join the level or the mount fails, both are released.
            if (!level.addFreshEntity(seat) || !level.addFreshEntity(mob) || !mob.startRiding(seat, true)) { release(); return; }
        }
        ShipFrame frame = ShipFrame.at(block.getLevel(), block.getBlockPos());
        if (!frame.valid()) { release(); return; }
        // The cannon yaw is turned through the ship frame, so the gunner faces the cannon's world
        // direction.
        Vec3 facing = frame.normal(Vec3.directionFromRotation(0, cannonYaw));
        float yaw = (float) Math.toDegrees(Math.atan2(-facing.x, facing.z));
        mob.setYRot(yaw); mob.setYHeadRot(yaw); mob.yBodyRot = yaw; mob.setTarget(null);
        // Copies the gunner's state into the token once per second.
        if (ticks % 20 == 0) capture(false);
    }

    public void open(ServerPlayer serverPlayer) {
        serverPlayer.openMenu(new SimpleMenuProvider((id, inv, player) ->
                new TurretCrewMenu(id, inv, this, block.getBlockPos()), Component.literal("Turret Crew")),
                buf -> { buf.writeBlockPos(block.getBlockPos()); buf.writeBoolean(block instanceof StaffCannonEntity); });
    }

    public boolean valid(Player player) {
        if (block.isRemoved() || !cannon.crewAuthorized(player) || block.getLevel() == null || player.level() != block.getLevel()) return false;
        if (block.getLevel().getBlockEntity(block.getBlockPos()) != block) return false;
        ShipFrame frame = ShipFrame.at(block.getLevel(), block.getBlockPos());
        // 144 is 12 blocks squared, measured from the block centre as placed by the ship frame.
        return frame.valid() && frame.position(Vec3.atCenterOf(block.getBlockPos())).distanceToSqr(player.position()) <= 144.0;
    }

    /**
     * Turrets other than the small cannon get a new empty container on each call, so nothing
     * stored there persists.
     */
    public Container fuelInventory() { return block instanceof StaffCannonEntity small ? small.fuelInventory() : new SimpleContainer(1); }
    public void ejectFuel(Player player) { if (block instanceof StaffCannonEntity small) small.ejectVial(player); }

    @Override public ItemStack getItem(int slot) { return super.getItem(slot); }
    /**
     * Each slot mutation first releases the gunner built from the old token.
     */
    @Override public ItemStack removeItem(int slot, int amount) { release(); return super.removeItem(slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { release(); return super.removeItemNoUpdate(slot); }
    @Override public void setItem(int slot, ItemStack item) { release(); super.setItem(slot, item); }
    public boolean canPlaceItem(int slot, ItemStack item) { return eligible(item); }
    public int getMaxStackSize() { return 1; }
    /**
     * Also releases when the slot became empty, then marks the block dirty and calls crewEnable.
     */
    @Override public void setChanged() {
        super.setChanged();
        if (getItem(0).isEmpty()) release();
        block.setChanged();
        cannon.crewEnable();
    }

    public CompoundTag updateTag(HolderLookup.Provider registry) {
        // The flag makes save write nothing, so an update tag carries no token and triggers no
        // capture; finally clears the flag even if saving throws.
        updatePacket = true;
        try { return block.saveWithoutMetadata(registry); } finally { updatePacket = false; }
    }

    public void save(CompoundTag tag, HolderLookup.Provider registry) {
        if (updatePacket) return;
        // Captures only on the server or before the block has a level.
        if (block.getLevel() == null || !block.getLevel().isClientSide()) capture(false);
        if (!getItem(0).isEmpty()) tag.put("CompanionToken", getItem(0).save(registry));
    }

    public void load(CompoundTag tag, HolderLookup.Provider registry) {
        release();
        // A missing "CompanionToken" key parses to an empty slot.
        super.setItem(0, ItemStack.parseOptional(registry, tag.getCompound("CompanionToken")));
    }

    public void drop() {
        release();
        // Calls the parent directly because the release above has already run.
        ItemStack token = super.removeItemNoUpdate(0);
        if (!token.isEmpty() && block.getLevel() != null) {
            Containers.dropItemStack(block.getLevel(), block.getBlockPos().getX() + 0.5,
                    block.getBlockPos().getY() + 0.5, block.getBlockPos().getZ() + 0.5, token);
        }
    }
}
