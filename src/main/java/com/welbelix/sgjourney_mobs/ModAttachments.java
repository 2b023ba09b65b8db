/*
 * Registers one attachment type in the sgjourney_mobs namespace; it exists only once the deferred
 * register has run.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.companion.CompanionRosterHandler;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "sgjourney_mobs");

    /**
     * Holders start with a new CompanionRosterHandler, save it with their data, and keep it across
     * a player's death and respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompanionRosterHandler>> COMPANION_ROSTER =
            ATTACHMENTS.register("companion_roster",
                    () -> AttachmentType.serializable(CompanionRosterHandler::new)
                            .copyOnDeath()
                            .build());

    private ModAttachments() {}
}
