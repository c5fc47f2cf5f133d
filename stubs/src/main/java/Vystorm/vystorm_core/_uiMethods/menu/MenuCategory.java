/* Stand-in for Vystorm Core's _uiMethods.menu.MenuCategory (API type): the main-menu group VystormRails files its entries under. */
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

/** Main-menu categories; group() is the name entries are filed under. */
public enum MenuCategory {
    WORLD;

    /** The group name, e.g. "world". */
    public String group() {
        return name().toLowerCase(Locale.ROOT);
    }
}
