/* Stand-in for Vystorm Core's CompatInterface: only the members VystormRails calls. */
package Vystorm.vystorm_core.compat;

/** Cross-version helpers, grouped. */
public interface CompatInterface {
    ServerCompatInterface server();

    PlatformCompatInterface platform();

    Passengers passengers();

    Gameplay gameplay();
}
