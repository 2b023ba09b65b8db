/*
 * Replaces TransientCraftingContainer's building of positioned crafting input so that the input
 * also records whether the owning menu is a GoauldCraftingTableMenu.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.menu.GoauldCraftingTableMenu;
import com.welbelix.sgjourney_mobs.recipe.GoauldCraftingInput;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.crafting.CraftingInput;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Marks crafting input with whether it was created by a Goa'uld crafting table.
 */
@Mixin(value = TransientCraftingContainer.class, remap = false)
public abstract class GoauldCraftingContainerMixin implements CraftingContainer
{
    @Shadow @Final private AbstractContainerMenu menu;

    @Override
    public CraftingInput.Positioned asPositionedCraftInput()
    {
        CraftingInput.Positioned result = CraftingInput.ofPositioned(getWidth(), getHeight(), getItems());
        CraftingInput input = result.input();

        // Empty inputs are left unflagged, because vanilla returns a shared empty instance for
        // them. The cast works because GoauldCraftingInputMixin makes every CraftingInput
        // implement GoauldCraftingInput.
        if(!input.isEmpty())
            ((GoauldCraftingInput) input).sgmobs$setGoauldTable(menu instanceof GoauldCraftingTableMenu);

        return result;
    }
}
