/*
 * Decides which blocks and item stacks count as a stargate for the Ring of the Gods hut. It also
 * builds a requirement stack marked through custom data, and any gate satisfies that stack.
 * `isHut` tells the placement handler when these rules apply, and `compareRequirement` matches the
 * marked stack against real gates. `findGate` pulls a real gate out of a builder inventory.
 * `choices` lists every registered gate item from a list it builds on first use and then reuses.
 */
package com.welbelix.sgjourney_mobs.compat.minecolonies;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.IPlacementContext;
import com.welbelix.sgjourney_mobs.compat.minecolonies.blocks.BlockHutRingOfTheGods;
import com.welbelix.wayfarer.GateBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.items.IItemHandler;
import net.povstalec.sgjourney.common.blocks.stargate.AbstractStargateBaseBlock;

public final class RingOfGodsGateMaterial {
    /**
     * This is the custom-data key that separates the requirement stack from a real gate item.
     */
    private static final String MARKER = "sgmobs_ring_of_gods_any_gate";
    /**
     * Stays null until the first `choices` call fills it. Because the field is volatile, other
     * threads see the finished list, but two first calls at the same time may each build it.
     */
    private static volatile List<Item> gateItems;

    private RingOfGodsGateMaterial() {
    }

    /**
     * The blueprint's primary block is the hut block, so its class identifies the building. A
     * missing blueprint yields false.
     */
    public static boolean isHut(IPlacementContext context) {
        Blueprint blueprint = context.getBluePrint();
        return blueprint != null
                && blueprint.getBlockState(blueprint.getPrimaryBlockOffset()).getBlock()
                instanceof BlockHutRingOfTheGods;
    }

    /**
     * `&&` binds tighter than `||`, so any `GateBlock` matches whatever its namespace. A stargate
     * base block matches only if it is registered under "sgjourney".
     */
    public static boolean isGate(Block block) {
        return block instanceof GateBlock
                || block instanceof AbstractStargateBaseBlock
                && BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("sgjourney");
    }

    public static boolean isGate(ItemStack stack) {
        return !stack.isEmpty()
                && stack.getItem() instanceof BlockItem item
                && isGate(item.getBlock());
    }

    /**
     * Only the marker key is checked, so the item underneath does not matter.
     */
    public static boolean isRequirement(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(MARKER);
    }

    /**
     * A Milky Way stargate item carrying the marker and a display name that offers any gate.
     */
    public static ItemStack requirement() {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(
                "sgjourney", "milky_way_stargate"));
        ItemStack stack = new ItemStack(block);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(MARKER, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal("Any Stargate (SG Mobs or SGJourney)"));
        return stack;
    }

    /**
     * Returns true or false as soon as either stack is the marked requirement, and the other stack
     * must then be a gate. Null means neither stack is marked, which leaves the comparison
     * undecided.
     */
    public static Boolean compareRequirement(ItemStack first, ItemStack second) {
        if (isRequirement(first)) {
            return isGate(second);
        }
        if (isRequirement(second)) {
            return isGate(first);
        }
        return null;
    }

    /**
     * Checks slots in order and returns a one-item copy of the first real gate, so the inventory
     * stack itself is not changed. A null inventory or no gate gives an empty stack.
     */
    public static ItemStack findGate(IItemHandler inventory) {
        if (inventory != null) {
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                if (isGate(stack) && !isRequirement(stack)) {
                    return stack.copyWithCount(1);
                }
            }
        }
        return ItemStack.EMPTY;
    }

    public static List<ItemStack> choices() {
        List<Item> items = gateItems;
        if (items == null) {
            List<Item> found = new ArrayList<>();
            // A gate block that has no item yields an empty stack and is skipped.
            for (Block block : BuiltInRegistries.BLOCK) {
                if (isGate(block)) {
                    ItemStack stack = new ItemStack(block);
                    if (!stack.isEmpty()) {
                        found.add(stack.getItem());
                    }
                }
            }
            items = List.copyOf(found);
            gateItems = items;
        }

        // New stacks are built on each call, so changing them never touches the shared immutable
        // cache.
        List<ItemStack> choices = new ArrayList<>(items.size());
        for (Item item : items) {
            choices.add(new ItemStack(item));
        }
        return choices;
    }
}
