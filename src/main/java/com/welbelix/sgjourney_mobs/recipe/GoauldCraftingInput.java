package com.welbelix.sgjourney_mobs.recipe;

/** Marks whether a crafting input comes from the Goa'uld table. */
public interface GoauldCraftingInput {
    /**
     * GoauldTableRecipe matches only when this returns true.
     */
    boolean sgmobs$isGoauldTable();
    void sgmobs$setGoauldTable(boolean goauldTable);
}
