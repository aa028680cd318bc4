package com.valtevio.server_utilities.ac.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

/**
 * Sable "sub-level" compat. A reflection probe that tells whether an entity is
 * tracked on a Sable sub-level.
 *
 * Resolved once, cached, null-safe, and never throws to callers.
 */
public final class SableCompat {

    /**
     * Written only by the static initializer. It is false whenever any lookup step fails.
     */
    private static final boolean AVAILABLE;
    private static Object helper;
    private static Method getTrackingSubLevel;

    static {
        boolean ok = false;
        // Catching Throwable also covers linkage errors from a missing class, so class loading
        // never fails because of this probe.
        try {
            Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
            Field helperField = sable.getField("HELPER");
            Object h = helperField.get(null);
            Method m = h.getClass().getMethod("getTrackingSubLevel", Entity.class);
            // Assigned only after every lookup succeeds, so a partial failure leaves both null.
            helper = h;
            getTrackingSubLevel = m;
            ok = true;
        } catch (Throwable t) {
            // Sable not present / API changed — compat silently disabled.
        }
        AVAILABLE = ok;
    }

    private SableCompat() {
    }

    /** True when the entity is currently tracked on a Sable sub-level. Safe no-op otherwise. */
    public static boolean isOnSubLevel(Entity entity) {
        if (!AVAILABLE || helper == null || getTrackingSubLevel == null || entity == null) {
            return false;
        }
        try {
            // Any non-null return counts as being on a sub-level. A reflection failure at call
            // time reads as false.
            return getTrackingSubLevel.invoke(helper, entity) != null;
        } catch (Throwable t) {
            return false;
        }
    }
}
