/* Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration (API type): backed by SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A YAML configuration. Loading composes the document with SnakeYAML (comments kept), turns
 * mappings into sections and everything else into plain values; a syntax error becomes an
 * InvalidConfigurationException whose message is SnakeYAML's text ("... line N, column M ...").
 * Saving writes block style with two-space indents, the comments and the header.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        // The indent is fixed at two and comments are always processed, whereas Bukkit applies
        // options().indent() and options().parseComments() to the dumper and loader on each save
        // and load.
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(true);
        dumperOptions.setSplitLines(false);
        dumperOptions.setAllowUnicode(true);
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        loaderOptions.setNestingDepthLimit(100);
        representer = new SectionRepresenter(dumperOptions);
        yaml = new Yaml(new Builder(loaderOptions), representer, dumperOptions, loaderOptions);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        MappingNode node = toNodeTree(this);
        node.setBlockComments(commentLines(withBlankAfter(options.getHeader()), CommentType.BLOCK));
        if (node.getBlockComments().isEmpty() && node.getValue().isEmpty()) return "";
        // An empty document with a header is written as "{}" after the header.
        if (node.getValue().isEmpty()) node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        return writer.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) throw new IllegalArgumentException("Contents cannot be null");
        Node raw;
        try (Reader reader = new StringReader(contents)) {
            raw = yaml.compose(reader);
        } catch (YAMLException | IOException failure) {
            throw new InvalidConfigurationException(failure);
        }
        if (raw != null && !(raw instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
        // The old contents go only once the new text has parsed.
        for (String key : List.copyOf(getKeys(false))) set(key, null);
        // The header is cleared even when the new text is empty, whereas Bukkit sets it only when
        // a document node was read, so there an empty load keeps the old header.
        options.setHeader(List.of());
        if (raw == null) return;
        MappingNode node = (MappingNode) raw;
        moveHeader(node);
        // Only the leading comments become the header; the comments after the last key are not
        // kept, whereas Bukkit stores them as options().getFooter() and writes them back on save.
        options.setHeader(header(commentStrings(node.getBlockComments())));
        try {
            fromNodeTree(node, this, new Builder(loaderOptions));
        } catch (YAMLException failure) {
            throw new InvalidConfigurationException(failure);
        }
    }

    /** A new configuration read from the reader; problems are logged and leave it empty. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException failure) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream",
                    failure);
        }
        return config;
    }

    private void fromNodeTree(MappingNode input, MemorySection section, Builder builder) {
        builder.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node keyNode = tuple.getKeyNode();
            String key = String.valueOf(builder.construct(keyNode));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) value = anchor.getRealNode();
            // Every mapping becomes a section, whereas Bukkit deserializes a mapping that has a
            // "==" key as a ConfigurationSerializable object through its own constructor.
            if (value instanceof MappingNode mapping) {
                fromNodeTree(mapping, (MemorySection) section.createSection(key), builder);
            } else {
                section.set(key, builder.construct(value));
            }
            section.setComments(key, commentStrings(keyNode.getBlockComments()));
            // Comments behind a nested block's key sit on the key; behind a scalar, on the value.
            section.setInlineComments(key, commentStrings(value instanceof MappingNode || value instanceof SequenceNode
                    ? keyNode.getInLineComments() : value.getInLineComments()));
        }
    }

    private MappingNode toNodeTree(MemorySection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof MemorySection child
                    ? toNodeTree(child) : representer.represent(entry.getValue());
            key.setBlockComments(commentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) key.setInLineComments(inline);
            else value.setInLineComments(inline);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    // The comments above the first key, up to the last blank line, are the file's header.
    private static void moveHeader(MappingNode node) {
        if (node.getBlockComments() != null || node.getValue().isEmpty()) return;
        Node first = node.getValue().get(0).getKeyNode();
        List<CommentLine> lines = first.getBlockComments();
        if (lines == null) return;
        int blank = -1;
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).getCommentType() == CommentType.BLANK_LINE) blank = i;
        if (blank == -1) return;
        node.setBlockComments(new ArrayList<>(lines.subList(0, blank + 1)));
        first.setBlockComments(new ArrayList<>(lines.subList(blank + 1, lines.size())));
    }

    private static List<String> header(List<String> lines) {
        LinkedList<String> list = new LinkedList<>(lines);
        // Drops the blank line that separates the header from the body, and leading blank lines.
        if (!list.isEmpty()) list.removeLast();
        while (!list.isEmpty() && list.peek() == null) list.remove();
        return list;
    }

    private static List<String> withBlankAfter(List<String> header) {
        List<String> list = new ArrayList<>(header);
        if (!list.isEmpty()) list.add(null);
        return list;
    }

    private static List<String> commentStrings(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments == null) return lines;
        for (CommentLine comment : comments) {
            if (comment.getCommentType() == CommentType.BLANK_LINE) {
                lines.add(null);
            } else {
                String line = comment.getValue();
                lines.add(line.startsWith(" ") ? line.substring(1) : line);
            }
        }
        return lines;
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null) lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else lines.add(new CommentLine(null, null, comment.isEmpty() ? "" : " " + comment, type));
        }
        return lines;
    }

    /** SnakeYAML's safe constructor, opened up to build single nodes. */
    private static final class Builder extends SafeConstructor {
        Builder(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** Writes nested sections (for example inside lists) as plain mappings. */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            // Only sections get a mapping form here; Bukkit's representer also writes
            // ConfigurationSerializable objects as mappings with a "==" key.
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false), DumperOptions.FlowStyle.AUTO));
        }
    }
}
