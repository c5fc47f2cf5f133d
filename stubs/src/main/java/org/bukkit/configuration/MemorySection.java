/* Stand-in for Paper's org.bukkit.configuration.MemorySection (API type): the section implementation behind the configurations. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in an insertion-ordered map. Paths are split at '.', missing sections are
 * created on set, and reads fall back to the root's defaults the way Bukkit does. Each key can
 * carry comment lines (null for a blank line), which YamlConfiguration loads and writes.
 */
public class MemorySection implements ConfigurationSection {
    /**
     * The separator is always '.', whereas Bukkit reads it from the root's
     * options().pathSeparator(), so here a path such as "a.b" is always split into section a and
     * key b.
     */
    private static final char SEPARATOR = '.';

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final Map<String, List<String>> inlineComments = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section; only a Configuration may use this. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration))
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = configuration;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        if (parent == null) throw new IllegalArgumentException("Parent cannot be null");
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        this.parent = parent;
        this.path = path;
        this.root = parent.getRoot();
        if (root == null) throw new IllegalArgumentException("Path cannot be orphaned");
        this.fullPath = createPath(parent, path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys of the root's defaults are never added here, whereas Bukkit adds them first when
        // the root's options().copyDefaults() is true; only this section's own map is walked.
        Set<String> result = new LinkedHashSet<>();
        collectKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // As with getKeys, values of the defaults are left out even where Bukkit's copyDefaults
        // option would add them.
        Map<String, Object> result = new LinkedHashMap<>();
        collectValues(result, this, deep);
        return result;
    }

    private void collectKeys(Set<String> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            output.add(createPath(section, entry.getKey(), this));
            if (deep && entry.getValue() instanceof MemorySection child) collectKeys(output, child, true);
        }
    }

    private void collectValues(Map<String, Object> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            output.put(createPath(section, entry.getKey(), this), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) collectValues(output, child, true);
        }
    }

    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        int dot = -1;
        int start;
        ConfigurationSection section = this;
        // Walks the sections named before the last separator; a missing one ends the walk.
        while ((dot = path.indexOf(SEPARATOR, start = dot + 1)) != -1) {
            String current = path.substring(start, dot);
            if (!section.contains(current, true)) return def;
            section = section.getConfigurationSection(current);
            if (section == null) return def;
        }
        String key = path.substring(start);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        int dot = -1;
        int start;
        ConfigurationSection section = this;
        while ((dot = path.indexOf(SEPARATOR, start = dot + 1)) != -1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            if (sub == null) {
                // Removing a value below a missing section changes nothing.
                if (value == null) return;
                section = section.createSection(node);
            } else {
                section = sub;
            }
        }
        String key = path.substring(start);
        if (section == this) {
            if (value == null) {
                map.remove(key);
                comments.remove(key);
                inlineComments.remove(key);
            } else {
                map.put(key, value);
            }
        } else {
            section.set(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot create section at empty path");
        int dot = -1;
        int start;
        ConfigurationSection section = this;
        while ((dot = path.indexOf(SEPARATOR, start = dot + 1)) != -1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            section = sub == null ? section.createSection(node) : sub;
        }
        String key = path.substring(start);
        if (section == this) {
            MemorySection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean flag ? flag : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number number ? number.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object object : list)
            if (object instanceof String || object instanceof Number || object instanceof Boolean
                    || object instanceof Character) result.add(String.valueOf(object));
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list == null) return result;
        for (Object object : list)
            if (object instanceof Map<?, ?> row) result.add(row);
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        // As on Bukkit, a section that only the defaults have is created here.
        value = get(path, getDefault(path));
        return value instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The comment lines above the key at the path (null entries are blank lines); empty when none. */
    public List<String> getComments(String path) {
        return commentsAt(path, false);
    }

    /** Sets the comment lines above the key at the path; the key must exist. */
    public void setComments(String path, List<String> lines) {
        setCommentsAt(path, lines, false);
    }

    /** The comment after the value at the path; empty when none. */
    public List<String> getInlineComments(String path) {
        return commentsAt(path, true);
    }

    public void setInlineComments(String path, List<String> lines) {
        setCommentsAt(path, lines, true);
    }

    private List<String> commentsAt(String path, boolean inline) {
        int split = path.lastIndexOf(SEPARATOR);
        if (split >= 0) {
            return get(path.substring(0, split), null) instanceof MemorySection owner
                    ? owner.commentsAt(path.substring(split + 1), inline) : List.of();
        }
        List<String> lines = (inline ? inlineComments : comments).get(path);
        return lines == null ? List.of() : Collections.unmodifiableList(lines);
    }

    private void setCommentsAt(String path, List<String> lines, boolean inline) {
        int split = path.lastIndexOf(SEPARATOR);
        if (split >= 0) {
            if (get(path.substring(0, split), null) instanceof MemorySection owner)
                owner.setCommentsAt(path.substring(split + 1), lines, inline);
            return;
        }
        if (!map.containsKey(path)) return;
        Map<String, List<String>> target = inline ? inlineComments : comments;
        if (lines == null || lines.isEmpty()) target.remove(path);
        else target.put(path, new ArrayList<>(lines));
    }

    /** The default for a path relative to this section, or null. */
    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    /** The full path of key inside section. */
    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section.getRoot());
    }

    /** The path of key inside section, relative to the given ancestor. */
    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        // A section with no root is not rejected here, unlike Bukkit, which throws
        // IllegalStateException ("Cannot create path without a root"); the loop only follows
        // getParent.
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection p = section; p != null && p != relativeTo; p = p.getParent()) {
            if (!builder.isEmpty()) builder.insert(0, SEPARATOR);
            builder.insert(0, p.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (!builder.isEmpty()) builder.append(SEPARATOR);
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
