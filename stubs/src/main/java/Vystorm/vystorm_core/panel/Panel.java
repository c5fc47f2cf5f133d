/* Stand-in for Vystorm Core's panel.Panel (API type): the root of a rendered panel. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A panel page: title, subtitle, icon, size, body widgets and footer buttons. */
public final class Panel {
    /** Panel sizes. */
    public enum Size { MEDIUM, LARGE }

    private final String title;
    private String subtitle;
    private Ui.Item icon;
    private Size size = Size.MEDIUM;
    private final List<Ui.Node> children = new ArrayList<>();
    private final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) {
        this.title = title;
    }

    public static Panel page(String title) {
        return new Panel(title);
    }

    public Panel subtitle(String subtitle) { this.subtitle = subtitle; return this; }

    public Panel icon(Ui.Item icon) { this.icon = icon; return this; }

    public Panel size(Size size) { this.size = size; return this; }

    public Panel child(Ui.Node node) { if (node != null) children.add(node); return this; }

    /** Footer buttons accumulate in call order. */
    public Panel footer(Ui.Button... buttons) {
        for (Ui.Button button : buttons) if (button != null) footer.add(button);
        return this;
    }

    public String title() { return title; }

    public String subtitle() { return subtitle; }

    public Ui.Item icon() { return icon; }

    public Size size() { return size; }

    public List<Ui.Node> children() { return Collections.unmodifiableList(children); }

    public List<Ui.Button> footer() { return Collections.unmodifiableList(footer); }
}
