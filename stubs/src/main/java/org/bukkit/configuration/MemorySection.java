// Stand-in for the Bukkit API's MemorySection: a section kept in memory as an ordered map.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    protected MemorySection(MemorySection parent, String name) { this.parent = parent; this.name = name; }

    @Override public String getCurrentPath() {
        return parent == null || parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }
    @Override public String getName() { return name; }
    @Override public ConfigurationSection getParent() { return parent; }
    @Override public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            result.put(key, value);
            if (deep && value instanceof MemorySection) ((MemorySection) value).getValues(true).forEach((k, v) -> result.put(key + "." + k, v));
        });
        return result;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return get(path) != null; }
    @Override public Object get(String path) { return get(path, null); }

    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection ? ((MemorySection) child).get(path.substring(dot + 1), def) : def;
    }

    /**
     * A Map value becomes a child section here, entry by entry, where Bukkit's set stores the Map
     * as a plain value and only createSection or a YAML load turns maps into sections.
     */
    @Override public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(path.substring(0, dot));
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = createSection(path.substring(0, dot));
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map) {
            ConfigurationSection section = createSection(path);
            ((Map<?, ?>) value).forEach((k, v) -> section.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    @Override public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            MemorySection section = new MemorySection(this, path);
            map.put(path, section);
            return section;
        }
        Object child = map.get(path.substring(0, dot));
        if (!(child instanceof MemorySection)) child = createSection(path.substring(0, dot));
        return ((MemorySection) child).createSection(path.substring(dot + 1));
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof MemorySection ? def : value.toString();
    }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { Object v = get(path); return v instanceof Number ? ((Number) v).intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0); }
    @Override public long getLong(String path, long def) { Object v = get(path); return v instanceof Number ? ((Number) v).longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0); }
    @Override public double getDouble(String path, double def) { Object v = get(path); return v instanceof Number ? ((Number) v).doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { Object v = get(path); return v instanceof Boolean ? (Boolean) v : def; }
    @Override public List<?> getList(String path) { Object v = get(path); return v instanceof List ? (List<?>) v : null; }

    /**
     * Keeps any non-null element that is not a Map by its toString, where Bukkit keeps only
     * strings and primitive wrappers.
     */
    @Override public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o != null && !(o instanceof Map)) result.add(o.toString());
        return result;
    }

    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof MemorySection; }
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']"; }
}
