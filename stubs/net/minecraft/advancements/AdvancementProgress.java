// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = Set.copyOf(criteria);
    }

    public boolean isDone() {
        // All criteria must be done here, whereas Minecraft needs one done criterion per
        // requirement group.
        return !criteria.isEmpty() && done.containsAll(criteria);
    }

    public boolean hasProgress() {
        return !done.isEmpty();
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return done.remove(criterion);
    }

    public Set<String> getCompletedCriteria() {
        return Set.copyOf(done);
    }
}
