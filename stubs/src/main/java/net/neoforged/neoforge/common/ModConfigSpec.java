// Stand-in for NeoForge's ModConfigSpec: typed, commented, range-checked config values kept in a TOML file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() { return loaded; }

    /**
     * Reads every value from the file's config: a missing, mistyped or out-of-range value is put
     * back to its default. Comments are set. Returns whether anything had to be corrected.
     */
    public boolean load(CommentedConfig config) {
        boolean corrected = false;
        sectionComments.forEach((path, comment) -> config.setComment(path, comment));
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            Object value = v.accept(raw);
            if (value == null) {
                value = v.defaultValue;
                corrected = true;
                config.set(v.path, value);
            } else if (!value.equals(raw)) {
                config.set(v.path, value);
            }
            if (v.comment != null) config.setComment(v.path, v.comment);
            v.value = value;
        }
        loaded = true;
        return corrected;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T t = consumer.apply(this);
            return Pair.of(t, new ModConfigSpec(List.copyOf(values), sectionComments));
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        private List<String> at(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return p;
        }

        public BooleanValue define(String name, boolean defaultValue) { return add(new BooleanValue(at(name), defaultValue)); }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(at(name), defaultValue, type::isInstance));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) { return add(new IntValue(at(name), defaultValue, min, max)); }
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) { return add(new DoubleValue(at(name), defaultValue, min, max)); }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(at(name), defaultValue, raw -> raw instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        private final Predicate<Object> valid;
        String comment;
        volatile ModConfigSpec spec;
        volatile Object value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        /** The value to keep for what the file holds, or null when it must fall back to the default. */
        Object accept(Object raw) { return raw != null && valid.test(raw) ? raw : null; }

        public List<String> getPath() { return path; }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return (T) value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue, Boolean.class::isInstance); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            // Only whole numbers in range pass. For a range of 0 to 10, the value 3.0 becomes 3,
            // while 3.5 or 11 falls back to the default.
            super(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max);
        }

        @Override Object accept(Object raw) { return super.accept(raw) == null ? null : ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override Object accept(Object raw) { return super.accept(raw) == null ? null : ((Number) raw).doubleValue(); }
    }
}
