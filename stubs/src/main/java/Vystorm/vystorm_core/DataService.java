/* Stand-in for Vystorm Core's data service (unnamed in the plugin): files(). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

/** Data storage helpers. */
public final class DataService {
    /** Atomic whole-file writes. */
    public AtomicFilesInterface files() {
        return AtomicFilesInterface.DEFAULT;
    }
}
