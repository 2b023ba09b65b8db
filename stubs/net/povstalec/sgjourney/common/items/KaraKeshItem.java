// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.items;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.common.init.DataComponentInit;

// Hand device: in terror mode it stuns the target, otherwise it pushes it away.
public class KaraKeshItem extends Item {
    public KaraKeshItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (player.level().isClientSide())
            return InteractionResult.SUCCESS;
        if (Boolean.TRUE.equals(stack.get(DataComponentInit.TERROR_MODE))) {
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 100, 3));
        } else {
            Vec3 push = target.position().subtract(player.position()).normalize().scale(1.5);
            target.push(push.x, 0.4, push.z);
        }
        player.getCooldowns().addCooldown(this, 20);
        return InteractionResult.CONSUME;
    }
}
