/* Stand-in for Paper's org.bukkit.configuration.InvalidConfigurationException (API type). */
package org.bukkit.configuration;

/**
 * A configuration text that cannot be read. Built from a SnakeYAML error, the message is that
 * error's text, which names the place as "line N, column M".
 */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
