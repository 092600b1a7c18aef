// Stand-in for the Paper API in stubs/, not the real thing: a section of nested keys, read and written by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values;

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    /** The map holding the last key of path, created on the way when create is set; null when absent. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(String path, boolean create) {
        Map<String, Object> map = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1 && map != null; i++) {
            Object next = map.get(keys[i]);
            if (!(next instanceof Map) && create) {
                next = new LinkedHashMap<String, Object>();
                map.put(keys[i], next);
            }
            map = next instanceof Map ? (Map<String, Object>) next : null;
        }
        return map;
    }

    private Object get(String path) {
        Map<String, Object> map = parent(path, false);
        return map == null ? null : map.get(path.substring(path.lastIndexOf('.') + 1));
    }

    /** The keys directly in this section. */
    public Set<String> getKeys(boolean deep) {
        // deep is ignored here; in Paper true also lists nested keys as dotted paths.
        return new LinkedHashSet<>(values.keySet());
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof Map ? null : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            // Every item is kept here, null as "null"; Paper skips items that are not strings or
            // primitive wrappers.
            for (Object item : (List<?>) value) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    /** Sets the value at path; null removes it. */
    public void set(String path, Object value) {
        String key = path.substring(path.lastIndexOf('.') + 1);
        Map<String, Object> map = parent(path, value != null);
        if (value == null) {
            if (map != null) {
                map.remove(key);
            }
        } else {
            map.put(key, value);
        }
    }

    /** A new empty section at path, replacing what was there. */
    public ConfigurationSection createSection(String path) {
        Map<String, Object> map = new LinkedHashMap<>();
        set(path, map);
        return new ConfigurationSection(map);
    }
}
