/* Stand-in for Vystorm Core's panel.Result (API type): what a panel handler returns. */
package Vystorm.vystorm_core.panel;

/** Outcome of a panel handler: success or error, with an optional message for the player. */
public final class Result {
    private static final Result OK = new Result(true, null);

    private final boolean success;
    private final String message;

    private Result(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static Result ok() { return OK; }

    public static Result ok(String message) { return new Result(true, message); }

    public static Result error(String message) { return new Result(false, message); }

    public boolean success() { return success; }

    @Override
    public String toString() {
        return (success ? "ok" : "error") + (message == null || message.isEmpty() ? "" : ": " + message);
    }
}
