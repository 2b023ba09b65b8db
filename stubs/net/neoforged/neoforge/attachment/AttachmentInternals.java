// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.attachment;

import com.google.common.collect.MapMaker;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.common.util.INBTSerializable;

// Per-holder attachment maps, keyed weakly by holder identity.
public final class AttachmentInternals {
    private static final ConcurrentMap<IAttachmentHolder, Map<AttachmentType<?>, Object>> DATA = new MapMaker().weakKeys().makeMap();

    private AttachmentInternals() {
    }

    static Map<AttachmentType<?>, Object> existing(IAttachmentHolder holder) {
        return DATA.get(holder);
    }

    static Map<AttachmentType<?>, Object> map(IAttachmentHolder holder) {
        return DATA.computeIfAbsent(holder, h -> new LinkedHashMap<>());
    }

    // Called when a player is recreated (respawn or return from the End): copies what NeoForge copies,
    // by saving each value and loading it into a fresh default value made for the new holder.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void copyEntityAttachments(IAttachmentHolder from, IAttachmentHolder to, boolean isDeath, HolderLookup.Provider provider) {
        Map<AttachmentType<?>, Object> source = existing(from);
        if (source == null) {
            return;
        }
        for (Map.Entry<AttachmentType<?>, Object> e : source.entrySet()) {
            AttachmentType<?> type = e.getKey();
            if (!isDeath || type.copyOnDeath) {
                Tag saved = ((INBTSerializable) e.getValue()).serializeNBT(provider);
                Object copy = type.defaultValueSupplier.apply(to);
                ((INBTSerializable) copy).deserializeNBT(provider, saved);
                map(to).put(type, copy);
            }
        }
    }

    // Saves the serializable attachments, keyed by their registry id (null when there are none), for the holder's own save.
    @SuppressWarnings("rawtypes")
    public static CompoundTag serializeAttachments(IAttachmentHolder holder, HolderLookup.Provider provider) {
        Map<AttachmentType<?>, Object> map = existing(holder);
        if (map == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : map.entrySet()) {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            if (id != null) {
                tag.put(id.toString(), ((INBTSerializable) e.getValue()).serializeNBT(provider));
            }
        }
        return tag.isEmpty() ? null : tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deserializeAttachments(IAttachmentHolder holder, HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type != null) {
                Object value = type.defaultValueSupplier.apply(holder);
                ((INBTSerializable) value).deserializeNBT(provider, tag.get(key));
                map(holder).put(type, value);
            }
        }
    }
}
