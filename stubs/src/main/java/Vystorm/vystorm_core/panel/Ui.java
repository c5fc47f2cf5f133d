/* Stand-in for Vystorm Core's panel.Ui (API type): the widget DSL panels are built from. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Material;

/**
 * Widgets of a panel. Each keeps what the plugin set and prints itself as one line of the
 * console's panel tree; handlers stay with the widget for the console's press.
 */
public final class Ui {
    private Ui() { }

    public static Table table(String id) { return new Table(id); }

    /** A table row with the given key. */
    public static TableRow row(String key) { return new TableRow(key); }

    /** A horizontal box. */
    public static Box row() { return new Box(true); }

    /** A vertical box. */
    public static Box col() { return new Box(false); }

    public static Heading heading(String text) { return new Heading(text); }

    public static Item item(Material material) { return new Item(material); }

    public static Kv kv() { return new Kv(); }

    public static Badge badge(String text) { return new Badge(text); }

    public static Text text(String text) { return new Text(text); }

    public static Button button(String id) { return new Button(id); }

    public static Input input(String id, String label) { return new Input(id, label); }

    public static Tabs tabs(String id) { return new Tabs(id); }

    public static Grid grid(int columns) { return new Grid(columns); }

    public static Select select(String id, String label) { return new Select(id, label); }

    /** A table sort: column id and direction. */
    public record Sort(String column, boolean descending) {
        public Sort {
            Objects.requireNonNull(column, "column");
        }
    }

    /** Text styles. */
    public enum TextStyle { NORMAL, MUTED }

    static String q(String text) {
        return "\"" + (text == null ? "" : text) + "\"";
    }

    /** Common supertype of every widget. */
    public abstract static class Node {
        String id;

        /** One console line describing the widget. */
        abstract String line();

        /** The children a player sees. */
        List<Node> shown() { return List.of(); }

        void print(List<String> out, String indent) {
            out.add(indent + line());
            for (Node child : shown()) child.print(out, indent + "  ");
        }

        static String named(String kind, String id) {
            return id == null ? kind : kind + " " + id;
        }
    }

    /** A table with columns, rows, selection, sorting and paging. */
    public static final class Table extends Node {
        static final class Column {
            final String id;
            final String label;
            boolean sortable;
            boolean alignEnd;

            Column(String id, String label) { this.id = id; this.label = label; }
        }

        final List<Column> columns = new ArrayList<>();
        final List<TableRow> rows = new ArrayList<>();
        String empty;
        String selected;
        String sortColumn;
        boolean descending;
        int page;
        int pages = 1;
        BiFunction<PanelAction, Integer, Result> onPage;
        BiFunction<PanelAction, Sort, Result> onSort;
        BiFunction<PanelAction, String, Result> onSelect;

        Table(String id) { this.id = id; }

        public Table column(String id, String label) { columns.add(new Column(id, label)); return this; }

        /** Makes the last column sortable. */
        public Table sortable() { last().sortable = true; return this; }

        /** Aligns the last column to the end. */
        public Table alignEnd() { last().alignEnd = true; return this; }

        public <T> Table rows(List<T> items, Function<T, TableRow> toRow) {
            for (T item : items) rows.add(toRow.apply(item));
            return this;
        }

        public Table empty(String text) { this.empty = text; return this; }

        public Table selected(String rowKey) { this.selected = rowKey; return this; }

        public Table sort(String column, boolean descending) { this.sortColumn = column; this.descending = descending; return this; }

        /** Zero-based page of pages; the handlers get a requested page or a new sort. */
        public Table paging(int page, int pages, BiFunction<PanelAction, Integer, Result> onPage,
                            BiFunction<PanelAction, Sort, Result> onSort) {
            this.page = page;
            this.pages = Math.max(1, pages);
            this.onPage = onPage;
            this.onSort = onSort;
            return this;
        }

        public Table onSelect(BiFunction<PanelAction, String, Result> onRowKey) { this.onSelect = onRowKey; return this; }

        /** A layout hint; the console draws no layout, so it is not kept. */
        public Table grow(int grow) { return this; }

        private Column last() {
            if (columns.isEmpty()) throw new IllegalStateException("no column to modify");
            return columns.getLast();
        }

        Column column(String id) {
            return columns.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
        }

        TableRow row(String key) {
            return rows.stream().filter(r -> r.key.equals(key)).findFirst().orElse(null);
        }

        @Override
        String line() {
            return named("table", id) + " (page " + (page + 1) + "/" + pages
                    + (sortColumn == null ? "" : ", sort " + sortColumn + (descending ? " desc" : " asc")) + ")";
        }

