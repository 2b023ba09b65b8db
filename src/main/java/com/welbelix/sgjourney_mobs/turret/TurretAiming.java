/*
 * Degree math for turret aim: vectors become yaw and pitch, yaw is wrapped to [-180,180), and
 * current angles move toward targets by a bounded step. aligned checks both axes against
 * ALIGNMENT. Visual is a stateful client-side easer: accept sets a target, and yaw and pitch
 * sample a linear blend over DURATION time units. Its clock never runs backward.
 */
package com.welbelix.sgjourney_mobs.turret;

/** Orientation math for turret aiming. */
final class TurretAiming {
    /**
     * Largest gap in degrees on each axis that still counts as aligned.
     */
    static final float ALIGNMENT = 0.75F;
    static final int SETTLE_TICKS = 3;

    private TurretAiming() {}

    /**
     * Java's % keeps the sign, so both ends are corrected: 350 becomes -10, and -190 becomes 170.
     */
    static float wrap(float degrees) {
        float value = degrees % 360.0F;
        if (value >= 180.0F) value -= 360.0F;
        if (value < -180.0F) value += 360.0F;
        return value;
    }

    /**
     * E.g. (x=0, z=1) gives 0, and (x=-1, z=0) gives atan2(1,0) = 90.
     */
    static float yaw(double x, double z) { return (float) Math.toDegrees(Math.atan2(-x, z)); }
    /**
     * y is taken as the sine of the elevation and clamped into asin's domain; upward is negative,
     * e.g. y=0.5 gives -30.
     */
    static float pitch(double y) { return (float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, y)))); }

    /**
     * Turns the short way round: from 170 toward -170 the gap wraps to +20, so a step of 5 gives
     * 175.
     */
    static float approachYaw(float current, float target, float maxStep) {
        return wrap(current + clamp(wrap(target - current), -maxStep, maxStep));
    }

    /**
     * Pitch is not wrapped, so it moves along the plain difference.
     */
    static float approachPitch(float current, float target, float maxStep) {
        return current + clamp(target - current, -maxStep, maxStep);
    }

    static boolean aligned(float currentYaw, float currentPitch, float targetYaw, float targetPitch) {
        return Math.abs(wrap(targetYaw - currentYaw)) <= ALIGNMENT
                && Math.abs(targetPitch - currentPitch) <= ALIGNMENT;
    }

    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    /** Visual easing of aim angles. A repeated target does not restart the easing. */
    static final class Visual {
        private static final double DURATION = 2.0;
        private float startYaw, startPitch, targetYaw, targetPitch;
        private double startTime, lastTime;
        private boolean initialized;

        boolean initialized() { return initialized; }

        /**
         * The first call, or a call with eased false, snaps start and target so there is nothing
         * to blend.
         */
        void accept(float yaw, float pitch, double now, boolean eased) {
            if (!initialized || !eased) {
                targetYaw = startYaw = yaw;
                targetPitch = startPitch = pitch;
                startTime = lastTime = now;
                initialized = true;
                return;
            }
            // A target equal to the current one returns early, so an easing in progress keeps its
            // start time.
            if (Math.abs(wrap(yaw - targetYaw)) < 0.00001F && Math.abs(pitch - targetPitch) < 0.00001F) return;
            lastTime = Math.max(now, lastTime);
            // The new blend starts from the angle shown right now, so a change mid-ease causes no
            // jump.
            startYaw = sampleYaw(lastTime);
            startPitch = samplePitch(lastTime);
            targetYaw = yaw;
            targetPitch = pitch;
            startTime = lastTime;
        }

        float yaw(double now) {
            lastTime = Math.max(lastTime, now);
            return sampleYaw(lastTime);
        }

        float pitch(double now) {
            lastTime = Math.max(lastTime, now);
            return samplePitch(lastTime);
        }

        /**
         * Blend fraction clamped to [0,1]; e.g. 1.0 elapsed out of DURATION 2.0 gives 0.5.
         */
        private float amount(double now) {
            return (float) Math.max(0.0, Math.min(1.0, (now - startTime) / DURATION));
        }

        private float sampleYaw(double now) {
            // Blends along the shortest arc, then rewraps the result.
            return wrap(startYaw + wrap(targetYaw - startYaw) * amount(now));
        }

        private float samplePitch(double now) {
            return startPitch + (targetPitch - startPitch) * amount(now);
        }
    }
}
