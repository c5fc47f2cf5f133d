/* Stand-in for Vystorm Core's panel.PanelOpenResult (API type): how Panels.open showed a panel. */
package Vystorm.vystorm_core.panel;

/** NONE: not shown (unknown id, access refused, or render failed without fallback). */
public enum PanelOpenResult {
    NONE, PANEL, FALLBACK
}
