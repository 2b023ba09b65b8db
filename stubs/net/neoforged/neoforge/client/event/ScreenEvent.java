// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
    public static class Opening {
    }
}
