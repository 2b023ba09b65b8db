/*
 * Reads and writes destination data kept in a cartouche item's block-entity data. Every public
 * reader or writer first checks isCartouche and returns an empty or false result for other stacks.
 * programAddress validates a 6 to 9 symbol address and stores it either as a plain int array or as
 * a dimension address compound. readAddress and readProgrammableSymbols accept both layouts, plus
 * a bare dimension key. displayName turns whatever is stored into a label, and humanize formats
 * resource paths for it.
 */
package com.welbelix.sgjourney_mobs.stargate;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.povstalec.sgjourney.common.blocks.CartoucheBlock;
import net.povstalec.sgjourney.common.init.BlockEntityInit;
import net.povstalec.sgjourney.common.init.BlockInit;
import net.povstalec.sgjourney.common.misc.Conversion;
import net.povstalec.sgjourney.common.misc.InventoryUtil;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.Galaxy;
import net.povstalec.sgjourney.common.sgjourney.Symbols;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless helper for reading and programming cartouche items from the
 * dialing computer.
 */
public final class DialingComputerCartouche {
    private DialingComputerCartouche() {}

    /**
     * True only for a non-empty stack whose item is a BlockItem placing a CartoucheBlock.
     */
    public static boolean isCartouche(ItemStack stack) {
        return !stack.isEmpty()
                && stack.getItem() instanceof BlockItem blockItem
                && blockItem.getBlock() instanceof CartoucheBlock;
    }

