// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
    public static class Bus {
    }
}
