/* Stand-in for Paper's org.bukkit.Input (API type, 1.21.3+): only the members the plugin calls. */
package org.bukkit;

/** The movement keys a player holds at this moment. */
public interface Input {
    boolean isForward();

    boolean isBackward();

    boolean isLeft();

    boolean isRight();
}
