// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public interface StructureGenEntity {
    enum Step {
        SETUP((byte) 0),
        READY((byte) 1),
        GENERATED((byte) 2);

        private final byte value;

        Step(byte value) {
            this.value = value;
        }

        public byte byteValue() {
            return value;
        }

        public static Step fromByte(byte value) {
            for (Step step : values())
                if (step.value == value)
                    return step;
            return GENERATED;
        }
    }

    Step generationStep();

    void generateInStructure(ServerLevel level, RandomSource random);

    void generate();
}
