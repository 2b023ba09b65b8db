/*
 * A container menu for a handheld dialer. The server builds it with a live session; the client
 * builds it from a buffer holding a single boolean that names the hand. Fifteen device slots are
 * split over two pages, and slots show or lock depending on the page and on whether a dial is
 * running. A 20-slot ContainerData carries the page, range, gate, energy and dial status from the
 * session to the client on each broadcastChanges, and the accessor methods read it on either side.
 * The player's own dialer slot cannot be picked up or swapped while the menu is open.
 */
package com.welbelix.sgjourney_mobs.handheld;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class PersonalDialerMenu extends AbstractContainerMenu {

    private final InteractionHand hand;
    /**
     * The exact stack held when the menu opened; stillValid compares by identity, so replacing or
     * moving the stack closes the menu.
     */
    private final ItemStack owner;
    /**
     * Null on the client, so every server-only path checks it before driving the dial.
     */
    public  final PersonalDialerRuntime.Session session;
    /**
     * On the server this is the session state's handler, so slot edits land in the dialer's stored
     * inventory; the client gets a fresh 15-slot mirror.
     */
    public  final ItemStackHandler contents;
    /**
     * Player inventory index that holds the dialer: the offhand slot index, or the selected hotbar
     * slot.
     */
    private final int locked;
    /**
     * Layout: 0 page, 1 range, 2 gate flag, 3 distance in tenths, 4–7 energy, 8–11 capacity, 12–15
     * packed gate position, 16 status, 17 progress, 18 connected, 19 dialing.
     */
    private final ContainerData data = new SimpleContainerData(20);

    public PersonalDialerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, null);
    }

    public PersonalDialerMenu(int id, Inventory inv, InteractionHand hand,
                              PersonalDialerRuntime.Session session) {
        super(PersonalDialerRegistration.MENU, id);
        this.session  = session;
        this.hand     = hand;
        this.owner    = inv.player.getItemInHand(hand);
        this.locked   = hand == InteractionHand.OFF_HAND ? Inventory.SLOT_OFFHAND : inv.selected;
        // Opens the session's existing handler on the server; otherwise, as on the client, a new
        // 15-slot handler is made.
        this.contents = session == null ? new ItemStackHandler(15) : session.state.inventory;

        // Device slots 0–3 form a column on page 0; dial(button) reads its address from these same
        // indexes.
        for (int i = 0; i < 4; i++) addDevice(i, 164, 33 + i * 18, 0);
        // Positions for device slots 4–12 on page 1: the first sits at the centre and the other
        // eight ring it.
        int[][] rune = {{83,65},{83,47},{101,47},{101,65},{101,83},{83,83},{65,83},{65,65},{65,47}};
        for (int i = 0; i < 9; i++) addDevice(4 + i, rune[i][0], rune[i][1], 1);
        // Slots 13 and 14 are also on page 1, but editable() keeps them changeable during a dial.
        addDevice(13, 243, 49, 1);
        addDevice(14, 243, 85, 1);

        // Main inventory indexes 9–35 become menu slots 15–41, and the hotbar below (0–8) becomes
        // 42–50; quickMoveStack relies on the device slots being 0–14.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addPlayer(inv, col + row * 9 + 9, 27 + col * 18, 140 + row * 18);
        for (int col = 0; col < 9; col++) addPlayer(inv, col, 27 + col * 18, 203);
        addDataSlots(data);
    }

    /**
     * A device slot is visible only on its page; pickup and placement also need it visible and,
     * for indexes below 13, no dial in progress. Placement must additionally pass
     * PersonalDialerState.accepts for that index.
     */
    private void addDevice(int index, int x, int y, int page) {
        addSlot(new SlotItemHandler(contents, index, x, y) {
            @Override public boolean isActive() { return page() == page; }
            private boolean editable() { return isActive() && (index >= 13 || !dialing()); }
            @Override public boolean mayPlace(ItemStack stack) {
                return editable() && PersonalDialerState.accepts(index, stack);
            }
            @Override public boolean mayPickup(Player p) { return editable(); }
        });
    }

    private void addPlayer(Inventory inv, int index, int x, int y) {
        addSlot(new Slot(inv, index, x, y) {
            // Refuses pickup from the slot holding the dialer, so the item stays in the hand that
            // stillValid checks.
            @Override public boolean mayPickup(Player p) { return getContainerSlot() != locked; }
        });
    }

    public int page() { return data.get(0); }
    public int range() { return data.get(1); }
    public boolean hasGate() { return data.get(2) != 0; }
    /**
     * Distance travels in tenths of a block: 123 reads as 12.3.
     */
    public double distance() { return data.get(3) / 10.0; }
    public long energy() { return readLong(4); }
    public long capacity() { return readLong(8); }
    public BlockPos gatePos() { return BlockPos.of(readLong(12)); }
    public int status() { return data.get(16); }
    public int progress() { return data.get(17); }
    public boolean connected() { return data.get(18) != 0; }
    /**
     * The server also asks the session directly, so a dial started this tick counts before the
     * next sync.
     */
    public boolean dialing() { return data.get(19) != 0 || session != null && session.active(); }

    // Data slots only sync 16 bits each, so a long is spread over four slots.
    private long readLong(int offset) {
        long v = 0L;
        // Each slot gives 16 bits, lowest first; the 0xffff mask removes sign extension. Slots
        // 4,3,2,1 at offsets 0–3 rebuild 0x0001000200030004.
        for (int i = 0; i < 4; i++) v |= ((long) data.get(offset + i) & 0xffffL) << (i * 16);
        return v;
    }

    private void writeLong(int offset, long value) {
        // The unsigned shift keeps negative values, such as many packed BlockPos longs, intact
        // across the round trip.
        for (int i = 0; i < 4; i++) data.set(offset + i, (int) (value >>> (i * 16)) & 0xffff);
    }

    /**
     * On the server, session values are copied into the data slots before the superclass sends the
     * changed ones. Slot 0 (page) is only written by clickMenuButton.
     */
    @Override public void broadcastChanges() {
        if (session != null) {
            data.set(1, session.state.crystals().range());
            data.set(2, session.gate == null ? 0 : 1);
            // Distance from the player to the gate's block centre, truncated to tenths: 5.25
            // blocks becomes 52.
            data.set(3, session.gate == null ? 0 : (int) (10 * Math.sqrt(session.player.distanceToSqr(
                    session.gate.getBlockPos().getX() + 0.5,
                    session.gate.getBlockPos().getY() + 0.5,
                    session.gate.getBlockPos().getZ() + 0.5))));
            writeLong(4, session.state.energy);
            writeLong(8, session.state.capacity());
            // 0 when there is no gate; hasGate separates that from a gate whose packed position
            // happens to be 0.
            writeLong(12, session.gate == null ? 0L : session.gate.getBlockPos().asLong());
            data.set(16, session.status);
            data.set(17, session.progress);
            data.set(18, session.gate != null && session.gate.isConnected() ? 1 : 0);
            data.set(19, session.active() ? 1 : 0);
        }
        super.broadcastChanges();
    }

    @Override public boolean stillValid(Player player) {
        return player.isAlive() && player.getItemInHand(hand) == owner
                && owner.getItem() instanceof PersonalDialerItem;
    }

    /**
     * Buttons 20 and 21 select page 0 or 1. On page 0, buttons 0–3 dial the address in that device
     * slot, 10 stops with status 6, and 11 disconnects. Any other id, or a dial button pressed on
     * page 1, returns false.
     */
    @Override public boolean clickMenuButton(Player p, int button) {
        if (session == null || !stillValid(p)) return false;
        if (button == 20 || button == 21) { data.set(0, button - 20); broadcastChanges(); return true; }
        if (page() != 0) return false;
        if (button >= 0 && button < 4) session.dial(button);
        else if (button == 10) session.stop(6);
        else if (button == 11) session.disconnect();
        else return false;
        broadcastChanges();
        return true;
    }

    @Override public void clicked(int slot, int button, ClickType type, Player player) {
        // For a SWAP click the button is the player inventory index being swapped, so swaps into
        // the dialer's own slot are dropped.
        if (type == ClickType.SWAP && button == locked) return;
        // Clicks on slots hidden by the current page are ignored; out-of-range indexes, such as
        // clicks outside the window, fall through to vanilla handling.
        if (slot >= 0 && slot < slots.size() && !slots.get(slot).isActive()) return;
        super.clicked(slot, button, type, player);
        // Saving after every click keeps the item's stored state in step with slot edits.
        if (session != null) session.state.save();
    }

    @Override public void removed(Player player) {
        if (session != null) session.state.save();
        super.removed(player);
    }

    /**
     * Shift-click. Device stacks go to the player slots, filling from the hotbar end. Player
     * stacks are offered to each visible device slot in turn, one slot at a time so that each
     * slot's own mayPlace applies. Returns the copy taken before moving, or EMPTY if nothing
     * moved.
     */
    @Override public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(p)) return ItemStack.EMPTY;
        ItemStack source = slot.getItem(), copy = source.copy();
        if (index < 15) {
            if (!moveItemStackTo(source, 15, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            for (int i = 0; i < 15 && !source.isEmpty(); i++)
                if (slots.get(i).isActive() && slots.get(i).mayPlace(source))
                    moved |= moveItemStackTo(source, i, i + 1, false);
            if (!moved) return ItemStack.EMPTY;
        }
        // An emptied source is cleared through setByPlayer; a partly moved one only needs marking
        // changed.
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(p, source);
        return copy;
    }
}
