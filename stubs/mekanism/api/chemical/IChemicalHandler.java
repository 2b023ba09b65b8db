// Stand-in for Mekanism (not the real code): only what this mod uses.
package mekanism.api.chemical;

import mekanism.api.Action;

/** Chemical tanks of a block or item, reached through the chemical capability; an insert returns what was not taken. */
public interface IChemicalHandler {
    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    void setChemicalInTank(int tank, ChemicalStack stack);

    long getChemicalTankCapacity(int tank);

    boolean isValid(int tank, ChemicalStack stack);

    ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action);

    ChemicalStack extractChemical(int tank, long amount, Action action);

    /** Offers the stack to each tank in turn. */
    default ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        ChemicalStack left = stack;
        for (int tank = 0; tank < getChemicalTanks() && !left.isEmpty(); tank++) left = insertChemical(tank, left, action);
        return left;
    }
}
