/*
 * Runs each galaxy campaign's evaluate, one after another, in a fixed order against the same level
 * and GalaxyDirector. The class holds no state of its own beyond the immutable campaign list.
 */
package com.welbelix.sgjourney_mobs.galaxy.directors;

import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.ApophisCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.CronusCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.GalaxyCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.GeniiCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.NakaiCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.OriCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.ReplicatorCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.SokarCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.VanirCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.WraithCampaign;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Runs every galaxy campaign in a fixed order.
 */
public final class CampaignDirector
{
	/**
	 * The list order is the evaluation order, so changes made by an earlier campaign are already
	 * visible to the later ones in the same pass.
	 */
	private static final List<GalaxyCampaign> CAMPAIGNS = List.of(
			RaCampaign.INSTANCE,
			ApophisCampaign.INSTANCE,
			CronusCampaign.INSTANCE,
			SokarCampaign.INSTANCE,
			OriCampaign.INSTANCE,
			WraithCampaign.INSTANCE,
			GeniiCampaign.INSTANCE,
			VanirCampaign.INSTANCE,
			NakaiCampaign.INSTANCE,
			ReplicatorCampaign.INSTANCE
	);

	private CampaignDirector()
	{
	}

	/**
	 * Runs each campaign exactly once per call, with no early exit, so every campaign runs in
	 * every pass.
	 */
	public static void evaluate(ServerLevel level, GalaxyDirector director)
	{
		for (GalaxyCampaign campaign : CAMPAIGNS)
		{
			campaign.evaluate(level, director);
		}
	}
}
