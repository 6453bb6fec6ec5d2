/*
 * Wraps another stream and catches IOExceptions from read and skip, storing them in the exception
 * field and returning -1 or 0 instead. Callers must check exception after reading. Instances go
 * back into a shared static pool through release, which clears both fields first. The available,
 * close, mark and reset methods pass straight through and still throw.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * Wraps a stream and records IOExceptions from reads and skips instead of throwing them.
 */
public class PooledInputStream extends InputStream {
    public static final Queue<PooledInputStream> pool = Utils.createQueue(0);

    public InputStream wrapped;
    public IOException exception;

    /**
     * After this call wrapped is null, so the instance needs a new stream before it is used again.
     */
    public void release() {
        exception = null;
        wrapped = null;
        // The pool is static and shared, so offers are made while holding its lock.
        synchronized (pool) {
            pool.offer(this);
        }
    }

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    @Override
    public void mark(int readLimit) {
        wrapped.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    @Override
    public int read() {
        int value = -1;
        try {
            value = wrapped.read();
        } catch (IOException e) {
            // A failed read looks like end of stream (-1); only a non-null exception tells the two
            // apart, and the field keeps its value until release.
            exception = e;
        }
        return value;
    }

    @Override
    public int read(byte[] buffer) {
        int value = -1;
        try {
            value = wrapped.read(buffer);
        } catch (IOException e) {
            exception = e;
        }
        return value;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        int value = -1;
        try {
            value = wrapped.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            exception = e;
        }
        return value;
    }

    @Override
    public synchronized void reset() throws IOException {
        wrapped.reset();
    }

    @Override
    public long skip(long byteCount) {
        long value = 0L;
        try {
            value = wrapped.skip(byteCount);
        } catch (IOException e) {
            // A failed skip reports 0 bytes skipped and keeps the error in exception.
            exception = e;
        }
        return value;
    }
}
