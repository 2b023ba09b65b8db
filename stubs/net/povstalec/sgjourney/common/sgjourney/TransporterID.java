// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import java.util.UUID;

public class TransporterID {
    protected final UUID uuid;

    public TransporterID(UUID uuid) {
        this.uuid = uuid;
    }

    public static TransporterID random() {
        return new TransporterID(UUID.randomUUID());
    }

    public UUID uuid() {
        return uuid;
    }

    public boolean isValid() {
        return uuid != null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TransporterID id && java.util.Objects.equals(uuid, id.uuid);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(uuid);
    }

    @Override
    public String toString() {
        return String.valueOf(uuid);
    }

    public static class Immutable extends TransporterID {
        public Immutable(TransporterID id) {
            super(id == null ? null : id.uuid);
        }
    }
}
