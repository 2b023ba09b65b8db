// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.foundation.utility;

import net.minecraft.client.KeyMapping;

public final class ControlsUtil {
    private ControlsUtil() {
    }

    public static boolean isActuallyPressed(KeyMapping key) {
        return key.isDown();
    }
}
