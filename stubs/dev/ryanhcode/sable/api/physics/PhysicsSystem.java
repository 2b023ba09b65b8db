// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.api.physics;

/** A level's physics; here only its pipeline, which keeps poses and velocities (nothing is simulated). */
public class PhysicsSystem {
    private final PhysicsPipeline pipeline = new PhysicsPipeline();

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }
}
