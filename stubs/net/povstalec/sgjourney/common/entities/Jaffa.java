// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.entities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.fluids.FluidStack;
import net.povstalec.sgjourney.common.init.EntityInit;
import net.povstalec.sgjourney.common.init.FluidInit;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.init.SoundInit;
import net.povstalec.sgjourney.common.items.StaffWeaponItem;
import net.povstalec.sgjourney.common.items.VialItem;

// A Jaffa warrior: armoured, carries a staff weapon and fires plasma at range.
public class Jaffa extends Human implements RangedAttackMob {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney", "textures/entity/goauld/jaffa.png");

    public Jaffa(EntityType<? extends Jaffa> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ARMOR, 4.0);
    }

    public ResourceLocation texture() {
        return TEXTURE;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new RangedAttackGoal(this, 1.0, 20, 15.0F));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        equipJaffa();
        return data;
    }

    private void equipJaffa() {
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemInit.JAFFA_CHESTPLATE.get()));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ItemInit.JAFFA_LEGGINGS.get()));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(ItemInit.JAFFA_BOOTS.get()));
        // The staff carries a full vial of liquid naquadah, which its shots spend.
        ItemStack vial = new ItemStack(ItemInit.VIAL.get());
        ((VialItem) vial.getItem()).setFluidStack(vial, new FluidStack(FluidInit.LIQUID_NAQUADAH_SOURCE.get(), VialItem.CAPACITY));
        ItemStack staff = new ItemStack(ItemInit.MATOK.get());
        ((StaffWeaponItem) staff.getItem()).swapHeldItem(staff, vial);
        this.setItemSlot(EquipmentSlot.MAINHAND, staff);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        return entity instanceof Jaffa || super.isAlliedTo(entity);
    }

    // The ranged attack is the staff weapon attack, which Jaffa-line mobs override.
    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        performStaffWeaponAttack(target, 1.0F);
    }

    // Fires a plasma bolt from the staff; a staff with a vial spends naquadah, the bare staff fires weakly.
    protected void performStaffWeaponAttack(LivingEntity target, float damageMultiplier) {
        ItemStack staff = getMainHandItem();
        float power = 1.0F;
        if (staff.getItem() instanceof StaffWeaponItem weapon && weapon.tryDepleteLiquidNaquadah(staff))
            power = weapon.getExplosionPower(staff);
        PlasmaProjectile projectile = new PlasmaProjectile(EntityInit.JAFFA_PLASMA.get(), this, level(), power * damageMultiplier);
        projectile.setPos(getX(), getEyeY() - 0.1, getZ());
        double dx = target.getX() - getX();
        double dy = target.getY(0.5) - projectile.getY();
        double dz = target.getZ() - getZ();
        projectile.shoot(dx, dy, dz, 1.6F, 2.0F);
        level().playSound(null, getX(), getY(), getZ(), SoundInit.MATOK_FIRE.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        level().addFreshEntity(projectile);
    }
}
