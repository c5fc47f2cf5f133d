/* Stand-in for Paper's org.bukkit.event.entity.EntityPlaceEvent (API type): only the members the plugin calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player placed an entity item (a minecart on a rail, a boat...). */
public class EntityPlaceEvent extends EntityEvent implements Cancellable {
    private final Player player;
    private boolean cancelled;

    public EntityPlaceEvent(Entity entity, Player player) {
        super(entity);
        this.player = player;
    }

    /** The placing player, or null (a dispenser). */
    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
