/*
 * Takes an exclusive lock on obretor/.service.lock in external storage so one process holds it at
 * a time. acquire returns true when the lock is held or storage cannot be used, and false when
 * another holder has it. release frees the lock and channel and can be called when nothing is
 * held.
 */
package com.obretor.data;

import android.os.Environment;

import com.obretor.log.PushUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/** One running push service per device: a lock on a file in external storage. */
public class SingletonLock {
    private FileChannel channel;
    private FileLock lock;

    public boolean acquire() {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "obretor/.service.lock");
            file.getParentFile().mkdirs();
            channel = new RandomAccessFile(file, "rw").getChannel();
            // tryLock returns null at once when another process holds the lock, instead of
            // waiting.
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        } catch (IOException e) {
            // No shared storage: there is no other service to agree with.
            PushUtils.logException(e);
            return true;
        }
        if (lock == null) {
            // Closes the channel opened for the failed attempt.
            release();
            return false;
        }
        return true;
    }

    public void release() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            PushUtils.logException(e);
        }
        // Clearing both fields makes a second release a no-op and lets acquire start fresh.
        lock = null;
        channel = null;
    }
}
