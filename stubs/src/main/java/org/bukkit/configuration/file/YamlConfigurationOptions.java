/* Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions (API type): only the header the plugin sets. */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Options of a YamlConfiguration. */
public class YamlConfigurationOptions {
    private List<String> header = List.of();

    /** The header lines written as "# " comments at the top, followed by a blank line. */
    public List<String> getHeader() {
        return header;
    }

    /** Null entries are blank lines; null or an empty list removes the header. */
    public YamlConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }
}
