/*
 * Holds a player's companion tokens and keeps the tokens and their spawned companions in step.
 * Each write path (direct set, insert and extract) calls deploy for a token that lands in a slot
 * and dismiss for one that leaves. Both helpers act only for a ServerPlayer owner and check the
 * token's deployed flag first, so a repeated call for an already deployed token does not deploy it
 * again.
 */
package com.welbelix.sgjourney_mobs.companion;

import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Exactly four item slots. Every token inserted directly summons its active,
 * non-dead companion, and removing it immediately dismisses that companion.
 */
public class CompanionRosterHandler extends ItemStackHandler {

    public static final int SLOT_COUNT = 4;
    private final Player owner;

    public CompanionRosterHandler(IAttachmentHolder holder) {
        super(SLOT_COUNT);
        // Any holder that is not a player fails here, since every deploy and dismiss needs the
        // owning player.
        if (!(holder instanceof Player player)) {
            throw new IllegalArgumentException("Companion roster attachments may only be placed on players");
        }
        owner = player;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return stack.getItem() instanceof CompanionTokenItem;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Each slot holds one token, so any successful extraction empties the slot.
        return 1;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        ItemStack previous = getStackInSlot(slot);
        // The identity check stops a re-set of the same stack object from dismissing its own
        // companion.
        if (!previous.isEmpty() && previous != stack) dismiss(previous);
        super.setStackInSlot(slot, stack);
        if (!stack.isEmpty()) deploy(stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack remainder = super.insertItem(slot, stack, simulate);
        if (!simulate) {
            // Deploys whatever token now sits in the slot; deploy itself skips a token that is
            // already deployed.
            ItemStack inserted = getStackInSlot(slot);
            if (!inserted.isEmpty()) deploy(inserted);
        }
        return remainder;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Captured before the extraction, which can empty the slot, so dismiss still gets the
        // token that was there.
        ItemStack existing = getStackInSlot(slot);
        ItemStack extracted = super.extractItem(slot, amount, simulate);
        if (!simulate && !extracted.isEmpty()) dismiss(existing);
        return extracted;
    }

    private void deploy(ItemStack token) {
        if (owner instanceof ServerPlayer serverPlayer
                && !CompanionTokenItem.isDeployed(token)
                && CompanionTokenItem.getRecovery(token) > 0) {
            CompanionTokenItem.deploy(serverPlayer, token, true);
        }
    }

    private void dismiss(ItemStack token) {
        if (owner instanceof ServerPlayer serverPlayer && CompanionTokenItem.isDeployed(token)) {
            CompanionTokenItem.dismiss(serverPlayer, token);
        }
    }
}
