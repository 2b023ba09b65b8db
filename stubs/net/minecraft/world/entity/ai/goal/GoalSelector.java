// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

// Every tick: stop goals that may not continue, start usable goals whose flags are free or held by a
// lower-priority interruptable goal, then tick the running goals.
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean canUse() { return false; }
    }) {
        @Override public boolean isRunning() { return false; }
    };
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeGoal(Goal goal) {
        availableGoals.stream().filter(w -> w.getGoal() == goal).filter(WrappedGoal::isRunning).forEach(WrappedGoal::stop);
        availableGoals.removeIf(w -> w.getGoal() == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.stream().filter(w -> filter.test(w.getGoal())).filter(WrappedGoal::isRunning).forEach(WrappedGoal::stop);
        availableGoals.removeIf(w -> filter.test(w.getGoal()));
    }

    public void tick() {
        for (WrappedGoal goal : availableGoals) {
            if (goal.isRunning() && (goalContainsAnyFlags(goal, disabledFlags) || !goal.canContinueToUse())) goal.stop();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        for (WrappedGoal goal : availableGoals) {
            if (!goal.isRunning() && !goalContainsAnyFlags(goal, disabledFlags) && goalCanBeReplacedForAllFlags(goal) && goal.canUse()) {
                for (Goal.Flag flag : goal.getFlags()) {
                    lockedFlags.getOrDefault(flag, NO_GOAL).stop();
                    lockedFlags.put(flag, goal);
                }
                goal.start();
            }
        }
        tickRunningGoals();
    }

    /**
     * Ticks every running goal, unlike Minecraft's version, which takes a flag and, when it is
     * false, ticks only goals that require an update every tick.
     */
    public void tickRunningGoals() {
        for (WrappedGoal goal : availableGoals) if (goal.isRunning()) goal.tick();
    }

    private static boolean goalContainsAnyFlags(WrappedGoal goal, EnumSet<Goal.Flag> flags) {
        for (Goal.Flag flag : goal.getFlags()) if (flags.contains(flag)) return true;
        return false;
    }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) if (!lockedFlags.getOrDefault(flag, NO_GOAL).canBeReplacedBy(goal)) return false;
        return true;
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public Stream<WrappedGoal> getRunningGoals() { return availableGoals.stream().filter(WrappedGoal::isRunning); }
    public void disableControlFlag(Goal.Flag flag) { disabledFlags.add(flag); }
    public void enableControlFlag(Goal.Flag flag) { disabledFlags.remove(flag); }
    public void setControlFlag(Goal.Flag flag, boolean enabled) {
        if (enabled) enableControlFlag(flag);
        else disableControlFlag(flag);
    }
}
