package app.stream.pool;

import android.util.Log;

import androidx.core.util.Pools;

/**
 * Provides factory methods for pools that create and reset their contained objects.
 */
public final class FactoryPools {

    /**
     * Interface for objects whose state records whether they are currently in a pool.
     */
    public interface Poolable {
        PoolState getState();
    }

    /**
     * Interface for creating new instances of a class to be used in a particular pool.
     *
     * @param <T> The type of object used in the pool.
     */
    public interface Factory<T> {

        /**
         * Returns a new instance of a class to be included in a pool.
         */
        T create();
    }

    /**
     * Interface called on objects as they are released to the pool.
     *
     * @param <T> The type of object that can be reset.
     */
    public interface Resetter<T> {
        void reset(T object);
    }

    public static final FactoryPools.Resetter<Object> noOpResetter = new FactoryPools.Resetter<Object>() {
        @Override
        public void reset(Object ignored) {
        }
    };

    /**
     * Returns a pool of the given size that will use the given factory to satisfy
     * allocation requests.
     *
     * @param size    The size of the underlying pool.
     * @param factory The factory to use to produce new instances of the object for the pool.
     * @param <T>     The type of the object that will be contained in the pool.
     */
    public static <T extends FactoryPools.Poolable> Pools.Pool<T> createPool(int size, FactoryPools.Factory<T> factory) {
        // Pools made here never reset released objects. The unchecked cast holds because
        // noOpResetter ignores its argument.
        return new ResettingPool<T>(new Pools.SynchronizedPool<T>(size), factory, (FactoryPools.Resetter) noOpResetter);
    }

    public static final class ResettingPool<T> implements Pools.Pool<T> {
        public final Pools.Pool<T> pool;
        public final FactoryPools.Factory<T> factory;
        public final FactoryPools.Resetter<T> resetter;

        public ResettingPool(Pools.Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        /**
         * Takes from the backing pool first and calls the factory only when that yields null.
         * Poolable results are marked as out of the pool.
         */
        @Override
        public T acquire() {
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // getState() must return a PoolState.Default here, or the cast throws
            // ClassCastException; the same holds on release.
            if (result instanceof FactoryPools.Poolable) {
                ((PoolState.Default) ((FactoryPools.Poolable) result).getState()).inPool = false;
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            // Marks the instance as pooled and resets it before handing it back, and passes on the
            // backing pool's result unchanged.
            if (instance instanceof FactoryPools.Poolable) {
                ((PoolState.Default) ((FactoryPools.Poolable) instance).getState()).inPool = true;
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}
