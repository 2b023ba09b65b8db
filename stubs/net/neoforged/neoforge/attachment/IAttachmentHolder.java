// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.attachment;

import java.util.Map;
import java.util.Objects;

// Vanilla holders (Entity, BlockEntity, Level) implement this with no code of their own: the data lives in
// AttachmentInternals, per holder instance.
public interface IAttachmentHolder {
    default boolean hasData(AttachmentType<?> type) {
        Map<AttachmentType<?>, Object> map = AttachmentInternals.existing(this);
        return map != null && map.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    default <T> T getData(AttachmentType<T> type) {
        return (T) AttachmentInternals.map(this).computeIfAbsent(type, t -> type.defaultValueSupplier.apply(this));
    }

    @SuppressWarnings("unchecked")
    default <T> T setData(AttachmentType<T> type, T data) {
        return (T) AttachmentInternals.map(this).put(type, Objects.requireNonNull(data));
    }
}
