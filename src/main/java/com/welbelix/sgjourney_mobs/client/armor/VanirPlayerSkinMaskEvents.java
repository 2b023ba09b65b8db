/*
 * Hides the parts of the player's skin model that the mod's armor covers while a player is
 * rendered, then puts them back afterwards, and also hands first-person arm drawing to
 * VanirFirstPersonArmRenderer. beforePlayerRender checks the head, chest, legs and feet slots.
 * Only when at least one area must be hidden does it record the model's current visibility flags
 * in SAVED and turn those parts off. afterPlayerRender removes that record and restores it. The
 * two handlers work as a Pre/Post pair for the same renderer, since the saved state is keyed by
 * the model instance and used up once.
 */
package com.welbelix.sgjourney_mobs.client.armor;

import com.welbelix.sgjourney_mobs.ModItems;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class VanirPlayerSkinMaskEvents {
    /**
     * Keyed by object identity rather than equals, so each PlayerModel instance has only its own
     * saved flags; an entry lives only from a Pre event to its matching Post.
     */
    private static final Map<PlayerModel<?>, VisibilityState> SAVED = new IdentityHashMap<>();

    private VanirPlayerSkinMaskEvents() {
    }

    @SubscribeEvent
    public static void beforePlayerRender(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }

        PlayerModel<?> model = event.getRenderer().getModel();
        // Any one of the listed helmets or the headdress hides both the head and its hat overlay
        // layer.
        boolean hideHead = is(player.getItemBySlot(EquipmentSlot.HEAD), ModItems.VANIR_HELMET.get())
                || is(player.getItemBySlot(EquipmentSlot.HEAD), ModItems.KULL_HELMET.get())
                || is(player.getItemBySlot(EquipmentSlot.HEAD), ModItems.SERPENT_GUARD_HELMET.get())
                || is(player.getItemBySlot(EquipmentSlot.HEAD), ModItems.ELITE_SERPENT_GUARD_HELMET.get())
                || is(player.getItemBySlot(EquipmentSlot.HEAD), ModItems.BIRD_GUARD_HELMET.get())
                || is(player.getItemBySlot(EquipmentSlot.HEAD), ModItems.DOG_GUARD_HELMET.get())
                || is(player.getItemBySlot(EquipmentSlot.HEAD), ModItems.RA_HEADDRESS.get());
        // Any listed chestplate hides the torso, both arms and their jacket and sleeve overlays.
        boolean hideChest = is(player.getItemBySlot(EquipmentSlot.CHEST), ModItems.VANIR_CHESTPLATE.get())
                || is(player.getItemBySlot(EquipmentSlot.CHEST), ModItems.KULL_CHESTPLATE.get())
                || is(player.getItemBySlot(EquipmentSlot.CHEST), ModItems.NECRO_JAFFA_CHESTPLATE.get());
        // Vanir leggings hide the legs on their own, but the Kull and Necro Jaffa leggings need
        // their matching boots as well: Kull leggings with no boots leave the legs visible.
        boolean hideLegs = is(player.getItemBySlot(EquipmentSlot.LEGS), ModItems.VANIR_LEGGINGS.get())
                || (is(player.getItemBySlot(EquipmentSlot.LEGS), ModItems.KULL_LEGGINGS.get())
                && is(player.getItemBySlot(EquipmentSlot.FEET), ModItems.KULL_BOOTS.get()))
                || (is(player.getItemBySlot(EquipmentSlot.LEGS), ModItems.NECRO_JAFFA_LEGGINGS.get())
                && is(player.getItemBySlot(EquipmentSlot.FEET), ModItems.NECRO_JAFFA_BOOTS.get()));

        // When nothing needs hiding, nothing is saved, so the Post handler finds no entry and
        // leaves the model untouched.
        if (!hideHead && !hideChest && !hideLegs) {
            return;
        }

        // Captured before any flag changes, so restore returns parts that were already hidden for
        // other reasons to hidden rather than to visible.
        SAVED.put(model, VisibilityState.capture(model));

        if (hideHead) {
            model.head.visible = false;
            model.hat.visible = false;
        }
        if (hideChest) {
            model.body.visible = false;
            model.leftArm.visible = false;
            model.rightArm.visible = false;
            model.jacket.visible = false;
            model.leftSleeve.visible = false;
            model.rightSleeve.visible = false;
        }
        if (hideLegs) {
            model.leftLeg.visible = false;
            model.rightLeg.visible = false;
            model.leftPants.visible = false;
            model.rightPants.visible = false;
        }
    }

    @SubscribeEvent
    public static void afterPlayerRender(RenderPlayerEvent.Post event) {
        PlayerModel<?> model = event.getRenderer().getModel();
        // Removing the entry means each saved state is restored once and none lingers after the
        // frame.
        VisibilityState saved = SAVED.remove(model);
        if (saved != null) {
            saved.restore(model);
        }
    }

    /**
     * Checks for an empty stack first, so an empty slot never counts as wearing the item.
     */
    private static boolean is(ItemStack stack, Item item) {
        return !stack.isEmpty() && stack.is(item);
    }

    /**
     * Snapshot of the visibility flag of each of the twelve skin parts that beforePlayerRender may
     * hide; capture and restore read and write the same fields in the same order.
     */
    private record VisibilityState(boolean head,
                                   boolean hat,
                                   boolean body,
                                   boolean leftArm,
                                   boolean rightArm,
                                   boolean leftLeg,
                                   boolean rightLeg,
                                   boolean jacket,
                                   boolean leftSleeve,
                                   boolean rightSleeve,
                                   boolean leftPants,
                                   boolean rightPants) {
        private static VisibilityState capture(PlayerModel<?> model) {
            return new VisibilityState(
                    model.head.visible,
                    model.hat.visible,
                    model.body.visible,
                    model.leftArm.visible,
                    model.rightArm.visible,
                    model.leftLeg.visible,
                    model.rightLeg.visible,
                    model.jacket.visible,
                    model.leftSleeve.visible,
                    model.rightSleeve.visible,
                    model.leftPants.visible,
                    model.rightPants.visible
            );
        }

        private void restore(PlayerModel<?> model) {
            model.head.visible = head;
            model.hat.visible = hat;
            model.body.visible = body;
            model.leftArm.visible = leftArm;
            model.rightArm.visible = rightArm;
            model.leftLeg.visible = leftLeg;
            model.rightLeg.visible = rightLeg;
            model.jacket.visible = jacket;
            model.leftSleeve.visible = leftSleeve;
            model.rightSleeve.visible = rightSleeve;
            model.leftPants.visible = leftPants;
            model.rightPants.visible = rightPants;
        }
    }

    /**
     * Draws the Vanir chestplate's arm group over the first-person arm.
     */
    @SubscribeEvent
    public static void renderArm(RenderArmEvent event) {
        // The boolean result is discarded here; the renderer itself draws nothing unless the Vanir
        // chestplate is worn.
        VanirFirstPersonArmRenderer.render(event.getPlayer(), event.getArm(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight());
    }
}
