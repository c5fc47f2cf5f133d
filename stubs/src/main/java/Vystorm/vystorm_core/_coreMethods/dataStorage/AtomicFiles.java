/* Stand-in: the Vystorm Core stand-in's implementation of AtomicFilesInterface (not part of the real API). */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Writes through a temporary sibling file and an atomic move. */
final class AtomicFiles implements AtomicFilesInterface {
    // One lock per target file, so two threads writing the same file do not interleave their moves.
    private final ConcurrentMap<Path, Object> locks = new ConcurrentHashMap<>();

    @Override
    public void write(Path file, byte[] bytes) throws IOException {
        Path target = file.toAbsolutePath().normalize();
        Path folder = target.getParent();
        if (folder != null) Files.createDirectories(folder);
        synchronized (locks.computeIfAbsent(target, p -> new Object())) {
            // The temporary file sits beside the target, so the move stays on one file system.
            Path temp = Files.createTempFile(folder, "." + target.getFileName(), ".tmp");
            try {
                try (FileChannel out = FileChannel.open(temp, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING)) {
                    ByteBuffer buffer = ByteBuffer.wrap(bytes);
                    while (buffer.hasRemaining()) out.write(buffer);
                    out.force(true);
                }
                try {
                    Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException noAtomic) {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // Left over only when writing or moving failed; the target is then untouched.
                Files.deleteIfExists(temp);
            }
        }
    }

    @Override
    public Path moveAside(Path file) {
        if (file == null || !Files.exists(file)) return null;
        String name = file.getFileName().toString();
        for (int n = 0; n < 1000; n++) {
            Path aside = file.resolveSibling(name + (n == 0 ? ".broken" : ".broken-" + n));
            if (Files.exists(aside)) continue;
            try {
                // Without REPLACE_EXISTING an existing file is never overwritten.
                return Files.move(file, aside);
            } catch (FileAlreadyExistsException taken) {
                // Another writer took the name in between; try the next one.
            } catch (IOException failed) {
                return null;
            }
        }
        return null;
    }
}
