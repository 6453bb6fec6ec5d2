package app.stream.pool;

/**
 * State of a pooled object, telling whether it currently sits in a pool.
 */
public abstract class PoolState {

    /**
     * The plain concrete state; callers read and write inPool directly.
     */
    public static class Default extends PoolState {
        public boolean inPool;
    }
}