    /**
     * Custom name if present, else the humanized resolved name, else the
     * path of the saved dimension key, else a numbered slot label.
     */
    public static String displayName(ItemStack cartouche, String resolvedName, int slot) {
        if (cartouche.has(DataComponents.CUSTOM_NAME)) {
            // A custom name is returned as written, without humanize.
            return cartouche.getHoverName().getString();
        }
        if (!resolvedName.isEmpty()) {
            return humanize(resolvedName);
        }
        CompoundTag tag = InventoryUtil.getBlockEntityTag(cartouche);
        if (tag != null && tag.contains("dimension", Tag.TAG_STRING)) {
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("dimension"));
            if (dimension != null) {
                return humanize(dimension.getPath());
            }
        }
        // slot is zero-based, so slot 0 becomes label number 1.
        return Component.translatable("label.sgjourney_mobs.dialing_computer.cartouche_slot", slot + 1).getString();
    }

    /**
     * Takes the last path segment, treats '-' like '_', upper-cases the first letter of each word
     * and joins the words with spaces; "worlds/red_sand-dunes" becomes "Red Sand Dunes". The other
     * letters are kept as they are.
     */
    private static String humanize(String path) {
        int slash = path.lastIndexOf('/');
        String segment = slash >= 0 ? path.substring(slash + 1) : path;
        String[] words = segment.replace('-', '_').split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                result.append(word.substring(1));
            }
        }
        // A segment made only of separators, such as "__", yields no words and is returned
        // unchanged.
        return result.isEmpty() ? segment : result.toString();
    }

    /** The symbols programmed onto the cartouche, at most nine. */
    public static int[] readProgrammableSymbols(ItemStack stack) {
        if (!isCartouche(stack)) {
            return new int[0];
        }
        CompoundTag tag = InventoryUtil.getBlockEntityTag(stack);
        if (tag == null) {
            return new int[0];
        }
        int[] symbols = new int[0];
        // The address may be a bare int array or a compound holding an int array under the same
        // key; any other layout yields no symbols.
        if (tag.contains("address", Tag.TAG_INT_ARRAY)) {
            symbols = tag.getIntArray("address");
        } else if (tag.contains("address", Tag.TAG_COMPOUND)) {
            CompoundTag addressTag = tag.getCompound("address");
            if (addressTag.contains("address", Tag.TAG_INT_ARRAY)) {
                symbols = addressTag.getIntArray("address");
            }
        }
        // Longer arrays are cut to nine, and the result is always a new array.
        return Arrays.copyOf(symbols, Math.min(symbols.length, 9));
    }

    /**
     * Writes a programmable address into the cartouche's BLOCK_ENTITY_DATA
     * component; an empty symbol array clears the stored address.
     */
    public static boolean programAddress(ItemStack stack, int[] symbols) {
        return programAddress(stack, symbols, null, null, null);
    }

    public static boolean programAddress(ItemStack stack, int[] symbols,
                                         @Nullable ResourceKey<Level> destinationDimension,
                                         @Nullable ResourceKey<Galaxy> addressGalaxy,
                                         @Nullable ResourceKey<Symbols> symbolSet) {
        // Rejected input leaves the stack untouched.
        if (!isCartouche(stack) || !isValidProgrammableAddress(symbols)) {
            return false;
        }
        CompoundTag existing = InventoryUtil.getBlockEntityTag(stack);
        // Edits a copy and keeps keys it does not manage; "symbols" is only overwritten when a
        // symbol set is given.
        CompoundTag tag = existing == null ? new CompoundTag() : existing.copy();
        // Older destination keys are dropped so only the new address remains.
        tag.remove("address_table");
        tag.remove("dimension");
        tag.remove("galaxy");
        if (symbolSet != null) tag.putString("symbols", symbolSet.location().toString());
        if (symbols.length == 0) {
            tag.remove("address");
        } else if (destinationDimension != null) {
            Address.Dimension dimensionAddress = new Address.Dimension(destinationDimension,
                    java.util.Optional.ofNullable(addressGalaxy), Arrays.copyOf(symbols, symbols.length));
            dimensionAddress.saveToCompoundTag(tag, "address");
        } else {
            tag.putIntArray("address", Arrays.copyOf(symbols, symbols.length));
        }
        // Clearing the address of a cartouche that held nothing else removes the whole component
        // instead of storing an empty tag.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.BLOCK_ENTITY_DATA);
        } else {
            BlockEntityType<?> blockEntityType = cartoucheBlockEntityType(stack);
            // An unrecognised cartouche block returns false before the stack is changed.
            if (blockEntityType == null) return false;
            // Stamps the block entity type id into the tag before it becomes the stack's
            // block-entity data.
            BlockEntity.addEntityType(tag, blockEntityType);
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
        return true;
    }

    @Nullable
    private static BlockEntityType<?> cartoucheBlockEntityType(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem blockItem)) return null;
        if (blockItem.getBlock() == BlockInit.SANDSTONE_CARTOUCHE.get()) {
            return BlockEntityInit.SANDSTONE_CARTOUCHE.get();
        }
        if (blockItem.getBlock() == BlockInit.RED_SANDSTONE_CARTOUCHE.get()) {
            return BlockEntityInit.RED_SANDSTONE_CARTOUCHE.get();
        }
        if (blockItem.getBlock() == BlockInit.STONE_CARTOUCHE.get()) {
            return BlockEntityInit.STONE_CARTOUCHE.get();
        }
        return null;
    }

    /**
     * Empty means "clear" and passes. Otherwise it needs 6 to 9 symbols, each in 1..47 and used
     * once; 0 is allowed only as the last symbol of an address of 7 or more. For example,
     * [1,2,3,4,5,6,0] passes, while [1,2,3,4,5,0] and [1,2,3,4,5,5] fail.
     */
    private static boolean isValidProgrammableAddress(int[] symbols) {
        if (symbols.length == 0) return true;
        if (symbols.length < 6 || symbols.length > 9) return false;
        // Indexes 0..47 match the symbol range; 0 is never marked because it skips the check.
        boolean[] used = new boolean[48];
        for (int index = 0; index < symbols.length; index++) {
            int symbol = symbols[index];
            if (symbol == 0) {
                if (index != symbols.length - 1 || symbols.length < 7) return false;
                continue;
            }
            if (symbol < 0 || symbol > 47 || used[symbol]) return false;
            used[symbol] = true;
        }
        return true;
    }

    /**
     * Reads a destination address from a cartouche item: the stored address
     * compound or int array first, falling back to a stored "dimension" key.
     * Returns empty for a non-cartouche, an unset cartouche, or an address
     * that cannot be dialed. A dimension address without symbols is generated
     * first when a server is given.
     */
    public static Optional<Address.Immutable> readAddress(ItemStack stack, @Nullable MinecraftServer server) {
        if (!isCartouche(stack)) {
            return Optional.empty();
        }
        CompoundTag tag = InventoryUtil.getBlockEntityTag(stack);
        if (tag == null) {
            return Optional.empty();
        }
        Address address = null;
        // A stored compound is read as a dimension address, and its symbols are generated only
        // when it has none and a server is given.
        if (tag.contains("address", Tag.TAG_COMPOUND)) {
            Address.Dimension dimensionAddress = Address.Dimension.loadFromCompoundTag(tag, "address");
            if (dimensionAddress != null && server != null && dimensionAddress.isEmpty()) {
                dimensionAddress.generate(server);
            }
            address = dimensionAddress;
        } else if (tag.contains("address", Tag.TAG_INT_ARRAY)) {
            address = new Address.Immutable(tag.getIntArray("address"));
        } else if (tag.contains("dimension", Tag.TAG_STRING)) {
            // An unparsable dimension string gives no address rather than an error.
            ResourceKey<Level> dimension = Conversion.stringToDimension(tag.getString("dimension"));
            if (dimension == null) {
                return Optional.empty();
            }
            ResourceKey<Galaxy> galaxy = tag.contains("galaxy", Tag.TAG_STRING)
                    ? Conversion.stringToGalaxyKey(tag.getString("galaxy")) : null;
            Address.Dimension dimensionAddress = new Address.Dimension(dimension, java.util.Optional.ofNullable(galaxy), new int[0]);
            // Without a server no symbols are generated, so the empty check below decides the
            // result.
            if (server != null) {
                dimensionAddress.generate(server);
            }
            address = dimensionAddress;
        }
        if (address == null || address.isEmpty()) {
            return Optional.empty();
        }
        Address.Immutable immutable = new Address.Immutable(address);
        // An address shorter than nine symbols without a point of origin is extended with one;
        // nine-symbol addresses are kept as read.
        if (!immutable.hasPointOfOrigin() && immutable.getLength() < 9) {
            immutable = Address.Immutable.extendWithPointOfOrigin(immutable);
        }
        // Dialability is tested on a mutable copy, but the immutable address is what is returned.
        return new Address.Mutable(immutable).canBeDialed() ? Optional.of(immutable) : Optional.empty();
    }
}
