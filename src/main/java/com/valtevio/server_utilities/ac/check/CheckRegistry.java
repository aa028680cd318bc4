/*
 * Holds one process-wide list of check instances that init fills once, and hands out views
 * filtered by the events each check opts into through its ICheck supports flags. Callers must run
 * init first; before that every returned list is empty. The registration order in init is the
 * order every returned list keeps.
 */
package com.valtevio.server_utilities.ac.check;

import com.valtevio.server_utilities.ac.check.impl.AfkCombatCheck;
import com.valtevio.server_utilities.ac.check.impl.AimSnapCheck;
import com.valtevio.server_utilities.ac.check.impl.AutoClickerCheck;
import com.valtevio.server_utilities.ac.check.impl.AutoTotemCheck;
import com.valtevio.server_utilities.ac.check.impl.BedrockBreakCheck;
import com.valtevio.server_utilities.ac.check.impl.BranchMiningCheck;
import com.valtevio.server_utilities.ac.check.impl.ChannelBlacklistCheck;
import com.valtevio.server_utilities.ac.check.impl.ElytraBoostCheck;
import com.valtevio.server_utilities.ac.check.impl.FastBreakCheck;
import com.valtevio.server_utilities.ac.check.impl.FlyCheck;
import com.valtevio.server_utilities.ac.check.impl.ForbiddenModCheck;
import com.valtevio.server_utilities.ac.check.impl.FreecamCheck;
import com.valtevio.server_utilities.ac.check.impl.HighJumpCheck;
import com.valtevio.server_utilities.ac.check.impl.HitboxCheck;
import com.valtevio.server_utilities.ac.check.impl.InvalidPacketsCheck;
import com.valtevio.server_utilities.ac.check.impl.JesusCheck;
import com.valtevio.server_utilities.ac.check.impl.KillAuraCheck;
import com.valtevio.server_utilities.ac.check.impl.ModBlacklistCheck;
import com.valtevio.server_utilities.ac.check.impl.MotionPredictionCheck;
import com.valtevio.server_utilities.ac.check.impl.NoFallCheck;
import com.valtevio.server_utilities.ac.check.impl.NukerCheck;
import com.valtevio.server_utilities.ac.check.impl.OreRatioCheck;
import com.valtevio.server_utilities.ac.check.impl.PhaseCheck;
import com.valtevio.server_utilities.ac.check.impl.ReachCheck;
import com.valtevio.server_utilities.ac.check.impl.ScaffoldCheck;
import com.valtevio.server_utilities.ac.check.impl.SpeedCheck;
import com.valtevio.server_utilities.ac.check.impl.StepCheck;
import com.valtevio.server_utilities.ac.check.impl.TowerCheck;
import com.valtevio.server_utilities.ac.check.impl.VanillaOnlyCheck;
import com.valtevio.server_utilities.ac.check.impl.VelocityCheck;

import java.util.ArrayList;
import java.util.List;

public final class CheckRegistry {
    /**
     * Only register appends here, and only from init, so the contents are fixed once init has run.
     */
    private static final List<ICheck> CHECKS = new ArrayList<>();
    /**
     * Makes init idempotent; without it a second call would register every check again and each
     * would appear twice in every list.
     */
    private static boolean initialized = false;

    private CheckRegistry() {
    }

    /**
     * Synchronized together with the flag so that concurrent or repeated calls still add each
     * check exactly once.
     */
    public static synchronized void init() {
        if (initialized) return;

        // This order is kept in all() and in each filtered list below.
        register(new SpeedCheck());
        register(new FlyCheck());
        register(new HighJumpCheck());
        register(new JesusCheck());
        register(new NoFallCheck());
        register(new FreecamCheck());
        register(new PhaseCheck());
        register(new StepCheck());
        register(new VelocityCheck());
        register(new ElytraBoostCheck());

        register(new MotionPredictionCheck());

        register(new ReachCheck());
        register(new HitboxCheck());
        register(new AimSnapCheck());
        register(new AutoClickerCheck());
        register(new KillAuraCheck());
        register(new AutoTotemCheck());
        register(new AfkCombatCheck());

        register(new NukerCheck());
        register(new FastBreakCheck());
        register(new ScaffoldCheck());
        register(new TowerCheck());
        register(new BedrockBreakCheck());
        register(new OreRatioCheck());
        register(new BranchMiningCheck());

        register(new InvalidPacketsCheck());

        register(new VanillaOnlyCheck());
        register(new ModBlacklistCheck());
        register(new ChannelBlacklistCheck());
        register(new ForbiddenModCheck());

        // Set last, after every check is in the list.
        initialized = true;
    }

    /**
     * Does not look for duplicates: the same instance or type added twice would be listed twice.
     */
    private static void register(final ICheck check) {
        CHECKS.add(check);
    }

    public static List<ICheck> all() {
        // Returns an immutable snapshot, so callers cannot alter the registry through it.
        return List.copyOf(CHECKS);
    }

    public static List<ICheck> withTick() {
        // Filtered anew on each call. A check is included only if it overrides supportsTick to
        // return true, since ICheck defaults it to false. Stream.toList returns an unmodifiable
        // list.
        return CHECKS.stream().filter(ICheck::supportsTick).toList();
    }

    public static List<ICheck> withAttack() {
        // Uses the same filtering for checks that opt into attack callbacks.
        return CHECKS.stream().filter(ICheck::supportsAttack).toList();
    }

    public static List<ICheck> withBreak() {
        // Checks that override supportsBlockBreak; a check that sets more than one flag appears in
        // several of these lists.
        return CHECKS.stream().filter(ICheck::supportsBlockBreak).toList();
    }

    public static List<ICheck> withPlace() {
        return CHECKS.stream().filter(ICheck::supportsBlockPlace).toList();
    }

    public static List<ICheck> withJoin() {
        // Checks that opt into join callbacks through supportsJoin.
        return CHECKS.stream().filter(ICheck::supportsJoin).toList();
    }
}
