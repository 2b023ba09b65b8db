package appeng.api.config;

/** Test stand-in for the AE2 mod's power multiplier (AE2 is absent here): only the plain one. */
public enum PowerMultiplier {
    ONE
}
