/*
 * Container menu for the dialing computer block, holding forty cartouche slots shown as two pages
 * of a 4×5 grid, the player's inventory and hotbar, and the computer's synced status data. Button
 * clicks that reach the server become calls on the computer block entity. Ids 0–39 dial the
 * cartouche in that slot, and ids 100–105 run the other actions. The order of the constructor
 * fixes the menu slot indices: 0–39 cartouches, 40–66 main inventory, 67–75 hotbar. quickMoveStack
 * and clickMenuButton rely on these ranges. The current page is a plain field of each menu
 * instance and only decides which cartouche slots are active.
 */
package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModDialingMenus;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class DialingComputerMenu extends AbstractContainerMenu {
    /**
     * Kept at 100 and above so they never overlap the dial ids, which are the cartouche slot
     * indices 0–39.
     */
    public static final int DISCONNECT_BUTTON_ID = 100;
    public static final int IRIS_BUTTON_ID = 101;
    public static final int PAUSE_BUTTON_ID = 102;
    public static final int STOP_BUTTON_ID = 103;
    public static final int CARTOUCHE_PAGE_PREVIOUS_BUTTON_ID = 104;
    public static final int CARTOUCHE_PAGE_NEXT_BUTTON_ID = 105;

    /**
     * 4 columns × 5 rows give 20 slots per page; two pages give the 40 cartouche slots.
     */
    public static final int VISIBLE_CARTOUCHE_SLOTS = 20;
    public static final int CARTOUCHE_COLUMNS = 4;
    public static final int CARTOUCHE_ROWS = 5;
    public static final int CARTOUCHE_PAGE_COUNT = 2;
    private static final int CARTOUCHE_SLOT_START = 0;
    /**
     * Exclusive end of the cartouche range and start of the player slots. The constants below
     * follow from it: 40–66 main inventory and 67–75 hotbar, each with an exclusive end.
     */
    private static final int CARTOUCHE_SLOT_END = 40;
    private static final int PLAYER_SLOT_START = CARTOUCHE_SLOT_END;
    private static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 27;
    private static final int HOTBAR_SLOT_START = PLAYER_SLOT_END;
    private static final int HOTBAR_SLOT_END = HOTBAR_SLOT_START + 9;

    private final DialingComputerBlockEntity computer;
    private int cartouchePage;

    /**
     * Client-side constructor. The side that opens the menu writes the block position into
     * extraData, and it is read back here to find the matching block entity.
     */
    public DialingComputerMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, resolveComputer(playerInventory, extraData));
    }

    public DialingComputerMenu(int containerId, Inventory playerInventory, DialingComputerBlockEntity computer) {
        super(ModDialingMenus.DIALING_COMPUTER.get(), containerId);
        this.computer = computer;
        // Cartouche slots span two pages of a 4x5 grid; only the current page's slots are active
        for (int i = 0; i < CARTOUCHE_SLOT_END; i++) {
            // Slot i lands on page i / 20, in the same grid cell as slot i - 20. For example, slot
            // 27 is page 1, column 3, row 1, drawn at (287, 71) on top of slot 7.
            int visibleIndex = i % VISIBLE_CARTOUCHE_SLOTS;
            int column = visibleIndex % CARTOUCHE_COLUMNS;
            int row = visibleIndex / CARTOUCHE_COLUMNS;
            int page = i / VISIBLE_CARTOUCHE_SLOTS;
            addSlot(new PagedCartoucheSlot(computer.getCartouches(), i, 233 + column * 18, 53 + row * 18, page));
        }
        addPlayerInventory(playerInventory);
        addPlayerHotbar(playerInventory);
        // Binds the computer's ContainerData so its values sync to the client; the getters below
        // read it by index.
        addDataSlots(computer.getMenuData());
    }

    private static DialingComputerBlockEntity resolveComputer(Inventory playerInventory, FriendlyByteBuf extraData) {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());
        if (blockEntity instanceof DialingComputerBlockEntity dialingComputer) {
            return dialingComputer;
        }
        // Thrown when the position no longer holds a dialing computer, so the menu is never built
        // without one.
        throw new IllegalStateException("Dialing Computer block entity is missing");
    }

    private void addPlayerInventory(Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Container indices 9–35 are the three main inventory rows; the hotbar is indices
                // 0–8, drawn below them.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 17 + column * 18, 179 + row * 18));
            }
        }
    }

    private void addPlayerHotbar(Inventory playerInventory) {
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 17 + column * 18, 237));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the computer's position is no longer a dialing
        // computer or the player is out of reach.
        return AbstractContainerMenu.stillValid(
                ContainerLevelAccess.create(computer.getLevel(), computer.getBlockPos()),
                player,
                ModBlocks.DIALING_COMPUTER.get()
        );
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client reports success without acting, so each action runs once, on the server. It
        // also means the client's page is not changed here, only through setCartouchePage.
        if (player.level().isClientSide()) {
            return true;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (id >= 0 && id < CARTOUCHE_SLOT_END) {
            // The button id is the cartouche slot index, covering both pages; the computer decides
            // whether the dial goes ahead.
            return computer.requestDial(id, serverPlayer);
        }
        if (id == DISCONNECT_BUTTON_ID) {
            computer.disconnect(serverPlayer);
            return true;
        }
        if (id == IRIS_BUTTON_ID) {
            computer.toggleIris(serverPlayer);
            return true;
        }
        if (id == PAUSE_BUTTON_ID) {
            computer.toggleDialPause(serverPlayer);
            return true;
        }
        if (id == STOP_BUTTON_ID) {
            computer.stopDialing(serverPlayer);
            return true;
        }
        if (id == CARTOUCHE_PAGE_PREVIOUS_BUTTON_ID) {
            setCartouchePage(cartouchePage - 1);
            return true;
        }
        if (id == CARTOUCHE_PAGE_NEXT_BUTTON_ID) {
            setCartouchePage(cartouchePage + 1);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        // Items in cartouche slots go to the player slots, filling from the hotbar end. Cartouches
        // from the player are merged into the cartouche slots. Any other item moves between main
        // inventory and hotbar.
        if (index >= CARTOUCHE_SLOT_START && index < CARTOUCHE_SLOT_END) {
            if (!moveItemStackTo(source, PLAYER_SLOT_START, HOTBAR_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (DialingComputerCartouche.isCartouche(source)) {
            if (!moveItemStackTo(source, CARTOUCHE_SLOT_START, CARTOUCHE_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index >= PLAYER_SLOT_START && index < PLAYER_SLOT_END) {
            if (!moveItemStackTo(source, HOTBAR_SLOT_START, HOTBAR_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index >= HOTBAR_SLOT_START && index < HOTBAR_SLOT_END && !moveItemStackTo(source, PLAYER_SLOT_START, PLAYER_SLOT_END, false)) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Nothing moved, so EMPTY tells the caller to stop repeating the quick move.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, source);
        return original;
    }

    /**
     * Index 0 holds the status id; the getters below read indices 1–6 the same way.
     */
    public DialingComputerBlockEntity.ComputerStatus getStatus() {
        return DialingComputerBlockEntity.ComputerStatus.fromId(computer.getMenuData().get(0));
    }

    public int getInterfaceTier() {
        return computer.getMenuData().get(1);
    }

    public int getActiveSlot() {
        return computer.getMenuData().get(2);
    }

    public boolean isBusy() {
        return computer.getMenuData().get(3) != 0;
    }

    public boolean isDialingPaused() {
        return computer.getMenuData().get(4) != 0;
    }

    public int getIrisState() {
        return computer.getMenuData().get(5);
    }

    public int getNetworkFrequency() {
        return computer.getMenuData().get(6);
    }

    public BlockPos getBlockEntityPos() {
        return computer.getBlockPos();
    }

    /**
     * Out-of-range indices give EMPTY instead of throwing. The stack is returned whether or not
     * its page is showing.
     */
    public ItemStack getCartoucheStack(int index) {
        if (index < 0 || index >= CARTOUCHE_SLOT_END) {
            return ItemStack.EMPTY;
        }
        return slots.get(index).getItem();
    }

    public int[] getAddressSymbols(int index) {
        return computer.getSyncedAddress(index);
    }

    public String getDestinationName(int index) {
        return computer.getSyncedDestinationName(index);
    }

    public String getPointOfOrigin() {
        return computer.getSyncedPointOfOrigin();
    }

    public int getCartouchePage() {
        return cartouchePage;
    }

    public void setCartouchePage(int cartouchePage) {
        // Clamps to the valid pages, so 2 becomes 1 and -1 becomes 0.
        this.cartouchePage = Math.max(0, Math.min(cartouchePage, CARTOUCHE_PAGE_COUNT - 1));
    }

    private final class PagedCartoucheSlot extends SlotItemHandler {
        private final int page;

        private PagedCartoucheSlot(IItemHandler itemHandler, int index, int xPosition, int yPosition, int page) {
            super(itemHandler, index, xPosition, yPosition);
            this.page = page;
        }

        /**
         * Inactive slots are neither drawn nor clickable, which hides the other page's cartouches
         * that share the same screen positions.
         */
        @Override
        public boolean isActive() {
            return page == cartouchePage;
        }
    }
}
