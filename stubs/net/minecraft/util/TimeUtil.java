// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.util;

import net.minecraft.util.valueproviders.UniformInt;

public class TimeUtil {
    private TimeUtil() {
    }

    public static UniformInt rangeOfSeconds(int minSeconds, int maxSeconds) {
        return UniformInt.of(minSeconds * 20, maxSeconds * 20);
    }
}
