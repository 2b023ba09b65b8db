// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.attachment;

import java.util.Objects;
import java.util.function.Function;
import net.neoforged.neoforge.common.util.INBTSerializable;

// Only serializable attachments are used here: their values are saved with the holder.
public final class AttachmentType<T> {
    final Function<IAttachmentHolder, T> defaultValueSupplier;
    final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <S extends INBTSerializable<?>> Builder<S> serializable(Function<IAttachmentHolder, S> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor);
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValueSupplier;
        private boolean copyOnDeath;

        private Builder(Function<IAttachmentHolder, T> defaultValueSupplier) {
            this.defaultValueSupplier = Objects.requireNonNull(defaultValueSupplier);
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
