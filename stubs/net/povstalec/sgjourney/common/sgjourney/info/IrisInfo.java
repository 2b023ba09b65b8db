// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.info;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.items.StargateIrisItem;

// Iris of a gate: an item slot and a progress from 0 (open) to MAX_PROGRESS (closed), moved one step per tick.
public class IrisInfo {
    public static final short MAX_PROGRESS = 58;

    public interface Interface {
        IrisInfo irisInfo();
    }

    public enum IrisMotionType {
        NONE,
        COMPUTER,
        REDSTONE,
        PLAYER
    }

    public enum IrisMotion {
        IDLE(0, IrisMotionType.NONE),
        OPENING_COMPUTER(-1, IrisMotionType.COMPUTER),
        CLOSING_COMPUTER(1, IrisMotionType.COMPUTER),
        OPENING_REDSTONE(-1, IrisMotionType.REDSTONE),
        CLOSING_REDSTONE(1, IrisMotionType.REDSTONE),
        OPENING_PLAYER(-1, IrisMotionType.PLAYER),
        CLOSING_PLAYER(1, IrisMotionType.PLAYER);

        public final int value;
        public final boolean isMoving;
        public final IrisMotionType irisMotionType;

        IrisMotion(int value, IrisMotionType type) {
            this.value = value;
            this.isMoving = value != 0;
            this.irisMotionType = type;
        }

        public boolean isOpening() {
            return value < 0;
        }

        public boolean isClosing() {
            return value > 0;
        }

        public static IrisMotion fromByte(byte value) {
            return value >= 0 && value < values().length ? values()[value] : IDLE;
        }
    }

    protected AbstractStargateEntity<?> stargate;
    protected short irisProgress;
    protected short oldIrisProgress;
    protected IrisMotion irisMotion = IrisMotion.IDLE;
    protected ItemStackHandler irisItemHandler;

    public IrisInfo(AbstractStargateEntity<?> stargate) {
        this.stargate = stargate;
        this.irisItemHandler = createIrisHandler();
    }

    protected ItemStackHandler createIrisHandler() {
        return new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return stack.getItem() instanceof StargateIrisItem;
            }

            @Override
            protected void onContentsChanged(int slot) {
                setIrisState();
            }
        };
    }

    protected void setIrisState() {
        if (stargate != null)
            stargate.setChanged();
    }

    protected void syncIrisProgress() {
        if (stargate != null)
            stargate.setChanged();
    }

    public boolean hasIris() {
        return !getIris().isEmpty();
    }

    public ItemStack getIris() {
        return irisItemHandler.getStackInSlot(0);
    }

    public void setIris(ItemStack stack) {
        irisItemHandler.setStackInSlot(0, stack);
    }

    public void unsetIris() {
        irisItemHandler.setStackInSlot(0, ItemStack.EMPTY);
    }

    public short getIrisProgress() {
        return irisProgress;
    }

    public boolean isIrisClosed() {
        return hasIris() && irisProgress >= MAX_PROGRESS;
    }

    public int checkIrisState() {
        return irisProgress * 100 / MAX_PROGRESS;
    }

    public int getIrisDurability() {
        return hasIris() ? StargateIrisItem.getDurability(getIris()) : 0;
    }

    public int getIrisMaxDurability() {
        return hasIris() && getIris().getItem() instanceof StargateIrisItem iris ? iris.getMaxDurability() : 0;
    }

    public IrisMotion getIrisMotion() {
        return irisMotion;
    }

    // The iris then moves one step per tick until it is fully open or closed.
    public void setIrisMotion(IrisMotion motion) {
        if (hasIris())
            irisMotion = motion;
    }

    public boolean moveIris(IrisMotion motion) {
        if (!hasIris() || !motion.isMoving)
            return false;
        short next = (short) Math.max(0, Math.min(MAX_PROGRESS, irisProgress + motion.value));
        if (next == irisProgress)
            return false;
        oldIrisProgress = irisProgress;
        irisProgress = next;
        syncIrisProgress();
        return true;
    }

    public boolean playerControl(Player player, IrisMotion motion) {
        if (!hasIris() || stargate != null && !stargate.hasPermissions(player, true))
            return false;
        irisMotion = motion;
        return true;
    }

    public void tick() {
        oldIrisProgress = irisProgress;
        if (irisMotion.isMoving && !moveIris(irisMotion))
            irisMotion = IrisMotion.IDLE;
    }

    public void decreaseIrisDurability() {
        if (hasIris() && !StargateIrisItem.decreaseDurability(getIris()))
            unsetIris();
        setIrisState();
    }

    public void playIrisThudSound() {
        if (stargate != null && stargate.getLevel() != null)
            stargate.getLevel().playSound(null, stargate.getBlockPos(), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.5F, 1.0F);
    }

    public CompoundTag serializeIrisInventory(HolderLookup.Provider provider) {
        return irisItemHandler.serializeNBT(provider);
    }

    public void deserializeIrisInventory(HolderLookup.Provider provider, CompoundTag tag) {
        irisItemHandler.deserializeNBT(provider, tag);
    }

    public void save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("IrisInventory", serializeIrisInventory(provider));
        tag.putShort("IrisProgress", irisProgress);
        tag.putByte("IrisMotion", (byte) irisMotion.ordinal());
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        if (tag.contains("IrisInventory"))
            deserializeIrisInventory(provider, tag.getCompound("IrisInventory"));
        irisProgress = oldIrisProgress = tag.getShort("IrisProgress");
        irisMotion = IrisMotion.fromByte(tag.getByte("IrisMotion"));
    }
}
