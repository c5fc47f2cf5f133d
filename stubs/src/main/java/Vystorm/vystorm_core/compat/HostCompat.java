/* Stand-in: the Vystorm Core stand-in's CompatInterface on the server stand-in (not part of the real API). */
package Vystorm.vystorm_core.compat;

/** The compat helpers of the Core stand-in. */
public final class HostCompat implements CompatInterface, ServerCompatInterface {
    private final PlatformCompatInterface platform = new HostPlatform();
    private final Passengers passengers = new Passengers();
    private final Gameplay gameplay = new Gameplay();

    @Override
    public ServerCompatInterface server() {
        return this;
    }

    @Override
    public PlatformCompatInterface platform() {
        return platform;
    }

    @Override
    public Passengers passengers() {
        return passengers;
    }

    @Override
    public Gameplay gameplay() {
        return gameplay;
    }

    @Override
    public boolean hasClass(String className) {
        try {
            Class.forName(className, false, HostCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
