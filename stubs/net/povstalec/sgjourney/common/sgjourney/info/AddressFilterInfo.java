// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.info;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.povstalec.sgjourney.common.sgjourney.Address;

// Whitelist / blacklist of 9-chevron addresses allowed to connect to a gate.
public class AddressFilterInfo {
    public enum FilterType {
        BLACKLIST(-1),
        NONE(0),
        WHITELIST(1);

        private final int value;

        FilterType(int value) {
            this.value = value;
        }

        public int getIntegerValue() {
            return value;
        }

        public static FilterType fromInteger(int value) {
            return value < 0 ? BLACKLIST : value > 0 ? WHITELIST : NONE;
        }
    }

    public record HiddenAddress(Address.Immutable address, boolean isVisible) {
    }

    private FilterType filterType = FilterType.NONE;
    private final List<HiddenAddress> whitelist = new ArrayList<>();
    private final List<HiddenAddress> blacklist = new ArrayList<>();

    public AddressFilterInfo() {
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public FilterType setFilterType(int type) {
        filterType = FilterType.fromInteger(type);
        return filterType;
    }

    private static boolean contains(List<HiddenAddress> list, Address.Immutable address) {
        Address.Immutable full = Address.Immutable.extendWithPointOfOrigin(address);
        return list.stream().anyMatch(entry -> Address.Immutable.extendWithPointOfOrigin(entry.address()).equals(full));
    }

    private static boolean add(List<HiddenAddress> list, Address.Immutable address, boolean visible) {
        if (contains(list, address))
            return false;
        list.add(new HiddenAddress(address, visible));
        return true;
    }

    private static boolean remove(List<HiddenAddress> list, Address.Immutable address) {
        Address.Immutable full = Address.Immutable.extendWithPointOfOrigin(address);
        return list.removeIf(entry -> Address.Immutable.extendWithPointOfOrigin(entry.address()).equals(full));
    }

    public boolean addToWhitelist(Address.Immutable address, boolean visible) {
        return add(whitelist, address, visible);
    }

    public boolean addToBlacklist(Address.Immutable address, boolean visible) {
        return add(blacklist, address, visible);
    }

    public boolean removeFromWhitelist(Address.Immutable address) {
        return remove(whitelist, address);
    }

    public boolean removeFromBlacklist(Address.Immutable address) {
        return remove(blacklist, address);
    }

    public void clearWhitelist() {
        whitelist.clear();
    }

    public void clearBlacklist() {
        blacklist.clear();
    }

    public List<HiddenAddress> getWhitelist() {
        return whitelist;
    }

    public List<HiddenAddress> getBlacklist() {
        return blacklist;
    }

    public boolean isAddressAllowed(Address.Immutable address) {
        if (address == null)
            return filterType != FilterType.WHITELIST;
        return switch (filterType) {
            case WHITELIST -> contains(whitelist, address);
            case BLACKLIST -> !contains(blacklist, address);
            case NONE -> true;
        };
    }

    public void serializeFilters(CompoundTag tag) {
        tag.putInt("FilterType", filterType.getIntegerValue());
        tag.put("Whitelist", save(whitelist));
        tag.put("Blacklist", save(blacklist));
    }

    public void deserializeFilters(CompoundTag tag) {
        filterType = FilterType.fromInteger(tag.getInt("FilterType"));
        load(tag.getList("Whitelist", Tag.TAG_COMPOUND), whitelist);
        load(tag.getList("Blacklist", Tag.TAG_COMPOUND), blacklist);
    }

    private static ListTag save(List<HiddenAddress> list) {
        ListTag entries = new ListTag();
        for (HiddenAddress entry : list) {
            CompoundTag data = new CompoundTag();
            data.putIntArray("Address", entry.address().toArray());
            data.putBoolean("Visible", entry.isVisible());
            entries.add(data);
        }
        return entries;
    }

    private static void load(ListTag entries, List<HiddenAddress> list) {
        list.clear();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag data = entries.getCompound(i);
            list.add(new HiddenAddress(new Address.Immutable(data.getIntArray("Address")), data.getBoolean("Visible")));
        }
    }
}
