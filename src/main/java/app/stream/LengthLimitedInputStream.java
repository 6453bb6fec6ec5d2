/*
 * Wraps a stream, adds up the byte counts of every read, and raises an IOException when the stream
 * ends before expectedLength bytes have come through. Each read path hands its result to
 * countBytes, which does both the counting and the check.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from the wrapped stream and throws if the stream ends
 * before the expected number of bytes has been read.
 */
public final class LengthLimitedInputStream extends FilterInputStream {
    public final long expectedLength;
    public int bytesRead;

    public LengthLimitedInputStream(InputStream in, long expectedLength) {
        super(in);
        this.expectedLength = expectedLength;
    }

    @Override
    public synchronized int available() throws IOException {
        return (int) Math.max(expectedLength - bytesRead, in.available());
    }

    @Override
    public synchronized int read() throws IOException {
        int value = super.read();
        // A single-byte read counts as 1, and end of stream is passed on as -1 so that the
        // shortfall check still runs.
        countBytes(value >= 0 ? 1 : -1);
        return value;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Delegates to the three-argument read so that each bulk read is counted in one place.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        return countBytes(super.read(buffer, offset, length));
    }

    /**
     * Example: expectedLength 100, 60 bytes read, then -1 arrives: 100 - 60 = 40 > 0, so it
     * throws; once 100 or more bytes have been read, -1 comes back as a normal end.
     */
    public final int countBytes(int read) throws IOException {
        if (read >= 0) {
            bytesRead += read;
        } else if (expectedLength - bytesRead > 0) {
            throw new IOException("Failed to read all expected data"
                    + ", expected: " + expectedLength
                    + ", but read: " + bytesRead);
        }
        return read;
    }
}
