/* Stand-in for Vystorm Core's priority service (unnamed in the plugin): stages(). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

/** Event ordering helpers. */
public final class PriorityService {
    private final EventStages stages = new EventStages.Host();

    /** The shared event stages (ADJUST, ACT, OBSERVE). */
    public EventStages stages() {
        return stages;
    }
}