        @Override
        void print(List<String> out, String indent) {
            out.add(indent + line());
            for (Column c : columns)
                out.add(indent + "  column " + c.id + " " + q(c.label)
                        + (c.sortable && c.alignEnd ? " (sortable, end)" : c.sortable ? " (sortable)" : c.alignEnd ? " (end)" : ""));
            if (rows.isEmpty()) out.add(indent + "  empty " + q(empty));
            for (TableRow r : rows)
                out.add(indent + "  row " + r.key + " [" + String.join(" | ", r.cells) + "]"
                        + (r.key.equals(selected) ? " (selected)" : ""));
        }
    }

    /** One row of a table: its key and cell texts. */
    public static final class TableRow {
        final String key;
        final List<String> cells = new ArrayList<>();

        TableRow(String key) { this.key = Objects.requireNonNull(key, "row key"); }

        public TableRow cell(String text) { cells.add(text == null ? "" : text); return this; }
    }

    /** A horizontal or vertical box of widgets. */
    public static final class Box extends Node {
        final boolean horizontal;
        final List<Node> children = new ArrayList<>();

        Box(boolean horizontal) { this.horizontal = horizontal; }

        /** gap, grow and wrap are layout hints; the console draws no layout, so they are not kept. */
        public Box gap(int gap) { return this; }

        public Box grow(int grow) { return this; }

        public Box id(String id) { this.id = id; return this; }

        public Box wrap() { return this; }

        public Box child(Node node) { if (node != null) children.add(node); return this; }

        public Box children(Node... nodes) {
            for (Node node : nodes) child(node);
            return this;
        }

        @Override
        String line() { return named(horizontal ? "row" : "col", id); }

        @Override
        List<Node> shown() { return children; }
    }

    /** A heading of a level (1 largest). */
    public static final class Heading extends Node {
        final String text;
        int level = 1;

        Heading(String text) { this.text = text; }

        public Heading level(int level) { this.level = level; return this; }

        @Override
        String line() { return "heading(" + level + ") " + q(text); }
    }

    /** An item icon; also a widget of its own. */
    public static final class Item extends Node {
        final Material material;

        Item(Material material) { this.material = Objects.requireNonNull(material, "material"); }

        @Override
        String line() { return "item " + material.name(); }
    }

    /** A key/value list. */
    public static final class Kv extends Node {
        final List<String[]> rows = new ArrayList<>();

        Kv() { }

        public Kv id(String id) { this.id = id; return this; }

        public Kv row(String label, String value) { rows.add(new String[] {label, value}); return this; }

        @Override
        String line() { return named("kv", id); }

        @Override
        void print(List<String> out, String indent) {
            out.add(indent + line());
            for (String[] row : rows) out.add(indent + "  " + q(row[0]) + ": " + q(row[1]));
        }
    }

    /** A small coloured label. */
    public static final class Badge extends Node {
        final String text;
        String color;

        Badge(String text) { this.text = text; }

        public Badge color(String color) { this.color = color; return this; }

        @Override
        String line() { return "badge " + q(text) + (color == null ? "" : " (" + color + ")"); }
    }

    /** A line of text. */
    public static final class Text extends Node {
        final String text;
        TextStyle style = TextStyle.NORMAL;

        Text(String text) { this.text = text; }

        public Text id(String id) { this.id = id; return this; }

        public Text style(TextStyle style) { this.style = style == null ? TextStyle.NORMAL : style; return this; }

        @Override
        String line() {
            return named("text", id) + " " + q(text) + (style == TextStyle.NORMAL ? "" : " (" + style.name().toLowerCase(java.util.Locale.ROOT) + ")");
        }
    }

    /** A button; with confirm(...) the press asks first. */
    public static final class Button extends Node {
        String label;
        Item icon;
        String style;
        boolean disabled;
        String tooltip;
        String confirmTitle;
        String confirmMessage;
        Function<PanelAction, Result> onClick;

        Button(String id) { this.id = Objects.requireNonNull(id, "button id"); }

        public Button label(String label) { this.label = label; return this; }

        public Button icon(Item icon) { this.icon = icon; return this; }

        public Button primary() { this.style = "primary"; return this; }

        public Button danger() { this.style = "danger"; return this; }

        public Button ghost() { this.style = "ghost"; return this; }

        public Button disabled(boolean disabled) { this.disabled = disabled; return this; }

        public Button tooltip(String tooltip) { this.tooltip = tooltip; return this; }

        public Button confirm(String title, String message) {
            this.confirmTitle = title;
            this.confirmMessage = message;
            return this;
        }

