/*
 * Turns kills of Ori-owned mobs into Ori threat. On each server-side living death, if the damage
 * source's entity is a player and the victim's raid owner is the Ori campaign, it adds a fixed
 * amount of threat chosen by victim type. This happens only after the faction is discovered. When
 * the added threat crosses a raid-tier boundary, the killer gets a chat message and the director
 * is asked to evaluate at once on the overworld.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.OriCommander;
import com.welbelix.sgjourney_mobs.entities.OriDoci;
import com.welbelix.sgjourney_mobs.entities.OriLieutenant;
import com.welbelix.sgjourney_mobs.entities.OriPrior;
import com.welbelix.sgjourney_mobs.entities.OriSoldier;
import com.welbelix.sgjourney_mobs.entities.Tomin;
import com.welbelix.sgjourney_mobs.galaxy.FactionState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class OriThreatHandler {

	private OriThreatHandler() {
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		// Client-side deaths are ignored, so the director is only touched on the server.
		if (!(victim.level() instanceof ServerLevel level)) {
			return;
		}

		// Kills by mobs, the environment or anything without a player as the source entity add no
		// threat.
		if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
			return;
		}

		if (!OriCampaign.CAMPAIGN_ID.equals(RaidOwnership.getRaidOwner(victim))) {
			return;
		}

		int threatIncrease = threatFor(victim);
		if (threatIncrease <= 0) {
			return;
		}

		GalaxyDirector director = GalaxyDirector.get(level);
		FactionState ori = director.faction(OriCampaign.CAMPAIGN_ID);
		// Threat does not build up before the Ori are discovered.
		if (ori == null || !ori.discovered()) {
			return;
		}

		int oldThreat = ori.threat();
		int oldTier = OriCampaign.calculateRaidTier(oldThreat);
		director.increaseThreat(OriCampaign.CAMPAIGN_ID, threatIncrease);

		// Threat is read again from the same state object after the increase, so both tiers come
		// from OriCampaign's 250-point thresholds.
		int newThreat = ori.threat();
		int newTier = OriCampaign.calculateRaidTier(newThreat);
		SGJourneyMobs.LOGGER.debug(
			"Ori threat increased by {} after {} killed {}. Threat: {} -> {}, raid tier: {}.",
			threatIncrease,
			player.getGameProfile().getName(),
			victim.getType().toString(),
			oldThreat,
			newThreat,
			newTier
		);

		// For example, threat 240 plus a Prior kill (100) gives 340, which raises the tier from 1
		// to 2 and triggers this branch. A kill that stays inside a tier does not.
		if (newTier > oldTier) {
			player.sendSystemMessage(Component.literal("The Ori have escalated their crusade. Raid Tier " + newTier + " unlocked."));
			// Evaluation runs on the overworld whatever dimension the kill happened in.
			director.evaluateImmediately(level.getServer().overworld());
		}
	}

	/**
	 * The first matching instanceof wins, so the order matters if one of these types extends
	 * another. Any other type gives 0, which the caller treats as no change.
	 */
	private static int threatFor(LivingEntity victim) {
		if (victim instanceof Adria) {
			return 300;
		}
		if (victim instanceof OriDoci) {
			return 200;
		}
		if (victim instanceof Tomin) {
			return 150;
		}
		if (victim instanceof OriPrior) {
			return 100;
		}
		if (victim instanceof OriCommander) {
			return 50;
		}
		if (victim instanceof OriLieutenant) {
			return 25;
		}
		if (victim instanceof OriSoldier) {
			return 10;
		}
		return 0;
	}
}
