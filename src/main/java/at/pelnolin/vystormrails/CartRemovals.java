package at.pelnolin.vystormrails;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.plugin.Plugin;

/**
 * Selects the cart-removal event to listen to: Paper's world-removal event when EntityRemoveEvent is
 * deprecated and that event exists, otherwise EntityRemoveEvent.
 */
final class CartRemovals {
	private CartRemovals() {
	}

	/**
	 * Exactly one listener is registered, so each cart removal reaches blocks and trains once.
	 */
	static void register(Plugin plugin, CartBlocks blocks, Trains trains) {
		boolean deprecated = EntityRemoveEvent.class.isAnnotationPresent(Deprecated.class);
		boolean paperEvent;
		try {
			// This probes by name. PaperRemovals refers to the Paper event directly and is only
			// instantiated when the class exists.
			Class.forName("com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent");
			paperEvent = true;
		} catch (ClassNotFoundException missing) {
			paperEvent = false;
		}
		// The Paper event is used only when both conditions hold. A deprecated event on a server
		// without Paper's event still uses EntityRemoveEvent.
		Listener listener = deprecated && paperEvent ? new PaperRemovals(blocks, trains) : new BukkitRemovals(blocks, trains);
		plugin.getServer().getPluginManager().registerEvents(listener, plugin);
	}

	static final class BukkitRemovals implements Listener {
		private final CartBlocks blocks;
		private final Trains trains;

		BukkitRemovals(CartBlocks blocks, Trains trains) {
			this.blocks = blocks;
			this.trains = trains;
		}

		/**
		 * MONITOR runs after every other priority, so this only observes the removal.
		 */
		@SuppressWarnings("deprecation")
		@EventHandler(priority = EventPriority.MONITOR)
		public void onRemove(EntityRemoveEvent event) {
			if (event.getEntity() instanceof Minecart cart) {
				blocks.removed(cart);
				// The flag tells an unload, where the train may come back, from a real removal.
				trains.removed(cart, event.getCause() == EntityRemoveEvent.Cause.UNLOAD);
			}
		}
	}

	static final class PaperRemovals implements Listener {
		private final CartBlocks blocks;
		private final Trains trains;
		// Carts announced by EntitiesUnloadEvent, which Paper fires before they leave the world.
		private final Set<UUID> unloading = new HashSet<>();

		PaperRemovals(CartBlocks blocks, Trains trains) {
			this.blocks = blocks;
			this.trains = trains;
		}

		@EventHandler(priority = EventPriority.MONITOR)
		public void onUnload(EntitiesUnloadEvent event) {
			for (Entity entity : event.getEntities()) {
				if (entity instanceof Minecart cart) {
					unloading.add(cart.getUniqueId());
				}
			}
		}

		@EventHandler(priority = EventPriority.MONITOR)
		public void onRemove(EntityRemoveFromWorldEvent event) {
			if (event.getEntity() instanceof Minecart cart) {
				blocks.removed(cart);
				// The cart reads dead here even when unloaded and the event has no cause, so the
				// unload announced just before tells an unload apart.
				trains.removed(cart, unloading.remove(cart.getUniqueId()));
			}
		}
	}
}
