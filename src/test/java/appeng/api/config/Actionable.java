package appeng.api.config;

/** Test stand-in for the AE2 mod's action mode (AE2 is absent here): try only, or do it. */
public enum Actionable {
    SIMULATE, MODULATE
}
