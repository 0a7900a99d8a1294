/* Stand-in for the host application's API (not the real host code): a cross-process lock on a file, with a timeout. */
package org.jkiss.dbeaver.utils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Closing any channel of a file drops every lock this process holds on that file (POSIX), so one
 * channel per file is shared by all FileMutex calls of this JVM, and it is closed only while no
 * code of this JVM holds a lock on the file.
 */
public final class FileMutex implements AutoCloseable {

    private static final long RETRY_MILLIS = 50;
    private static final Map<Path, FileChannel> CHANNELS = new HashMap<>();

    private enum LockState { FREE, OTHER_PROCESS, THIS_PROCESS }

    private final Path path;
    private FileLock lock;

    private FileMutex(Path path, FileLock lock) {
        this.path = path;
        this.lock = lock;
    }

    /**
     * Locks the file (created when missing), retrying until the timeout; an IOException when the
     * lock was not got in time. A null path gives a lock that guards nothing.
     */
    @NotNull
    public static FileMutex tryLock(@Nullable Path path, @NotNull Duration timeout)
        throws IOException, InterruptedException {
        if (path == null) {
            return new FileMutex(null, null);
        }
        Path key = path.toAbsolutePath().normalize();
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            synchronized (CHANNELS) {
                FileChannel channel = CHANNELS.get(key);
                if (channel == null) {
                    channel = FileChannel.open(key, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                    CHANNELS.put(key, channel);
                }
                FileLock lock;
                try {
                    lock = channel.tryLock();
                } catch (OverlappingFileLockException e) {
                    lock = null;
                }
                if (lock != null) {
                    return new FileMutex(key, lock);
                }
                closeUnlessHeldHere(key, channel);
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new IOException("Cannot lock " + path + " within " + timeout.toMillis() + " ms: the file is locked");
            }
            Thread.sleep(Math.max(1, Math.min(RETRY_MILLIS, remaining / 1_000_000)));
        }
    }

    /** Whether a process (this one included) holds the lock of the file; a missing file is not locked. */
    public static boolean isLocked(@NotNull Path path) throws IOException {
        Path key = path.toAbsolutePath().normalize();
        synchronized (CHANNELS) {
            FileChannel channel = CHANNELS.get(key);
            if (channel == null) {
                try {
                    channel = FileChannel.open(key, StandardOpenOption.WRITE);
                } catch (NoSuchFileException e) {
                    return false;
                }
                CHANNELS.put(key, channel);
            }
            LockState state = probe(channel);
            if (state != LockState.THIS_PROCESS) {
                close(key, channel);
            }
            return state != LockState.FREE;
        }
    }

    @Override
    public void close() throws IOException {
        if (lock == null) {
            return;
        }
        synchronized (CHANNELS) {
            FileChannel channel = lock.channel();
            try {
                lock.release();
            } finally {
                lock = null;
                closeUnlessHeldHere(path, channel);
            }
        }
    }

    private static void closeUnlessHeldHere(Path key, FileChannel channel) throws IOException {
        if (probe(channel) != LockState.THIS_PROCESS) {
            close(key, channel);
        }
    }

    private static void close(Path key, FileChannel channel) throws IOException {
        CHANNELS.remove(key, channel);
        channel.close();
    }

    private static LockState probe(FileChannel channel) throws IOException {
        try {
            FileLock probe = channel.tryLock();
            if (probe == null) {
                return LockState.OTHER_PROCESS;
            }
            probe.release();
            return LockState.FREE;
        } catch (OverlappingFileLockException e) {
            return LockState.THIS_PROCESS;
        }
    }
}
