/* Stand-in for Vystorm Core's _uiMethods.menu.MenuCategory (API type): the groups of Core's main menu. */
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

/** Main-menu categories; group() is the name entries are filed under. */
public enum MenuCategory {
    WORLD, PLAYER, SOCIAL, ECONOMY, UTILITY, ADMIN;

    /** The group name, e.g. "world". */
    public String group() {
        return name().toLowerCase(Locale.ROOT);
    }
}
