// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api.peripheral;

import java.util.Set;

public interface IPeripheral {
    String getType();

    default Set<String> getAdditionalTypes() {
        return Set.of();
    }

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }

    default Object getTarget() {
        return null;
    }

    boolean equals(IPeripheral other);
}
