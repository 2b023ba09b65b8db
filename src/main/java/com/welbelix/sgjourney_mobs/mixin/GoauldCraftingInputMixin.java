/*
 * Adds a per-instance Goa'uld table flag to every vanilla CraftingInput.
 * GoauldCraftingContainerMixin writes the flag, and it is read through GoauldCraftingInput.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.recipe.GoauldCraftingInput;

import net.minecraft.world.item.crafting.CraftingInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = CraftingInput.class, remap = false)
public abstract class GoauldCraftingInputMixin implements GoauldCraftingInput
{
    /**
     * Starts false, so inputs built elsewhere count as not coming from a Goa'uld table. volatile
     * makes a write visible to reads on other threads.
     */
    @Unique private volatile boolean sgmobs$goauldTable;

    @Override
    public boolean sgmobs$isGoauldTable()
    {
        return sgmobs$goauldTable;
    }

    @Override
    public void sgmobs$setGoauldTable(boolean value)
    {
        sgmobs$goauldTable = value;
    }
}
