/* Stand-in for Vystorm Core's AtomicFilesInterface: only the members VystormRails calls. */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.Path;

/** Whole-file writes that either replace the file completely or leave it as it was. */
public interface AtomicFilesInterface {
    /** The shared implementation, usable without a Core handle. */
    AtomicFilesInterface DEFAULT = new AtomicFiles();

    /** Replaces the file with the bytes (temporary file, then atomic move); safe from worker threads. */
    void write(Path file, byte[] bytes) throws IOException;

    /** Renames the file to a free sibling name and returns that path, or null when it could not be moved. */
    Path moveAside(Path file);
}
