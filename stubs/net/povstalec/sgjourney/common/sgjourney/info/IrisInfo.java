// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.info;

public class IrisInfo {
    public interface Interface {
    }
    public static class IrisMotion {
    }
    public static class IrisMotionType {
    }
}
