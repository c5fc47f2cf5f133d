/*
 * Keeps train lines in memory, keyed by world and id, and stores them in a versioned YAML file.
 * The constructor reads and checks the file once. Put and remove change a copy of the map and pass
 * it to save, which writes the whole file before the copy replaces the live map.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class TrainLineStore {
  private final Path file;
  private final AtomicFilesInterface files;
  private Map<String, TrainLine> lines = new LinkedHashMap<>();

  TrainLineStore(Path file, AtomicFilesInterface files) throws Exception {
    this.file = file;
    this.files = files;
    if (!Files.exists(file)) return;
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.load(file.toFile());
    // A missing schema reads as 0, so a file without one is rejected too.
    if (yaml.getInt("schema") != 1) throw new IOException("Unsupported train timetable schema");
    ConfigurationSection root = yaml.getConfigurationSection("lines");
    // No lines section means an empty store, but a lines key holding a non-section value is an
    // error.
    if (root == null) {
      if (yaml.contains("lines")) throw new IOException("Invalid timetable lines section");
      return;
    }
    for (String key : root.getKeys(false)) {
      ConfigurationSection row = root.getConfigurationSection(key);
      if (row == null) throw new IOException("Invalid line");
      List<TrainLine.Stop> stops = new ArrayList<>();
      // Each stored string goes through parseStops, and the stops it returns are appended in
      // order.
      for (String stop : row.getStringList("stops")) stops.addAll(TrainLine.parseStops(stop));
      TrainLine line = new TrainLine(row.getString("id"), UUID.fromString(row.getString("owner")),
          UUID.fromString(row.getString("world")), row.getInt("period-seconds"), stops);
      // The check runs after insertion, so a repeated world/id key or the 129th row fails the
      // load.
      if (lines.put(key(line.world(), line.id()), line) != null || lines.size() > 128) {
        throw new IOException("Duplicate/excess lines");
      }
    }
  }

  static String key(UUID world, String id) { return world + "/" + id; }
  TrainLine get(UUID world, String id) { return lines.get(key(world, id)); }
  List<TrainLine> all(UUID world) {
    return lines.values().stream().filter(line -> line.world().equals(world)).toList();
  }

  void put(TrainLine line) throws IOException {
    Map<String, TrainLine> next = new LinkedHashMap<>(lines);
    next.put(key(line.world(), line.id()), line);
    // Replacing an existing key does not grow the map, so an edit at the 128 cap still passes; the
    // owner count includes the new line.
    if (next.size() > 128 || next.values().stream().filter(value -> value.owner().equals(line.owner())).count() > 16) {
      throw new IllegalArgumentException("limit");
    }
    save(next);
  }

  void remove(TrainLine line) throws IOException {
    Map<String, TrainLine> next = new LinkedHashMap<>(lines);
    next.remove(key(line.world(), line.id()));
    save(next);
  }

  private void save(Map<String, TrainLine> next) throws IOException {
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.set("schema", 1);
    int index = 0;
    for (TrainLine line : next.values()) {
      // Rows are renumbered 0, 1, 2 on every save, so the keys in the file are indices, not
      // world/id keys.
      String p = "lines." + index++ + ".";
      yaml.set(p + "id", line.id());
      yaml.set(p + "owner", line.owner().toString());
      yaml.set(p + "world", line.world().toString());
      yaml.set(p + "period-seconds", line.periodSeconds());
      yaml.set(p + "stops", line.stops().stream().map(stop -> stop.station() + "@" + stop.offsetSeconds()).toList());
    }
    Files.createDirectories(file.getParent());
    files.write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    // This runs only after write returns, so a failed write leaves the old map in place.
    lines = next;
  }
}
