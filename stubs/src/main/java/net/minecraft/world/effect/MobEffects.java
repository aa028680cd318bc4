// Stand-in for Minecraft's MobEffects: registered effect holders.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * Direct, unregistered holders, unlike Minecraft's, which come from the effect registry.
     */
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("minecraft:blindness"));
    public static final Holder<MobEffect> INVISIBILITY = Holder.direct(new MobEffect("minecraft:invisibility"));
    public static final Holder<MobEffect> SPEED = Holder.direct(new MobEffect("minecraft:speed"));

    private MobEffects() {}

    public static Holder<MobEffect> byName(String id) {
        for (Holder<MobEffect> h : java.util.List.of(BLINDNESS, INVISIBILITY, SPEED)) if (h.value().toString().equals(id)) return h;
        return null;
    }
}
