package com.welbelix.sgjourney_mobs;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.LoaderMixins;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Applies the mod's mixins before the test classes load any game class, as the loader does before the game starts. */
public final class MixinSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            LoaderMixins.apply(Dist.CLIENT);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("The mixins could not be applied", exception);
        }
    }
}