        public Button onClick(Function<PanelAction, Result> handler) { this.onClick = handler; return this; }

        boolean confirms() { return confirmTitle != null || confirmMessage != null; }

        @Override
        String line() {
            List<String> notes = new ArrayList<>();
            if (style != null) notes.add(style);
            if (icon != null) notes.add("icon " + icon.material.name());
            if (disabled) notes.add("disabled");
            if (confirms()) notes.add("confirm " + q(confirmMessage));
            if (tooltip != null) notes.add("tooltip " + q(tooltip));
            return "button " + id + " " + q(label) + (notes.isEmpty() ? "" : " (" + String.join(", ", notes) + ")");
        }
    }

    /** A text input with a search handler. */
    public static final class Input extends Node {
        final String label;
        String value = "";
        int maxLength;
        BiFunction<PanelAction, String, Result> onSearch;

        Input(String id, String label) { this.id = Objects.requireNonNull(id, "input id"); this.label = label; }

        public Input value(String value) { this.value = value == null ? "" : value; return this; }

        public Input maxLength(int max) { this.maxLength = max; return this; }

        public Input search(BiFunction<PanelAction, String, Result> onSearch) { this.onSearch = onSearch; return this; }

        @Override
        String line() {
            return "input " + id + " " + q(label) + " = " + q(value) + (maxLength > 0 ? " (max " + maxLength + ")" : "");
        }
    }

    /** Tabs; only the selected tab's content is shown. */
    public static final class Tabs extends Node {
        static final class Tab {
            final String id;
            final String label;
            final Node content;

            Tab(String id, String label, Node content) { this.id = id; this.label = label; this.content = content; }
        }

        final List<Tab> tabs = new ArrayList<>();
        String selected;
        BiFunction<PanelAction, String, Result> onTab;

        Tabs(String id) { this.id = Objects.requireNonNull(id, "tabs id"); }

        public Tabs tab(String id, String label, Node content) { tabs.add(new Tab(id, label, content)); return this; }

        public Tabs select(String id) { this.selected = id; return this; }

        public Tabs onTab(BiFunction<PanelAction, String, Result> onTab) { this.onTab = onTab; return this; }

        /** The selected tab, or the first when none or an unknown one is selected. */
        Tab current() {
            for (Tab tab : tabs) if (tab.id.equals(selected)) return tab;
            return tabs.isEmpty() ? null : tabs.getFirst();
        }

        Tab tab(String id) {
            return tabs.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
        }

        @Override
        String line() { return "tabs " + id; }

        @Override
        List<Node> shown() {
            Tab current = current();
            return current == null || current.content == null ? List.of() : List.of(current.content);
        }

        @Override
        void print(List<String> out, String indent) {
            out.add(indent + line());
            Tab current = current();
            for (Tab tab : tabs) {
                out.add(indent + "  tab " + tab.id + " " + q(tab.label) + (tab == current ? " (selected)" : ""));
                if (tab == current && tab.content != null) tab.content.print(out, indent + "    ");
            }
        }
    }

    /** A grid of widgets in a number of columns. */
    public static final class Grid extends Node {
        final int columns;
        final List<Node> children = new ArrayList<>();

        Grid(int columns) { this.columns = columns; }

        /** A layout hint; the console draws no layout, so it is not kept. */
        public Grid gap(int gap) { return this; }

        public Grid id(String id) { this.id = id; return this; }

        public Grid child(Node node) { if (node != null) children.add(node); return this; }

        @Override
        String line() { return named("grid", id) + " (" + columns + " columns)"; }

        @Override
        List<Node> shown() { return children; }
    }

    /** A drop-down of options. */
    public static final class Select extends Node {
        final String label;
        final List<String[]> options = new ArrayList<>();
        String value;
        BiFunction<PanelAction, String, Result> onChange;

        Select(String id, String label) { this.id = Objects.requireNonNull(id, "select id"); this.label = label; }

        public Select option(String value, String label) { options.add(new String[] {value, label}); return this; }

        public Select value(String value) { this.value = value; return this; }

        public Select onChange(BiFunction<PanelAction, String, Result> onChange) { this.onChange = onChange; return this; }

        boolean has(String option) {
            return options.stream().anyMatch(o -> o[0].equals(option));
        }

        @Override
        String line() { return "select " + id + " " + q(label) + " = " + (value == null ? "(none)" : value); }

        @Override
        void print(List<String> out, String indent) {
            out.add(indent + line());
            for (String[] option : options)
                out.add(indent + "  option " + option[0] + " " + q(option[1]) + (option[0].equals(value) ? " (selected)" : ""));
        }
    }
}
