package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.compat.ServerCompatInterface;

import net.kyori.adventure.util.TriState;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Reflective gateways to Minecraft APIs that are not present on every server version. */
public final class CartCompat {
	/** Current direction controls of a player. */
	public record Input(boolean isLeft, boolean isRight, boolean isBackward, boolean isForward) {
	}

	public interface Controls {
		Input read(Player player);
	}

	/** Suppresses or restores the visual fire of an entity. */
	public interface Fire {
		void suppress(Entity entity, boolean suppress);
	}

	/** Input with no direction pressed. */
	static final Input NONE = new Input(false, false, false, false);

	private CartCompat() {
	}

	/**
	 * Any LinkageError while resolving the signature also counts as absent. Probing a type whose
	 * parameter classes are missing on this server then returns false instead of throwing.
	 */
	static boolean hasMethod(Class<?> type, String name, Class<?>... parameters) {
		try {
			type.getMethod(name, parameters);
			return true;
		} catch (NoSuchMethodException | LinkageError absent) {
			return false;
		}
	}

	/**
	 * Both the Input class and the player method must exist, because the adapter calls them
	 * directly.
	 */
	static Controls controls(ServerCompatInterface server, Class<?> playerType) {
		if (server.hasClass("org.bukkit.Input") && hasMethod(playerType, "getCurrentInput"))
			return adapter("ModernControls", Controls.class);
		// Falling back to NONE means callers always receive a non-null Controls.
		return player -> NONE; // servers without the input API report no movement
	}

	static Fire fire(Class<?> entityType) {
		// Without the TriState overload, suppression becomes a no-op.
		if (!hasMethod(entityType, "setVisualFire", TriState.class))
			return (entity, suppress) -> {
			};
		return adapter("ModernFire", Fire.class);
	}

	/**
	 * Adapters are loaded by name, and only after a capability check. Their direct references to
	 * newer API types are therefore never linked on servers lacking them.
	 */
	private static <T> T adapter(String name, Class<T> type) {
		try {
			return type.cast(Class
					.forName("at.pelnolin.vystormrails." + name).getConstructor().newInstance());
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Cannot load cart compatibility adapter " + name, failure);
		}
	}
}
