/*
 * Casts the attacker's view ray up to 6 blocks against the target's bounding box and flags when
 * the hit point lies farther from the eye than the configured reach, scaled by the lag multiplier,
 * plus a tolerance.
 */
package com.valtevio.server_utilities.ac.check.impl;

import com.valtevio.server_utilities.ac.AcConfig;
import com.valtevio.server_utilities.ac.check.CheckContext;
import com.valtevio.server_utilities.ac.check.CheckResult;
import com.valtevio.server_utilities.ac.check.CheckType;
import com.valtevio.server_utilities.ac.check.ICheck;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Alcance/hitbox: distancia desde ojo a impacto sobre la hitbox de la entidad. */
public class HitboxCheck implements ICheck {

    @Override
    public CheckType type() { return CheckType.HITBOX; }

    @Override
    public boolean supportsAttack() { return true; }

    @Override
    public CheckResult onAttack(CheckContext ctx, Entity target) {
        ServerPlayer p = ctx.player();
        Vec3 eye = p.getEyePosition(1f);
        Vec3 look = p.getViewVector(1f);
        // The ray ends 6 blocks out along the view vector; a box beyond that yields no hit.
        Vec3 end = eye.add(look.scale(6.0));
        // An empty result means the view ray misses the box, and the attack then passes
        // unmeasured.
        Optional<Vec3> hit = target.getBoundingBox().clip(eye, end);
        if (hit.isPresent()) {
            double dist = eye.distanceTo(hit.get());
            double maxDist = AcConfig.INSTANCE.reachMaxDistance.get() * AcConfig.INSTANCE.lagMultiplier.get();
            // E.g. reach 3.0, multiplier 1.0 and tolerance 0.3 flag a hit found past 3.3 blocks.
            if (dist > maxDist + AcConfig.INSTANCE.hitboxTolerance.get()) {
                return CheckResult.flag("hitbox-reach " + Math.round(dist * 100.0) / 100.0, 0);
            }
        }
        return CheckResult.PASS;
    }
}
