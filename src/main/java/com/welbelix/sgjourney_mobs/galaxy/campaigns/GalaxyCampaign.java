package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;

import net.minecraft.server.level.ServerLevel;

/**
 * A campaign is a special storyline layer managed by the Galaxy Director.
 */
public interface GalaxyCampaign {

    /**
     * Stable identifier for this campaign.
     */
    String id();

    /**
     * Evaluates the campaign and may schedule future galaxy events.
     */
    void evaluate(ServerLevel level, GalaxyDirector director);
}
