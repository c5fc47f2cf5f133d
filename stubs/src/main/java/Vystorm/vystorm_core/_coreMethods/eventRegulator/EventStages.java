/* Stand-in for Vystorm Core's EventStages: only the members VystormRails calls. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import host.HostServer;
import java.util.function.Consumer;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/** Registers event handlers at a stage; they go when the owner disables. */
public interface EventStages {
    <E extends Event> void handle(Plugin owner, Class<E> eventType, EventStage stage, Consumer<E> handler);

    /** The stand-in's stages on the server stand-in's event bus (which drops them with the owner). */
    final class Host implements EventStages {
        @Override
        public <E extends Event> void handle(Plugin owner, Class<E> eventType, EventStage stage, Consumer<E> handler) {
            HostServer.get().listen(owner, eventType, stage.priority(), stage.ignoresCancelled(), handler);
        }
    }
}
