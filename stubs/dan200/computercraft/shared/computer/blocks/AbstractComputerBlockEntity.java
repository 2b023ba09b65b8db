// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractComputerBlockEntity extends BlockEntity implements MenuProvider, Nameable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final ComputerFamily family;
    private int computerID = -1;
    private String label;
    protected long storageCapacity = 1_000_000L;
    private ServerComputer computer;
    /** True until this block's computer has been created or taken over from another block. */
    private boolean fresh = true;

    protected AbstractComputerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, ComputerFamily family) {
        super(type, pos, state);
        this.family = family;
    }

    protected abstract ServerComputer createComputer(int id);

    public ComputerFamily getFamily() {
        return family;
    }

    public ServerComputer createServerComputer() {
        if (computer == null) {
            // IDs come from an in-memory counter that starts at zero on every run; CC:Tweaked
            // allocates IDs that persist with the world.
            if (computerID < 0) computerID = NEXT_ID.getAndIncrement();
            computer = createComputer(computerID);
            computer.turnOn();
            fresh = false;
        }
        return computer;
    }

    public ServerComputer getServerComputer() {
        return computer;
    }

    public int getComputerID() {
        return computerID;
    }

    public String getLabel() {
        return label;
    }

    public boolean isUsable(Player player) {
        // This stub does not check how far the player is from the block, unlike CC:Tweaked, which
        // limits use to interaction range.
        return !isRemoved() && player.isAlive();
    }

    /**
     * The game re-reads redstone and peripheral inputs here; this stand-in's computers read neither,
     * so there is nothing to refresh.
     */
    public void updateInputsImmediately() {
    }

    /** See updateInputsImmediately: no redstone output is modelled. */
    public void updateRedstone() {
    }

    /** Takes over the running computer of another block (used when a computer is moved). */
    private void transferStateFrom(AbstractComputerBlockEntity other) {
        computerID = other.computerID;
        label = other.label;
        storageCapacity = other.storageCapacity;
        computer = other.computer;
        other.computer = null;
        fresh = false;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (computer != null) computer.shutdown();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (computerID >= 0) tag.putInt("ComputerId", computerID);
        if (label != null) tag.putString("Label", label);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        computerID = tag.contains("ComputerId") ? tag.getInt("ComputerId") : -1;
        label = tag.contains("Label") ? tag.getString("Label") : null;
    }

    @Override
    public Component getName() {
        return label != null ? Component.literal(label) : Component.translatable("block.computercraft.computer_" + family.name().toLowerCase());
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }
}
