package com.welbelix.sgjourney_mobs.stargate;

/**
 * Shared frequency contract for blocks that can participate in the dialing network.
 */
public interface DialingNetworkFrequencyDevice {
    int MIN_FREQUENCY = 1;
    int MAX_FREQUENCY = 65535;
    int DEFAULT_FREQUENCY = 1701;

    int getNetworkFrequency();

    void setNetworkFrequency(int frequency);

    /**
     * Out-of-range values snap to the nearest bound: 0 becomes 1 and 70000 becomes 65535.
     */
    static int clampFrequency(int frequency) {
        return Math.max(MIN_FREQUENCY, Math.min(MAX_FREQUENCY, frequency));
    }
}
