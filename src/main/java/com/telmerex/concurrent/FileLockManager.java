package com.telmerex.concurrent;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.StampedLock;

/**
 * Serialises the threads of the process that read or write the same file: one lock per file path.
 * The locks are not reentrant.
 */
public final class FileLockManager {

    private static final FileLockManager INSTANCE = new FileLockManager();

    private final Map<String, StampedLock> locks = new ConcurrentHashMap<>();

    private FileLockManager() {
    }

    public static FileLockManager getInstance() {
        return INSTANCE;
    }

    /**
     * Waits until no other thread holds the file, then holds it.
     *
     * @return the stamp to unlock the file with
     */
    public long lock(File file) {
        return locks.computeIfAbsent(file.getAbsolutePath(), path -> new StampedLock()).writeLock();
    }

    public void unlock(File file, long stamp) {
        locks.get(file.getAbsolutePath()).unlockWrite(stamp);
    }
}
