package com.welbelix.sgjourney_mobs.handheld;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Goa'uld personal dialer. Holding it keeps a dialing session running (PersonalDialerRuntime);
 * using it opens the dialer menu on that session. The opening buffer carries one boolean, true
 * when the dialer is in the off hand.
 */
public class PersonalDialerItem extends Item {
    public PersonalDialerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            PersonalDialerRuntime.Session session = PersonalDialerRuntime.open(serverPlayer, stack);
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new PersonalDialerMenu(id, inventory, hand, session),
                    stack.getHoverName()), buffer -> buffer.writeBoolean(hand == InteractionHand.OFF_HAND));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
