// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.EnchantmentLevelSetEvent;

// Costs are computed as the game does when the item slot changes. The game's own selection of offers is not
// rebuilt: the list is empty unless a mixin answers it, and a row with no offer does nothing.
public class EnchantmentMenu extends AbstractContainerMenu {
    private final Container enchantSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            EnchantmentMenu.this.slotsChanged(this);
        }
    };
    private final ContainerLevelAccess access;
    private final RandomSource random = RandomSource.create();
    private final DataSlot enchantmentSeed = DataSlot.standalone();
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};

    public EnchantmentMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.access = access;
        addSlot(new Slot(enchantSlots, 0, 15, 47) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        addSlot(new Slot(enchantSlots, 1, 35, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.LAPIS_LAZULI);
            }
        });
        MenuHelper.addPlayerSlots(this, playerInventory, 8, 84);
        for (int i = 0; i < 3; i++) addDataSlot(DataSlot.shared(costs, i));
        // The seed comes from the menu's own random. Minecraft takes the player's stored
        // enchantment seed instead.
        enchantmentSeed.set(random.nextInt());
        addDataSlot(enchantmentSeed);
        for (int i = 0; i < 3; i++) addDataSlot(DataSlot.shared(enchantClue, i));
        for (int i = 0; i < 3; i++) addDataSlot(DataSlot.shared(levelClue, i));
    }

    @Override
    public void slotsChanged(Container container) {
        if (container != enchantSlots) return;
        ItemStack stack = container.getItem(0);
        for (int i = 0; i < 3; i++) {
            costs[i] = 0;
            enchantClue[i] = -1;
            levelClue[i] = -1;
        }
        // Any non-empty item gets costs here, while Minecraft also requires the item to be
        // enchantable.
        if (!stack.isEmpty()) {
            access.execute((level, pos) -> {
                // The shelves two blocks out, on the table's level and the one above, with nothing between.
                float shelves = 0.0F;
                for (BlockPos offset : BlockPos.betweenClosed(-2, 0, -2, 2, 1, 2)) {
                    // The block halfway must be air here, where Minecraft accepts any block in its
                    // enchantment power transmitter tag.
                    if ((Math.abs(offset.getX()) == 2 || Math.abs(offset.getZ()) == 2)
                            && level.getBlockState(pos.offset(offset.getX() / 2, offset.getY(), offset.getZ() / 2)).isAir()) {
                        BlockPos shelf = pos.offset(offset);
                        shelves += level.getBlockState(shelf).getEnchantPowerBonus(level, shelf);
                    }
                }
                int power = Math.min(15, (int) shelves);
                random.setSeed(enchantmentSeed.get());
                for (int row = 0; row < 3; row++) {
                    int base = random.nextInt(8) + 1 + (power >> 1) + random.nextInt(power + 1);
                    int cost = row == 0 ? Math.max(base / 3, 1) : row == 1 ? base * 2 / 3 + 1 : Math.max(base, power * 2);
                    cost = NeoForge.EVENT_BUS.post(new EnchantmentLevelSetEvent(level, pos, row, power, stack, cost)).getEnchantLevel();
                    costs[row] = cost < row + 1 ? 0 : cost;
                }
            });
        }
        broadcastChanges();
    }

    private List<EnchantmentInstance> getEnchantmentList(RegistryAccess registryAccess, ItemStack stack, int slot, int cost) {
        random.setSeed(enchantmentSeed.get() + slot);
        return new ArrayList<>();
    }

    // Row id costs id + 1 lapis and as many levels, and needs at least its cost in levels (a creative player pays
    // nothing); its offers are applied to the item, a book becoming an enchanted book, and the offers change.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= costs.length || costs[id] <= 0) return false;
        ItemStack stack = enchantSlots.getItem(0);
        ItemStack lapis = enchantSlots.getItem(1);
        boolean free = player.getAbilities().instabuild;
        if (stack.isEmpty() || !free && (lapis.getCount() < id + 1 || player.experienceLevel < costs[id])) return false;
        List<EnchantmentInstance> offers = getEnchantmentList(player.registryAccess(), stack, id, costs[id]);
        if (offers.isEmpty()) return false;
        ItemStack result = stack.is(Items.BOOK) ? new ItemStack(Items.ENCHANTED_BOOK) : stack;
        for (EnchantmentInstance offer : offers) result.enchant(offer.enchantment, offer.level);
        if (!free) {
            lapis.shrink(id + 1);
            player.experienceLevel -= id + 1;
        }
        // The new seed comes from the menu's random. Minecraft instead has the player reset their
        // own seed and copies that.
        enchantmentSeed.set(random.nextInt());
        enchantSlots.setItem(0, result);
        return true;
    }

    public int getGoldCount() {
        ItemStack lapis = enchantSlots.getItem(1);
        return lapis.isEmpty() ? 0 : lapis.getCount();
    }

    public int getEnchantmentSeed() {
        return enchantmentSeed.get();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, enchantSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks distance only, unlike Minecraft, which also needs the block there to still be an
        // enchanting table.
        return access.evaluate((level, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < 2) {
            if (!moveItemStackTo(stack, 2, 38, true)) return ItemStack.EMPTY;
        } else if (stack.is(Items.LAPIS_LAZULI)) {
            if (!moveItemStackTo(stack, 1, 2, true)) return ItemStack.EMPTY;
        } else {
            if (slots.get(0).hasItem() || !slots.get(0).mayPlace(stack)) return ItemStack.EMPTY;
            slots.get(0).setByPlayer(stack.split(1));
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return copy;
    }
}
