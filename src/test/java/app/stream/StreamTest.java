/*
 * Tests three stream helpers. LengthLimitedInputStream must throw only when its source ends before
 * the expected length. PooledInputStream must keep a wrapped stream's failure in its exception
 * field instead of throwing, and release must clear that field and return the stream to its static
 * pool. FactoryPools pools must create items through the factory only when empty and flag pooled
 * items through PoolState.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.core.util.Pools;

import app.stream.pool.FactoryPools;
import app.stream.pool.PoolState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

// Robolectric only for android.util.Log, which FactoryPools calls.
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    /**
     * Gives the pool a PoolState.Default, whose inPool flag the test reads directly.
     */
    static class Item implements FactoryPools.Poolable {
        final PoolState.Default state = new PoolState.Default();

        @Override
        public PoolState getState() {
            return state;
        }
    }

    @Test
    public void lengthLimitedStreamThrowsOnlyWhenEndingShort() throws IOException {
        LengthLimitedInputStream whole = new LengthLimitedInputStream(new ByteArrayInputStream(new byte[3]), 3);
        // The bulk read returns only the 3 bytes there are, and reading again at the expected
        // length gives -1 with no exception.
        assertEquals(3, whole.read(new byte[8]));
        assertEquals(-1, whole.read());

        // The stream expects 3 bytes but gets 2. The bulk read still returns 2; the following read
        // reaches the early end and must throw.
        LengthLimitedInputStream shortStream = new LengthLimitedInputStream(new ByteArrayInputStream(new byte[2]), 3);
        assertEquals(2, shortStream.read(new byte[8]));
        try {
            shortStream.read();
            fail("the stream ended short without throwing");
        } catch (IOException expected) {
        }
    }

    @Test
    public void pooledStreamKeepsFailuresAndReleaseClearsThem() {
        final IOException failure = new IOException("gone");
        PooledInputStream stream = new PooledInputStream();
        // Every read and skip fails with the same exception, so assertSame can tell which call
        // stored it.
        stream.wrapped = new InputStream() {
            @Override
            public int read() throws IOException {
                throw failure;
            }

            @Override
            public long skip(long n) throws IOException {
                throw failure;
            }
        };
        // read reports the failure as end of stream, returning -1, and keeps the exception.
        assertEquals(-1, stream.read());
        assertSame(failure, stream.exception);
        // The field is cleared so the next assertion proves that skip stored the failure itself;
        // skip returns 0.
        stream.exception = null;
        assertEquals(0, stream.skip(10));
        assertSame(failure, stream.exception);

        stream.release();
        assertNull(stream.exception);
        assertNull(stream.wrapped);
        // After release, the stream is expected at the pool's head, ready to be taken again.
        assertSame(stream, PooledInputStream.pool.poll());
    }

    @Test
    public void factoryPoolCreatesMarksAndReuses() {
        final int[] created = {0};
        // The counter is an array so the lambda can change it. Both acquires find the pool empty
        // and call the factory, giving 2.
        Pools.Pool<Item> pool = FactoryPools.createPool(2, () -> {
            created[0]++;
            return new Item();
        });

        Item first = pool.acquire();
        Item second = pool.acquire();
        assertEquals(2, created[0]);
        assertFalse(first.state.inPool);

        // release returns true and sets inPool on the item it takes back.
        assertTrue(pool.release(first));
        assertTrue(first.state.inPool);

        // acquire hands back the released item instead of calling the factory, so the count stays
        // at 2 and inPool is cleared.
        assertSame(first, pool.acquire());
        assertFalse(first.state.inPool);
        assertEquals(2, created[0]);
        assertTrue(second != first);
    }
}
