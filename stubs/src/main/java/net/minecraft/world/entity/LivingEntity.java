// Stand-in for Minecraft's LivingEntity: health, hurt time, effects and elytra flight.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health = 20.0f;
    private boolean fallFlying;
    public int hurtTime;
    public int hurtDuration;

    protected LivingEntity(Level level) { super(level); }

    public abstract ItemStack getMainHandItem();
    public abstract ItemStack getOffhandItem();

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    /**
     * Fixed at 20 here; Minecraft reads the max health attribute.
     */
    public float getMaxHealth() { return 20.0f; }
    public boolean isDeadOrDying() { return health <= 0; }
    public boolean isFallFlying() { return fallFlying; }
    public boolean onClimbable() { return level.getBlockState(blockPosition()).getBlock().isClimbable(); }
    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    /**
     * Always replaces any instance of the same effect and returns true, unlike Minecraft, which
     * merges them and can refuse.
     */
    public boolean addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect(), instance);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    /** Counts down the hurt time and every effect, dropping effects that ran out. */
    public void baseTick() {
        if (hurtTime > 0) hurtTime--;
        effects.values().removeIf(e -> !e.tick());
    }
}
