/* Stand-in: the exception behind Vystorm Core's ctx.fail (not named by the plugin). */
package Vystorm.vystorm_core.commands;

/** Ends a command; the dispatcher catches it and sends the message key through the plugin's Lang. */
public final class CommandFailure extends RuntimeException {
    private final String key;
    private final transient Object[] placeholders;

    CommandFailure(String key, Object[] placeholders) {
        super(key, null, false, false);
        this.key = key;
        this.placeholders = placeholders == null ? new Object[0] : placeholders.clone();
    }

    public String key() {
        return key;
    }

    public Object[] placeholders() {
        return placeholders.clone();
    }
}
