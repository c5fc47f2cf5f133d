/* Stand-in for Vystorm Core's EventStage enum: the stages VystormRails names. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

/** Stages of shared event handling, run in this order. */
public enum EventStage {
    /** Changes or cancels the event first. */
    ADJUST(EventPriority.LOW, false),
    /** Acts on the event; may cancel it. */
    ACT(EventPriority.NORMAL, false),
    /** Only reads the outcome; never sees cancelled events. */
    OBSERVE(EventPriority.MONITOR, true);

    private final EventPriority priority;
    private final boolean ignoreCancelled;

    EventStage(EventPriority priority, boolean ignoreCancelled) {
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
    }

    /** The server priority the stage runs at. */
    public EventPriority priority() {
        return priority;
    }

    /** True when handlers of this stage skip cancelled events. */
    public boolean ignoresCancelled() {
        return ignoreCancelled;
    }
}
