// Stand-in for Mekanism (not the real code): only what this mod uses.
package mekanism.api.chemical;

import mekanism.MekanismStandIn;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** An amount of one chemical; saved as its id and amount. */
public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(null, 0);
    private final Chemical chemical;
    /**
     * The amount is final, so a stack here can only be replaced, never changed; Mekanism's own
     * stacks are changed in place through setAmount, grow and shrink.
     */
    private final long amount;

    public ChemicalStack(Chemical chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    /**
     * For the empty stack this gives null here, where Mekanism gives its empty chemical instead of
     * null.
     */
    public Chemical getChemical() {
        return chemical;
    }

    public long getAmount() {
        return chemical == null ? 0 : amount;
    }

    public boolean isEmpty() {
        return getAmount() <= 0;
    }

    public ChemicalStack copyWithAmount(long amount) {
        return chemical == null || amount <= 0 ? EMPTY : new ChemicalStack(chemical, amount);
    }

    public int getChemicalColorRepresentation() {
        return chemical == null ? 0xFFFFFF : chemical.getTint();
    }

    public Component getTextComponent() {
        ResourceLocation id = MekanismStandIn.CHEMICALS.getKey(chemical);
        return id == null ? Component.empty() : Component.translatable("chemical." + id.getNamespace() + "." + id.getPath());
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!isEmpty()) {
            tag.putString("id", MekanismStandIn.CHEMICALS.getKey(chemical).toString());
            tag.putLong("amount", amount);
        }
        return tag;
    }

    public static ChemicalStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        Chemical chemical = tag.contains("id") ? MekanismStandIn.CHEMICALS.get(ResourceLocation.parse(tag.getString("id"))) : null;
        return chemical == null ? EMPTY : new ChemicalStack(chemical, tag.getLong("amount")).copyWithAmount(tag.getLong("amount"));
    }

    public static boolean isSameChemical(ChemicalStack first, ChemicalStack second) {
        return first.chemical == second.chemical;
    }
}
