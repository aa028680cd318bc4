/*
 * Reads client details from a server player's connection purely through reflection. Mod ids come
 * from any mod-named public no-argument method or declared field that yields a Map or List,
 * payload channel ids come from NeoForge's ChannelAttributes, and the client brand comes from a
 * getter or a brand-named field. Each reflective failure is swallowed, so a probe degrades to an
 * empty list or "unknown" instead of throwing. Collected strings pass through add, which drops
 * blanks and stores the rest lowercased and trimmed.
 */
package com.valtevio.server_utilities.ac.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public final class ClientProbe {

    private ClientProbe() {}

    public static List<String> probeClientMods(ServerPlayer player) {
        List<String> mods = new ArrayList<>();
        Object connection = player.connection;
        if (connection == null) return mods;

        // getMethods includes inherited public methods; a method whose name contains mod qualifies
        // only when it takes no arguments and returns a Map or List, and for a Map only its keys
        // are kept.
        for (Method method : connection.getClass().getMethods()) {
            try {
                String name = method.getName().toLowerCase();
                if (!name.contains("mod") || method.getParameterCount() != 0) continue;
                if (!Map.class.isAssignableFrom(method.getReturnType())
                        && !List.class.isAssignableFrom(method.getReturnType())) continue;
                extractMods(method.invoke(connection), mods);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        // getDeclaredFields covers only the connection's own runtime class, not its superclasses;
        // if setAccessible throws, the catch absorbs it and the field is skipped.
        for (Field field : connection.getClass().getDeclaredFields()) {
            if (!field.getName().toLowerCase().contains("mod")) continue;
            try {
                field.setAccessible(true);
                extractMods(field.get(connection), mods);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // The result is a List, so an id seen through both a method and a field appears twice.
        return mods;
    }

    private static void extractMods(Object value, List<String> out) {
        if (value instanceof Map<?, ?> map) {
            map.keySet().forEach(k -> add(out, String.valueOf(k)));
        } else if (value instanceof List<?> list) {
            list.forEach(k -> add(out, String.valueOf(k)));
        }
    }

    /** Registered payload channels, read reflexively via NeoForge ChannelAttributes. */
    public static List<String> probeChannels(ServerPlayer player) {
        // A HashSet removes duplicates across the two sources before the result becomes an
        // immutable list.
        Set<String> channels = new HashSet<>();
        Object listener = player.connection;
        if (listener == null) return List.copyOf(channels);

        Object conn = resolveConnection(listener);
        if (conn == null) return List.copyOf(channels);

        try {
            // If the ChannelAttributes class is absent, both lookups are skipped and an empty list
            // is returned.
            Class<?> chAttr = Class.forName("net.neoforged.neoforge.network.registration.ChannelAttributes");
            // getPayloadSetup(connection).channels(): map of maps keyed by channel id
            try {
                Method getPayloadSetup = chAttr.getMethod("getPayloadSetup", Object.class);
                Object payloadSetup = getPayloadSetup.invoke(null, conn);
                if (payloadSetup != null) {
                    Method channelsM = findMethod(payloadSetup.getClass(), "channels", 0);
                    if (channelsM != null) {
                        Object map = channelsM.invoke(payloadSetup);
                        if (map instanceof Map<?, ?> outer) {
                            // Only the keys of each inner map are taken; outer keys and inner
                            // values are ignored.
                            for (Object v : outer.values()) {
                                if (v instanceof Map<?, ?> inner) {
                                    for (Object rl : inner.keySet()) {
                                        add(channels, String.valueOf(rl));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}

            // ADHOC_CHANNELS / COMMON_CHANNELS through netty channel attributes
            try {
                // This lookup runs in its own try, so a failure in the payload-setup lookup above
                // does not stop it.
                Method channelM = conn.getClass().getMethod("channel");
                Object nettyChannel = channelM.invoke(conn);
                if (nettyChannel != null) {
                    collectChannelAttr(nettyChannel, chAttr, "ADHOC_CHANNELS", channels);
                    collectChannelAttrMap(nettyChannel, chAttr, "COMMON_CHANNELS", channels);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        } catch (ClassNotFoundException ignored) {}

        return List.copyOf(channels);
    }

    private static void collectChannelAttr(Object nettyChannel, Class<?> chAttr, String fieldName, Set<String> out) {
        try {
            // The attribute key is a public static field, so get is called with a null receiver.
            Field field = chAttr.getField(fieldName);
            Object attr = field.get(null);
            if (attr == null) return;
            // channel.attr(key).get(), through the public Attribute interface.
            Method attrM = nettyChannel.getClass().getMethod("attr", field.getType());
            Object attribute = attrM.invoke(nettyChannel, attr);
            Object value = attrM.getReturnType().getMethod("get").invoke(attribute);
            // Any value that is not a Set, including null when the attribute is unset, adds
            // nothing.
            if (value instanceof Set<?> set) {
                for (Object o : set) add(out, String.valueOf(o));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    private static void collectChannelAttrMap(Object nettyChannel, Class<?> chAttr, String fieldName, Set<String> out) {
        try {
            Field field = chAttr.getField(fieldName);
            Object attr = field.get(null);
            if (attr == null) return;
            // attr is looked up with the key field's declared type as its parameter type, so the
            // overload that takes that key type is the one resolved.
            Method attrM = nettyChannel.getClass().getMethod("attr", field.getType());
            Object attribute = attrM.invoke(nettyChannel, attr);
            Object value = attrM.getReturnType().getMethod("get").invoke(attribute);
            // Unlike collectChannelAttr, the value here is a Map whose values are Sets, and only
            // the members of those sets are kept.
            if (value instanceof Map<?, ?> map) {
                for (Object v : map.values()) {
                    if (v instanceof Set<?> set) {
                        for (Object o : set) add(out, String.valueOf(o));
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    /** Brand del client, oppure "unknown" se non rilevabile. */
    public static String getBrand(ServerPlayer player) {
        Object connection = player.connection;
        if (connection == null) return "unknown";
        try {
            // Three sources are tried in order: getBrand(), then brandName(), then any declared
            // String field whose name contains brand; a non-String or null result from one falls
            // through to the next.
            Method m = connection.getClass().getMethod("getBrand");
            Object r = m.invoke(connection);
            if (r instanceof String s) return s;
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        try {
            Method m = connection.getClass().getMethod("brandName");
            Object r = m.invoke(connection);
            if (r instanceof String s) return s;
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        for (Field f : connection.getClass().getDeclaredFields()) {
            if (f.getType() == String.class && f.getName().toLowerCase().contains("brand")) {
                try {
                    f.setAccessible(true);
                    Object r = f.get(connection);
                    if (r instanceof String s) return s;
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
        }
        // Every return path yields a non-null String.
        return "unknown";
    }

    private static Object resolveConnection(Object listener) {
        try {
            // getConnection is tried first; if it is missing or throws, the declared field named
            // connection on the listener's runtime class is read instead, and null comes back when
            // both fail.
            Method m = listener.getClass().getMethod("getConnection");
            return m.invoke(listener);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Field f = listener.getClass().getDeclaredField("connection");
                f.setAccessible(true);
                return f.get(listener);
            } catch (ReflectiveOperationException | RuntimeException ignored2) {
                return null;
            }
        }
    }

    private static Method findMethod(Class<?> clazz, String simpleName, int params) {
        // Returns the first match in getMethods order, which the JDK does not define, so overloads
        // with the same name and parameter count are not told apart.
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(simpleName) && m.getParameterCount() == params) return m;
        }
        return null;
    }

    private static void add(Collection<String> target, String value) {
        if (value == null || value.isBlank()) return;
        // Lowercasing happens before trimming, so " Foo:Bar " is stored as foo:bar.
        target.add(value.toLowerCase().trim());
    }
}
