// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

import net.minecraft.network.chat.Component;

public class StargateInfo {
    public enum Feedback {
        NONE(0, false, ""),
        SYMBOL_ENCODED(1, false, "Symbol encoded"),
        CONNECTION_ESTABLISHED_SYSTEM_WIDE(2, false, "Connection established within the system"),
        CONNECTION_ESTABLISHED_INTERSTELLAR(3, false, "Interstellar connection established"),
        CONNECTION_ESTABLISHED_INTERGALACTIC(4, false, "Intergalactic connection established"),
        CONNECTION_ENDED_BY_DISCONNECT(7, false, "Connection ended by disconnect"),
        CONNECTION_ENDED_BY_AUTOCLOSE(8, false, "Connection ended by autoclose"),
        CONNECTION_ENDED_BY_NETWORK(9, false, "Connection ended by the network"),
        SYMBOL_IN_ADDRESS(-1, true, "Symbol is already in the address"),
        SYMBOL_OUT_OF_BOUNDS(-2, true, "Symbol out of bounds"),
        ENCODE_WHEN_CONNECTED(-3, true, "Cannot encode while connected"),
        INVALID_ADDRESS(-4, true, "Invalid address"),
        NOT_ENOUGH_POWER(-5, true, "Not enough power"),
        SELF_DIAL(-6, true, "Cannot dial itself"),
        ALREADY_CONNECTED(-7, true, "Target Stargate is already connected"),
        TARGET_OUTSIDE_STARGATE_NETWORK(-8, true, "Target Stargate is outside the Stargate network"),
        COULD_NOT_REACH_TARGET_STARGATE(-9, true, "Could not reach the target Stargate"),
        WRONG_DISCONNECT_SIDE(-10, true, "Connection can only be ended from the dialing side"),
        EXCEEDED_CONNECTION_TIME(-11, true, "Connection exceeded the maximum time"),
        RAN_OUT_OF_POWER(-12, true, "Connection ran out of power");

        private final int code;
        private final boolean error;
        private final String message;

        Feedback(int code, boolean error, String message) {
            this.code = code;
            this.error = error;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public boolean isError() {
            return error;
        }

        public boolean isConnectionEstablished() {
            return this == CONNECTION_ESTABLISHED_SYSTEM_WIDE || this == CONNECTION_ESTABLISHED_INTERSTELLAR
                    || this == CONNECTION_ESTABLISHED_INTERGALACTIC;
        }

        public String getMessage() {
            return message;
        }

        public FeedbackMessage withInfo() {
            return new FeedbackMessage(this, null);
        }

        public FeedbackMessage withInfo(String info) {
            return new FeedbackMessage(this, info);
        }
    }

    public static class FeedbackMessage {
        private final Feedback feedback;
        private final String info;

        public FeedbackMessage(Feedback feedback, String info) {
            this.feedback = feedback;
            this.info = info;
        }

        public Feedback feedback() {
            return feedback;
        }

        public String info() {
            return info;
        }

        public Component getMessageComponent() {
            return Component.literal(info == null ? feedback.getMessage() : feedback.getMessage() + ": " + info);
        }

        @Override
        public String toString() {
            return feedback + (info == null ? "" : " (" + info + ")");
        }
    }

    public enum Gen {
        NONE(0),
        GEN_1(1),
        GEN_2(2),
        GEN_3(3);

        private final int gen;

        Gen(int gen) {
            this.gen = gen;
        }

        public int getGen() {
            return gen;
        }
    }

    public enum ChevronSound {
        ENGAGE,
        ENCODE,
        DHD
    }

    public enum ChevronLockSpeed {
        SLOW,
        MEDIUM,
        FAST
    }

    public enum WormholeTravel {
        ENABLED,
        CREATIVE_ONLY,
        DISABLED
    }
}
